/*
 * Serves the dashboard's read-only GET endpoints under /api/dashboard: a summary, host and
 * app-server resource usage, and recent alerts. Each handler receives a WasupMessage that Spring
 * builds from the request. It fills that message from the injected services and returns it as the
 * response body. On a WasupException the same message is marked fail, the exception text is
 * appended to a fixed reason, and the error is logged. Any other exception is not caught here and
 * propagates out of the handler.
 */
package com.cynotor.wasup.api.controller;

import com.cynotor.wasup.api.service.AlertService;
import com.cynotor.wasup.api.service.AppServerService;
import com.cynotor.wasup.api.service.DashboardService;
import com.cynotor.wasup.api.service.HostService;
import com.cynotor.wasup.common.domain.Alert;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.DashboardSummary;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.UsageInfo;
import com.cynotor.wasup.common.model.WasupMessage;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

/**
 * Dashboard REST controller
 */
@RestController
@RequestMapping("/api/dashboard")
@Api(tags = "Dashboard", description = "REST APIs for Dashboard Menu")
public class DashboardController {

    private static final Logger logger = LoggerFactory.getLogger(DashboardController.class);

    /**
     * The services are field-injected by Spring, and every handler assumes they are set, so this
     * class only works as a container-managed bean.
     */
    @Autowired
    private DashboardService dashboardService;

    @Autowired
    private HostService hostService;

    @Autowired
    private AppServerService appServerService;

    @Autowired
    private AlertService alertService;

    @ApiOperation(value = "대시보드 정보 조회", notes = "대시보드 정보를 조회한다.")
    @RequestMapping(value = "/summary", method = RequestMethod.GET)
    public WasupMessage getDashboard(@ApiIgnore WasupMessage message) {
        try {
            DashboardSummary dashboardSummary = dashboardService.getDashboardSummary();

            // Status and payload are set only after the service call returns, so a thrown
            // WasupException leaves data unset and only status and message are filled.
            message.setStatus(Status.success);
            message.setData(dashboardSummary);

        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while get dashboard.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT get dashboard. [Reason] : " + e.getMessage());
        }

        return message;
    }

    @ApiOperation(value = "호스트 리소스 사용량 정보 조회", notes = "호스트 리소스 사용량 정보를 조회한다.")
    @RequestMapping(value = "/usage/host", method = RequestMethod.GET)
    public WasupMessage getHostUsage(@ApiIgnore WasupMessage message) {
    	try {
            // The map goes into the response unchanged, so its String keys become field names of
            // the JSON object and each value becomes an array of UsageInfo entries.
            Map<String, List<UsageInfo>> hostUsageMap = dashboardService.getHostUsage();

            message.setStatus(Status.success);
            message.setData(hostUsageMap);

        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while get host usage data.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT get host usage data. [Reason] : " + e.getMessage());
        }

        return message;
    }

    @ApiOperation(value = "App Server 리소스 모니터링 정보 조회", notes = "App Server 리소스 모니터링 정보를 조회한다.")
    @RequestMapping(value = "/usage/app", method = RequestMethod.GET)
    public WasupMessage getAppUsage(@ApiIgnore WasupMessage message) {
        try {
            List<UsageInfo> heapUsageList = dashboardService.getAppUsage();

            message.setStatus(Status.success);
            message.setData(heapUsageList);

        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while get app usage data.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT get app usage data. [Reason] : " + e.getMessage());
        }

        return message;
    }


    @ApiOperation(value = "Recent Alarm 조회", notes = "Recent Alarm 정보를 조회한다.")
    @RequestMapping(value = "/alarm", method = RequestMethod.GET)
    public WasupMessage getRecentAlarm(@ApiIgnore WasupMessage message) {
        try {
            // Every host and app server is loaded only to collect its id, and recent alerts are
            // then looked up by those two id lists. For example, hosts with ids 1 and 2 and one
            // server with id 7 lead to getRecentAlert([1, 2], [7]). An empty list of hosts or
            // servers yields an empty id list rather than null.
            List<Host> hostList = hostService.getHostList();
            List<WebAppServer> webAppServerList = appServerService.getAppServerList();

            List<Alert> alertList = alertService.getRecentAlert(hostList.stream().map(Host::getId).collect(Collectors.toList()),
                    webAppServerList.stream().map(WebAppServer::getId).collect(Collectors.toList()));

            message.setStatus(Status.success);
            message.setData(alertList);

        } catch (WasupException e) {
            // Only WasupException reaches this branch. The logged stack trace keeps the full
            // cause, while the client receives just e.getMessage() after the fixed prefix.
            logger.error("Unhandled exception occurred while get recent alarm.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT get recent alarm. [Reason] : " + e.getMessage());
        }

        return message;
    }

}
