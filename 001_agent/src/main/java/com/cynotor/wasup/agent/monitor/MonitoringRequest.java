/*
 * Holds the agent's monitoring settings in static fields, so every caller in the process reads and
 * writes the same host id, IP address, system-monitoring flag, RMI port map and sudoer flag, and
 * the private constructor keeps the class from being instantiated.
 */
package com.cynotor.wasup.agent.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <pre>
 * 모니터링 정보
 * </pre>
 */
public final class MonitoringRequest {
    private static long hostId;
    private static String ipAddress;
    private static boolean systemMonitoring;
    private static Map<Integer, Long> rmiPortMap;
    /**
     * Starts as "N"; getSudoerYn also puts "N" back if a setter later stores null or an empty
     * string.
     */
    private static String sudoerYn = "N";

    private MonitoringRequest() {
    }

    /**
     * <pre>
     * AWASup Manager 에서 관리하는 Host ID 조회
     * </pre>
     *
     * @return long
     */
    public static long getHostId() {
        return hostId;
    }

    /**
     * <pre>
     * AWASup Manager 에서 관리하는 Host ID 지정
     * </pre>
     */
    public static synchronized void setHostId(long hostId) {
        MonitoringRequest.hostId = hostId;
    }

    /**
     * <pre>
     * Remote Host IP Address 조회
     * </pre>
     *
     * @return String
     */
    public static String getIpAddress() {
        return ipAddress;
    }

    /**
     * <pre>
     * Remote Host IP Address 지정
     * </pre>
     */
    public static void setIpAddress(String ipAddress) {
        MonitoringRequest.ipAddress = ipAddress;
    }

    /**
     * <pre>
     * System Monitoring 여부
     * </pre>
     *
     * @return
     */
    public static boolean getSystemMonitoring() {
        return systemMonitoring;
    }

    /**
     * <pre>
     * System Monitoring 여부 지정
     * </pre>
     */
    public static synchronized void setSystemMonitoring(boolean systemMonitoring) {
        MonitoringRequest.systemMonitoring = systemMonitoring;
    }


    /**
     * <pre>
     * WasInstance ID (=rmi registry port) : RMI Context ID Map
     * </pre>
     *
     * @return
     */
    public static synchronized Map<Integer, Long> getRmiPortMap() {
        // The map is created lazily under the class lock, so concurrent first callers all get the
        // same instance and later callers share and mutate that one map; being a
        // ConcurrentHashMap, it rejects null keys and values.
        if (rmiPortMap == null) {
            rmiPortMap = new ConcurrentHashMap<>();
        }

        return rmiPortMap;
    }

    public static String getSudoerYn() {
        // A null or "" value is turned into "N" and written back, so callers never see an empty
        // value; any other string, such as "Y" or "n", is returned unchanged.
        if (sudoerYn == null || "".equals(sudoerYn)) {
            sudoerYn = "N";
        }
        return sudoerYn;
    }

    public static void setSudoerYn(String sudoerYn) {
        MonitoringRequest.sudoerYn = sudoerYn;
    }
}
