/*
 * Every ten seconds, refreshes the status of every server registered on every host and reports it
 * through the session listener. Each run loads all hosts and starts one thread per host. The
 * thread loads the host's WAS, web, session, Scouter and Atlassian servers and builds a list of
 * ServerStatusAllDto entries with setServerList. If the host has an agent session, the list is
 * sent to that agent as a CHECK_SERVER_STATUS_ALL command over STOMP. The reply is then polled for
 * by the message's UUID through CommandResultHelper, and the reported statuses are passed to the
 * listener. With no session or no reply in time, every server of the host is marked "Unknown"
 * instead.
 */
package com.cynotor.wasup.api.collector;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.AppServerRepository;
import com.cynotor.wasup.api.repository.AtlassianServerRepository;
import com.cynotor.wasup.api.repository.HostRepository;
import com.cynotor.wasup.api.repository.HostsEnginesRepository;
import com.cynotor.wasup.api.repository.ScouterServerRepository;
import com.cynotor.wasup.api.repository.SessionServerRepository;
import com.cynotor.wasup.api.repository.WebServerRepository;
import com.cynotor.wasup.common.domain.AtlassianServer;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.HostsEngines;
import com.cynotor.wasup.common.domain.ScouterServer;
import com.cynotor.wasup.common.domain.SessionServer;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.domain.WebServer;
import com.cynotor.wasup.common.domain.enums.EngineType;
import com.cynotor.wasup.common.dto.ServerStatusAllDto;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;
import com.cynotor.wasup.common.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ServerStatusCheckAllTask {

    private static final Logger logger = LoggerFactory.getLogger(ServerStatusCheckAllTask.class);

    /**
     * The repositories are queried per host inside the worker threads, so all of them are used
     * concurrently from several threads.
     */
    private final HostRepository hostRepository;
    private final SimpMessagingTemplate simpMessagingTemplate;
    private final WasupSessionListener sessionListener;
    private final AppServerRepository appServerRepository;
    private final WebServerRepository webServerRepository;
    private final SessionServerRepository sessionServerRepository;
    private final ScouterServerRepository scouterServerRepository;
    private final AtlassianServerRepository atlassianServerRepository;
    private final HostsEnginesRepository hostsEnginesRepository;

    /**
     * All collaborators are supplied through the constructor and stored in final fields.
     */
    public ServerStatusCheckAllTask(HostRepository hostRepository, SimpMessagingTemplate simpMessagingTemplate, WasupSessionListener sessionListener
                                    , AppServerRepository appServerRepository
                                    , WebServerRepository webServerRepository
                                    , SessionServerRepository sessionServerRepository
                                    , ScouterServerRepository scouterServerRepository
                                    , AtlassianServerRepository atlassianServerRepository
                                    , HostsEnginesRepository hostsEnginesRepository) {
        this.hostRepository = hostRepository;
        this.simpMessagingTemplate = simpMessagingTemplate;
        this.sessionListener = sessionListener;
        this.appServerRepository = appServerRepository;
        this.webServerRepository = webServerRepository;
        this.sessionServerRepository = sessionServerRepository;
        this.scouterServerRepository = scouterServerRepository;
        this.atlassianServerRepository = atlassianServerRepository;
        this.hostsEnginesRepository = hostsEnginesRepository;
    }

    /**
     * fixedDelay counts from the method's return. Because the per-host work runs in new threads,
     * the method returns almost at once, and threads from one run can still be polling when the
     * next run starts.
     */
    @Scheduled(initialDelay = 500, fixedDelay = 10000)
    public void serverCheckAll() {
        try {
            // An exception here, such as a failed host lookup, is caught below and logged.
            // Exceptions inside the started threads are not caught by that handler.
            List<Host> hostList = hostRepository.findAll();

            for (Host host : hostList) {
                // One thread per host lets a slow or silent agent on one host wait out its timeout
                // without delaying the others.
                new Thread(() -> {
                    // A null session id means no agent is connected for this host, which leads to
                    // the "Unknown" branch below.
                    String sessionId = sessionListener.findSessionId(host.getId());
                    List<WebAppServer> webAppServerList = appServerRepository.findByHostId(host.getId());
                    List<WebServer> webServerList = webServerRepository.findByHostId(host.getId());
                    List<SessionServer> sessionServerList = sessionServerRepository.findByHostId(host.getId());
                    List<ScouterServer> scouterServerList = scouterServerRepository.findByHostId(host.getId());
                    List<AtlassianServer> atlassianServerList = atlassianServerRepository.findByHostId(host.getId());
                    
                    // Built before the session check even though only the agent branch sends it,
                    // so the Scouter lookups run for every host.
                    List<ServerStatusAllDto> serverList = setServerList(host, webAppServerList, webServerList, sessionServerList, scouterServerList, atlassianServerList);

                    if (sessionId == null) {
                        setServerStatus(host, webAppServerList, webServerList, sessionServerList, scouterServerList, atlassianServerList);
                    } else {
                        try {
                            HashMap<String, Object> dataMap = new HashMap<>();
                            dataMap.put("command", "CHECK_SERVER_STATUS_ALL");
                            dataMap.put("serverList", serverList);

                            // The random UUID is sent as the message text and is the key under
                            // which the agent's result is later fetched, tying each reply to this
                            // one request.
                            String uuid = UUID.randomUUID().toString();
                            WasupMessage message = new WasupMessage();
                            message.setStatus(Status.success);
                            message.setCode(8);
                            message.setMessage(uuid);
                            message.setData(dataMap);

                            // Sent only to the agent's session on the host-specific destination
                            // "/queue/host/{hostId}", with headers the listener builds for that
                            // session.
                            simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + host.getId(), message, sessionListener.createHeaders(sessionId));

                            // wait for the command result
                            WasupMessage result = null;
                            // cnt starts at 0 and the check uses post-increment, so the loop
                            // sleeps after each of the first 20 empty polls. The 21st empty poll
                            // then gives up, about four seconds after sending.
                            int cnt = 0;
                            final int maxCnt = 20; // 200 * 20 -> 4 sec
                            while (true) {
                                result = CommandResultHelper.getResult(uuid);

                                if (result != null) {
                                    // Only a success reply updates statuses. A reply with any
                                    // other status ends the wait without marking anything, so
                                    // earlier statuses stay as they were.
                                    if (result.getStatus().equals(Status.success)) {
                                        // The agent's data is converted back into
                                        // ServerStatusAllDto entries whose status fields carry the
                                        // agent's answer.
                                        setServerStatus(JsonUtil.convertValue(result.getData(), new TypeReference<List<ServerStatusAllDto>>() {}));
                                    }
                                    break;
                                } else {
                                    // On timeout the host's servers are reported as "Unknown", the
                                    // same as when no agent is connected.
                                    if (cnt++ >= maxCnt) {
                                        // agent not responding
                                        setServerStatus(host, webAppServerList, webServerList, sessionServerList, scouterServerList, atlassianServerList);
                                        break;
                                    } else {
                                        Thread.sleep(200);
                                    }
                                }
                            }
                        } catch (Exception e1) {
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while execute collect()", e);
        }
    }

    /**
     * Produces one entry per server, grouped in the fixed order WAS, web, session, Scouter,
     * Atlassian. Each entry carries the server id, name, engine type and install path plus the
     * host id and name, so the agent can identify and locate the process.
     */
    private List<ServerStatusAllDto> setServerList(Host host, List<WebAppServer> webAppServerList, List<WebServer> webServerList, List<SessionServer> sessionServerList, List<ScouterServer> scouterServerList, List<AtlassianServer> atlassianServerList) {
        List<ServerStatusAllDto> serverStatusAllDtoList = new ArrayList<>();
        if (!webAppServerList.isEmpty()) {
            for (WebAppServer app : webAppServerList) {
                ServerStatusAllDto serverStatusAllDto = new ServerStatusAllDto();
                serverStatusAllDto.setServerId(app.getId());
                serverStatusAllDto.setServerName(app.getName());
                serverStatusAllDto.setType(EngineType.WAS);
                serverStatusAllDto.setPath(app.getInstallPath());
                serverStatusAllDto.setHostId(host.getId());
                serverStatusAllDto.setHostName(host.getName());
                serverStatusAllDtoList.add(serverStatusAllDto);
            }
        }

        if (!webServerList.isEmpty()) {
            for (WebServer web : webServerList) {
                ServerStatusAllDto serverStatusAllDto = new ServerStatusAllDto();
                serverStatusAllDto.setServerId(web.getId());
                serverStatusAllDto.setServerName(web.getName());
                serverStatusAllDto.setType(EngineType.WS);
                serverStatusAllDto.setPath(web.getInstallPath());
                serverStatusAllDto.setHostId(host.getId());
                serverStatusAllDto.setHostName(host.getName());
                serverStatusAllDtoList.add(serverStatusAllDto);
            }
        }

        if (!sessionServerList.isEmpty()) {
            for (SessionServer session : sessionServerList) {
                ServerStatusAllDto serverStatusAllDto = new ServerStatusAllDto();
                serverStatusAllDto.setServerId(session.getId());
                serverStatusAllDto.setServerName(session.getName());
                serverStatusAllDto.setType(EngineType.SS);
                serverStatusAllDto.setPath(session.getInstallPath());
                serverStatusAllDto.setHostId(host.getId());
                serverStatusAllDto.setHostName(host.getName());
                serverStatusAllDtoList.add(serverStatusAllDto);
            }
        }

        if (!scouterServerList.isEmpty()) {
            for (ScouterServer scouter : scouterServerList) {
                // The Scouter install path comes from the HostsEngines row for its host and
                // engine, not from the scouter row. Without that row the server is left out.
                HostsEngines hostsEngines = hostsEnginesRepository.findByHostIdAndEngineId(scouter.getHost().getId(), scouter.getEngine().getId());
                if (hostsEngines == null) {
                    continue;
                }
                ServerStatusAllDto serverStatusAllDto = new ServerStatusAllDto();
                serverStatusAllDto.setServerId(scouter.getId());
                serverStatusAllDto.setServerName(scouter.getName());
                serverStatusAllDto.setType(EngineType.APM);
                serverStatusAllDto.setPath(hostsEngines.getInstallPath());
                serverStatusAllDto.setHostId(host.getId());
                serverStatusAllDto.setHostName(host.getName());
                serverStatusAllDtoList.add(serverStatusAllDto);
            }
        }

        if (!atlassianServerList.isEmpty()) {
            for (AtlassianServer atlassian : atlassianServerList) {
                ServerStatusAllDto serverStatusAllDto = new ServerStatusAllDto();
                serverStatusAllDto.setServerId(atlassian.getId());
                serverStatusAllDto.setServerName(atlassian.getName());
                // Atlassian servers carry their own engine type instead of a fixed one.
                serverStatusAllDto.setType(atlassian.getType());
                serverStatusAllDto.setPath(atlassian.getInstallPath());
                serverStatusAllDto.setHostId(host.getId());
                serverStatusAllDto.setHostName(host.getName());
                serverStatusAllDtoList.add(serverStatusAllDto);
            }
        }

        return serverStatusAllDtoList;
    }

    /**
     * Passes each entry's status to the session listener with the type, server and host identity
     * that came back in the agent's reply.
     */
    private void setServerStatus(List<ServerStatusAllDto> serverList) {
        for (ServerStatusAllDto server : serverList) {
            sessionListener.setServerStatus(server.getType(), server.getServerId(), server.getServerName(), server.getHostId(), server.getHostName(), server.getStatus());
        }
    }

    /**
     * Marks every server of the host "Unknown". Unlike setServerList, it includes Scouter servers
     * that have no HostsEngines row, so those are reported too.
     */
    private void setServerStatus(Host host, List<WebAppServer> webAppServerList, List<WebServer> webServerList, List<SessionServer> sessionServerList, List<ScouterServer> scouterServerList, List<AtlassianServer> atlassianServerList) {
        for (WebAppServer app : webAppServerList) {
            sessionListener.setServerStatus(EngineType.WAS, app.getId(), app.getName(), host.getId(), host.getName(), "Unknown");

        }

        for (WebServer web : webServerList) {
            sessionListener.setServerStatus(EngineType.WS, web.getId(), web.getName(), host.getId(), host.getName(), "Unknown");

        }

        for (SessionServer session : sessionServerList) {
            sessionListener.setServerStatus(EngineType.SS, session.getId(), session.getName(), host.getId(), host.getName(), "Unknown");
        }

        for (ScouterServer scouter : scouterServerList) {
            sessionListener.setServerStatus(EngineType.APM, scouter.getId(), scouter.getName(), host.getId(), host.getName(), "Unknown");
        }

        // Atlassian entries again use their own type, matching the type used when the command list
        // was built.
        for (AtlassianServer atlassian : atlassianServerList) {
            sessionListener.setServerStatus(atlassian.getType(), atlassian.getId(), atlassian.getName(), host.getId(), host.getName(), "Unknown");
        }
    }

}
