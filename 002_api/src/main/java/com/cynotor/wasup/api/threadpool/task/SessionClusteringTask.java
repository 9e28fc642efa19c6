/*
 * Pushes a session clustering command carrying a new server list to the agent of one application
 * server or one session server, waits for the agent's reply and records the outcome. The
 * constructor fixes a per-server key and a global creation number. taskRun serialises tasks on
 * that key and drops any task that is no longer the newest. clustering then builds the command,
 * saves a Running history row, sends the message to the host's user queue and polls for the reply
 * under a fresh uuid. It stores any returned config files and saves the history as Success or
 * Failed. Which of the two server arguments is null picks the mode; the code acts only when one of
 * them is.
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
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FilenameUtils;
import org.springframework.messaging.simp.SimpMessagingTemplate;

/**
 * <pre>
 * 세션 클러스터링 태스크
 * </pre>
 *
 */
public class SessionClusteringTask extends BaseTask {
    private WebAppServer webAppServer;
    private SessionServer sessionServer;
    private String afterServerList;
    private String processUUID;

    private HistoryRepository historyRepository;
    private ConfigFileService configFileService;
    private WasupSessionListener sessionListener;
    private SimpMessagingTemplate simpMessagingTemplate;

    // The newest task made for each server, and a lock per server.
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private static final Map<String, Long> LATEST = new ConcurrentHashMap<>();
    private static final Map<String, Object> LOCKS = new ConcurrentHashMap<>();

    private final String target;
    private final long sequence;

    /**
     * memberId goes to the base task and later becomes the history's task user. Collaborators are
     * taken from the application context instead of being injected, because tasks are created with
     * new.
     */
    public SessionClusteringTask(Long memberId, WebAppServer webAppServer, SessionServer sessionServer, String afterServerList, String processUUID) {
        super(memberId);
        this.webAppServer = webAppServer;
        this.sessionServer = sessionServer;
        this.afterServerList = afterServerList;
        this.processUUID = processUUID;
        // The prefix keeps the two kinds of server apart, so an application server and a session
        // server with the same id never share a lock or a sequence slot; for example, session
        // server 3 gives "ss-3".
        this.target = sessionServer == null ? "was-" + webAppServer.getId() : "ss-" + sessionServer.getId();
        // The number is drawn when the task is created, not when it runs, so creation order
        // decides which task is newest. Merging with Math::max keeps LATEST at the highest number
        // seen for the key even when constructors race.
        this.sequence = SEQUENCE.incrementAndGet();
        LATEST.merge(target, sequence, Math::max);

        historyRepository = AppContext.getApplicationContext().getBean(HistoryRepository.class);
        configFileService = AppContext.getApplicationContext().getBean(ConfigFileService.class);
        sessionListener = AppContext.getApplicationContext().getBean(WasupSessionListener.class);
        simpMessagingTemplate = AppContext.getApplicationContext().getBean(SimpMessagingTemplate.class);
    }

    // A server may be sent several clusterings at once (one per server a call moves, and one per
    // call of a wizard), each with the list known when it was made. They run one at a time per
    // server and a task a newer one supersedes is dropped, so the server ends with the newest list.
    @Override
    protected void taskRun() {
        // computeIfAbsent hands every task for the same key the same lock object, so clusterings
        // of one server never overlap.
        synchronized (LOCKS.computeIfAbsent(target, key -> new Object())) {
            // The check runs inside the lock, so a task that waited while another ran still sees a
            // newer task created in the meantime. Example: tasks 5 and 7 are made for "ss-3" and
            // LATEST becomes 7. Task 5 returns here without sending anything or writing history,
            // and task 7 runs. A task that had already started before 7 existed finishes normally,
            // and 7 runs after it.
            if (LATEST.get(target) > sequence) {
                return;
            }

            clustering();
        }
    }

