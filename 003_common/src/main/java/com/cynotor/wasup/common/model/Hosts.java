package com.cynotor.wasup.common.model;

import java.util.List;

/**
 * <pre>
 *  Host Summary 차트 class
 * </pre>
 *
 */
class Hosts {
    /**
     * hostId is a primitive long, so an unset id reads as 0, not null.
     */
    private long hostId;
    private String hostName;
    private List<HostMonitors> hostMonitorList;
}
