/*
 * Handles the STOMP messages that monitoring agents and browser pages send, and replies to them.
 * An agent first calls /init, which creates its host record and binds the host id to the agent's
 * WebSocket session in the shared WasupSessionListener; /heartbeat renews that binding and /result
 * and /scale depend on it. A browser calls /login with an access token, which registers a
 * BrowserSession and returns the destination on which it will receive alarms. /monitor takes
 * periodic host (code 32) or JVM (code 64) readings, adds them to the static stat maps of
 * HostMonitoringTask and JvmMonitoringTask, updates UsageSummary, and compares them with the
 * configured thresholds. Each crossed threshold is stored as an Alert, pushed to browser sessions
 * through sendAlarm and handed to NotificationManager. Exceptions that escape a handler reach
 * handleException, which sends their text to the caller's error queue.
 */
package com.cynotor.wasup.api.controller;

import com.cynotor.wasup.api.collector.HostMonitoringTask;
import com.cynotor.wasup.api.collector.HostStat;
import com.cynotor.wasup.api.collector.JavaStat;
import com.cynotor.wasup.api.collector.JvmMonitoringTask;
import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.initializer.SettingsInitializer;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.notification.NotificationManager;
import com.cynotor.wasup.api.repository.MemberRepository;
import com.cynotor.wasup.api.security.JwtTokenUtil;
import com.cynotor.wasup.api.service.AlertService;
import com.cynotor.wasup.api.service.AppServerService;
import com.cynotor.wasup.api.service.ConfigFileService;
import com.cynotor.wasup.api.service.HostService;
import com.cynotor.wasup.api.service.MemberService;
import com.cynotor.wasup.common.domain.Alert;
import com.cynotor.wasup.common.domain.ConfigFile;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.HostAlarm;
import com.cynotor.wasup.common.domain.Member;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.domain.WebAppServerAlarm;
import com.cynotor.wasup.common.domain.Wizard;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.BrowserSession;
import com.cynotor.wasup.common.model.DiskUsage;
import com.cynotor.wasup.common.model.HostSummary;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.SystemStatus;
import com.cynotor.wasup.common.model.UsageSummary;
import com.cynotor.wasup.common.model.VMStatus;
import com.cynotor.wasup.common.model.WasupMessage;
import com.cynotor.wasup.common.util.JsonUtil;

import io.jsonwebtoken.lang.Assert;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.MessageExceptionHandler;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.annotation.SendToUser;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * One singleton controller serves every session, so the only state shared between messages lives
 * in the injected services, the session listener and the static maps and summaries it writes to.
 */
@Controller
public class WebSocketController {
    private static final Logger logger = LoggerFactory.getLogger(WebSocketController.class);

    /**
     * Used to push messages to a single session's user destination, both for alarm delivery and
     * for the HTTP test endpoint.
     */
    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    /**
     * Holds the mappings that the handlers rely on: host id to agent session, and browser session
     * id to BrowserSession. /init, /login and /heartbeat write them; /result, /scale and sendAlarm
     * read them.
     */
    @Autowired
    private WasupSessionListener sessionListener;

    @Autowired
    private HostService hostService;

    @Autowired
    private AppServerService appServerService;

    @Autowired
    private MemberService memberService;

    @Autowired
    private MemberRepository memberRepository;

    @Autowired
    private ConfigFileService configFileService;

    @Autowired
    private AlertService alertService;

    /**
     * Reads the auth claim and the username from the token a browser sends to /login.
     */
    @Autowired
    private JwtTokenUtil jwtTokenUtil;

    /**
     * Sends host and server alarm notifications in addition to the browser push done by sendAlarm.
     */
    @Autowired
    private NotificationManager notificationManager;

