/*
 * Asks a host agent to reconfigure an existing app server instance and writes the changes to the
 * database only after the agent confirms. The command carries the server id, install path, ports
 * including the before-RMI value, monitoring flag, Scouter details when set, and other settings.
 * The first success reply lists the config file paths. At that point the stored server is reloaded
 * and selected fields are copied onto it from the edited object, including alarm thresholds and
 * the Scouter server. Later success replies carry path-to-contents maps, saved as ConfigFiles
 * until their count equals the listed count. A failure reply or too long a silence ends with
 * "Failed", and the history row is then saved with an end date.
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

public class AppServerUpdateTask extends BaseTask {

    /**
     * The edited server as submitted by the caller; its id selects the stored row, and its fields
     * supply the new values.
     */
    private WebAppServer webAppServer;
    private History history;
    private String sessionId;
    private String engineHome;

    private AppServerRepository appServerRepository;
    private HistoryRepository historyRepository;
    private ConfigFileService configFileService;
    private SimpMessagingTemplate simpMessagingTemplate;
    private WasupSessionListener sessionListener;

    public AppServerUpdateTask(WebAppServer webAppServer, History history, String sessionId, String engineHome) {
        this.webAppServer = webAppServer;
        this.history = history;
        this.sessionId = sessionId;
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
         * 1. Send server update infomation via web socket
         * 2. Wait the server will be updated
         */

        // 1. Send WAS instance update message

        HashMap<String, Object> data = new HashMap<>();
        data.put("command", "WAS_INSTANCE_UPDATE");
        data.put("webAppServerId", webAppServer.getId());
        data.put("installPath", webAppServer.getInstallPath());
        data.put("serverName", webAppServer.getName());
        data.put("engineHome", engineHome);
        data.put("javaHome", webAppServer.getJavaHome());
        data.put("portOffset", webAppServer.getPortOffset());
        data.put("httpPort", webAppServer.getHttpPort());
        data.put("ajpPort", webAppServer.getAjpPort());
        // The agent receives both getBeforeRmiPort and getRmiPort, each as a separate key.
        data.put("beforeRmiPort", webAppServer.getBeforeRmiPort());
        data.put("rmiPort", webAppServer.getRmiPort());
        data.put("shutdownPort", webAppServer.getShutdownPort());
        data.put("monitoringYn", webAppServer.getMonitoringYn());
        data.put("sessionTimeout", webAppServer.getSessionTimeout());
        data.put("runUser", webAppServer.getRunUser());
        data.put("jvmOptions", webAppServer.getJvmOptions());
        data.put("hotrodServerList", webAppServer.getHotrodServerList());

        // Scouter
        ScouterServer scouterServer = webAppServer.getScouterServer();
        // The host name and Scouter keys are sent only when a Scouter server is set.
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

        // 2. Wait for server update complete.

        WasupMessage result = null;
        // cnt only grows on empty polls, so the 300 s limit counts idle seconds only.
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
                        configFileList = (List<String>) result.getData();

                        // Save web app server info.

                        WebAppServer was = appServerRepository.findById(webAppServer.getId()).orElse(null);

                        if (was != null) {
                            was.setEngine(webAppServer.getEngine());
                            was.setName(webAppServer.getName());
                            was.setDescription(webAppServer.getDescription());
                            was.setJavaHome(webAppServer.getJavaHome());
                            was.setPortOffset(webAppServer.getPortOffset());
                            was.setHttpPort(webAppServer.getHttpPort());
                            was.setAjpPort(webAppServer.getAjpPort());
                            was.setRmiPort(webAppServer.getRmiPort());
                            was.setShutdownPort(webAppServer.getShutdownPort());
                            was.setSessionTimeout(webAppServer.getSessionTimeout());
                            was.setMonitoringYn(webAppServer.getMonitoringYn());
                            was.setRunUser(webAppServer.getRunUser());
                            was.setJvmOptions(webAppServer.getJvmOptions());
                            was.setUpdateUser(history.getTaskUser());
                            was.setUpdateDate(new Date());

                            // Both the stored and the edited server must have a non-null alarm
                            // here, or this step throws a NullPointerException.
                            was.getAlarm().setHeapAlarmYn(webAppServer.getAlarm().getHeapAlarmYn());
                            was.getAlarm().setHeapCritical(webAppServer.getAlarm().getHeapCritical());
                            was.getAlarm().setHeapWarning(webAppServer.getAlarm().getHeapWarning());
                            was.setScouterServer(webAppServer.getScouterServer());

                            // If no stored row exists, nothing is written here, yet config files
                            // are still saved and the history can still end in "Success".
                            appServerRepository.save(was);
                        }

                        // After the short pause the loop continues without touching cnt, so
                        // handling the file list does not count toward the timeout.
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
                        // Config files are attached to the edited object, which has the same id as
                        // the reloaded row.
                        configFile.setWebAppServer(webAppServer);
                        configFile.setName(FilenameUtils.getName(filePath));
                        configFile.setFilePath(filePath);
                        configFile.setContents(configMap.get(filePath));

                        configFileService.saveConfigFile(configFile, history.getTaskUser());
                        // Counted across replies: with 4 listed paths and replies holding 1 and
                        // then 3 entries, the count reaches 4 and the update succeeds.
                        configFileCnt++;
                    }

                    if (configFileCnt == configFileList.size()) {
                        history.setStatusCode("Success");
                        history.setMessage("Server updated successfully.");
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
                    history.setMessage("Timeout for an server update.");
                    break;
                }
            }
        }

        // 3. Write History Log.

        history.setEndDate(new Date());
        historyRepository.save(history);
    }
}
