package com.cynotor.wasup.common.domain.enums;

/**
 * Notification levels. A message is sent when its value is at least the value of the
 * wasup.notification.send.level setting. OK (an alert that cleared) counts as INFO.
 */
public enum LogLevel {

    INFO(1),
    OK(1),
    WARNING(2),
    CRITICAL(3);

    private int value;

    LogLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
