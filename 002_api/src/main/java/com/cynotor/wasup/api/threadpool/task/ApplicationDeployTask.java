/*
 * Deploys and undeploys a set of applications on one web application server through the agent on
 * its host. The constructor turns null lists into empty ones and loads each application's server
 * collection eagerly, then taskRun records one Running History row per added and per removed
 * application, all under the shared processUUID. It sends a single APPLICATION_DEPLOY message
 * carrying both lists, waits for the agent's reply under a fresh uuid, and stores any config files
 * the reply returns. At the end every created row gets the same end date, status and message, and
 * any failure marks all of them Failed.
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
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.hibernate.Hibernate;
import org.springframework.messaging.simp.SimpMessagingTemplate;

/**
 * <pre>
 *  App. Deploy Task.
 * </pre>
 */
public class ApplicationDeployTask extends BaseTask {

    private WebAppServer webAppServer;
    private List<Application> addList;
    private List<Application> deleteList;
    private String processUUID;
    private String downloadUrl;

    private HistoryRepository historyRepository;
    private ConfigFileService configFileService;
    private WasupSessionListener sessionListener;
    private SimpMessagingTemplate simpMessagingTemplate;

    /**
     * memberId goes to BaseTask and later becomes the task user of each History row and the owner
     * of saved config files.
     */
    public ApplicationDeployTask(Long memberId, WebAppServer webAppServer, List<Application> addList, List<Application> deleteList, String processUUID, String downloadUrl) {
        super(memberId);

        // Both lists become empty instead of null so the stream below and the loops in taskRun can
        // iterate them directly.
        if (addList == null) {
            addList = new ArrayList<>();
        }
        if (deleteList == null) {
            deleteList = new ArrayList<>();
        }
        // The lists are sent from a pool thread, when the caller's session may be closed.
        Stream.concat(addList.stream(), deleteList.stream()).forEach(application -> Hibernate.initialize(application.getWebAppServers()));

        this.webAppServer = webAppServer;
        this.addList = addList;
        this.deleteList = deleteList;
        this.processUUID = processUUID;
        this.downloadUrl = downloadUrl;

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
        data.put("command", "APPLICATION_DEPLOY");
        data.put("path", webAppServer.getInstallPath());
        data.put("addList", addList);
        data.put("deleteList", deleteList);
        data.put("downloadUrl", downloadUrl);

        // A new uuid per run ties this message to its reply in CommandResultHelper; processUUID
        // only groups the History rows.
        String uuid = UUID.randomUUID().toString();

        WasupMessage message = new WasupMessage(8);
        message.setMessage(uuid);
        message.setData(data);

        // Rows are collected so the single command's outcome can be written to all of them after
        // it completes.
        List<History> historyList = new ArrayList<>();
        History history = null;

        if (addList != null) {
            for (Application application : addList) {
                history = new History();
                history.setProcessUUID(processUUID);
                // Added applications are recorded with code 181 and removed ones with 182, so the
                // two kinds of row can be told apart.
                history.setCode(181);
                history.setTitle("Application(" + application.getName() + ") deploy to application server(" + webAppServer.getName() + ")");
                history.setHostId(webAppServer.getHost().getId());
                history.setDomainId(webAppServer.getDomain().getId());
                history.setWebAppServerId(webAppServer.getId());
                history.setApplicationId(application.getId());
                history.setTaskUser(memberId);
                history.setStatusCode("Running");
                history.setCreateDate(new Date());
                // The returned entity is kept so the final update targets the persisted row.
                history = historyRepository.save(history);

                historyList.add(history);
            }
        }

        if (deleteList != null) {
            for (Application application : deleteList) {
                history = new History();
                history.setProcessUUID(processUUID);
                history.setCode(182);
                history.setTitle("Application(" + application.getName() + ") undeploy from application server(" + webAppServer.getName() + ")");
                history.setHostId(webAppServer.getHost().getId());
                history.setDomainId(webAppServer.getDomain().getId());
                history.setWebAppServerId(webAppServer.getId());
                history.setApplicationId(application.getId());
                history.setTaskUser(memberId);
                history.setStatusCode("Running");
                history.setCreateDate(new Date());
                history = historyRepository.save(history);

                historyList.add(history);
            }
        }

        String statusCode = "Success";
        String statusMessage = null;

        try {
            // The agent's session is resolved from the host id at run time; with no open session
            // the task fails before anything is sent.
            String sessionId = sessionListener.findSessionId(webAppServer.getHost().getId());

            if (sessionId == null) {
                throw new WasupException("Web socket session does not exists.");
            }

            simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + webAppServer.getHost().getId(),
                    message, sessionListener.createHeaders(sessionId));

            WasupMessage result = null;
            int cnt = 0;
            // Polling every 200 ms with maxCnt 30 allows thirty sleeps, about six seconds, before
            // the timeout exception, which the catch below turns into a Failed status.
            int maxCnt = 30;
            while((result = CommandResultHelper.getResult(uuid)) == null) {
                if(cnt++ < maxCnt) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                } else {
                    throw new WasupException("Timeout for a application (un)deploy.");
                }
            }

            if (result.getStatus().equals(Status.success)) {
                // A successful reply carries a map from file path to file contents, each stored as
                // a ConfigFile named by the last path segment.
                Map<String, String> configMap = (Map<String, String>) result.getData();
                ConfigFile configFile = null;

                for (String filePath : configMap.keySet()) {
                    configFile = new ConfigFile();
                    configFile.setWebAppServer(webAppServer);
                    configFile.setName(FilenameUtils.getName(filePath));
                    configFile.setFilePath(filePath);
                    configFile.setContents(configMap.get(filePath));

                    // history is the last row created above; every row carries memberId as its
                    // task user, so the owner is the same whichever row supplies it.
                    configFileService.saveConfigFile(configFile, history.getTaskUser());
                }
            } else {
                throw new WasupException(result.getData().toString());
            }

            statusCode = "Success";
            statusMessage = "Application (un)deploy successfully.";

        } catch (Exception e) {
            // The exception message becomes the message on every row, e.g. the timeout text or the
            // agent's error text.
            statusCode = "Failed";
            statusMessage = e.getMessage();
        }

        // The outcome is applied after the try so success and failure update the rows the same
        // way; a failed save of one row does not stop the others.
        for (History h : historyList) {
            h.setEndDate(new Date());
            h.setStatusCode(statusCode);
            h.setMessage(statusMessage);
            try {
                historyRepository.save(h);
            } catch (Exception e) {}
        }
    }
}
