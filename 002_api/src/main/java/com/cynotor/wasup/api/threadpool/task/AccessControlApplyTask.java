/*
 * Sends a web server's full access-control rule set to its host agent over a web socket and
 * records the outcome in history. The constructor resolves Spring beans from the application
 * context and loads each rule's web servers, so nothing is lazily loaded later from the pool
 * thread. taskRun first builds the command, then saves one "Running" history row for each rule
 * being added or removed. It then sends the command, polls about six seconds for the agent's reply
 * and saves any config files that come back. Finally every history row gets the same end date,
 * status and message; a failure while sending or waiting becomes a "Failed" status instead of an
 * exception.
 */
package com.cynotor.wasup.api.threadpool.task;

import com.cynotor.wasup.api.context.AppContext;
import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.EngineRepository;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.service.ConfigFileService;
import com.cynotor.wasup.common.domain.AccessControl;
import com.cynotor.wasup.common.domain.ConfigFile;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.WebServer;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.hibernate.Hibernate;
import org.springframework.messaging.simp.SimpMessagingTemplate;

public class AccessControlApplyTask extends BaseTask {

    private WebServer webServer;
    /**
     * Rules newly applied by this request; each one gets a history row with code 101.
     */
    private List<AccessControl> addList;
    /**
     * Rules removed by this request; each one gets a history row with code 104.
     */
    private List<AccessControl> deleteList;
    /**
     * Written to every history row this task creates, so the add and remove rows of one request
     * share one process id.
     */
    private String processUUID;

    private HistoryRepository historyRepository;
    private EngineRepository engineRepository;
    private ConfigFileService configFileService;
    private WasupSessionListener sessionListener;
    private SimpMessagingTemplate simpMessagingTemplate;

    /**
     * A null addList or deleteList becomes an empty list, so the history loops simply write no
     * rows for it.
     */
    public AccessControlApplyTask(Long memberId, WebServer webServer, List<AccessControl> addList, List<AccessControl> deleteList, String processUUID) {
        super(memberId);

        if (addList == null) {
            addList = new ArrayList<>();
        }

        if (deleteList == null) {
            deleteList = new ArrayList<>();
        }

        // The rules go out as JSON from the pool thread, after the caller's session has closed.
        webServer.getAccessControls().forEach(accessControl -> Hibernate.initialize(accessControl.getWebServers()));

        this.webServer = webServer;
        this.addList = addList;
        this.deleteList = deleteList;
        this.processUUID = processUUID;

        // Collaborators are fetched from the static application context rather than injected, so
        // the context must be started before the task is built.
        historyRepository = AppContext.getApplicationContext().getBean(HistoryRepository.class);
        engineRepository = AppContext.getApplicationContext().getBean(EngineRepository.class);
        configFileService = AppContext.getApplicationContext().getBean(ConfigFileService.class);
        sessionListener = AppContext.getApplicationContext().getBean(WasupSessionListener.class);
        simpMessagingTemplate = AppContext.getApplicationContext().getBean(SimpMessagingTemplate.class);
    }

