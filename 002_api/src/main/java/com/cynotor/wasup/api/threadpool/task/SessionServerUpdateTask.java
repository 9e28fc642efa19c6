/*
 * Sends a session-server update command to the host's agent over STOMP messaging, then polls for
 * the agent's replies using a random correlation id. The first successful reply lists the config
 * files to expect and triggers an update of the stored session server. Later successful replies
 * map file paths to contents, and these are saved until their count matches that list. A failed
 * reply, or about 300 seconds with no reply, ends the wait, and the supplied History always gets
 * its status, message and end date saved.
 */
package com.cynotor.wasup.api.threadpool.task;

import com.cynotor.wasup.api.context.AppContext;
import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.SessionServerRepository;
import com.cynotor.wasup.api.service.ConfigFileService;
import com.cynotor.wasup.common.domain.ConfigFile;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.SessionServer;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.springframework.messaging.simp.SimpMessagingTemplate;

public class SessionServerUpdateTask extends BaseTask {

    private SessionServer sessionServer;
    private History history;
    private String sessionId;
    private String engineHome;

    private SessionServerRepository sessionServerRepository;
    private HistoryRepository historyRepository;
    private ConfigFileService configFileService;
    private SimpMessagingTemplate simpMessagingTemplate;
    private WasupSessionListener sessionListener;

    public SessionServerUpdateTask(SessionServer sessionServer, History history, String sessionId, String engineHome) {
        this.sessionServer = sessionServer;
        this.history = history;
        this.sessionId = sessionId;
        this.engineHome = engineHome;

        // Collaborators are fetched from the application context in the constructor, so that
        // context must already be set up when the task is created.
        this.sessionServerRepository = AppContext.getApplicationContext().getBean(SessionServerRepository.class);
        this.historyRepository = AppContext.getApplicationContext().getBean(HistoryRepository.class);
        this.configFileService = AppContext.getApplicationContext().getBean(ConfigFileService.class);
        this.simpMessagingTemplate = AppContext.getApplicationContext().getBean(SimpMessagingTemplate.class);
        this.sessionListener = AppContext.getApplicationContext().getBean(WasupSessionListener.class);
    }

    @Override
    protected void taskRun() {
        HashMap<String, Object> data = new HashMap<>();

        // Payload for the agent: the command name plus everything needed to rebuild the instance,
        // taken from the edited SessionServer and the engine home passed in.
        data.put("command", "SS_INSTANCE_UPDATE");
        data.put("serverName", sessionServer.getName());
        data.put("engineHome", engineHome);
        data.put("javaHome", sessionServer.getJavaHome());
        data.put("installPath", sessionServer.getInstallPath());
        data.put("hotrodPort", sessionServer.getHotrodPort());
        data.put("bindAddress", sessionServer.getIpAddress());
        data.put("jgroupsPort", sessionServer.getJgroupsPort());
        data.put("rmiPort", sessionServer.getRmiPort());
        data.put("jvmOptions", sessionServer.getJvmOptions());
        data.put("jgroupsServerList", sessionServer.getJgroupsServerList());

        // The random id goes out as the message text and is the key later passed to
        // CommandResultHelper.getResult to find this command's reply.
        String uuid = UUID.randomUUID().toString();
        WasupMessage message = new WasupMessage(8);
        message.setMessage(uuid);
        message.setData(data);

        // Send Command to agent
        simpMessagingTemplate.convertAndSendToUser(
                sessionId,
                "/queue/host/" + sessionServer.getHost().getId(),
                message,
                sessionListener.createHeaders(sessionId));

        // Waiting for result.
        WasupMessage result = null;
        // cnt counts only empty polls, and each is followed by a one-second sleep. Polls with cnt
        // 0 to 299 sleep, and the post-increment lets the 301st empty poll (cnt 300) fail, so the
        // wait is about 300 seconds of silence in all.
        int cnt = 0;
        int maxCnt = 300;

        List<String> configFileList = null;
        Map<String, String> configMap = null;
        ConfigFile configFile = null;
        int configFileCnt = 0;

        boolean saveConfigFile = false;

        while (true) {
            result = CommandResultHelper.getResult(uuid);

            if (result == null) {
                // Time out check
                if (cnt++ >= maxCnt) {
                    history.setStatusCode("Failed");
                    history.setMessage("Timeout for an server update.");
                    break;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }

            } else {
                if (result.getStatus().equals(Status.success)) {
                    // First Time
                    if (configFileList == null) {
                        // configFileList stays null until the first successful reply, which is how
                        // the first reply is told apart from later ones. Its data is taken as the
                        // list of file names the agent will send, and its size is the number of
                        // files to wait for.
                        configFileList = (List<String>) result.getData();

                        // Update SessionServer Information.
                        SessionServer ss = sessionServerRepository.findById(sessionServer.getId()).orElse(null);
                        if (ss != null) {
                            ss.setEngine(sessionServer.getEngine());
                            ss.setName(sessionServer.getName());
                            ss.setDescription(sessionServer.getDescription());
                            ss.setJavaHome(sessionServer.getJavaHome());
                            ss.setHotrodPort(sessionServer.getHotrodPort());
                            ss.setJgroupsPort(sessionServer.getJgroupsPort());
                            ss.setRmiPort(sessionServer.getRmiPort());
                            ss.setJvmOptions(sessionServer.getJvmOptions());
                            ss.setUpdateUser(history.getTaskUser());
                            ss.setUpdateDate(new Date());

                            sessionServerRepository.save(ss);
                        }

                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {

                        }
                    }
                    // Second Time
                    else {
                        // Later successful replies map each file path to its contents. One
                        // ConfigFile per entry is built for this session server and saved under
                        // the task user.
                        configMap = (Map<String, String>) result.getData();

                        configFile = null;
                        for (String filePath : configMap.keySet()) {
                            configFile = new ConfigFile();
                            configFile.setSessionServer(sessionServer);
                            configFile.setName(FilenameUtils.getName(filePath));
                            configFile.setFilePath(filePath);
                            configFile.setContents(configMap.get(filePath));

                            // Save
                            configFileService.saveConfigFile(configFile, history.getTaskUser());

                            configFileCnt++;
                        }

                        // configFileCnt sums the files saved over all later replies, and success
                        // comes only when it equals the first list's size. With 3 names expected,
                        // a reply of 2 files leaves the count at 2 and polling continues; a
                        // following reply of 1 file makes it 3 and ends the wait.
                        if (configFileCnt == configFileList.size()) {
                            history.setStatusCode("Success");
                            history.setSessionServerId(sessionServer.getId());
                            history.setMessage("Server updated successfully.");
                            break;
                        }
                    }

                } else {
                    history.setStatusCode("Failed");
                    // A non-success reply in either phase ends the wait, and its data's text
                    // becomes the history message.
                    history.setMessage(result.getData().toString());
                    break;
                }
            }
        } // Wait End

        // Reached after timeout, failure and success alike, so the history is always closed and
        // saved.
        history.setEndDate(new Date());
        historyRepository.save(history);
    }
}
