package com.cynotor.wasup.common.domain.enums;

/**
 * Stored by name (EnumType.STRING); the description is the label used in notifications.
 */
public enum EngineType {

    WAS("Application Server"),
    WS("Web Server"),
    SS("Session Server"),
    APM("Scouter Server"),
    HOST("Host"),
    JIRA("Jira"),
    CONFLUENCE("Confluence"),
    BITBUCKET("Bitbucket"),
    CROWD("Crowd"),
    BAMBOO("Bamboo");

    private String description;

    EngineType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
