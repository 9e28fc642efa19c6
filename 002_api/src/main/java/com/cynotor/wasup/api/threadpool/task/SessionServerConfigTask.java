/*
 * Sends a session configuration command for one session server to its host's agent and records the
 * reply in an existing history row. The command carries the IP, jgroups port, initial hosts and
 * default flag. All inputs come from a caller-built map whose "sessionServer" entry must hold the
 * SessionServer. The given uuid is both the key the reply is polled under and the process id used
 * to find the history row, which is looked up by that uuid, the server's cluster and the server
 * itself. The row is only updated here, never created.
 */
package com.cynotor.wasup.api.threadpool.task;

import com.cynotor.wasup.api.context.AppContext;
import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.service.ConfigFileService;
import com.cynotor.wasup.common.domain.ConfigFile;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.SessionServer;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.springframework.messaging.simp.SimpMessagingTemplate;

@Deprecated
public class SessionServerConfigTask extends BaseTask {
    /**
     * Because this value is also the history row's process UUID, the caller must have created that
     * row with the same value.
     */
    private String uuid;
    private Map<String, Object> sessionConfigMap;
    private String initialHosts;

    private HistoryRepository historyRepository;
    private ConfigFileService configFileService;
    private WasupSessionListener sessionListener;
    private SimpMessagingTemplate simpMessagingTemplate;

    public SessionServerConfigTask(String uuid, Map<String, Object> sessionConfigMap, String initialHosts) {
        this.uuid = uuid;
        this.sessionConfigMap = sessionConfigMap;
        this.initialHosts = initialHosts;

        historyRepository = AppContext.getApplicationContext().getBean(HistoryRepository.class);
        configFileService = AppContext.getApplicationContext().getBean(ConfigFileService.class);
        sessionListener = AppContext.getApplicationContext().getBean(WasupSessionListener.class);
        simpMessagingTemplate = AppContext.getApplicationContext().getBean(SimpMessagingTemplate.class);
    }

    @Override
    protected void taskRun() {
        // The map carries the server object alongside the plain values that are put into the
        // command below.
        SessionServer session = (SessionServer) sessionConfigMap.get("sessionServer");
        HashMap<String, Object> data = new HashMap<>();

        data.put("command", "SESSION_CONFIG");
        data.put("installPath", session.getInstallPath());
        data.put("ip", sessionConfigMap.get("ip"));
        data.put("jgroupsPort", sessionConfigMap.get("jgroupsPort"));
        data.put("initialHosts", initialHosts);
        data.put("isDefault", sessionConfigMap.get("isDefault"));

        // Without an agent session for the host nothing is sent, and the existing history row is
        // closed as Failed right away.
        String sessionId = sessionListener.findSessionId(session.getHost().getId());
        if (sessionId == null) {
            History history = historyRepository.findByProcessUUIDAndClusterIdAndSessionServerId(uuid, session.getCluster().getId(), session.getId());
            history.setStatusCode("Failed");
            history.setMessage("No connected agent for the session server host.");
            history.setEndDate(new Date());
            historyRepository.save(history);
            return;
        }
        WasupMessage message = new WasupMessage(8);
        message.setMessage(uuid);
        message.setData(data);

        simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + session.getHost().getId(), message, sessionListener.createHeaders(sessionId));

        // The row is fetched here, after sending, to receive the polling outcome.
        History history = historyRepository.findByProcessUUIDAndClusterIdAndSessionServerId(uuid, session.getCluster().getId(), session.getId());

        // Each empty poll sleeps 200 ms while cnt is below 10, giving up to 11 checks over about 2
        // seconds before the timeout message.
        int cnt = 0;
        int maxCnt = 10;

        WasupMessage result = null;

        while (true) {
            result = CommandResultHelper.getResult(uuid);

            if (result != null) {
                if (result.getStatus().equals(Status.success)) {
                    // A null payload becomes an empty map, so a success without data stores no
                    // files but still marks the row Success.
                    Map<String, String> configMap = result.getData() != null ? (Map<String, String>) result.getData() : new HashMap<>();
                    ConfigFile configFile = null;
                    for (String filePath : configMap.keySet()) {
                        configFile = new ConfigFile();
                        configFile.setSessionServer(session);
                        configFile.setName(FilenameUtils.getName(filePath));
                        configFile.setFilePath(filePath);
                        configFile.setContents(configMap.get(filePath));

                        // Files are saved under the history row's task user, since this task holds
                        // no member id of its own.
                        configFileService.saveConfigFile(configFile, history.getTaskUser());
                    }

                    history.setStatusCode("Success");
                    history.setMessage("Session Server config successfully.");
                } else {
                    history.setStatusCode("Failed");
                    // On a non-success status the payload's text becomes the failure message.
                    history.setMessage(result.getData().toString());
                }
                break;
            } else {
                if (cnt++ < maxCnt) {
                    try {
                        /** 0.2sec */
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                } else {
                    history.setStatusCode("Failed");
                    history.setMessage("Timeout for a session server config.");
                    break;
                }
            }
        }

        // Success, failure and timeout each leave the loop by break and end here with one save.
        history.setEndDate(new Date());
        historyRepository.save(history);
    }
}
