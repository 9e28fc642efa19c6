/*
 * Sends a delete command with the web server's install path to the host's agent, waits for the
 * reply by a random correlation id, and records the result in the supplied History. On success the
 * stored web server is not removed; it is marked deleted by setting deleteYn to Y. A failed reply,
 * or about 300 seconds with no reply, marks the history Failed. The history is saved with an end
 * date on every path.
 */
package com.cynotor.wasup.api.threadpool.task;

import com.cynotor.wasup.api.context.AppContext;
import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.WebServerRepository;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.WebServer;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.springframework.messaging.simp.SimpMessagingTemplate;

public class WebServerDeleteTask extends BaseTask {

    private WebServer webServer;
    private History history;
    private String sessionId;

    private WebServerRepository webServerRepository;
    private HistoryRepository historyRepository;
    private SimpMessagingTemplate simpMessagingTemplate;
    private WasupSessionListener sessionListener;

    public WebServerDeleteTask(WebServer webServer, History history, String sessionId) {
        this.webServer = webServer;
        this.history = history;
        this.sessionId = sessionId;

        this.webServerRepository = AppContext.getApplicationContext().getBean(WebServerRepository.class);
        this.historyRepository = AppContext.getApplicationContext().getBean(HistoryRepository.class);
        this.simpMessagingTemplate = AppContext.getApplicationContext().getBean(SimpMessagingTemplate.class);
        this.sessionListener = AppContext.getApplicationContext().getBean(WasupSessionListener.class);
    }

    @Override
    protected void taskRun() {
        HashMap<String, Object> data = new HashMap<>();

        data.put("command", "WS_INSTANCE_DELETE");
        data.put("installPath", webServer.getInstallPath());

        // Correlation id, sent as the message text and used to look up the agent's reply.
        String uuid = UUID.randomUUID().toString();

        WasupMessage message = new WasupMessage(8);
        message.setMessage(uuid);
        message.setData(data);

        // Send Command to agent
        simpMessagingTemplate.convertAndSendToUser(
                sessionId,
                "/queue/host/" + webServer.getHost().getId(),
                message,
                sessionListener.createHeaders(sessionId));

        // Waiting for result.
        WasupMessage result = null;
        // Only empty polls are counted, each with a one-second sleep; the 301st empty poll fails,
        // after about 300 seconds in all.
        int cnt = 0;
        int maxCnt = 300;

        while (true) {
            result = CommandResultHelper.getResult(uuid);

            if (result == null) {
                // Time out check
                if (cnt++ >= maxCnt) {
                    history.setStatusCode("Failed");
                    history.setMessage("Timeout for a server delete.");
                    break;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            } else {
                if (result.getStatus().equals(Status.success)) {
                    // WebServer delete Y 로 Update
                    WebServer ws = webServerRepository.findById(webServer.getId()).orElse(null);
                    if (ws != null) {
                        ws.setDeleteYn("Y");
                        ws.setUpdateUser(history.getTaskUser());
                        ws.setUpdateDate(new Date());

                        webServerRepository.save(ws);
                    }

                    history.setStatusCode("Success");
                    history.setMessage("Server deleted successfully.");
                } else {
                    history.setStatusCode("Failed");
                    // The reply data's text becomes the failure message.
                    history.setMessage(result.getData().toString());
                }
                // Any reply, successful or not, ends the wait.
                break;
            }
        } // Wait End

        // Runs after timeout, failure and success alike.
        history.setEndDate(new Date());
        historyRepository.save(history);
    }
}
