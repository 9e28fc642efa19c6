package com.cynotor.wasup.common.model;

/**
 * One usage figure of a host or application server. lastCollectTime is stamped at construction,
 * which UsageSummary relies on to drop stale entries.
 */
public class UsageInfo {

    private Long hostId;
    private Long webAppServerId;
    private String name;
    private double value;
    private long lastCollectTime;

    public UsageInfo() {
        this.lastCollectTime = System.currentTimeMillis();
    }

    public Long getHostId() {
        return hostId;
    }

    public void setHostId(Long hostId) {
        this.hostId = hostId;
    }

    public Long getWebAppServerId() {
        return webAppServerId;
    }

    public void setWebAppServerId(Long webAppServerId) {
        this.webAppServerId = webAppServerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public long getLastCollectTime() {
        return lastCollectTime;
    }

    public void setLastCollectTime(long lastCollectTime) {
        this.lastCollectTime = lastCollectTime;
    }
}
