/*
 * Uninstalls an Atlassian server engine from its host. taskRun sends an ATLASSIAN_ENGINE_UNINSTALL
 * command with the install path and application home to the given session, then polls once per
 * second for the reply under a fresh uuid. On success it soft-deletes both the host-engine link
 * and the AtlassianServer row by setting deleteYn to Y with the task user and current date; on an
 * error reply or timeout both rows are left as they are and the reason is recorded. The History
 * row handed in is completed and saved at the end in every case.
 */
package com.cynotor.wasup.api.threadpool.task;

import com.cynotor.wasup.api.context.AppContext;
import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.AtlassianServerRepository;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.HostsEnginesRepository;
import com.cynotor.wasup.api.service.AtlassianServerService;
import com.cynotor.wasup.api.threadpool.executor.WasupThreadPoolExecutor;
import com.cynotor.wasup.common.domain.AtlassianServer;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.HostsEngines;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.springframework.messaging.simp.SimpMessagingTemplate;

/**
 * <pre>
 *  Atlassian Server Delete Task.
 * </pre>
 */
public class AtlassianServerDeleteTask extends BaseTask {
    private AtlassianServer atlassianServer;
    private History history;
    private String sessionId;

    private AtlassianServerService atlassianServerService;
    private AtlassianServerRepository atlassianServerRepository;

    private HostsEnginesRepository hostsEnginesRepository;
    private HistoryRepository historyRepository;
    private SimpMessagingTemplate simpMessagingTemplate;
    private WasupSessionListener sessionListener;
    private WasupThreadPoolExecutor threadPoolExecutor;

    /**
     * The caller supplies the History row and the session to send to; this task only completes
     * that row.
     */
    public AtlassianServerDeleteTask(AtlassianServer atlassianServer, History history, String sessionId) {
        this.atlassianServer = atlassianServer;
        this.history = history;
        this.sessionId = sessionId;

        this.atlassianServerService = AppContext.getApplicationContext().getBean(AtlassianServerService.class);
        this.atlassianServerRepository = AppContext.getApplicationContext().getBean(AtlassianServerRepository.class);
        this.hostsEnginesRepository = AppContext.getApplicationContext().getBean(HostsEnginesRepository.class);
        this.historyRepository = AppContext.getApplicationContext().getBean(HistoryRepository.class);
        this.simpMessagingTemplate = AppContext.getApplicationContext().getBean(SimpMessagingTemplate.class);
        this.sessionListener = AppContext.getApplicationContext().getBean(WasupSessionListener.class);
        this.threadPoolExecutor = AppContext.getApplicationContext().getBean(WasupThreadPoolExecutor.class);
    }

    @Override
    protected void taskRun() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("command", "ATLASSIAN_ENGINE_UNINSTALL");
        data.put("installPath", atlassianServer.getInstallPath());
        data.put("applicationHome", atlassianServer.getApplicationHome());

        // A fresh uuid correlates the outgoing command with its reply in CommandResultHelper.
        String uuid = UUID.randomUUID().toString();

        WasupMessage message = new WasupMessage(8);
        message.setMessage(uuid);
        message.setData(data);

        // The link row is read before the command is sent, by the host and engine of the server
        // being removed.
        HostsEngines hostsEngines = hostsEnginesRepository.findByHostIdAndEngineId(atlassianServer.getHost().getId(), atlassianServer.getEngine().getId());
        simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + atlassianServer.getHost().getId(),
                message, sessionListener.createHeaders(sessionId));

        WasupMessage result = null;
        int cnt = 0;
        int maxCnt = 300;
        // An interrupt during a sleep is ignored, so the wait ends only when a reply arrives or
        // the count runs out, leaving result null.
        while((result = CommandResultHelper.getResult(uuid)) == null) {
            if(cnt++ < maxCnt) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                } // 1초씩 최대 5분간 대기 후 timeout
            } else {
                break;
            }
        }

        if (result != null) {
            if (result.getStatus().equals(Status.success)) {
                // Deletion is logical: the rows stay in their tables and are only flagged with
                // deleteYn Y.
                hostsEngines.setDeleteYn("Y");
                hostsEngines.setUpdateUser(history.getTaskUser());
                hostsEngines.setUpdateDate(new Date());
                hostsEnginesRepository.save(hostsEngines);

                // The server is reloaded by id instead of saving the field, so the flag is set on
                // the current stored row; if the row no longer exists this step is skipped.
                AtlassianServer atl = atlassianServerRepository.findById(atlassianServer.getId()).orElse(null);
                if (atl != null) {
                    atl.setDeleteYn("Y");
                    atl.setUpdateUser(history.getTaskUser());
                    atl.setUpdateDate(new Date());
                    atlassianServerRepository.save(atl);
                }

                history.setStatusCode("Success");
                history.setMessage("Server deleted successfully.");
            } else {
                history.setStatusCode("Failed");
                // On an error reply the data holds the error text, which becomes the history
                // message.
                history.setMessage(result.getData().toString());
            }
        } else {
            history.setStatusCode("Failed");
            history.setMessage("Timeout for a server delete.");
        }

        // End date and status are saved together, so timeout, failure and success all leave the
        // row finished.
        history.setEndDate(new Date());

        historyRepository.save(history);
    }
}
