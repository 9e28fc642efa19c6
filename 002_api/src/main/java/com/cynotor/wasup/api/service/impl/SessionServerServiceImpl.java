package com.cynotor.wasup.api.service.impl;

import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.EngineRepository;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.HostsEnginesRepository;
import com.cynotor.wasup.api.repository.SessionServerRepository;
import com.cynotor.wasup.api.service.ClusterService;
import com.cynotor.wasup.api.service.HistoryService;
import com.cynotor.wasup.api.service.SessionServerService;
import com.cynotor.wasup.api.threadpool.executor.WasupThreadPoolExecutor;
import com.cynotor.wasup.api.threadpool.task.SessionClusteringTask;
import com.cynotor.wasup.api.threadpool.task.SessionServerDeleteTask;
import com.cynotor.wasup.api.threadpool.task.SessionServerInstallTask;
import com.cynotor.wasup.api.threadpool.task.SessionServerUpdateTask;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.constant.WasupConstants;
import com.cynotor.wasup.common.domain.Cluster;
import com.cynotor.wasup.common.domain.Domain;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.HostsEngines;
import com.cynotor.wasup.common.domain.SessionServer;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for session servers. A session server belongs to a cluster, and the domains of that
 * cluster decide who may read or change it; a cluster without domains is open to everyone.
 * Install, update and delete are queued on the thread pool; start, stop, restart and shutdown
 * wait for the host agent's reply. The String parameters the interface calls uploadKeyFile and
 * password carry the agent's sessionId and the processUUID.
 */
@Service
@Transactional(rollbackFor = {WasupException.class, NoPermissionException.class})
public class SessionServerServiceImpl implements SessionServerService {

    private static final Logger logger = LoggerFactory.getLogger(SessionServerServiceImpl.class);

    @Autowired
    private HistoryService historyService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private SessionServerRepository sessionServerRepository;

    @Autowired
    private EngineRepository engineRepository;

    @Autowired
    private HostsEnginesRepository hostsEnginesRepository;

    @Autowired
    private HistoryRepository historyRepository;

    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    @Autowired
    private WasupSessionListener sessionListener;

    @Autowired
    private WasupThreadPoolExecutor threadPoolExecutor;

    @Override
    public List<SessionServer> getSessionServerList() throws WasupException {
        SessionServer sessionServer = new SessionServer();
        sessionServer.setCluster(new Cluster());
        sessionServer.setHost(new Host());

        return getSessionServerList(sessionServer);
    }

    @Override
    public List<SessionServer> getSessionServerList(SessionServer sessionServer) throws WasupException {
        List<SessionServer> sessionServerList = null;

        Long clusterId = sessionServer.getCluster().getId();
        Long hostId = sessionServer.getHost().getId();

        if (clusterId == null && hostId == null) {
            sessionServerList = sessionServerRepository.findAll();
        } else if (clusterId == null) {
            sessionServerList = sessionServerRepository.findByHostId(hostId);
        } else if (hostId == null) {
            sessionServerList = sessionServerRepository.findByClusterId(clusterId);
        } else {
            sessionServerList = sessionServerRepository.findByClusterIdAndHostId(clusterId, hostId);
        }

        Iterator<SessionServer> it = sessionServerList.iterator();
        while (it.hasNext()) {
            if (!hasPermission(it.next(), false)) {
                it.remove();
            }
        }

        return sessionServerList;
    }

    @Override
    public SessionServer getSessionServer(Long id) throws WasupException {
        return sessionServerRepository.findById(id).orElse(null);
    }

    @Override
    public SessionServer getSessionServer(Long id, boolean writable) throws WasupException {
        SessionServer sessionServer = getSessionServer(id);

        if (sessionServer != null && !hasPermission(sessionServer, writable)) {
            throw new NoPermissionException("You don\u2019t have permission to servers in domain.");
        }

        return sessionServer;
    }

    @Override
    public History createSessionServer(SessionServer sessionServer, String sessionId) throws WasupException {
        Engine engine = engineRepository.findByRefId(sessionServer.getEngine().getId());
        HostsEngines hostsEngines = hostsEnginesRepository.findByHostIdAndEngineId(sessionServer.getHost().getId(), sessionServer.getEngine().getId());

        if (hostsEngines == null) {
            throw new WasupException("Engine not installed on selected host.");
        }

        String uuid = UUID.randomUUID().toString();
        String downloadUrl = "http://" + WasupConstants.getManagerUrl(true) + engine.getFilePath();

        History history = new History();
        history.setCode(WasupConstants.HISTORY_CODE_SS_CREATE);
        history.setTitle("Create a session server(" + sessionServer.getName() + ")");
        history.setHostId(sessionServer.getHost().getId());
        history.setClusterId(sessionServer.getCluster().getId());
        history.setEngineId(sessionServer.getEngine().getId());
        history.setProcessUUID(uuid);
        history.setCreateDate(new Date());
        history.setTaskUser(WebUtil.getId());
        history.setStatusCode("Running");

        history = historyRepository.save(history);

        SessionServerInstallTask task = new SessionServerInstallTask(sessionServer, history, sessionId, downloadUrl, hostsEngines.getInstallPath());
        threadPoolExecutor.execute(task);

        return history;
    }

