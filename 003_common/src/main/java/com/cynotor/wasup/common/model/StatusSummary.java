/*
 * Pairs two StatusInfo groups, one for hosts and one for web application servers. Each getter
 * creates an empty StatusInfo on first use, so callers can chain straight into adding names.
 */
package com.cynotor.wasup.common.model;

/**
 * <pre>
 *  Summary 응답 값들
 * </pre>
 *
 */
public class StatusSummary {
    /**
     * The fields are package-private, so code in this package that reads them directly, rather
     * than through the getters, can still see null.
     */
    StatusInfo host;
    StatusInfo webAppServer;

    public StatusInfo getHost() {
        if (host == null) {
            host = new StatusInfo();
        }
        return host;
    }

    public void setHost(StatusInfo host) {
        this.host = host;
    }

    public StatusInfo getWebAppServer() {
        if (webAppServer == null) {
            webAppServer = new StatusInfo();
        }
        return webAppServer;
    }

    public void setWebAppServer(StatusInfo webAppServer) {
        this.webAppServer = webAppServer;
    }
}
