package com.cynotor.wasup.common.model;

/**
 * An application server behind a web server (mod_jk worker or nginx upstream).
 */
public class LoadBalanceInfo {

    private Long webAppServerId;
    private String name;
    private String ipAddress;
    private int httpPort;
    private int ajpPort;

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

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public int getAjpPort() {
        return ajpPort;
    }

    public void setAjpPort(int ajpPort) {
        this.ajpPort = ajpPort;
    }
}