    @Override
    public History updateSessionServer(SessionServer sessionServer, String sessionId) throws WasupException {
        return updateSessionServer(sessionServer, sessionId, null);
    }

    @Override
    public History updateSessionServer(SessionServer sessionServer, String sessionId, String uuid) throws WasupException {
        HostsEngines hostsEngines = hostsEnginesRepository.findByHostIdAndEngineId(sessionServer.getHost().getId(), sessionServer.getEngine().getId());

        if (hostsEngines == null) {
            throw new WasupException("Engine not installed on selected host.");
        }

        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
        }

        History history = new History();
        history.setCode(WasupConstants.HISTORY_CODE_SS_UPDATE);
        history.setTitle("Update a session server(" + sessionServer.getName() + ")");
        history.setHostId(sessionServer.getHost().getId());
        history.setClusterId(sessionServer.getCluster().getId());
        history.setEngineId(sessionServer.getEngine().getId());
        history.setSessionServerId(sessionServer.getId());
        history.setProcessUUID(uuid);
        history.setCreateDate(new Date());
        history.setTaskUser(WebUtil.getId());
        history.setStatusCode("Running");

        history = historyRepository.save(history);

        SessionServerUpdateTask task = new SessionServerUpdateTask(sessionServer, history, sessionId, hostsEngines.getInstallPath());
        threadPoolExecutor.execute(task);