    private void clustering() {
        HashMap<String, Object> data = new HashMap<>();

        data.put("command", "SERVER_CLUSTERING");
        data.put("afterServerList", afterServerList);
        // The key under which the install path is sent differs by mode, and in each branch the
        // typeCode number equals the history code set below.
        if (sessionServer == null) {
            data.put("webAppServerPath", webAppServer.getInstallPath());
            data.put("typeCode", 461);
        } else if (webAppServer == null) {
            data.put("sessionServerPath", sessionServer.getInstallPath());
            data.put("typeCode", 361);
        }

        /**
         * generate a unique id
         */
        String uuid = UUID.randomUUID().toString();

        WasupMessage message = new WasupMessage(8);
        message.setMessage(uuid);
        message.setData(data);

        List<Object> m = new ArrayList<>();

        // The row is saved as Running before anything is sent. The saved instance replaces the
        // local one, so the save at the end updates this same row instead of adding another.
        History history = new History();
        if (sessionServer == null) {
            // processUUID groups this row with the other history rows of the calling process.
            history.setProcessUUID(processUUID);
            history.setCode(461);
            history.setTitle("Set session clustering config to application server(" + webAppServer.getName() + ")");
            history.setHostId(webAppServer.getHost().getId());
            history.setDomainId(webAppServer.getDomain().getId());
            history.setClusterId(webAppServer.getDomain().getCluster().getId());
            history.setWebAppServerId(webAppServer.getId());
            history.setTaskUser(memberId);
            history.setStatusCode("Running");
            history.setCreateDate(new Date());

            history = historyRepository.save(history);
        } else if (webAppServer == null) {
            history.setProcessUUID(processUUID);
            history.setCode(361);
            history.setTitle("Set session clustering config to session server(" + sessionServer.getName() + ")");
            history.setHostId(sessionServer.getHost().getId());
            history.setClusterId(sessionServer.getCluster().getId());
            history.setSessionServerId(sessionServer.getId());
            history.setTaskUser(memberId);
            history.setStatusCode("Running");
            history.setCreateDate(new Date());

            history = historyRepository.save(history);
        }

        String statusCode = "Success";
        String statusMessage = null;

        try {
            String sessionId = null;

            if (sessionServer == null) {
                // The agent is reached through the web socket session registered for the server's
                // host. If there is none, the exception jumps to the catch and the run is recorded
                // as Failed without polling.
                sessionId = sessionListener.findSessionId(webAppServer.getHost().getId());
                if (sessionId == null) {
                    throw new WasupException("Web socket session does not exists.");
                }

                simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + webAppServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));
            } else if (webAppServer == null) {
                sessionId = sessionListener.findSessionId(sessionServer.getHost().getId());
                if (sessionId == null) {
                    throw new WasupException("Web socket session does not exists.");
                }

                simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + sessionServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));
            }

            // Each empty poll sleeps 200 ms while cnt is below 30, giving up to 31 checks over
            // about 6 seconds before the timeout exception.
            int cnt = 0;
            int maxCnt = 30;

            WasupMessage result = null;
            Map<String, String> configFileMap = null;

            while (true) {
                result = CommandResultHelper.getResult(uuid);

                if (result != null) {
                    break;
                } else {
                    if (cnt++ < maxCnt) {
                        try {
                            /** 0.2sec */
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        throw new WasupException("Timeout for a Session clustering.");
                    }
                }
            }

            // On success the data is read as a map from file path to file contents; a null map
            // still counts as success, with no files stored.
            if (result.getStatus().equals(Status.success)) {
                configFileMap = (Map<String, String>) result.getData();

                if (configFileMap != null) {
                    ConfigFile configFile = null;

                    for (String filePath : configFileMap.keySet()) {
                        configFile = new ConfigFile();
                        if (sessionServer == null) {
                            configFile.setWebAppServer(webAppServer);
                        } else if (webAppServer == null) {
                            configFile.setSessionServer(sessionServer);
                        }
                        // getName keeps only the last path segment, so "/opt/ss/conf/a.xml" gives
                        // "a.xml", while the full path is stored separately.
                        configFile.setName(FilenameUtils.getName(filePath));
                        configFile.setFilePath(filePath);
                        configFile.setContents(configFileMap.get(filePath));

                        // Files are saved under the history's task user, which is the memberId
                        // given to the constructor.
                        configFileService.saveConfigFile(configFile, history.getTaskUser());
                    }
                }

                statusCode = "Success";
                statusMessage = "Session clustering successfully.";
            } else {
                // A non-success reply is turned into an exception so that it shares the single
                // Failed path with the timeout and missing-session cases.
                throw new WasupException(result.getData().toString());
            }
        } catch (Exception e) {
            // Every exception, including those thrown on purpose above, is logged and its message
            // becomes the history message.
            logger.error("Unhandled exception occurred while SessionClusteringTask's run.", e);

            statusCode = "Failed";
            statusMessage = e.getMessage();
        }

        // Every path out of the try reaches this point, so the Running row gets its end date and
        // final status.
        history.setEndDate(new Date());
        history.setStatusCode(statusCode);
        history.setMessage(statusMessage);

        historyRepository.save(history);
    }
}
