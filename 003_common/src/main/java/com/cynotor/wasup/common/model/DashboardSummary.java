/*
 * Bundles the four dashboard parts (summary, status, alarm and usage) into one object. Unlike
 * AlertSummary, its getters never create missing parts, so any part not set is returned as null.
 */
package com.cynotor.wasup.common.model;

public class DashboardSummary {

    Summary summary;
    StatusSummary status;
    AlertSummary alarm;
    Usage usage;

    public Summary getSummary() {
        return summary;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }

    public StatusSummary getStatus() {
        return status;
    }

    public void setStatus(StatusSummary status) {
        this.status = status;
    }

    public AlertSummary getAlarm() {
        return alarm;
    }

    public void setAlarm(AlertSummary alarm) {
        this.alarm = alarm;
    }

    public Usage getUsage() {
        return usage;
    }

    public void setUsage(Usage usage) {
        this.usage = usage;
    }
}
