/*
 * Pushes load-balancing settings to a web server's agent and stores the config files the agent
 * returns. A History row in Running state is saved before anything is sent. The agent's session is
 * then found from the host id, the command goes out with a random correlation id, and the reply is
 * polled for. A successful reply yields a list of path-to-contents maps, saved as ConfigFiles for
 * the web server. Every outcome ends with the history's status, message and end date updated and
 * saved.
 */
package com.cynotor.wasup.api.threadpool.task;

import com.cynotor.wasup.api.context.AppContext;
import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.service.ConfigFileService;
import com.cynotor.wasup.common.domain.ConfigFile;
import com.cynotor.wasup.common.domain.Domain;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.WebServer;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.LoadBalanceInfo;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.springframework.messaging.simp.SimpMessagingTemplate;

public class WebServerConfigTask extends BaseTask {

    private Domain domain;
    private WebServer webServer;
    private List<LoadBalanceInfo> loadBalanceInfos;
    private String processUUID;

    private HistoryRepository historyRepository;
    private ConfigFileService configFileService;
    private WasupSessionListener sessionListener;
    private SimpMessagingTemplate simpMessagingTemplate;

    public WebServerConfigTask(Long memberId, Domain domain, WebServer webServer, List<LoadBalanceInfo> loadBalanceInfos, String processUUID) {
        // memberId goes to the base class and is later used as the history's task user.
        super(memberId);

        this.domain = domain;
        this.webServer = webServer;
        this.loadBalanceInfos = loadBalanceInfos;
        this.processUUID = processUUID;

        this.historyRepository = AppContext.getApplicationContext().getBean(HistoryRepository.class);
        this.configFileService = AppContext.getApplicationContext().getBean(ConfigFileService.class);
        this.sessionListener = AppContext.getApplicationContext().getBean(WasupSessionListener.class);
        this.simpMessagingTemplate = AppContext.getApplicationContext().getBean(SimpMessagingTemplate.class);
    }

    @Override
    protected void taskRun() {

        HashMap<String, Object> data = new HashMap<>();

        // Payload: the command name, the web server's install, document root and port settings,
        // and the load-balance entries passed in.
        data.put("command", "WS_LB_CONFIG");
        data.put("patterns", webServer.getPatterns());
        data.put("installPath", webServer.getInstallPath());
        data.put("engineName", webServer.getEngine().getName());
        data.put("documentRoot", webServer.getDocumentRoot());
        data.put("httpPort", webServer.getHttpPort());
        data.put("sslPort", webServer.getSslPort());
        data.put("loadBalanceInfos", loadBalanceInfos);

        String uuid = UUID.randomUUID().toString();
        WasupMessage message = new WasupMessage(8);
        message.setMessage(uuid);
        message.setData(data);

        // The history is created and saved up front with Running status, so the run is recorded
        // even while waiting. The instance returned by save is kept and updated at the end.
        History history = new History();
        history.setProcessUUID(processUUID);
        history.setCode(322);
        history.setTitle("Set load balancing config to web server(" + webServer.getName() + ")");
        history.setDomainId(domain.getId());
        history.setWebServerId(webServer.getId());
        history.setTaskUser(memberId);
        history.setStatusCode("Running");
        history.setCreateDate(new Date());

        history = historyRepository.save(history);

        // Outcome carried to the final update; every exit from the loop or the catch sets both
        // values.
        String statusCode = "Success";
        String statusMessage = null;

        try {
            String sessionId = sessionListener.findSessionId(webServer.getHost().getId());

            // With no session for the host nothing is sent. The exception lands in the catch, and
            // the run is marked Failed with this message.
            if (sessionId == null) {
                throw new WasupException("Web socket session does not exists.");
            }

            simpMessagingTemplate.convertAndSendToUser(
                    sessionId,
                    "/queue/host/" + webServer.getHost().getId(),
                    message,
                    sessionListener.createHeaders(sessionId));

            // Waiting for result.
            WasupMessage result = null;
            int cnt = 0;
            // Up to 30 empty polls with 200 ms sleeps, roughly six seconds, before a timeout is
            // recorded.
            int maxCnt = 30;

            List<Map<String, String>> configMapList = null;
            while (true) {
                result = CommandResultHelper.getResult(uuid);

                if (result != null) {
                    if (result.getStatus().equals(Status.success)) {
                        // Reply data is a list of maps, each mapping file paths to contents. Every
                        // entry becomes a ConfigFile for this web server, named by its last path
                        // segment; for example, /usr/local/httpd/conf/httpd.conf gives httpd.conf.
                        // A null list saves nothing but still counts as success.
                        configMapList = (List<Map<String, String>>)result.getData();

                        // Result 저장.
                        if (configMapList != null) {
                            for (Map<String, String> configMap : configMapList) {
                                ConfigFile configFile = null;
                                for (String filePath : configMap.keySet()) {
                                    configFile = new ConfigFile();
                                    configFile.setWebServer(webServer);
                                    configFile.setName(FilenameUtils.getName(filePath));
                                    configFile.setFilePath(filePath);
                                    configFile.setContents(configMap.get(filePath));

                                    // Save
                                    configFileService.saveConfigFile(configFile, history.getTaskUser());
                                }
                            }
                        }

                        statusCode = "Success";
                        statusMessage = "Web Server config successfully.";
                    } else {
                        // A failed reply throws, so the catch records it as Failed with the reply
                        // data's text.
                        throw new WasupException(result.getData().toString());
                    }
                    break;
                } else if (cnt++ >= maxCnt){
                    // Time out
                    statusCode = "Failed";
                    // A timeout sets Failed directly, without throwing.
                    statusMessage = "Timeout for a web server config.";
                    break;
                } else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {

                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including one from saving config files, marks the run Failed with its
            // message.
            statusCode = "Failed";
            statusMessage = e.getMessage();
        }

        history.setEndDate(new Date());
        history.setStatusCode(statusCode);
        history.setMessage(statusMessage);

        // A failure while saving the final history is swallowed.
        try {
            historyRepository.save(history);
        } catch (Exception e) {

        }
    }
}
