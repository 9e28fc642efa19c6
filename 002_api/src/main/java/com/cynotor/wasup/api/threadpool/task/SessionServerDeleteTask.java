/*
 * Asks a host's agent to delete one session server instance and waits up to about five minutes for
 * the reply. On success it flags the server record as deleted and pushes an updated clustering
 * list to the cluster's other session servers. The caller supplies the history row and the agent's
 * web socket session id, so no session lookup happens here, and the reply is matched by a fresh
 * uuid. The clustering updates run as separate SessionClusteringTask jobs on the shared pool,
 * after this task has already set its own status.
 */
package com.cynotor.wasup.api.threadpool.task;

import com.cynotor.wasup.api.context.AppContext;
import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.SessionServerRepository;
import com.cynotor.wasup.api.service.ClusterService;
import com.cynotor.wasup.api.threadpool.executor.WasupThreadPoolExecutor;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.SessionServer;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.messaging.simp.SimpMessagingTemplate;

/**
 * <pre>
 * 세션서버 삭제 태스크
 * </pre>
 *
 */
public class SessionServerDeleteTask extends BaseTask {
    private SessionServer sessionServer;
    private History history;
    /**
     * Used directly as the target of the send, so it must be the live session of the server host's
     * agent.
     */
    private String sessionId;

    private ClusterService clusterService;
    private SessionServerRepository sessionServerRepository;
    private HistoryRepository historyRepository;
    private SimpMessagingTemplate simpMessagingTemplate;
    private WasupSessionListener sessionListener;
    private WasupThreadPoolExecutor threadPoolExecutor;

    public SessionServerDeleteTask(SessionServer sessionServer, History history, String sessionId) {
        this.sessionServer = sessionServer;
        this.history = history;
        this.sessionId = sessionId;

        clusterService = AppContext.getApplicationContext().getBean(ClusterService.class);
        sessionServerRepository = AppContext.getApplicationContext().getBean(SessionServerRepository.class);
        historyRepository = AppContext.getApplicationContext().getBean(HistoryRepository.class);
        simpMessagingTemplate = AppContext.getApplicationContext().getBean(SimpMessagingTemplate.class);
        sessionListener = AppContext.getApplicationContext().getBean(WasupSessionListener.class);
        threadPoolExecutor = AppContext.getApplicationContext().getBean(WasupThreadPoolExecutor.class);
    }

    @Override
    protected void taskRun() {
        HashMap<String, Object> data = new HashMap<>();

        data.put("command", "SS_INSTANCE_DELETE");
        data.put("installPath", sessionServer.getInstallPath());

        // A fresh value for each run; the reply is fetched under it.
        String uuid = UUID.randomUUID().toString();
        WasupMessage message = new WasupMessage(8);
        message.setMessage(uuid);
        message.setData(data);

        simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + sessionServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

        // Each empty poll sleeps 1 s while cnt is below 300, giving up to 301 checks before the
        // timeout message.
        int cnt = 0;
        /** 5mins */
        int maxCnt = 300;

        WasupMessage result = null;

        while (true) {
            result = CommandResultHelper.getResult(uuid);

            if (result != null) {
                if (result.getStatus().equals(Status.success)) {
                    // The record is reloaded by id rather than saving the passed instance. If it
                    // is not found, the flag step is skipped but the delete still counts as
                    // Success.
                    SessionServer session = sessionServerRepository.findById(sessionServer.getId()).orElse(null);

                    if (session != null) {
                        // Deletion is only a flag; the row itself stays in the repository.
                        session.setDeleteYn("Y");
                        session.setUpdateUser(history.getTaskUser());
                        session.setUpdateDate(new Date());

                        sessionServerRepository.save(session);
                    }

                    history.setStatusCode("Success");
                    history.setMessage("Server deleted successfully.");

                    // re-send the clustering config to the remaining session servers of the cluster
                    String jgroupsServerList = null;
                    try {
                        // The list is fetched after the flag has been saved. Each remaining server
                        // gets its own clustering task under the same task user and process UUID,
                        // so their history rows join this process. When deletes overlap, that
                        // task's per-server ordering leaves each server with the newest list.
                        jgroupsServerList = clusterService.getJgroupsServerList(sessionServer.getCluster().getId());
                        List<SessionServer> sessionServerList = sessionServerRepository.findByClusterId(sessionServer.getCluster().getId());

                        for (SessionServer ss : sessionServerList) {
                            // The deleted server is skipped by id; Objects.equals compares boxed
                            // ids by value rather than by identity.
                            if (!Objects.equals(ss.getId(), sessionServer.getId())) {
                                threadPoolExecutor.execute(new SessionClusteringTask(history.getTaskUser(), null, ss, jgroupsServerList, history.getProcessUUID()));
                            }
                        }
                    } catch (WasupException e) {
                    }
                } else {
                    history.setStatusCode("Failed");
                    // The payload's text becomes the failure message.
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
                    history.setMessage("Timeout for a server delete.");
                    break;
                }
            }
        }

        // Every break out of the loop ends here, so the history gets an end date and is saved
        // once.
        history.setEndDate(new Date());
        historyRepository.save(history);
    }
}
