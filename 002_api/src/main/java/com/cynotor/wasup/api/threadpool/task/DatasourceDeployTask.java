/*
 * Deploys and undeploys datasources on one web application server by sending a DATASOURCE_DEPLOY
 * command to that server's host through Spring's SimpMessagingTemplate and polling for the reply.
 * The constructor prepares the lists in the calling thread: it loads each datasource's server
 * collection, decrypts the passwords of datasources being added and looks up the beans it needs
 * from the application context. taskRun then writes one Running history row per datasource and
 * sends the command. It waits for the result under a random UUID, stores any config files the host
 * returns, and finally gives every history row one shared outcome.
 */
package com.cynotor.wasup.api.threadpool.task;

import com.cynotor.wasup.api.context.AppContext;
import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.EngineRepository;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.service.ConfigFileService;
import com.cynotor.wasup.api.util.GeneralCipherUtil;
import com.cynotor.wasup.common.domain.ConfigFile;
import com.cynotor.wasup.common.domain.Datasource;
import com.cynotor.wasup.common.domain.Engine;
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
 *     Data source add / delete 처리를 처리한다.
 * </pre>
 */
public class DatasourceDeployTask extends BaseTask {
    private WebAppServer webAppServer;
    private List<Datasource> addList;
    private List<Datasource> deleteList;
    /**
     * Copied onto every History row this task writes; it is separate from the per-command uuid
     * that taskRun creates to match the host's reply.
     */
    private String processUUID;
    private String downloadUrl;
    private HistoryRepository historyRepository;
    private EngineRepository engineRepository;
    private ConfigFileService configFileService;
    private WasupSessionListener sessionListener;
    private SimpMessagingTemplate simpMessagingTemplate;

    /**
     * Null lists become empty lists so the stream and loops below can iterate them. memberId is
     * handed to BaseTask, and taskRun later records it as the task user.
     */
    public DatasourceDeployTask(Long memberId, WebAppServer webAppServer, List<Datasource> addList, List<Datasource> deleteList, String processUUID, String downloadUrl) {
        super(memberId);
        if (addList == null) {
            addList = new ArrayList<Datasource>();
        }
        if (deleteList == null) {
            deleteList = new ArrayList<Datasource>();
        }
        // The lists are sent from a pool thread, when the caller's session may be closed.
        Stream.concat(addList.stream(), deleteList.stream()).forEach(datasource -> Hibernate.initialize(datasource.getWebAppServers()));
        // Only datasources being added get a plain password, decrypted from the stored one. A
        // WasupException from decryption is swallowed, so that datasource keeps whatever plain
        // password it already had.
        for (Datasource ds : addList) {
            try {
                ds.setPlainPassword(GeneralCipherUtil.decrypt(ds.getPassword()));
            } catch (WasupException e) {
            }
        }

        this.webAppServer = webAppServer;
        this.addList = addList;
        this.deleteList = deleteList;
        this.processUUID = processUUID;
        this.downloadUrl = downloadUrl;

        // Collaborators come from the static application context rather than from constructor
        // parameters, so callers pass only the job data.
        this.historyRepository = AppContext.getApplicationContext()
                .getBean(HistoryRepository.class);
        this.engineRepository = AppContext.getApplicationContext()
                .getBean(EngineRepository.class);
        this.configFileService = AppContext.getApplicationContext()
                .getBean(ConfigFileService.class);
        this.sessionListener = AppContext.getApplicationContext()
                .getBean(WasupSessionListener.class);
        this.simpMessagingTemplate = AppContext.getApplicationContext()
                .getBean(SimpMessagingTemplate.class);
    }

