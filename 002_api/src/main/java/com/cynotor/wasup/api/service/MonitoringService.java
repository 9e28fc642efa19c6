/*
 * Declares host and JVM monitoring queries that share one parameter list: an id, start hour, time
 * range, timezone offset and interval.
 */
package com.cynotor.wasup.api.service;

import java.util.Map;

public interface MonitoringService {

    Map<String, Object> getHostMonitorList(String id, String startHour, long startTimeMillis, Long endTimeMillis, Long timezoneOffset, String interval);

    Map<String, Object> getJvmMonitorList(String id, String startHour, long startTimeMillis, Long endTimeMillis, Long timezoneOffset, String interval);

}