        return history;
    }

    @Override
    public History removeSessionServer(SessionServer sessionServer, String sessionId) throws WasupException {
        String uuid = UUID.randomUUID().toString();

        History history = new History();
        history.setCode(WasupConstants.HISTORY_CODE_SS_DELETE);
        history.setTitle("Delete a session server(" + sessionServer.getName() + ")");
        history.setHostId(sessionServer.getHost().getId());
        history.setClusterId(sessionServer.getCluster().getId());
        history.setEngineId(sessionServer.getEngine().getId());
        history.setSessionServerId(sessionServer.getId());
        history.setProcessUUID(uuid);
        history.setCreateDate(new Date());
        history.setTaskUser(WebUtil.getId());
        history.setStatusCode("Running");

        history = historyRepository.save(history);

        SessionServerDeleteTask task = new SessionServerDeleteTask(sessionServer, history, sessionId);
        threadPoolExecutor.execute(task);

        return history;
    }

    // When the last session clustering of this server failed, it is queued again with the
    // cluster's current jgroups list before the start command is sent.
    private void startServer(SessionServer sessionServer, WasupMessage message, String sessionId, String processUUID) throws Exception {
        History clusteringHistory = historyService.getSessionClusteringFailedHistoryForSession(sessionServer.getId());

        if (clusteringHistory != null && clusteringHistory.getStatusCode().equals("Failed")) {
            String jgroupsServerList = clusterService.getJgroupsServerList(sessionServer.getCluster().getId());

            threadPoolExecutor.execute(new SessionClusteringTask(WebUtil.getId(), null, sessionServer, jgroupsServerList, processUUID));

            // Gives the queued task a head start; it does not wait for it to finish.
            Thread.sleep(1000);
        }

        sendCommand(sessionServer, message, sessionId, "SERVER_START");
    }

    // Sends the command to the host agent and waits for its reply, about 4 seconds at most. The
    // message is filled in place with the result.
    private void sendCommand(SessionServer sessionServer, WasupMessage message, String sessionId, String command) throws Exception {
        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("command", command);
        dataMap.put("path", sessionServer.getInstallPath());
        dataMap.put("type", "session");

        String uuid = UUID.randomUUID().toString();

        message.setStatus(Status.success);
        message.setCode(8);
        message.setMessage(uuid);
        message.setData(dataMap);
        simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + sessionServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

        WasupMessage result = null;
        int cnt = 0;
        int maxCnt = 20;
        while ((result = CommandResultHelper.getResult(uuid)) == null) {
            if (cnt++ >= maxCnt) {
                throw new WasupException("Timeout while connecting to agent.");
            }

            Thread.sleep(200);
        }

        if (result.getStatus().equals(Status.success)) {
            message.setStatus(Status.success);
        } else {
            message.setStatus(Status.fail);
        }

        message.setMessage(result.getData() + "");
    }

    @Override
    public WasupMessage serverStart(SessionServer sessionServer, String sessionId, String processUUID) throws WasupException {
        WasupMessage message = new WasupMessage();

        if (StringUtils.isEmpty(processUUID)) {
            processUUID = UUID.randomUUID().toString();
        }

        History history = newHistory(sessionServer, WasupConstants.HISTORY_CODE_SS_START, "Start a session server(" + sessionServer.getName() + ")", processUUID);

        try {
            startServer(sessionServer, message, sessionId, processUUID);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while start session server.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT start session server. [Reason] : " + e.getMessage());
        } finally {
            saveHistory(history, message);
        }

        return message;
    }

    @Override
    public WasupMessage serverKill(SessionServer sessionServer, String sessionId, String processUUID) throws WasupException {
        WasupMessage message = new WasupMessage();

        if (StringUtils.isEmpty(processUUID)) {
            processUUID = UUID.randomUUID().toString();
        }

        History history = newHistory(sessionServer, WasupConstants.HISTORY_CODE_SS_KILL, "Stop a session server(" + sessionServer.getName() + ")", processUUID);

        try {
            sendCommand(sessionServer, message, sessionId, "SERVER_KILL");
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while kill session server.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT kill session server. [Reason] : " + e.getMessage());
        } finally {
            saveHistory(history, message);
        }

        return message;
    }

    // Kill, then start, with the same message; the stored status is the start's result.
    @Override
    public WasupMessage serverRestart(SessionServer sessionServer, String sessionId, String processUUID) throws WasupException {
        WasupMessage message = new WasupMessage();

        if (StringUtils.isEmpty(processUUID)) {
            processUUID = UUID.randomUUID().toString();
        }

        History history = newHistory(sessionServer, WasupConstants.HISTORY_CODE_SS_RESTART, "Restart a session server(" + sessionServer.getName() + ")", processUUID);

        try {
            sendCommand(sessionServer, message, sessionId, "SERVER_KILL");
            startServer(sessionServer, message, sessionId, processUUID);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while restart session server.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT restart session server. [Reason] : " + e.getMessage());
        } finally {
            saveHistory(history, message);
        }

        return message;
    }

    @Override
    public WasupMessage serverShutdown(SessionServer sessionServer, String sessionId, String processUUID) throws WasupException {
        WasupMessage message = new WasupMessage();

        if (StringUtils.isEmpty(processUUID)) {
            processUUID = UUID.randomUUID().toString();
        }

        History history = newHistory(sessionServer, WasupConstants.HISTORY_CODE_SS_SHUTDOWN, "Stop a session server(" + sessionServer.getName() + ")", processUUID);

        try {
            sendCommand(sessionServer, message, sessionId, "SERVER_SHUTDOWN");
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while shutdown session server.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT shutdown session server. [Reason] : " + e.getMessage());
        } finally {
            saveHistory(history, message);
        }

        return message;
    }

    private History newHistory(SessionServer sessionServer, int code, String title, String processUUID) {
        History history = new History();
        history.setCode(code);
        history.setTitle(title);
        history.setHostId(sessionServer.getHost().getId());
        history.setClusterId(sessionServer.getCluster().getId());
        history.setSessionServerId(sessionServer.getId());
        history.setProcessUUID(processUUID);
        history.setCreateDate(new Date());
        history.setTaskUser(WebUtil.getId());
        history.setStatusCode("Running");

        return history;
    }

    // Saved once the outcome is known, as the other server services do.
    private void saveHistory(History history, WasupMessage message) {
        history.setReadYn("Y");
        if (Status.success.equals(message.getStatus())) {
            history.setStatusCode("Success");
        } else {
            history.setStatusCode("Failed");
        }

        historyRepository.save(history);
    }

    // A server whose cluster has no domain is open to everyone; otherwise one domain of the
    // cluster must grant the permission.
    private boolean hasPermission(SessionServer sessionServer, boolean writable) {
        List<Domain> domainList = sessionServer.getCluster().getDomain();

        if (domainList == null || domainList.size() == 0) {
            return true;
        }

        for (Domain domain : domainList) {
            if (writable ? WebUtil.hasWritePermission(domain.getId()) : WebUtil.hasReadPermission(domain.getId())) {
                return true;
            }
        }

        return false;
    }
}
