/*
 * Sends a web-server update command to the host's agent over a per-session messaging queue, then
 * polls for replies under a random correlation id. The first successful reply lists the config
 * files to expect. On that reply the task copies the edited settings onto the stored web server
 * record and relinks its application servers. File contents from each later reply are then saved
 * against the server. When the loop ends, the history gets Success or Failed (timeout or an error
 * reply) and is saved.
 */
package com.cynotor.wasup.api.threadpool.task;

import com.cynotor.wasup.api.context.AppContext;
import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.AppServerRepository;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.WebServerRepository;
import com.cynotor.wasup.api.service.ConfigFileService;
import com.cynotor.wasup.common.domain.ConfigFile;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.domain.WebServer;
import com.cynotor.wasup.common.model.LoadBalanceInfo;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.springframework.messaging.simp.SimpMessagingTemplate;

public class WebServerUpdateTask extends BaseTask {
    /**
     * Holds the edited settings; they are copied field by field onto the stored record rather than
     * saved directly.
     */
    private WebServer webServer;
    private List<LoadBalanceInfo> loadBalanceInfos;
    /**
     * Receives the outcome and end date and is saved once taskRun ends; its task user is recorded
     * as updater.
     */
    private History history;

    private String sessionId;
    /**
     * Sent in place of the download url and engine home that the install command carries.
     */
    private String engineName;

    private WebServerRepository webServerRepository;
    private AppServerRepository appServerRepository;
    private HistoryRepository historyRepository;
    private ConfigFileService configFileService;

    private SimpMessagingTemplate simpMessagingTemplate;
    private WasupSessionListener sessionListener;

    /**
     * Collaborators come from the application context held by AppContext, so that context must be
     * ready before a task is constructed.
     */
    public WebServerUpdateTask(WebServer webServer, List<LoadBalanceInfo> loadBalanceInfos, History history, String sessionId, String engineName) {
        this.webServer = webServer;
        this.loadBalanceInfos = loadBalanceInfos;
        this.history = history;
        this.sessionId = sessionId;
        this.engineName = engineName;

        webServerRepository = AppContext.getApplicationContext().getBean(WebServerRepository.class);
        appServerRepository = AppContext.getApplicationContext().getBean(AppServerRepository.class);
        historyRepository = AppContext.getApplicationContext().getBean(HistoryRepository.class);
        configFileService = AppContext.getApplicationContext().getBean(ConfigFileService.class);

        simpMessagingTemplate = AppContext.getApplicationContext().getBean(SimpMessagingTemplate.class);
        sessionListener = AppContext.getApplicationContext().getBean(WasupSessionListener.class);
    }

    @Override
    protected void taskRun() {
        // Same payload shape as the install command, but naming the engine instead of a download
        // source.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("command", "WS_INSTANCE_UPDATE");
        data.put("engineName", engineName);
        data.put("serverName", webServer.getName());
        data.put("installPath", webServer.getInstallPath());
        data.put("documentRoot", webServer.getDocumentRoot());
        data.put("httpPort", webServer.getHttpPort());
        data.put("sslPort", webServer.getSslPort());
        data.put("patterns", webServer.getPatterns());
        data.put("loadBalanceInfos", loadBalanceInfos);

        // The random id is sent as the message text and is the key polled in CommandResultHelper,
        // tying replies to this command.
        String uuid = UUID.randomUUID().toString();
        WasupMessage message = new WasupMessage(8);
        message.setMessage(uuid);
        message.setData(data);

        // Addressed to the requesting session on a queue named after the host id, with headers
        // built for that session.
        simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + webServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

        WasupMessage result = null;
        // Empty polls are counted and never reset, so with one-second sleeps the 301st empty poll
        // marks the task Failed, roughly 300 seconds without replies in total.
        int cnt = 0;
        int maxCnt = 300;
        List<String> configFileList = null;
        // Running total of config files stored across all later replies.
        int configFileCnt = 0;
        boolean saveConfigFile = false;
        while(true) {
            result = CommandResultHelper.getResult(uuid);
            if(result == null) {
                if(cnt++ < maxCnt) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                } else {
                    history.setStatusCode("Failed");
                    history.setMessage("Timeout for an server update.");
                    break;
                }
            } else {
                if(result.getStatus().equals(Status.success)) {
                    if(configFileList == null) {
                        // first result lists the config files to expect; later results carry their contents
                        configFileList = (List<String>) result.getData();
                        // Only application servers found by id are linked; an unknown id is
                        // skipped without error.
                        List<WebAppServer> webAppServerList = new ArrayList<>();
                        WebAppServer webAppServer = null;

                        for(LoadBalanceInfo loadBalanceInfo : loadBalanceInfos) {
                            webAppServer = appServerRepository.findById(loadBalanceInfo.getWebAppServerId()).orElse(null);
                            if(webAppServer != null) {
                                webAppServerList.add(webAppServer);
                            }
                        }
                        // The stored record is loaded by id and only engine, name, description,
                        // ports, patterns, the update stamp and linked servers are copied, so
                        // stored fields such as install path, document root and creator keep their
                        // values. If no record has that id, nothing is saved here, but the config
                        // files below are still stored.
                        WebServer ws = webServerRepository.findById(webServer.getId()).orElse(null);
                        if(ws != null) {
                            ws.setEngine(webServer.getEngine());
                            ws.setName(webServer.getName());
                            ws.setDescription(webServer.getDescription());
                            ws.setHttpPort(webServer.getHttpPort());
                            ws.setSslPort(webServer.getSslPort());
                            ws.setPatterns(webServer.getPatterns());
                            ws.setUpdateUser(history.getTaskUser());
                            ws.setUpdateDate(new Date());
                            ws.setWebAppServers(webAppServerList);
                            webServerRepository.save(ws);
                        }

                        // Short pause before polling again for the config file replies.
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        // Each later reply maps file path to contents; files are attached to the
                        // passed-in webServer object, not the record loaded above, and named by
                        // the last path segment.
                        Map<String, String> configMap = (Map<String, String>) result.getData();
                        ConfigFile configFile = null;
                        for(String filePath : configMap.keySet()) {
                            configFile = new ConfigFile();
                            configFile.setWebServer(webServer);
                            configFile.setName(FilenameUtils.getName(filePath));
                            configFile.setFilePath(filePath);
                            configFile.setContents(configMap.get(filePath));
                            configFileService.saveConfigFile(configFile, history.getTaskUser());
                            configFileCnt++;
                        }

                        // Ends only when the running count exactly equals the number listed in the
                        // first reply; unlike install, no web server id is written to the history
                        // here.
                        if(configFileCnt == configFileList.size()) {
                            history.setStatusCode("Success");
                            history.setMessage("Server updated successfully.");
                            break;
                        }
                    }
                } else {
                    // A non-success reply ends the task at once, using the string form of the
                    // reply data as the history message.
                    history.setStatusCode("Failed");
                    history.setMessage(result.getData().toString());
                    break;
                }
            }
        }
        // Each break from the loop leads here, so the history is stamped with an end time and
        // saved on success, failure and timeout alike.
        history.setEndDate(new Date());
        historyRepository.save(history);
    }
}
