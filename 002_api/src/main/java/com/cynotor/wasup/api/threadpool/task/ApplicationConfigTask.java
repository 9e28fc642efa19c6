/*
 * Sends an APPLICATION_CONFIG command for one web application server to the agent on its host over
 * the STOMP user queue, then polls for the reply keyed by the supplied uuid. The outcome is
 * written onto a History row that must already exist for that uuid, server and application; the
 * task only looks the row up and never creates it. Config files returned in a successful reply are
 * stored only by the task built with index 0, so several tasks that share one uuid and app list
 * save the files once.
 */
package com.cynotor.wasup.api.threadpool.task;

import com.cynotor.wasup.api.context.AppContext;
import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.service.ConfigFileService;
import com.cynotor.wasup.common.domain.Application;
import com.cynotor.wasup.common.domain.ConfigFile;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.springframework.messaging.simp.SimpMessagingTemplate;

/**
 * <pre>
 *  App. Config Task.
 * </pre>
 */
@Deprecated
public class ApplicationConfigTask extends BaseTask {

    private WebAppServer webAppServer;
    private Application application;
    private String sessionId;
    private String uuid;
    private List<Application> appList;
    private int index;

    private HistoryRepository historyRepository;
    private ConfigFileService configFileService;
    private WasupSessionListener sessionListener;
    private SimpMessagingTemplate simpMessagingTemplate;

    /**
     * Collaborators come from the Spring context held by AppContext instead of injection, so that
     * context must be initialised before a task is constructed.
     */
    public ApplicationConfigTask(WebAppServer webAppServer, Application application, String sessionId, String uuid,
                                 List<Application> appList, int index) {
        this.webAppServer = webAppServer;
        this.application = application;
        this.sessionId = sessionId;
        this.uuid = uuid;
        this.appList = appList;
        this.index = index;

        historyRepository = AppContext.getApplicationContext().getBean(HistoryRepository.class);
        configFileService = AppContext.getApplicationContext().getBean(ConfigFileService.class);
        sessionListener = AppContext.getApplicationContext().getBean(WasupSessionListener.class);
        simpMessagingTemplate = AppContext.getApplicationContext().getBean(SimpMessagingTemplate.class);
    }

    @Override
    protected void taskRun() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("command", "APPLICATION_CONFIG");
        data.put("path", webAppServer.getInstallPath());
        // The whole appList goes into every message, not just this task's application; index then
        // decides which task stores the returned files.
        data.put("appList", appList);

        WasupMessage message = new WasupMessage(8);
        message.setMessage(uuid);
        message.setData(data);

        simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + webAppServer.getHost().getId(),
                message, sessionListener.createHeaders(sessionId));

        // The row is matched on uuid plus server and application id, so each task in a batch
        // updates its own row even though they share one uuid.
        History history = historyRepository.findByProcessUUIDAndWebAppServerIdAndApplicationId(uuid, webAppServer.getId(), application.getId());

        WasupMessage result = null;
        int cnt = 0;
        int maxCnt = 10;
        // Polls every 200 ms; cnt++ < 10 allows ten sleeps, so the reply must arrive within about
        // two seconds or result stays null and the timeout branch runs. An interrupt during a
        // sleep is ignored and polling continues.
        while((result = CommandResultHelper.getResult(uuid)) == null) {
            if(cnt++ < maxCnt) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            } else {
                break;
            }
        }

        if (result != null) {
            if (result.getStatus().equals(Status.success)) {
                if (index == 0) {
                    // A successful reply carries a map from file path to file contents;
                    // FilenameUtils.getName keeps only the last segment, e.g.
                    // /opt/server/conf/server.xml is named server.xml.
                    Map<String, String> configMap = (Map<String, String>) result.getData();
                    ConfigFile configFile = null;

                    for (String filePath : configMap.keySet()) {
                        configFile = new ConfigFile();
                        configFile.setWebAppServer(webAppServer);
                        configFile.setName(FilenameUtils.getName(filePath));
                        configFile.setFilePath(filePath);
                        configFile.setContents(configMap.get(filePath));

                        // Each file is saved under the task user recorded on the history row.
                        configFileService.saveConfigFile(configFile, history.getTaskUser());
                    }
                }

                history.setStatusCode("Success");
                history.setMessage("Application config successfully.");
            } else {
                history.setStatusCode("Failed");
                // On an error reply the data holds the error text, which becomes the history
                // message.
                history.setMessage(result.getData().toString());
            }
        } else {
            history.setStatusCode("Failed");
            history.setMessage("Timeout for an application config.");
        }

        // The end date and status are saved together, so every path, including timeout, leaves the
        // row finished.
        history.setEndDate(new Date());
        historyRepository.save(history);
    }
}
