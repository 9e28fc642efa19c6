/*
 * Asks a host's agent to read a whole list of config files in one command and saves each file the
 * agent returns under the given user. The list goes out in the payload, and the reply is polled
 * for by a random correlation id. A successful reply is converted into ConfigFile objects.
 * Timeouts, failed replies and other exceptions are caught and only logged.
 */
package com.cynotor.wasup.api.threadpool.task;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cynotor.wasup.api.context.AppContext;
import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.service.ConfigFileService;
import com.cynotor.wasup.common.domain.ConfigFile;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;
import com.cynotor.wasup.common.util.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.springframework.messaging.simp.SimpMessagingTemplate;

public class SyncHostAllConfigFilesTask extends BaseTask {

    private Long hostId;
    private String sessionId;
    private List<ConfigFile> configFileList;
    private Long userId;

    private ConfigFileService configFileService;

    private SimpMessagingTemplate simpMessagingTemplate;

    private WasupSessionListener sessionListener;

    public SyncHostAllConfigFilesTask(Long hostId, String sessionId, List<ConfigFile> configFileList, Long userId) {
        this.hostId = hostId;
        this.sessionId = sessionId;
        this.configFileList = configFileList;
        this.userId = userId;

        this.configFileService = AppContext.getApplicationContext().getBean(ConfigFileService.class);

        this.simpMessagingTemplate = AppContext.getApplicationContext().getBean(SimpMessagingTemplate.class);
        this.sessionListener = AppContext.getApplicationContext().getBean(WasupSessionListener.class);
    }

    @Override
    protected void taskRun() {
        try {
            HashMap<String, Object> dataMap = new HashMap<>();

            dataMap.put("command", "HOST_READ_CONFIG_FILES");
            // The whole ConfigFile list is sent as is; the agent's reply, not this list, decides
            // what gets saved.
            dataMap.put("configFileList", this.configFileList);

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
            // Up to 30 empty polls with a 200 ms sleep each, so the 31st empty poll throws after
            // about six seconds.
            int cnt = 0;
            int maxCnt = 30;

            // This local shadows the configFileList field and holds the files the agent returned.
            List<ConfigFile> configFileList = null;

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
                // The raw reply data is converted into typed ConfigFile objects through a Jackson
                // TypeReference. An empty list saves nothing and still ends normally.
                configFileList = JsonUtil.convertValue(result.getData(), new TypeReference<List<ConfigFile>>(){});

                if (configFileList.size() > 0) {
                    for(ConfigFile config : configFileList) {
                        // Each returned file has its id cleared before being saved under userId.
                        config.setId(null);

                        // ConfigFile 저장
                        configFileService.saveConfigFile(config, userId);
                    }
                }
            } else {
                throw new WasupException(result.getData().toString());
            }
        } catch (Exception e) {
            // Any failure ends here and is only logged; nothing is reported back to the caller.
            logger.error("Unhandled exception occurred while sync host all config files.", e);
        }
    }
}
