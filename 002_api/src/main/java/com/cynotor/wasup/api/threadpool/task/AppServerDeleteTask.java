/*
 * Asks a host agent to delete one app server instance and waits up to about five minutes for the
 * reply. The caller supplies the web socket session id and a prepared history row. A success reply
 * marks the stored server as deleted by flag instead of removing the row. A failure reply or a
 * timeout sets "Failed" with a message. In every case the history row is then saved with an end
 * date.
 */
package com.cynotor.wasup.api.threadpool.task;

import com.cynotor.wasup.api.context.AppContext;
import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.AppServerRepository;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.springframework.messaging.simp.SimpMessagingTemplate;

public class AppServerDeleteTask extends BaseTask {

    private WebAppServer webAppServer;
    /**
     * Supplied by the caller; this task fills in its status, message and end date, and its task
     * user becomes the server's update user.
     */
    private History history;
    private String sessionId;

    private AppServerRepository appServerRepository;
    private HistoryRepository historyRepository;
    private SimpMessagingTemplate simpMessagingTemplate;
    private WasupSessionListener sessionListener;

    public AppServerDeleteTask(WebAppServer webAppServer, History history, String sessionId) {
        this.webAppServer = webAppServer;
        this.history = history;
        this.sessionId = sessionId;

        appServerRepository = AppContext.getApplicationContext().getBean(AppServerRepository.class);
        historyRepository = AppContext.getApplicationContext().getBean(HistoryRepository.class);
        simpMessagingTemplate = AppContext.getApplicationContext().getBean(SimpMessagingTemplate.class);
        sessionListener = AppContext.getApplicationContext().getBean(WasupSessionListener.class);
    }

    @Override
    protected void taskRun() {
        /*
         * 1. Send server delete information via web socket
         * 2. Wait the server will be deleted
         */

        // 1. Send WAS instance delete message

        HashMap<String, Object> data = new HashMap<>();
        data.put("command", "WAS_INSTANCE_DELETE");
        data.put("installPath", webAppServer.getInstallPath());

        String uuid = UUID.randomUUID().toString();
        WasupMessage message = new WasupMessage(8);
        message.setMessage(uuid);
        message.setData(data);

        // The session id is used as given, with no lookup or null check here, and the send is not
        // wrapped in a try.
        simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + webAppServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

        // 2. Wait for delete complete.

        WasupMessage result = null;
        // Each empty poll sleeps 1 s: cnt 0 to 299 sleep 300 times, and the check at cnt 300
        // records a timeout, so the wait is about 300 s. Interrupts are ignored.
        for (int cnt = 0, maxCnt = 300; ; cnt++) {
            result = CommandResultHelper.getResult(uuid);

            if (result != null) {
                if (result.getStatus().equals(Status.success)) {
                    // Delete logical.
                    WebAppServer was = appServerRepository.findById(webAppServer.getId()).orElse(null);

                    if (was != null) {
                        // Logical delete: the row stays in the database with the delete flag set
                        // to "Y".
                        was.setDeleteYn("Y");
                        was.setUpdateUser(history.getTaskUser());
                        was.setUpdateDate(new Date());

                        appServerRepository.save(was);
                    }

                    history.setStatusCode("Success");
                    history.setMessage("Server deleted successfully.");
                    break;
                } else {
                    history.setStatusCode("Failed");
                    // The string form of the agent's reply data becomes the failure message.
                    history.setMessage(result.getData().toString());
                    break;
                }
            } else {
                if (cnt < maxCnt) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Skip
                    }
                } else {
                    history.setStatusCode("Failed");
                    history.setMessage("Timeout for a server delete.");
                    break;
                }
            }
        }

        // 3. Write History Log.

        history.setEndDate(new Date());
        historyRepository.save(history);
    }
}
