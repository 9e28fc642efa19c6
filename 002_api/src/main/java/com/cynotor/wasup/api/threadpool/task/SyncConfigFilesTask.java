/*
 * Asks a host's agent to read one config file and stores the returned contents as a ConfigFile
 * under the given user. It sends a command holding the file's path, then polls for the reply by a
 * random correlation id. It saves only on a successful reply with non-null contents. Timeouts,
 * failed replies and any other exception are caught at the end and only logged, so the caller
 * learns nothing of the outcome.
 */
package com.cynotor.wasup.api.threadpool.task;

import com.cynotor.wasup.api.context.AppContext;
import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.service.ConfigFileService;
import com.cynotor.wasup.common.domain.ConfigFile;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.messaging.simp.SimpMessagingTemplate;

/**
 *
 * <pre>
 * 호스트의 ConfigFile 저장 Task
 * </pre>
 *
 */
public class SyncConfigFilesTask extends BaseTask {

    private Long hostId;
    private String sessionId;
    private ConfigFile configFile;
    private Long userId;

    private ConfigFileService configFileService;

    private SimpMessagingTemplate simpMessagingTemplate;

    private WasupSessionListener sessionListener;

    public SyncConfigFilesTask(Long hostId, String sessionId, ConfigFile configFile, Long userId) {
        this.hostId = hostId;
        this.sessionId = sessionId;
        this.configFile = configFile;
        this.userId = userId;

        this.configFileService = AppContext.getApplicationContext().getBean(ConfigFileService.class);

        this.simpMessagingTemplate = AppContext.getApplicationContext().getBean(SimpMessagingTemplate.class);
        this.sessionListener = AppContext.getApplicationContext().getBean(WasupSessionListener.class);
    }

    @Override
    protected void taskRun() {
        try {
            HashMap<String, String> dataMap = new HashMap<>();

            dataMap.put("command", "READ_CONFIG_FILE");
            dataMap.put("fileName", configFile.getFilePath());

            // Correlation id: sent as the message text and used to fetch the reply.
            String uuid = UUID.randomUUID().toString();

            WasupMessage message = new WasupMessage();
            message.setCode(8);
            message.setMessage(uuid);
            message.setData(dataMap);

            // Send Command to agent
            simpMessagingTemplate.convertAndSendToUser(
                    sessionId,
                    "/queue/host/" + hostId,
                    message,
                    sessionListener.createHeaders(sessionId));

            // Waiting for result.
            WasupMessage result = null;
            // Up to 20 empty polls each sleep 200 ms, and the 21st empty poll throws, which gives
            // the agent roughly four seconds to answer.
            int cnt = 0;
            int maxCnt = 20;

            while (true) {
                result = CommandResultHelper.getResult(uuid);

                if (result != null) {
                    break;
                } else if (cnt++ >= maxCnt) {
                    throw new WasupException("Timeout while connecting to agent.");
                } else {
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {

                    }
                }
            }

            if (result.getStatus().equals(Status.success)) {
                // A successful reply's data is read as a map whose contents entry holds the file
                // text. A null entry is rejected rather than saved.
                Map<String, String> data = (Map)result.getData();
                String contents = data.get("contents");

                if (contents == null) {
                    throw new WasupException("[" + configFile.getFilePath() + "] must not be empty.");
                }

                // The id is cleared on the passed object before it is saved with the new contents,
                // so the save does not carry the old id.
                configFile.setId(null);
                configFile.setContents(contents);

                // ConfigFile 저장
                configFileService.saveConfigFile(configFile, userId);

            } else {
                // A non-success reply's data is used as the error text; like every exception here,
                // it ends in the log below.
                throw new WasupException((String) result.getData());
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while sync config file.", e);
        }
    }
}
