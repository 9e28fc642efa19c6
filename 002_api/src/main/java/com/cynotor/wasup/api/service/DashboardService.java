package com.cynotor.wasup.api.service;

import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.DashboardSummary;
import com.cynotor.wasup.common.model.UsageInfo;

import java.util.List;
import java.util.Map;

/**
 * <pre>
 * Dashboard service
 * </pre>
 *
 */
public interface DashboardService {

    DashboardSummary getDashboardSummary() throws WasupException;

    Map<String, List<UsageInfo>> getHostUsage() throws WasupException;

    List<UsageInfo> getAppUsage() throws WasupException;
}
