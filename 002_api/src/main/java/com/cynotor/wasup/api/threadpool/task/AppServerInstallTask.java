/*
 * Asks a host agent to install a new app server instance and records the server and its config
 * files as the agent reports them. The command carries the server's settings, and Scouter details
 * when a Scouter server is set. The first success reply lists the config file paths, and at that
 * point the new server record is saved. Each later success reply holds a map from path to
 * contents; every entry is saved as a ConfigFile until the saved count equals the listed count. A
 * failure reply or too long a silence ends the loop with "Failed", and the history row is saved
 * with an end date.
 */
package com.cynotor.wasup.api.threadpool.task;

import com.cynotor.wasup.api.context.AppContext;
import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.AppServerRepository;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.service.ConfigFileService;
import com.cynotor.wasup.common.domain.ConfigFile;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.ScouterServer;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.springframework.messaging.simp.SimpMessagingTemplate;

public class AppServerInstallTask extends BaseTask {

    private WebAppServer webAppServer;
    private History history;
    private String sessionId;
    /**
     * Passed to the agent unchanged in the install command, as is engineHome.
     */
    private String downloadUrl;
    private String engineHome;

    private AppServerRepository appServerRepository;
    private HistoryRepository historyRepository;
    private ConfigFileService configFileService;
    private SimpMessagingTemplate simpMessagingTemplate;
    private WasupSessionListener sessionListener;

    public AppServerInstallTask(WebAppServer webAppServer, History history, String sessionId, String downloadUrl, String engineHome) {
        this.webAppServer = webAppServer;
        this.history = history;
        this.sessionId = sessionId;
        this.downloadUrl = downloadUrl;
        this.engineHome = engineHome;

        appServerRepository = AppContext.getApplicationContext().getBean(AppServerRepository.class);
        historyRepository = AppContext.getApplicationContext().getBean(HistoryRepository.class);
        configFileService = AppContext.getApplicationContext().getBean(ConfigFileService.class);
        simpMessagingTemplate = AppContext.getApplicationContext().getBean(SimpMessagingTemplate.class);
        sessionListener = AppContext.getApplicationContext().getBean(WasupSessionListener.class);
    }

    @Override
    protected void taskRun() {
        /*
         * 1. Send server create(install) infomation via web socket
         * 2. Wait the server will be created
         */

        // 1. Send WAS instance create message

        HashMap<String, Object> data = new HashMap<>();
        data.put("command", "WAS_INSTANCE_INSTALL");
        data.put("downloadUrl", downloadUrl);
        data.put("serverName", webAppServer.getName());
        data.put("engineHome", engineHome);
        data.put("javaHome", webAppServer.getJavaHome());
        data.put("installPath", webAppServer.getInstallPath());
        data.put("portOffset", webAppServer.getPortOffset());
        data.put("httpPort", webAppServer.getHttpPort());
        data.put("ajpPort", webAppServer.getAjpPort());
        data.put("rmiPort", webAppServer.getRmiPort());
        data.put("shutdownPort", webAppServer.getShutdownPort());
        data.put("sessionTimeout", webAppServer.getSessionTimeout());
        data.put("runUser", webAppServer.getRunUser());
        data.put("jvmOptions", webAppServer.getJvmOptions());
        data.put("hotrodServerList", webAppServer.getHotrodServerList());

        // Scouter
        ScouterServer scouterServer = webAppServer.getScouterServer();
        // The host name and Scouter keys are only sent when a Scouter server is set; otherwise the
        // command has none of them.
        if (scouterServer != null) {
            data.put("hostName", webAppServer.getHost().getName());
            data.put("scouterServerIpAdddress", scouterServer.getIpAddress());
            data.put("scouterServerTcpPort", scouterServer.getTcpPort());
            data.put("scouterServerUdpPort", scouterServer.getUdpPort());
        }

        String uuid = UUID.randomUUID().toString();
        WasupMessage message = new WasupMessage(8);
        message.setMessage(uuid);
        message.setData(data);

        simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + webAppServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

        // 2. Wait for server create(install) complete.

        WasupMessage result = null;
        // cnt only grows on empty polls, so the 300 s limit counts idle seconds only, and a steady
        // flow of replies does not time out.
        int cnt = 0;
        int maxCnt = 300;
        List<String> configFileList = null;
        int configFileCnt = 0;
        boolean saveConfigFile = false;
        while (true) {
            result = CommandResultHelper.getResult(uuid);

            if (result != null) {
                if (result.getStatus().equals(Status.success)) {
                    // The first result lists the config files, the following results carry their contents.
                    if (configFileList == null) {
                        // A non-null configFileList marks the file-list reply as handled; the
                        // replies after it are read as content maps.
                        configFileList = (List<String>) result.getData();

                        // Save web app server info.
                        webAppServer.setDeleteYn("N");
                        webAppServer.setCreateUser(history.getTaskUser());
                        webAppServer.setUpdateUser(history.getTaskUser());
                        webAppServer.setCreateDate(new Date());
                        webAppServer.setUpdateDate(new Date());
                        // The record is saved only once the agent has confirmed. The returned
                        // entity, with its generated id, replaces the field so that config files
                        // and history point at the stored row.
                        webAppServer = appServerRepository.save(webAppServer);

                        // After the short pause the loop continues without touching cnt, so this
                        // step does not count toward the timeout.
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            // Skip
                        }
                        continue;
                    }

                    // Save config file.
                    ConfigFile configFile = null;
                    Map<String, String> configMap = (Map<String, String>) result.getData();

                    for (String filePath : configMap.keySet()) {
                        configFile = new ConfigFile();
                        configFile.setWebAppServer(webAppServer);
                        configFile.setName(FilenameUtils.getName(filePath));
                        configFile.setFilePath(filePath);
                        configFile.setContents(configMap.get(filePath));

                        configFileService.saveConfigFile(configFile, history.getTaskUser());
                        // The count runs across replies: if 3 paths are listed and replies bring 2
                        // and then 1 entries, the count reaches 3 and the install succeeds.
                        configFileCnt++;
                    }

                    if (configFileCnt == configFileList.size()) {
                        history.setStatusCode("Success");
                        // The new server's id is written to the history only on success.
                        history.setWebAppServerId(webAppServer.getId());
                        history.setMessage("Server installed successfully.");
                        break;
                    } else {
                        continue;
                    }
                } else {
                    history.setStatusCode("Failed");
                    history.setMessage(result.getData().toString());
                    break;
                }
            } else {
                // Post-increment: cnt 0 to 299 sleep 1 s each, and the check at cnt 300 records a
                // timeout.
                if (cnt++ < maxCnt) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Skip
                    }
                } else {
                    history.setStatusCode("Failed");
                    history.setMessage("Timeout for an server install.");
                    break;
                }
            }
        }

        // 3. Write History Log.

        history.setEndDate(new Date());
        historyRepository.save(history);
    }
}
