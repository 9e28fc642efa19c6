/*
 * Assembles dashboard data from the other services' lists, the session listener's live host and
 * WAS state, and UsageSummary's static usage accessors. getDashboardSummary combines counts,
 * running state, the alert summary and top-five usage into one DashboardSummary. getHostUsage and
 * getAppUsage return the full usage lists instead. In both getDashboardSummary and getAppUsage,
 * heap usage is limited to the WAS ids from appServerService unless the current user has role 1,
 * in which case null is passed.
 */
package com.cynotor.wasup.api.service.impl;

import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.service.AlertService;
import com.cynotor.wasup.api.service.AppServerService;
import com.cynotor.wasup.api.service.ClusterService;
import com.cynotor.wasup.api.service.DashboardService;
import com.cynotor.wasup.api.service.DomainService;
import com.cynotor.wasup.api.service.HostService;
import com.cynotor.wasup.api.service.SessionServerService;
import com.cynotor.wasup.api.service.WebServerService;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.DashboardSummary;
import com.cynotor.wasup.common.model.StatusInfo;
import com.cynotor.wasup.common.model.StatusSummary;
import com.cynotor.wasup.common.model.Summary;
import com.cynotor.wasup.common.model.Usage;
import com.cynotor.wasup.common.model.UsageInfo;
import com.cynotor.wasup.common.model.UsageSummary;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DashboardServiceImpl implements DashboardService {

	@Autowired
	private DomainService domainService;

	@Autowired
	private HostService hostService;

	@Autowired
	private AppServerService appServerService;

	@Autowired
	private WebServerService webServerService;

	@Autowired
	private SessionServerService sessionServerService;

	@Autowired
	private ClusterService clusterService;

	@Autowired
	private AlertService alertService;

	@Autowired
	private WasupSessionListener sessionListener;

	@Override
	public DashboardSummary getDashboardSummary() throws WasupException {
		/**
		 * Return 용 Local Variables
		 */
		DashboardSummary dashboardSummary 	= new DashboardSummary();
		// The host and WAS lists are loaded once and used both for the counts and for the status
		// loops below.
		List<Host> hostList 				= hostService.getHostList();
		List<WebAppServer> webAppServerList = appServerService.getAppServerList();

		/**
		 * Summary 정보
		 */
		Summary summary = new Summary();
		// Counts are the sizes of each service's full list, so each one loads all records of its
		// kind.
		summary.setDomain(domainService.getDomainList().size());
		summary.setHost(hostList.size());
		summary.setWebAppServer(webAppServerList.size());
		summary.setWebServer(webServerService.getWebServerList().size());
		summary.setSessionServer(sessionServerService.getSessionServerList().size());
		summary.setCluster(clusterService.getClusterList().size());

		/**
		 * Host Status Summary 정보
		 */
		StatusInfo hostStatusInfo = new StatusInfo();
		for (Host host : hostList) {
			// A host counts as running only while the listener holds a session id for it; with no
			// session it is listed as stopped.
			String sessionId = sessionListener.findSessionId(host.getId());
			if (sessionId == null) {
				hostStatusInfo.getStopped().add(host.getName());
			} else {
				hostStatusInfo.getRunning().add(host.getName());
			}
		}

		/**
		 * WAS Status Summary 정보
		 */
		StatusInfo wasStatusInfo = new StatusInfo();
		for (WebAppServer webAppServer : webAppServerList) {
			// Any status other than exactly "Running" or "Stopped", null included, puts the WAS in
			// the unknown list.
			String status = sessionListener.getWasStatus(webAppServer.getId());
			if ("Running".equals(status)) {
				wasStatusInfo.getRunning().add(webAppServer.getName());
			} else if ("Stopped".equals(status)) {
				wasStatusInfo.getStopped().add(webAppServer.getName());
			} else {
				wasStatusInfo.getUnknown().add(webAppServer.getName());
			}
		}

		/**
		 * Status 정보
		 */
		StatusSummary statusSummary = new StatusSummary();
		statusSummary.setHost(hostStatusInfo);
		statusSummary.setWebAppServer(wasStatusInfo);

		/**
		 * Usage Host 정보
		 */
		Map<String, List<UsageInfo>> hostUsageMap = new HashMap<>();
		// The summary uses the top-five lists under the keys "cpu", "memory" and "disk", the same
		// keys getHostUsage uses for the full lists.
		hostUsageMap.put("cpu", UsageSummary.getCpuTop5List());
		hostUsageMap.put("memory", UsageSummary.getMemoryTop5List());
		hostUsageMap.put("disk", UsageSummary.getDiskTop5List());

		/**
		 * Usage WAS 정보
		 */
		Usage usage = new Usage();
		usage.setHost(hostUsageMap);
		// Without role 1, heap usage is restricted to the ids of the WAS list loaded above. With
		// role 1, null is passed to UsageSummary instead.
		if (!WebUtil.hasRole(1L)) {
			usage.setWebAppServer(UsageSummary.getHeapTop5List(webAppServerList.stream().map(WebAppServer::getId).collect(Collectors.toList())));
		} else {
			usage.setWebAppServer(UsageSummary.getHeapTop5List(null));
		}

		/**
		 * Dashboard Summary
		 */
		dashboardSummary.setSummary(summary);
		dashboardSummary.setStatus(statusSummary);
		// The alarm section is taken as-is from alertService, with no filtering here.
		dashboardSummary.setAlarm(alertService.getAlertSummary());
		dashboardSummary.setUsage(usage);

		/**
		 * Return
		 */
		return dashboardSummary;
	}

	@Override
	public Map<String, List<UsageInfo>> getHostUsage() throws WasupException {
		Map<String, List<UsageInfo>> hostUsageMap = new HashMap<>();
		// Same three keys as the dashboard's host usage, but with the full lists rather than the
		// top five.
		hostUsageMap.put("cpu", UsageSummary.getCpuList());
		hostUsageMap.put("memory", UsageSummary.getMemoryList());
		hostUsageMap.put("disk", UsageSummary.getDiskList());

		return hostUsageMap;
	}

	@Override
	public List<UsageInfo> getAppUsage() throws WasupException {
		// Same role rule as the dashboard heap usage. Here the WAS list is loaded only when the
		// user lacks role 1.
		if (!WebUtil.hasRole(1L)) {
			List<WebAppServer> webAppServerList = appServerService.getAppServerList();
			return UsageSummary.getHeapList(webAppServerList.stream().map(WebAppServer::getId).collect(Collectors.toList()));
		} else {
			return UsageSummary.getHeapList(null);
		}
	}
}
