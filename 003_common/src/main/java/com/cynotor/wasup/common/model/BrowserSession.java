package com.cynotor.wasup.common.model;

import java.util.List;

/**
 * A logged-in browser connected over STOMP.
 */
public class BrowserSession {

    private String sessionId;
    private String uuid;
    private String userId;
    private Long memberId;
    private List<Long> domainIdList;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public List<Long> getDomainIdList() {
        return domainIdList;
    }

    public void setDomainIdList(List<Long> domainIdList) {
        this.domainIdList = domainIdList;
    }
}
