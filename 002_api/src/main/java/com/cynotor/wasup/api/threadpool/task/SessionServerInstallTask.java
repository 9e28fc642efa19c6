/*
 * Installs a new session server instance through its host's agent and records it once the agent
 * has reported every config file. The command carries the server's ports, paths, JVM options and
 * jgroups server list, and the loop expects several results under the one uuid. The first success
 * result lists the config file paths and causes the server record to be saved. Later results carry
 * file contents, which are stored until their count matches that list. Only then is the history
 * marked Success and the cluster's other session servers sent the list through
 * SessionClusteringTask jobs. A failure result or the timeout marks the history Failed.
 */
package com.cynotor.wasup.api.threadpool.task;

import com.cynotor.wasup.api.context.AppContext;
import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.SessionServerRepository;
import com.cynotor.wasup.api.service.ConfigFileService;
import com.cynotor.wasup.api.threadpool.executor.WasupThreadPoolExecutor;
import com.cynotor.wasup.common.domain.ConfigFile;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.SessionServer;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.springframework.messaging.simp.SimpMessagingTemplate;

/**
 * <pre>
 * 세션서버 설치 태스크
 * </pre>
 *
 */
public class SessionServerInstallTask extends BaseTask {
    private SessionServer sessionServer;
    private History history;
    private String sessionId;
    private String downloadUrl;
    private String engineHome;

    private SessionServerRepository sessionServerRepository;
    private HistoryRepository historyRepository;
    private ConfigFileService configFileService;
    private SimpMessagingTemplate simpMessagingTemplate;
    private WasupSessionListener sessionListener;
    private WasupThreadPoolExecutor threadPoolExecutor;

    /**
     * The caller supplies the not-yet-saved server, its history row and the agent's session id;
     * downloadUrl and engineHome are passed through in the command unchanged.
     */
    public SessionServerInstallTask(SessionServer sessionServer, History history, String sessionId, String downloadUrl, String engineHome) {
        this.sessionServer = sessionServer;
        this.history = history;
        this.sessionId = sessionId;
        this.downloadUrl = downloadUrl;
        this.engineHome = engineHome;

        sessionServerRepository = AppContext.getApplicationContext().getBean(SessionServerRepository.class);
        historyRepository = AppContext.getApplicationContext().getBean(HistoryRepository.class);
        configFileService = AppContext.getApplicationContext().getBean(ConfigFileService.class);
        simpMessagingTemplate = AppContext.getApplicationContext().getBean(SimpMessagingTemplate.class);
        sessionListener = AppContext.getApplicationContext().getBean(WasupSessionListener.class);
        threadPoolExecutor = AppContext.getApplicationContext().getBean(WasupThreadPoolExecutor.class);
    }

    @Override
    protected void taskRun() {
        HashMap<String, Object> data = new HashMap<>();

        data.put("command", "SS_INSTANCE_INSTALL");
        data.put("downloadUrl", downloadUrl);
        data.put("serverName", sessionServer.getName());
        data.put("engineHome", engineHome);
        data.put("javaHome", sessionServer.getJavaHome());
        data.put("installPath", sessionServer.getInstallPath());
        data.put("hotrodPort", sessionServer.getHotrodPort());
        data.put("bindAddress", sessionServer.getIpAddress());
        data.put("jgroupsPort", sessionServer.getJgroupsPort());
        data.put("rmiPort", sessionServer.getRmiPort());
        data.put("jvmOptions", sessionServer.getJvmOptions());
        // The list held by the new server is sent here and also, after a successful install, to
        // the cluster's other servers.
        data.put("jgroupsServerList", sessionServer.getJgroupsServerList());

        String uuid = UUID.randomUUID().toString();
        WasupMessage message = new WasupMessage(8);
        message.setMessage(uuid);
        message.setData(data);

        simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + sessionServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

        // Results never reset cnt, so the 300 one-second sleeps form a single budget for the whole
        // install, not one per result.
        int cnt = 0;
        /** 5mins */
        int maxCnt = 300;

        WasupMessage result = null;

        List<String> configFileList = null;
        int configFileCnt = 0;
        boolean saveConfigFile = false;


        while (true) {
            result = CommandResultHelper.getResult(uuid);

            if (result != null) {

                if (result.getStatus().equals(Status.success)) {
                    // the first result lists the config files, the following ones carry their contents
                    if (configFileList == null) {
                        // The server is saved only here, once the agent has answered with success.
                        // The returned entity replaces the field, so the config files below point
                        // at the persisted row and its id.
                        configFileList = (List<String>) result.getData();

                        sessionServer.setDeleteYn("N");
                        sessionServer.setCreateUser(history.getTaskUser());
                        sessionServer.setUpdateUser(history.getTaskUser());
                        sessionServer.setCreateDate(new Date());
                        sessionServer.setUpdateDate(new Date());

                        sessionServer = sessionServerRepository.save(sessionServer);

                        try {
                            // After the list arrives, the loop pauses 50 ms and polls again
                            // without counting against the timeout.
                            Thread.sleep(50);
                        } catch (InterruptedException e) {}
                        continue;
                    }

                    // Each later result maps file paths to contents, and one result may hold
                    // several files.
                    Map<String, String> configMap = (Map<String, String>) result.getData();
                    ConfigFile configFile = null;

                    for (String filePath : configMap.keySet()) {
                        configFile = new ConfigFile();
                        configFile.setSessionServer(sessionServer);
                        configFile.setName(FilenameUtils.getName(filePath));
                        configFile.setFilePath(filePath);
                        configFile.setContents(configMap.get(filePath));

                        configFileService.saveConfigFile(configFile, history.getTaskUser());
                        configFileCnt++;
                    }

                    // Example: a list of 3 paths, then results holding 2 files and 1 file, gives
                    // counts of 2 and then 3. Only the second result reaches the list size and
                    // ends the loop as Success; the first goes back to polling.
                    if (configFileCnt == configFileList.size()) {
                        history.setStatusCode("Success");
                        // The server id is set only here, because it exists only after the save
                        // above.
                        history.setClusterId(sessionServer.getCluster().getId());
                        history.setSessionServerId(sessionServer.getId());
                        history.setMessage("Server installed successfully.");

                        // Re-clustering is skipped when the cluster id is 1. Otherwise each stored
                        // server of the cluster except the new one gets a task carrying the new
                        // server's list, tagged with this process UUID.
                        if (sessionServer.getCluster().getId() != 1) {
                            List<SessionServer> sessionServerList = sessionServerRepository.findByClusterId(sessionServer.getCluster().getId());

                            for (SessionServer ss : sessionServerList) {
                                if (!Objects.equals(ss.getId(), sessionServer.getId())) {
                                    threadPoolExecutor.execute(new SessionClusteringTask(history.getTaskUser(), null, ss, sessionServer.getJgroupsServerList(), history.getProcessUUID()));
                                }
                            }
                        }
                    } else {
                        // Polls again at once, without sleeping or advancing cnt.
                        continue;
                    }
                } else {
                    history.setStatusCode("Failed");
                    // A failure at any stage, even after some files were stored, ends the loop as
                    // Failed with the payload's text.
                    history.setMessage(result.getData().toString());
                }
                break;
            } else {
                if (cnt++ < maxCnt) {
                    try {
                        /** 1sec */
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                } else {
                    history.setStatusCode("Failed");
                    history.setMessage("Timeout for an server install.");
                    break;
                }
            }
        }

        // Every break out of the loop ends here, so the history gets its end date and a single
        // save.
        history.setEndDate(new Date());
        historyRepository.save(history);
    }
}