    @Override
    protected void taskRun() {
        // Payload for the host: the install path selects the server to change, and the add and
        // delete lists travel together in a single command.
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("command", "DATASOURCE_DEPLOY");
        data.put("path", webAppServer.getInstallPath());
        data.put("addList", addList);
        data.put("deleteList", deleteList);
        data.put("downloadUrl", downloadUrl);

        // The engine is reloaded by id to read its version. The finally block puts the version
        // into the payload even if the lookup throws, but the exception still propagates out of
        // taskRun.
        String version = null;
        try {
            Engine engine = engineRepository.findById(webAppServer.getEngine().getId()).orElse(null);
            version = engine.getVersion();
        } finally {
            data.put("version", version);
        }

        // The fresh UUID is both the message text and the key under which CommandResultHelper
        // later returns the host's reply; processUUID plays no part in matching.
        String uuid = UUID.randomUUID().toString();
        WasupMessage message = new WasupMessage(8);
        message.setMessage(uuid);
        message.setData(data);

        List<History> historyList = new ArrayList<History>();
        History history = null;
        // Each added datasource gets a history row with code 301 and each deleted one gets code
        // 302. All rows are saved as Running before the command is sent, so they exist even if
        // delivery fails.
        if (addList != null) {
            for (Datasource datasource : addList) {
                history = new History();
                history.setProcessUUID(processUUID);
                history.setCode(301);
                history.setTitle("Datasource(" + datasource.getName() + ") deploy to application server(" + webAppServer.getName() + ")");
                history.setHostId(webAppServer.getHost().getId());
                history.setDomainId(webAppServer.getDomain().getId());
                history.setWebAppServerId(webAppServer.getId());
                history.setDatasourceId(datasource.getId());
                history.setTaskUser(memberId);
                history.setStatusCode("Running");
                history.setCreateDate(new Date());

                // save returns the persisted entity, and that entity is kept so the final loop
                // updates the same rows.
                history = historyRepository.save(history);
                historyList.add(history);
            }
        }
        if (deleteList != null) {
            for (Datasource datasource : deleteList) {
                history = new History();
                history.setProcessUUID(processUUID);
                history.setCode(302);
                history.setTitle("Datasource(" + datasource.getName() + ") undeploy to application server(" + webAppServer.getName() + ")");
                history.setHostId(webAppServer.getHost().getId());
                history.setDomainId(webAppServer.getDomain().getId());
                history.setWebAppServerId(webAppServer.getId());
                history.setDatasourceId(datasource.getId());
                history.setTaskUser(memberId);
                history.setStatusCode("Running");
                history.setCreateDate(new Date());

                history = historyRepository.save(history);
                historyList.add(history);
            }
        }

        // Result status code.
        String statusCode = "Success";
        // Result status message.
        String statusMessage = null;
        try {
            // If the host has no open web socket session, the command cannot be delivered, so the
            // missing session becomes a failure for every history row.
            String sessionId = sessionListener.findSessionId(webAppServer.getHost().getId());
            if (sessionId == null) {
                throw new WasupException("Web socket session does not exist.");
            }
            simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + webAppServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

            WasupMessage result = null;
            // Polling limit: a poll that finds no reply at cnt 30 breaks, so there are up to 31
            // lookups with 30 sleeps of 200 ms, about six seconds in all.
            int cnt = 0;
            int maxCnt = 30;
            while (true) {
                result = CommandResultHelper.getResult(uuid);
                if (result != null || cnt++ >= maxCnt) {
                    break;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ee) {
                }
            }

            if (result == null) {
                throw new WasupException("Timeout for a datasource (un)deploy.");
            } else if (!result.getStatus().equals(Status.success)) {
                throw new WasupException(result.getData().toString());
            } else {
                // config 파일 삽입
                Map<String, String> configMap = (Map<String, String>) result.getData();
                ConfigFile configFile = null;
                for (String filePath : configMap.keySet()) {
                    configFile = new ConfigFile();
                    configFile.setWebAppServer(webAppServer);
                    configFile.setName(FilenameUtils.getName(filePath));
                    configFile.setFilePath(filePath);
                    configFile.setContents(configMap.get(filePath));
                    configFileService.saveConfigFile(configFile, history.getTaskUser());
                }

                statusCode = "Success";
                statusMessage = "Datasource (un)deploy successfully.";
            }
        } catch (Exception e) {
            statusCode = "Failed";
            statusMessage = e.getMessage();
        }

        // Each row is closed on its own. A failed save of one row is ignored, so the remaining
        // rows are still updated.
        for (History h : historyList) {
            h.setEndDate(new Date());
            h.setStatusCode(statusCode);
            h.setMessage(statusMessage);
            try {
                historyRepository.save(h);
            } catch (Exception e) {
            }
        }
    }
}
