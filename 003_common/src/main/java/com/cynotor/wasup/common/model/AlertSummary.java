/*
 * Groups alert info for hosts and for application servers. Each getter creates and stores an empty
 * AlertInfo if none is set, so getHost().getCriticalList().add(alert) works on a fresh summary.
 */
package com.cynotor.wasup.common.model;

public class AlertSummary {

    private AlertInfo host;
    private AlertInfo webAppServer;

    public AlertInfo getHost() {
        if (this.host == null) {
            this.host = new AlertInfo();
        }
        return host;
    }

    public void setHost(AlertInfo host) {
        this.host = host;
    }

    public AlertInfo getWebAppServer() {
        if (this.webAppServer == null) {
            this.webAppServer = new AlertInfo();
        }
        return webAppServer;
    }

    public void setWebAppServer(AlertInfo webAppServer) {
        this.webAppServer = webAppServer;
    }
}
