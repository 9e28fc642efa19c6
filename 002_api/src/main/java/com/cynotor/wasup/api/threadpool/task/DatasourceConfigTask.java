/*
 * Pushes datasource configuration for one web application server to the agent on its host and
 * records the outcome. The message carries the full datasource list, the install path, a driver
 * download URL built for this task's datasource and, when an engine is set, its version. After
 * sending, the task looks up the existing History row for its uuid, server and datasource, polls
 * for the reply, and on success saves returned config files only when its index is 0. Timeouts and
 * error replies mark the row Failed.
 */
package com.cynotor.wasup.api.threadpool.task;

import com.cynotor.wasup.api.context.AppContext;
import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.service.ConfigFileService;
import com.cynotor.wasup.common.domain.ConfigFile;
import com.cynotor.wasup.common.domain.Datasource;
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
 *  Datasource Config Task.
 * </pre>
 */
@Deprecated
public class DatasourceConfigTask extends BaseTask {

    private WebAppServer webAppServer;
    private Datasource datasource;
    private String sessionId;
    private String downloadUrl;
    private String uuid;
    private List<Datasource> dsList;
    private int index;

    private HistoryRepository historyRepository;
    private ConfigFileService configFileService;
    private WasupSessionListener sessionListener;
    private SimpMessagingTemplate simpMessagingTemplate;

    /**
     * Several tasks can share one uuid and dsList; each is told apart by its own datasource, and
     * index 0 marks the one that stores config files.
     */
    public DatasourceConfigTask(WebAppServer webAppServer, Datasource datasource, String sessionId, String downloadUrl,
                                String uuid, List<Datasource> dsList, int index) {

        this.webAppServer = webAppServer;
        this.datasource = datasource;
        this.sessionId = sessionId;
        this.downloadUrl = downloadUrl;
        this.uuid = uuid;
        this.dsList = dsList;
        this.index = index;

        // Beans are pulled from the context held by AppContext, so it must be ready before the
        // task is built.
        historyRepository = AppContext.getApplicationContext().getBean(HistoryRepository.class);
        configFileService = AppContext.getApplicationContext().getBean(ConfigFileService.class);
        sessionListener = AppContext.getApplicationContext().getBean(WasupSessionListener.class);
        simpMessagingTemplate = AppContext.getApplicationContext().getBean(SimpMessagingTemplate.class);
    }

    @Override
    protected void taskRun() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("command", "DATASOURCE_CONFIG");
        data.put("path", webAppServer.getInstallPath());
        data.put("dsList", dsList);
        // The URL is the base plus the driver file path joined with no separator, so a base ending
        // in /files/ and a path drivers/driver.jar give .../files/drivers/driver.jar.
        data.put("downloadUrl", downloadUrl + datasource.getDriverFilePath());

        // Engine Version이 있으면 삽입...
        if (webAppServer.getEngine() != null) {
            // The version key is present only when an engine is set on the server.
            data.put("version", webAppServer.getEngine().getVersion());
        }

        WasupMessage message = new WasupMessage(8);
        message.setMessage(uuid);
        message.setData(data);

        simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + webAppServer.getHost().getId(),
                message, sessionListener.createHeaders(sessionId));

        // The row is matched on uuid plus server and datasource id, so each task in a batch
        // updates its own row.
        History history = historyRepository.findByProcessUUIDAndWebAppServerIdAndDatasourceId(uuid, webAppServer.getId(), datasource.getId());

        WasupMessage result = null;
        int cnt = 0;
        int maxCnt = 10;

        // Polls every 200 ms; cnt++ < 10 allows ten sleeps, about two seconds, before the loop
        // breaks with result still null and the timeout branch runs.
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
                    // A successful reply carries a map from file path to file contents; each entry
                    // becomes a ConfigFile named by the last path segment.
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
                history.setMessage("Datasource config successfully.");
            } else {
                history.setStatusCode("Failed");
                // On an error reply the data holds the error text, which becomes the history
                // message.
                history.setMessage(result.getData().toString());
            }
        } else {
            history.setStatusCode("Failed");
            history.setMessage("Timeout for a datasource config.");
        }

        // End date and status are saved together, so every outcome leaves the row finished.
        history.setEndDate(new Date());
        historyRepository.save(history);
    }
}