    /**
     * initialize host and agent.
     *
     * @param headerAccessor
     * @param message
     * @return
     * @throws Exception
     */
    @MessageMapping(value = "/init")
    @SendToUser("/queue/reply")
    public WasupMessage init(SimpMessageHeaderAccessor headerAccessor, final WasupMessage message) throws Exception {

        logger.debug("Init - SessionID : [{}], Message : [{}]", headerAccessor.getSessionId(), message);

        // Every reply from /init carries code 2, whether it succeeds or fails; only the status and
        // message tell the two apart.
        WasupMessage response = new WasupMessage(2);

        // The agent must send code 1. Any other code returns a failure without creating a host or
        // registering a session.
        if(message.getCode() == 1) {
            try {
                // The payload arrives as generic deserialized data and is converted into a
                // HostSummary before the host is created from it.
                HostSummary summary = JsonUtil.convertValue(message.getData(), HostSummary.class);
                // The client IP is read from the session attributes under "client-ip". If the
                // attribute is absent, the cast yields null and that null is passed on to
                // createHost.
                String clientIp = (String)headerAccessor.getSessionAttributes().get("client-ip");

                logger.debug("WASup agent connected from [{}].", clientIp);

                //
                // Create host.
                //
                Host host = hostService.createHost(clientIp, summary);

                //
                // Register Host SessionID
                //
                sessionListener.registerHost(host.getId(), headerAccessor.getSessionId());

                //
                // 필요없는 정보는 제거하고 응답.
                //
                Host h = new Host();
                // Only these fields are copied into the reply object, so every other property of
                // the stored host stays unset in what the agent receives.
                h.setName(host.getName());
                h.setId(host.getId());
                h.setIpAddress(host.getIpAddress());
                h.setSudoerYn(host.getSudoerYn());
                h.setMonitoringYn(host.getMonitoringYn());
                h.setJvmMonitoringTargetList(host.getJvmMonitoringTargetList());
                h.setOriginHostId(host.getOriginHostId());
                h.setAgentInstallPath(host.getAgentInstallPath());
                h.setScouterServerStr(host.getScouterServerStr());


                response.setStatus(Status.success);
                response.setData(h);

            } catch (WasupException e) {
                // Only WasupException is turned into a failed reply here. Any other exception
                // leaves the method and is sent to /queue/error by handleException.
                logger.error("Unhandled exception occurred while handle /app/init.", e);
                response.setStatus(Status.fail);
                response.setMessage(e.getMessage());
            }
        } else {
            response.setStatus(Status.fail);
            response.setMessage("Message code must be [1] for /app/init.");
        }

        return response;
    }

    @MessageMapping(value = "/login")
    @SendToUser("/queue/reply")
    public WasupMessage login(SimpMessageHeaderAccessor headerAccessor, final WasupMessage message) throws Exception {

        logger.debug("Login - SessionID : [{}], Message : [{}]", headerAccessor.getSessionId(), message);

        // Every reply from /login carries code 5.
        WasupMessage response = new WasupMessage(5);

        // Browsers must send code 3 with the raw token string as the data.
        if(message.getCode() == 3) {
            try {
                String authToken = (String)message.getData();

                // A token whose auth claim equals "REFRESH_TOKEN" is rejected, so only access
                // tokens can open a browser session.
                if ("REFRESH_TOKEN".equals(jwtTokenUtil.getAuthFromToken(authToken))) {
                    throw new WasupException("token is not authorized.");
                }

                String username = jwtTokenUtil.getUsernameFromToken(authToken);

                // The username comes from the token itself. If no member with that name exists,
                // the login fails with a WasupException and a failed reply.
                Member member = memberService.getMember(username);

                if (member == null) {
                    throw new WasupException("user does not exist.");
                }

                // The client IP is used only in the log line below.
                String clientIp = (String)headerAccessor.getSessionAttributes().get("client-ip");

                logger.debug("[{}] connected from [{}].", username, clientIp);

                //
                // Register Browser Session
                // Session ID is UUID of browser.
                //
                String uuid = headerAccessor.getSessionId();

                // The browser session is keyed by the STOMP session id, and the same id is also
                // stored as its uuid. The member's domain id list is read once here, at login.
                BrowserSession browserSession = new BrowserSession();
                browserSession.setSessionId(headerAccessor.getSessionId());
                browserSession.setMemberId(member.getId());
                browserSession.setUserId(member.getUserId());
                browserSession.setDomainIdList(memberService.getDomainIdList(member.getId()));
                browserSession.setUuid(uuid);
                sessionListener.registerBrowserSession(headerAccessor.getSessionId(), browserSession);

                response.setStatus(Status.success);
                // The returned path matches the destination sendAlarm uses, "/queue/alarm/"
                // followed by the session id and reached through the user prefix, so the browser
                // subscribes to exactly what alarms will be sent to.
                response.setData("/user/queue/alarm/" + uuid);

            } catch (WasupException e) {
                logger.error("Unhandled exception occurred while handle /app/login.", e);
                response.setStatus(Status.fail);
                response.setMessage(e.getMessage());
            }
        } else {
            response.setStatus(Status.fail);
            response.setMessage("Message code must be [3] for /app/login.");
        }

        return response;
    }

