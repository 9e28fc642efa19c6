/*
 * Groups usage entries into a map of lists keyed by string for hosts and one flat list for web
 * application servers. Unlike StatusInfo, the getters return null until a setter has run.
 */
package com.cynotor.wasup.common.model;

import java.util.List;
import java.util.Map;

/**
 * <pre>
 *  Usage 사용량 정보
 * </pre>
 *
 */
public class Usage {

    Map<String,List<UsageInfo>> host;
    List<UsageInfo> webAppServer;

    public Map<String, List<UsageInfo>> getHost() {
        return host;
    }

    public void setHost(Map<String, List<UsageInfo>> host) {
        this.host = host;
    }

    public List<UsageInfo> getWebAppServer() {
        return webAppServer;
    }

    public void setWebAppServer(List<UsageInfo> webAppServer) {
        this.webAppServer = webAppServer;
    }
}
