/*
 * Holds six plain counts, all set by the caller. Nothing in this class computes or checks them.
 */
package com.cynotor.wasup.common.model;

/**
 * <pre>
 *  Summary 응답 결과 (총 도메인, 호스트 등 수)
 * </pre>
 *
 */
public class Summary {

    /**
     * The counts are primitive ints, so any count never assigned reads as 0 and cannot be told
     * apart from a real zero.
     */
    private int domain;
    private int host;
    private int webAppServer;
    private int webServer;
    private int sessionServer;
    private int cluster;

    public int getDomain() {
        return domain;
    }

    public void setDomain(int domain) {
        this.domain = domain;
    }

    public int getHost() {
        return host;
    }

    public void setHost(int host) {
        this.host = host;
    }

    public int getWebAppServer() {
        return webAppServer;
    }

    public void setWebAppServer(int webAppServer) {
        this.webAppServer = webAppServer;
    }

    public int getWebServer() {
        return webServer;
    }

    public void setWebServer(int webServer) {
        this.webServer = webServer;
    }

    public int getSessionServer() {
        return sessionServer;
    }

    public void setSessionServer(int sessionServer) {
        this.sessionServer = sessionServer;
    }

    public int getCluster() {
        return cluster;
    }

    public void setCluster(int cluster) {
        this.cluster = cluster;
    }
}