    /**
     * collect host and process information.
     * @param headerAccessor
     * @param message
     * @throws Exception
     */
    @MessageMapping(value = "/monitor")
    public void monitor(SimpMessageHeaderAccessor headerAccessor, final WasupMessage message) throws Exception {
        // Declared outside both branches and reassigned for every alert that is created, including
        // the recovery "OK" alert.
        Alert newAlert = null;

        // Code 32 carries host system status and code 64 carries JVM status. Any other code is
        // ignored without a reply.
        if(message.getCode() == 32) {
            try {
                SystemStatus status = JsonUtil.convertValue(message.getData(), SystemStatus.class);

                // The verbose flag is read from settings on every message. Boolean.parseBoolean
                // returns false for null or any text other than "true", so logging stays off
                // unless the flag is set.
                if (Boolean.parseBoolean(SettingsInitializer.getSettingsValue("wasup.websocket.verbose.log.enabled"))) {
                    logger.debug("System monitor message received from hostId ({}, {})", status.getHostId(), headerAccessor.getSessionId());
                }

                //
                // 목록에 없는 경우 추가.
                //
                if (HostMonitoringTask.getHostStatMap().get(status.getHostId()) == null) {
                    // The stat entry is created before the host lookup, so a reading from an
                    // unknown host id still leaves an entry in the map.
                    HostMonitoringTask.getHostStatMap().put(status.getHostId(), new HostStat(status.getHostId()));
                }

                // If the host is not found, nothing is collected, summarised or alerted for this
                // message.
                Host host = hostService.getHost(status.getHostId());

                if (host != null) {
                    //
                    // 모니터링 수집.
                    //
                    HostMonitoringTask.getHostStatMap().get(status.getHostId()).add(
                            status.getCpuUsage().getCombined(),
                            status.getMemoryUsage().getTotal(),
                            status.getMemoryUsage().getUsed(),
                            status.getMemoryUsage().getUsedPercentage(),
                            status.getNetworkUsage().rx,
                            status.getNetworkUsage().tx,
                            status.getDiskUsage().getRead(),
                            status.getDiskUsage().getWrite(),
                            status.getDiskUsage().getPercentage());

                    //
                    // 요약정보 세팅.
                    //
                    UsageSummary.setCpu(host.getId(), host.getName(), status.getCpuUsage().getCombined());
                    // UsageSummary is updated through static setters keyed by host id, so every
                    // reading overwrites that host's last memory and disk figures.
                    UsageSummary.setMemory(host.getId(), host.getName(), status.getMemoryUsage().getUsedPercentage());
                    UsageSummary.setDisk(host.getId(), host.getName(), status.getDiskUsage().getPercentage());

                    //
                    // Alerting.
                    //
                    HostAlarm alarm = host.getAlarm();
                    // isAlert records whether any metric in this message raised an alert; it
                    // decides whether the recovery step at the end runs. isNew is reset for each
                    // metric so that one metric's result does not carry over to the next.
                    boolean isAlert = false;
                    boolean isNew = false;
                    String level = null;
                    String type = null;
                    Integer threshold = null;
                    Double value = null;
                    String msg = null;

                    // Each metric is checked only when its alarm flag is exactly "Y". A null or
                    // any other value disables it.
                    if ("Y".equals(alarm.getCpuAlarmYn())) {
                        isNew = false;

                        // The critical test comes first, so a value over both thresholds is
                        // reported only as Critical. For example, with warning 70 and critical 90,
                        // a reading of 95.456 gives Critical, 75 gives Warning and 50 raises
                        // nothing.
                        if (status.getCpuUsage().getCombined() >= alarm.getCpuCritical()) {
                            isNew = true;
                            level = "Critical";
                            type = "CPU";
                            threshold = alarm.getCpuCritical();
                            // Rounds to two decimals. For 95.456, Math.round(9545.6) is 9546, and
                            // 9546 divided by 100 gives 95.46, which matches the "%.2f" text in
                            // the message.
                            value = (double) Math.round(status.getCpuUsage().getCombined() * 100) / 100;
                            msg = "CPU usage(" + String.format("%.2f", status.getCpuUsage().getCombined()) + ") exceeded the threshold(" + alarm.getCpuCritical() + ") on the system.";
                        } else if (status.getCpuUsage().getCombined() < alarm.getCpuCritical() && status.getCpuUsage().getCombined() >= alarm.getCpuWarning()) {
                            isNew = true;
                            level = "Warning";
                            type = "CPU";
                            threshold = alarm.getCpuWarning();
                            value = (double) Math.round(status.getCpuUsage().getCombined() * 100) / 100;
                            msg = "CPU usage(" + String.format("%.2f", status.getCpuUsage().getCombined()) + ") exceeded the threshold(" + alarm.getCpuWarning() + ") on the system.";
                        }

                        // Each triggered metric is stored first, then pushed to browsers, then
                        // sent as a notification. A single message can therefore create one CPU
                        // alert, one memory alert and one alert per disk.
                        if (isNew) {
                            isAlert = true;
                            newAlert = new Alert();
                            newAlert.setHost(host);
                            newAlert.setLevel(level);
                            newAlert.setType(type);
                            newAlert.setThreshold(threshold);
                            newAlert.setValue(value);
                            newAlert.setMessage(msg);
                            newAlert.setMonitorDate(new Date());

                            //
                            // 임계치 초과 알림 전송.
                            //
                            alertService.createAlert(newAlert);
                            // A null domain id makes sendAlarm push to every logged-in browser
                            // session, so host alarms are not limited by domain.
                            sendAlarm(null, newAlert);
                            notificationManager.sendHostAlarmNotification(newAlert);
                        }
                    }

                    // Memory follows the same two-tier rule, applied to the used percentage.
                    if ("Y".equals(alarm.getMemAlarmYn())) {
                        isNew = false;

                        if (status.getMemoryUsage().getUsedPercentage() >= alarm.getMemCritical()) {
                            isNew = true;
                            level = "Critical";
                            type = "Memory";
                            threshold = alarm.getMemCritical();
                            value = (double) Math.round(status.getMemoryUsage().getUsedPercentage() * 100) / 100;
                            msg = "Memory usage(" + String.format("%.2f", status.getMemoryUsage().getUsedPercentage()) + ") exceeded the threshold(" + alarm.getMemCritical() + ") on the system.";
                        } else if (status.getMemoryUsage().getUsedPercentage() < alarm.getMemCritical() && status.getMemoryUsage().getUsedPercentage() >= alarm.getMemWarning()) {
                            isNew = true;
                            level = "Warning";
                            type = "Memory";
                            threshold = alarm.getMemWarning();
                            value = (double) Math.round(status.getMemoryUsage().getUsedPercentage() * 100) / 100;
                            msg = "Memory usage(" + String.format("%.2f", status.getMemoryUsage().getUsedPercentage()) + ") exceeded the threshold(" + alarm.getMemWarning() + ") on the system.";
                        }

                        if (isNew) {
                            isAlert = true;
                            newAlert = new Alert();
                            newAlert.setHost(host);
                            newAlert.setLevel(level);
                            newAlert.setType(type);
                            newAlert.setThreshold(threshold);
                            newAlert.setValue(value);
                            newAlert.setMessage(msg);
                            newAlert.setMonitorDate(new Date());

                            //
                            // 임계치 초과 알림 전송.
                            //
                            alertService.createAlert(newAlert);
                            sendAlarm(null, newAlert);
                            notificationManager.sendHostAlarmNotification(newAlert);
                        }
                    }

                    // Disk alarms are evaluated for each entry in the disk list, not for the
                    // overall percentage. The overall figure is used only for the collected stats
                    // and the summary, and every disk path over a threshold gets its own alert.
                    if ("Y".equals(alarm.getDiskAlarmYn())) {

                        for (DiskUsage diskUsage : status.getDiskUsage().getDiskUsageList()) {
                            // Reset for each disk so that an earlier disk's alert does not make a
                            // healthy disk raise one as well.
                            isNew = false;

                            if (diskUsage.getPercentage() >= alarm.getDiskCritical()) {
                                isNew = true;
                                level = "Critical";
                                type = "Disk";
                                threshold = alarm.getDiskCritical();
                                value = (double) Math.round(diskUsage.getPercentage() * 100) / 100;
                                msg = "Disk[" + diskUsage.getPath() + "]'s usage(" + String.format("%.2f", diskUsage.getPercentage()) + ") exceeded the threshold(" + alarm.getDiskCritical() + ") on the system.";
                            } else if (diskUsage.getPercentage() < alarm.getDiskCritical() && diskUsage.getPercentage() >= alarm.getDiskWarning()) {
                                isNew = true;
                                level = "Warning";
                                type = "Disk";
                                threshold = alarm.getDiskWarning();
                                value = (double) Math.round(diskUsage.getPercentage() * 100) / 100;
                                msg = "Disk[" + diskUsage.getPath() + "]'s usage(" + String.format("%.2f", diskUsage.getPercentage()) + ") exceeded the threshold(" + alarm.getDiskWarning() + ") on the system.";
                            }

                            if (isNew) {
                                isAlert = true;
                                newAlert = new Alert();
                                newAlert.setHost(host);
                                newAlert.setLevel(level);
                                newAlert.setType(type);
                                newAlert.setThreshold(threshold);
                                newAlert.setValue(value);
                                newAlert.setMessage(msg);
                                newAlert.setMonitorDate(new Date());

                                //
                                // 임계치 초과 알림 전송.
                                //
                                alertService.createAlert(newAlert);
                                sendAlarm(null, newAlert);
                                notificationManager.sendHostAlarmNotification(newAlert);
                            }
                        }
                    }

                    //
                    // 기존에 설정된 경보를 해제한 경우를 대비하여, 경보메시지가 없는 경우 Recovery 설정.
                    //
                    if (!isAlert) {
                        // This runs only when no metric fired. An "OK" alert is stored only if the
                        // lookup returns nothing or an alert whose level is not "OK", so repeated
                        // healthy readings do not add an OK row each time.
                        Alert alert = alertService.getAlertByHostId(status.getHostId());

                        if (alert == null || !"OK".equals(alert.getLevel())) {
                            newAlert = new Alert();
                            newAlert.setHost(host);
                            newAlert.setLevel("OK");
                            newAlert.setMonitorDate(new Date());
                            alertService.createAlert(newAlert);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception during conversion, lookup or alerting is logged with its message
                // only and then swallowed. The agent gets no reply and handleException is not
                // reached.
                logger.warn("Unhandled exception occurred while collect system info. [Reason] : {}", e.getMessage());
            }
        } else if (message.getCode() == 64) {
            try {
                // The JVM path mirrors the host path, but it is keyed by web application server id
                // instead of host id.
                VMStatus status = JsonUtil.convertValue(message.getData(), VMStatus.class);

                if (Boolean.parseBoolean(SettingsInitializer.getSettingsValue("wasup.websocket.verbose.log.enabled"))) {
                    logger.debug("JVM monitor message received from webAppServerId ({}, {})", status.getWebAppServerId(), headerAccessor.getSessionId());
                }

                //
                // 목록에 없는 경우 추가.
                //
                if (JvmMonitoringTask.getJavaStatMap().get(status.getWebAppServerId()) == null) {
                    // As with hosts, the stat entry is created before checking that the server
                    // exists.
                    JvmMonitoringTask.getJavaStatMap().put(status.getWebAppServerId(), new JavaStat(status.getWebAppServerId()));
                }

                WebAppServer webAppServer = appServerService.getAppServer(status.getWebAppServerId());

                if (webAppServer != null) {
                    // The host is loaded only so it can be attached to the notification further
                    // down.
                    Host host = hostService.getHost(webAppServer.getHost().getId());

                    //
                    // 모니터링 수집.
                    //
                    JvmMonitoringTask.getJavaStatMap().get(status.getWebAppServerId()).add(
                        status.getHeap().getMax(),
                        status.getHeap().getUsed(),
                        status.getHeap().getPercentage(),
                        status.getThreads().getTotal(),
                        status.getThreads().getLive(),
                        status.getClasses().getTotal(),
                        status.getClasses().getLoaded(),
                        status.getCpu().getProcess(),
                        status.getGcCount(),
                        status.getGcTime()
                    );

                    //
                    // 요약정보 세팅.
                    //
                    UsageSummary.setHeap(webAppServer.getId(), webAppServer.getHost().getId(), webAppServer.getName(), status.getHeap().getPercentage());

                    // =======================================================================
                    // Alerting
                    // =======================================================================
                    WebAppServerAlarm alarm = webAppServer.getAlarm();

                    // Only heap usage is alerted for application servers, with the same isAlert
                    // and isNew roles as in the host branch.
                    boolean isAlert = false;
                    boolean isNew = false;
                    String level = null;
                    String type = null;
                    Integer threshold = null;
                    Double value = null;
                    String msg = null;

                    if("Y".equals(alarm.getHeapAlarmYn())) {
                        isNew = false;

                        // Same two-tier rule as the host metrics. For example, with warning 80 and
                        // critical 90, a heap reading of 85.5 gives Warning with threshold 80 and
                        // value 85.5.
                        if (status.getHeap().getPercentage() >= alarm.getHeapCritical()) {
                            isNew = true;
                            level = "Critical";
                            type = "Heap";
                            threshold = alarm.getHeapCritical();
                            value = (double)Math.round(status.getHeap().getPercentage() * 100) / 100;
                            msg = "Heap usage(" + String.format("%.2f", status.getHeap().getPercentage()) + ") exceeded the threshold(" + alarm.getHeapCritical() + ") on the server.";
                        } else if (status.getHeap().getPercentage() < alarm.getHeapCritical() && status.getHeap().getPercentage() >= alarm.getHeapWarning()) {
                            isNew = true;
                            level = "Warning";
                            type = "Heap";
                            threshold = alarm.getHeapWarning();
                            value = (double)Math.round(status.getHeap().getPercentage() * 100) / 100;
                            msg = "Heap usage(" + String.format("%.2f", status.getHeap().getPercentage()) + ") exceeded the threshold(" + alarm.getHeapWarning() + ") on the server.";
                        }

                        if (isNew) {
                            isAlert = true;
                            newAlert = new Alert();
                            // Server alerts are linked to the web application server rather than
                            // to a host when they are created and pushed.
                            newAlert.setWebAppServer(webAppServer);
                            newAlert.setLevel(level);
                            newAlert.setType(type);
                            newAlert.setThreshold(threshold);
                            newAlert.setValue(value);
                            newAlert.setMessage(msg);
                            newAlert.setMonitorDate(new Date());

                            //
                            // 임계치 초과 알림 전송.
                            //
                            alertService.createAlert(newAlert);
                            // Unlike host alarms, server alarms are pushed only to the browser
                            // sessions that the listener returns for the server's domain.
                            sendAlarm(webAppServer.getDomain().getId(), newAlert);

                            // 임계치 초과 통지 전송
                            newAlert.setHost(host);
                            // The host is attached after the alert has been stored and pushed,
                            // just before the notification call that uses it.
                            notificationManager.sendServerAlarmNotification(newAlert);
                        }
                    }

                    //
                    // 기존에 설정된 경보를 해제한 경우를 대비하여, 경보메시지가 없는 경우 Recovery 설정.
                    //
                    if (!isAlert) {
                        // Recovery works per application server: "OK" is stored only when the
                        // alert returned for this server is absent or has a different level.
                        Alert alert = alertService.getAlertByAppServerId(status.getWebAppServerId());

                        if (alert == null || !"OK".equals(alert.getLevel())) {
                            newAlert = new Alert();
                            newAlert.setWebAppServer(webAppServer);
                            newAlert.setLevel("OK");
                            newAlert.setMonitorDate(new Date());
                            alertService.createAlert(newAlert);
                        }
                    }
                }
            } catch (Exception e) {
                // Swallowed in the same way as host collection failures.
                logger.warn("Unhandled exception occurred while collect jvm info. [Reason] : {}", e.getMessage());
            }
        }
    }

    /**
     * save the result message from agent.
     * @param headerAccessor
     * @param message
     * @throws Exception
     */
    @MessageMapping(value = "/result")
    public void result(SimpMessageHeaderAccessor headerAccessor, final WasupMessage message) throws Exception {

        // Failed results are always logged. Successful ones are logged only when verbose logging
        // is enabled.
        if (Status.fail.equals(message.getStatus()) || Boolean.parseBoolean(SettingsInitializer.getSettingsValue("wasup.websocket.verbose.log.enabled"))) {
            logger.debug("Result Message - Host : ({}), Message : ({})", sessionListener.findHostId(headerAccessor.getSessionId()), message);
        }

        // The handler works on a converted copy of the incoming message. Its message text selects
        // how the result is handled.
        WasupMessage response = JsonUtil.convertValue(message, WasupMessage.class);

        // A message text of "scouter.conf" means the data holds that file's contents, sent back by
        // the agent.
        if ("scouter.conf".equals(response.getMessage())) {
            // The host is resolved from the sending session, so this works only after the agent
            // has registered through /init or /heartbeat. If no host is found, building the file
            // path fails with a NullPointerException.
            Long hostId = sessionListener.findHostId(headerAccessor.getSessionId());
            String contents = (String)message.getData();
            Host host = hostService.getHost(hostId);

            ConfigFile configFile = new ConfigFile();
            configFile.setContents(contents);
            configFile.setHost(host);
            configFile.setName("scouter.conf");
            // The stored path is built from the host's agent install path followed by the fixed
            // scouter conf location.
            configFile.setFilePath(host.getAgentInstallPath() + "/scouter/conf/scouter.conf");

            configFileService.saveConfigFile(configFile, 1L);
        } else {
            // Every other result is handed to CommandResultHelper together with its message text.
            CommandResultHelper.setResult(response.getMessage(), response);
        }
    }

    /**
     * heartbeat message received from client and re-register the host session.
     * @param headerAccessor
     * @param message
     * @throws Exception
     */
    @MessageMapping(value = "/heartbeat")
    public void heartbeat(SimpMessageHeaderAccessor headerAccessor, final WasupMessage message) throws Exception {
        // The data is expected to be the host id, sent as a string or a number. toString makes
        // both forms usable.
        String hostId = message.getData() == null ? null : message.getData().toString();

        if (Boolean.parseBoolean(SettingsInitializer.getSettingsValue("wasup.websocket.verbose.log.enabled"))) {
            logger.debug("Heartbeat message received from hostId ({})", hostId);
        }

        // A null or "0" id is skipped. Any other value is parsed with Long.parseLong, so
        // non-numeric data throws NumberFormatException, which reaches handleException.
        // Re-registering binds the host to the current session, for example after the agent
        // reconnects.
        if (hostId != null && !"0".equals(hostId)) {
            sessionListener.registerHost(Long.parseLong(hostId), headerAccessor.getSessionId());
        }
    }

    /**
     * receives the auto scaling config message.
     *
     * @param headerAccessor
     * @param message
     * @throws Exception
     */
    @MessageMapping(value = "/scale")
    public void autoScale(SimpMessageHeaderAccessor headerAccessor, final WasupMessage message) throws Exception {
        // Any failure is logged and rethrown, so the caller receives its text on /queue/error
        // through handleException.
        try {
            // Convert message data into Host.
            Host host = message.getData() == null ? null : JsonUtil.convertValue(message.getData(), Host.class);

            // The payload is converted into a Host first. A null payload leaves host null, and the
            // assertion below then rejects it.
            logger.debug("auto scaling config. host ({})", host);

            // Check whether the Host has property and refresh host information after checking DB.
            Assert.notNull(host, "host must not be null.");
            // originHostId is taken from the payload before the host is reloaded, because the
            // reload replaces the object. It is set again on the reloaded host afterwards.
            Long originHostId = host.getOriginHostId();
            Assert.notNull(originHostId, "originHostId must not be null.");

            // Auto scaling needs the agent to hold a live session that was registered through
            // /init or /heartbeat.
            String sessionId = sessionListener.findSessionId(host.getId());

            if (sessionId == null) {
                throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            // The host is reloaded by its id, so only the id and originHostId from the payload are
            // used from here on.
            host = hostService.getHost(host.getId());
            host.setOriginHostId(originHostId);

            // The first autoScaleConfig overload builds the wizard list from the host; the second
            // overload then applies that list.
            List<Wizard> wizardList = hostService.autoScaleConfig(host);
            // Auto Scaling Config.
            hostService.autoScaleConfig(wizardList);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while set auto scaling config.", e);
            throw e;
        }
    }

    /**
     * This plain HTTP endpoint pushes a fixed failed reply with code 2 to the given session's
     * /queue/reply, using headers that the listener builds for that session. It returns the same
     * message to the HTTP caller.
     */
    @RequestMapping("/websocket/test")
    @ResponseBody
    public WasupMessage test(String id) {
        System.out.println("TEST : " + id);

        WasupMessage message = new WasupMessage();
        message.setStatus(Status.fail);
        message.setCode(2);
        message.setMessage("This is test message");

        simpMessagingTemplate.convertAndSendToUser(id, "/queue/reply", message, sessionListener.createHeaders(id));

        return message;
    }

    /**
     * Receives exceptions thrown from this controller's message handlers and sends only the
     * exception's message text, which may be null, to the caller's /queue/error.
     */
    @MessageExceptionHandler
    @SendToUser(value = "/queue/error")
    public String handleException(Throwable exception) {
        return exception.getMessage();
    }

    /**
     * Builds the text for one alarm and pushes it to the alarm queue of each selected browser
     * session. A null domainId selects all browser sessions; any other value selects those the
     * listener finds for that domain.
     */
    private void sendAlarm(Long domainId, Alert alert) {
        // domainId : null 인 경우 전체 세션에 알람.
        StringBuilder sb = new StringBuilder();

        // A host name takes precedence over a server name. If both are empty, no prefix is added.
        // For example, "[Host > web01] : [Critical] CPU usage(95.46) exceeded the threshold(90) on
        // the system."
        if (StringUtils.isNotEmpty(alert.getHostName())) {
            sb.append("[Host > ").append(alert.getHostName()).append("] : ");
        } else if (StringUtils.isNotEmpty(alert.getWebAppServerName())) {
            sb.append("[Application Server > ").append(alert.getWebAppServerName()).append("] : ");
        }

        sb.append("[" + alert.getLevel() + "] ");
        sb.append(alert.getMessage());
        WasupMessage message = new WasupMessage();
        // Code 9 marks the message as an alarm push. The full Alert is sent as the data alongside
        // the readable text.
        message.setCode(9);
        message.setMessage(sb.toString());
        message.setTimestamp(System.currentTimeMillis());
        message.setStatus(Status.success);
        message.setData(alert);

        List<String> sessionIdList = null;

        if (domainId != null) {
            sessionIdList = sessionListener.findSessionIdsByDomainId(domainId);
        } else {
            sessionIdList = sessionListener.getAllBrowserSessionIds();
        }

        // 페이지 로그인한 세션 목록에 알림.
        for (String sessionId : sessionIdList) {
            // Each message goes to that session's own "/queue/alarm/" destination with headers for
            // that session, which matches the path /login returned to the browser.
            simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/alarm/" + sessionId, message, sessionListener.createHeaders(sessionId));
        }
    }
}
