package com.cynotor.wasup.common.dto;

import com.cynotor.wasup.common.domain.enums.EngineType;

/**
 * One server in the all-servers status check; status is "Running", "Stopped" or "Unknown".
 */
public class ServerStatusAllDto {

    private Long serverId;
    private String serverName;
    private EngineType type;
    private String path;
    private Long hostId;
    private String hostName;
    private String status;

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public EngineType getType() {
        return type;
    }

    public void setType(EngineType type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Long getHostId() {
        return hostId;
    }

    public void setHostId(Long hostId) {
        this.hostId = hostId;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