    @Override
    protected void taskRun() {
        // 1. Send a rule set apply command to agent.

        HashMap<String, Object> data = new HashMap<>();
        data.put("command", "ACCESS_CONTROL_APPLY");
        data.put("installPath", webServer.getInstallPath());
        // ruleList holds every rule now attached to the web server, not only addList or
        // deleteList, so the agent always receives the whole set.
        data.put("ruleList", webServer.getAccessControls());

        String engineName = null;
        String engineVersion = null;
        try {
            // If the engine row is missing, engine is null and getName throws; the finally block
            // still puts both keys, possibly null, before the exception leaves taskRun, and no
            // history has been written yet.
            Engine engine = engineRepository.findById(webServer.getEngine().getId()).orElse(null);
            engineName = engine.getName();
            engineVersion = engine.getVersion();
        } finally {
            data.put("engineName", engineName);
            data.put("engineVersion", engineVersion);
        }

        // This random id is the correlation key: the agent's reply is later fetched from
        // CommandResultHelper by the same value.
        String uuid = UUID.randomUUID().toString();
        WasupMessage message = new WasupMessage(8);
        message.setMessage(uuid);
        message.setData(data);

        History history = null;
        List<History> historyList = new ArrayList<>();
        // Rows are saved as "Running" before the command goes out; the saved entity replaces the
        // local one so the final update targets the stored row.
        if (addList != null) {
            for (AccessControl accessControl : addList) {
                history = new History();
                history.setProcessUUID(processUUID);
                history.setCode(101);
                history.setTitle("Access control(" + accessControl.getName() + ") apply to web server(" + webServer.getName() + ")");

                history.setHostId(webServer.getHost().getId());
                history.setDomainId(webServer.getDomain().getId());
                history.setWebServerId(webServer.getId());
                history.setAccessControlId(accessControl.getId());
                history.setTaskUser(memberId);
                history.setStatusCode("Running");
                history.setCreateDate(new Date());
                history = historyRepository.save(history);

                historyList.add(history);
            }
        }

        if (deleteList != null) {
            for (AccessControl accessControl : deleteList) {
                history = new History();
                history.setProcessUUID(processUUID);
                history.setCode(104);
                history.setTitle("Access control(" + accessControl.getName() + ") unapply from web server(" + webServer.getName() + ")");

                history.setHostId(webServer.getHost().getId());
                history.setDomainId(webServer.getDomain().getId());
                history.setWebServerId(webServer.getId());
                history.setAccessControlId(accessControl.getId());
                history.setTaskUser(memberId);
                history.setStatusCode("Running");
                history.setCreateDate(new Date());
                history = historyRepository.save(history);

                historyList.add(history);
            }
        }

        // 2. Wait for execute.

        String statusCode = "Success";
        String statusMessage = null;
        try {
            // The agent session is found by host id; if there is none, the WasupException below
            // turns into a "Failed" status on every row.
            String sessionId = sessionListener.findSessionId(webServer.getHost().getId());

            // Check web socket session.

            if (sessionId == null) {
                throw new WasupException("Web socket session does not exist.");
            }

            // Send a message to agent via web socket.

            simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + webServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

            // Check result for 6 seconds.

            WasupMessage result = null;
            // Each empty poll below the limit sleeps 200 ms: cnt 0 to 29 sleep 30 times (6 s), and
            // the check at cnt 30 throws the timeout, giving 31 checks in all. An interrupt is
            // ignored and polling continues.
            for (int cnt = 0, maxCnt = 30; ; cnt++) {
                result = CommandResultHelper.getResult(uuid);

                if (result != null) {
                    break;
                } else {
                    if (cnt < maxCnt) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            // skip..
                        }
                    } else {
                        throw new WasupException("Timeout for an access control apply.");
                    }
                }
            }

            if (result.getStatus().equals(Status.success)) {
                // Save config file.

                ConfigFile configFile = null;
                // On success the data is a list of maps from file path to contents; each entry is
                // saved as a ConfigFile owned by this web server.
                List<Map<String, String>> configMapList = (List<Map<String, String>>) result.getData();

                if (configMapList != null) {
                    for (Map<String, String> configMap : configMapList) {
                        for (String filePath : configMap.keySet()) {
                            configFile = new ConfigFile();
                            configFile.setWebServer(webServer);
                            // getName keeps only the last path segment, so "/etc/app/rules.conf"
                            // is stored with the name "rules.conf".
                            configFile.setName(FilenameUtils.getName(filePath));
                            configFile.setFilePath(filePath);
                            configFile.setContents(configMap.get(filePath));

                            configFileService.saveConfigFile(configFile, memberId);
                        }
                    }
                }

                statusCode = "Success";
                statusMessage = "Access control (un)applied successfully.";
            } else {
                // For a non-success reply, the string form of the agent's data becomes the
                // exception message and so the history message.
                throw new WasupException(result.getData().toString());
            }
        } catch (Exception e) {
            // Any exception here, including the timeout and a missing session, is logged and
            // recorded rather than rethrown.
            logger.error("Unhandled exception occurred while execute AccessControlApplyTask.", e);
            statusCode = "Failed";
            statusMessage = e.getMessage();
        }

        // 3. Write History Log.

        for (History h : historyList) {
            h.setEndDate(new Date());
            h.setStatusCode(statusCode);
            h.setMessage(statusMessage);

            // A failed save is ignored so that the remaining rows still get their final status.
            try {
                historyRepository.save(h);
            } catch (Exception e) {
                // skip.
            }
        }
    }
}
