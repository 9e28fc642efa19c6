/*
 * Implements AtlassianServerService as a Spring transactional service that lists and fetches
 * AtlassianServer rows and drives lifecycle work on a remote agent. Start, kill, restart and
 * shutdown each build a command map and push it as a WasupMessage to the caller's session on the
 * destination /queue/host/{hostId}. Each then polls CommandResultHelper with a fresh correlation
 * uuid until a reply arrives or a poll limit is reached. Update follows the same pattern but
 * handles a multi-reply exchange that refreshes the database row and stores config files. Install
 * and uninstall save a Running History first and hand the rest to tasks on
 * WasupThreadPoolExecutor; each of these operations creates a History entry describing its
 * outcome.
 */
package com.cynotor.wasup.api.service.impl;

import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.dto.EngineInstallDto;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.AtlassianServerRepository;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.service.AtlassianServerService;
import com.cynotor.wasup.api.service.ConfigFileService;
import com.cynotor.wasup.api.threadpool.executor.WasupThreadPoolExecutor;
import com.cynotor.wasup.api.threadpool.task.AtlassianServerDeleteTask;
import com.cynotor.wasup.api.threadpool.task.EngineInstallTask;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.constant.WasupConstants;
import com.cynotor.wasup.common.domain.AtlassianServer;
import com.cynotor.wasup.common.domain.ConfigFile;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.enums.EngineType;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Public methods run in a Spring transaction that also rolls back on the checked WasupException
 * and NoPermissionException. The lifecycle and update methods catch Exception themselves and
 * report failure through their return value, so their History writes normally commit even when the
 * agent command fails.
 */
@Service
@Transactional(rollbackFor = { WasupException.class, NoPermissionException.class })
public class AtlassianServerServiceImpl implements AtlassianServerService {

    private static final Logger logger = LoggerFactory.getLogger(AtlassianServerServiceImpl.class);

    // Used only by the update flow, to store the config files that arrive from the agent.
    @Autowired
    private ConfigFileService configFileService;

    @Autowired
    private AtlassianServerRepository atlassianServerRepository;

    // All History writes in this class go through this repository.
    @Autowired
    private HistoryRepository historyRepository;

    // Pushes every agent command in this class to the caller's session, on the per-host
    // destination /queue/host/{hostId}.
    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    // Each send in this class passes the headers from createHeaders(sessionId) for the same
    // session id it targets.
    @Autowired
    private WasupSessionListener sessionListener;

    // Runs the install and uninstall tasks off the request thread, which is why those methods can
    // return a Running History before the work is done.
    @Autowired
    private WasupThreadPoolExecutor threadPoolExecutor;

    // Picks one repository finder for each combination of the three optional filters, where a null
    // argument means that field is not filtered. The eight branches cover every null/non-null
    // combination. For example, hostId=5, type=null and scouterServerId=3 call
    // findByHostIdAndScouterServerId(5, 3), and three nulls return findAll.
    @Override
    public List<AtlassianServer> getAtlassianServerList(Long hostId, EngineType type, Long scouterServerId) throws WasupException {
        List<AtlassianServer> atlassianServerList = null;

        if (hostId == null && type == null && scouterServerId == null) {
            atlassianServerList = atlassianServerRepository.findAll();
        } else if (hostId != null && type == null && scouterServerId == null) {
            atlassianServerList = atlassianServerRepository.findByHostId(hostId);
        } else if (hostId == null && type != null && scouterServerId == null) {
            atlassianServerList = atlassianServerRepository.findByType(type);
        } else if (hostId == null && type == null && scouterServerId != null) {
            atlassianServerList = atlassianServerRepository.findByScouterServerId(scouterServerId);
        } else if (hostId != null && type != null && scouterServerId == null) {
            atlassianServerList = atlassianServerRepository.findByHostIdAndType(hostId, type);
        } else if (hostId != null && type == null && scouterServerId != null) {
            atlassianServerList = atlassianServerRepository.findByHostIdAndScouterServerId(hostId, scouterServerId);
        } else if (hostId == null && type != null && scouterServerId != null) {
            atlassianServerList = atlassianServerRepository.findByTypeAndScouterServerId(type, scouterServerId);
        } else {
            // Reached only when all three filters are non-null, because the seven branches above
            // cover every other combination.
            atlassianServerList = atlassianServerRepository.findByHostIdAndTypeAndScouterServerId(hostId, type, scouterServerId);
        }

        return atlassianServerList;
    }

    @Override
    public AtlassianServer getAtlassianServer(Long id) throws WasupException {
        // Returns null instead of throwing when no row has this id, so callers must check the
        // result.
        return atlassianServerRepository.findById(id).orElse(null);
    }

    // Sends SERVER_START to the host's agent and blocks the calling thread until the matching
    // reply appears. The outcome is written into the caller's message object instead of being
    // returned.
    private void startServer(AtlassianServer atlassianServer, WasupMessage message, String sessionId, String processUUID) throws Exception {
        HashMap<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("command", "SERVER_START");
        dataMap.put("path", atlassianServer.getInstallPath());
        dataMap.put("runuser", atlassianServer.getRunUser());
        dataMap.put("type", "atlassian");

        // A new uuid per command is the correlation key. It travels as the message text and is
        // later passed to CommandResultHelper.getResult to find the reply.
        String uuid = UUID.randomUUID().toString();

        // The same message object first carries the outgoing command and is then overwritten with
        // the result, so callers see only the final status and text.
        message.setStatus(Status.success);
        message.setCode(8);
        message.setMessage(uuid);
        message.setData(dataMap);

        simpMessagingTemplate.convertAndSendToUser(
                sessionId, "/queue/host/" + atlassianServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

        WasupMessage result = null;

        // 서버 시작 커맨드 전송 후 최대 4초 동안 결과를 기디라기던지 아니면 Exception처리하도록 함.
        int cnt = 0;
        // With a limit of 20, polls 1 to 20 each sleep 200 ms and poll 21 throws. That gives about
        // 4 seconds of waiting before the timeout exception.
        int maxCnt = 20;
        do {
            result = CommandResultHelper.getResult(uuid);

            if (result == null) {
                // The post-increment compares the old count, so the throw comes on the first empty
                // poll after maxCnt sleeps. The exception propagates to the public caller, which
                // turns it into a failed message.
                if (cnt++ >= maxCnt) {
                    //소켓 처리할 때 문제가 있는지 결과가 안 올 경우 강제 예외 처리
                    throw new WasupException("Timeout while connecting to agent.");
                }

                // 0.2초만 쉬
                Thread.sleep(200);
            } else {
                break;
            }
        } while (true);

        // Any reply status other than success becomes fail. The reply data is concatenated into
        // the message text, so null data becomes the text null.
        if (result.getStatus().equals(Status.success)) {
            message.setStatus(Status.success);
        } else {
            message.setStatus(Status.fail);
        }
        message.setMessage(result.getData()+"");
    }

    // Mirrors startServer but sends the SERVER_KILL command, with the same 4-second polling
    // budget.
    private void stopServer(AtlassianServer atlassianServer, WasupMessage message, String sessionId) throws Exception {
        HashMap<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("command", "SERVER_KILL");
        dataMap.put("path", atlassianServer.getInstallPath());
        dataMap.put("runuser", atlassianServer.getRunUser());
        dataMap.put("type", "atlassian");

        String uuid = UUID.randomUUID().toString();

        message.setStatus(Status.success);
        message.setCode(8);
        message.setMessage(uuid);
        message.setData(dataMap);

        simpMessagingTemplate.convertAndSendToUser(
                sessionId, "/queue/host/" + atlassianServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

        WasupMessage result = null;

        // 서버 중지 커맨드 전송 후 최대 4초 동안 결과를 기디라기던지 아니면 Exception처리하도록 함.
        int cnt = 0;
        // Same arithmetic as startServer: 20 sleeps of 200 ms, then the 21st empty poll throws.
        int maxCnt = 20;
        do {
            result = CommandResultHelper.getResult(uuid);

            if (result == null) {
                if (cnt++ >= maxCnt) {
                    //소켓 처리할 때 문제가 있는지 결과가 안 올 경우 강제 예외 처리
                    throw new WasupException("Timeout while connecting to agent.");
                }

                // 0.2초만 쉬
                Thread.sleep(200);
            } else {
                break;
            }
        } while (true);

        if (result.getStatus().equals(Status.success)) {
            message.setStatus(Status.success);
        } else {
            message.setStatus(Status.fail);
        }
        message.setMessage(result.getData()+"");
    }

    // Wraps startServer in a History audit record. Any exception, including the agent timeout, is
    // logged and turned into a fail message. The finally block then marks the History read and
    // sets Success or Failed from the message status before saving it.
    @Override
    public WasupMessage serverStart(AtlassianServer atlassianServer, String sessionId, String processUUID) throws WasupException {
        WasupMessage message = new WasupMessage();
        // Callers may pass a null or empty processUUID; a random one is generated so the History
        // row still carries a process id.
        if (StringUtils.isEmpty(processUUID)) {
            processUUID = UUID.randomUUID().toString();
        }

        History history = null;
        try {
            // The History is built as Running but saved only in the finally block, after its
            // status has been replaced, so no Running row is written for this operation.
            history = new History();
            history.setCode(245);
            history.setTitle("Start an atlassian server(" + atlassianServer.getName() + ")");
            history.setHostId(atlassianServer.getHost().getId());
            history.setAtlassianServerId(atlassianServer.getId());
            history.setProcessUUID(processUUID);
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setStatusCode("Running");
            history.setEndDate(new Date());

            startServer(atlassianServer, message, sessionId, processUUID);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while start an atlassian server.", e);
            message.setStatus(Status.fail);
            // The failure text prefixes the exception message. For example, a timeout yields Can
            // NOT start an atlassian server. [Reason] : Timeout while connecting to agent.
            message.setMessage("Can NOT start an atlassian server. [Reason] : " + e.getMessage());
        } finally {
            history.setReadYn("Y");
            // Success is recorded only when the message status equals success; a null status
            // counts as Failed.
            if (message != null && Status.success.equals(message.getStatus())) {
                history.setStatusCode("Success");
            } else {
                history.setStatusCode("Failed");
            }
            historyRepository.save(history);
        }
        return message;
    }

    // Same flow as serverStart but uses stopServer, which sends SERVER_KILL, with its own History
    // code and title.
    @Override
    public WasupMessage serverKill(AtlassianServer atlassianServer, String sessionId, String processUUID) throws WasupException {
        WasupMessage message = new WasupMessage();
        if (StringUtils.isEmpty(processUUID)) {
            processUUID = UUID.randomUUID().toString();
        }

        History history = null;
        try {
            history = new History();
            history.setCode(246);
            history.setTitle("Stop an atlassian server("+atlassianServer.getName()+")");
            history.setHostId(atlassianServer.getHost().getId());
            history.setAtlassianServerId(atlassianServer.getId());
            history.setProcessUUID(processUUID);
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setStatusCode("Running");
            history.setEndDate(new Date());

            stopServer(atlassianServer, message, sessionId);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while kill an atlassian server.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT kill an atlassian server. [Reason] : " + e.getMessage());
        } finally {
            history.setReadYn("Y");
            if (message != null && Status.success.equals(message.getStatus())) {
                history.setStatusCode("Success");
            } else {
                history.setStatusCode("Failed");
            }
            historyRepository.save(history);
        }
        return message;
    }

    // Runs a kill followed by a start under a single History record and a single returned message.
    @Override
    public WasupMessage serverRestart(AtlassianServer atlassianServer, String sessionId, String processUUID) throws WasupException {
        WasupMessage message = new WasupMessage();
        if (StringUtils.isEmpty(processUUID)) {
            processUUID = UUID.randomUUID().toString();
        }

        History history = null;
        try {
            history = new History();
            history.setCode(243);
            history.setTitle("Restart an atlassian server(" + atlassianServer.getName() + ")");
            history.setHostId(atlassianServer.getHost().getId());
            history.setAtlassianServerId(atlassianServer.getId());
            history.setProcessUUID(processUUID);
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setStatusCode("Running");
            history.setEndDate(new Date());

            // The stop must finish before the start, and stopServer blocks until its reply or
            // timeout. A kill timeout throws and skips the start. A kill reply with a fail status
            // does not throw, so the start still runs and overwrites the message, and the recorded
            // outcome then reflects only the start step.
            stopServer(atlassianServer, message, sessionId);
            startServer(atlassianServer, message, sessionId, processUUID);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while restart an atlassian server.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT restart an atlassian server. [Reason] : " + e.getMessage());
        } finally {
            history.setReadYn("Y");
            if (message != null && Status.success.equals(message.getStatus())) {
                history.setStatusCode("Success");
            } else {
                history.setStatusCode("Failed");
            }
            historyRepository.save(history);
        }
        return message;
    }

    // Like serverKill, but sends SERVER_SHUTDOWN inline and waits much longer, polling once per
    // second.
    @Override
    public WasupMessage serverShutdown(AtlassianServer atlassianServer, String sessionId, String processUUID) throws WasupException {
        WasupMessage message = new WasupMessage();
        if (StringUtils.isEmpty(processUUID)) {
            processUUID = UUID.randomUUID().toString();
        }

        History history = null;
        try {
            history = new History();
            history.setCode(244);
            history.setTitle("Stop an atlassian server(" + atlassianServer.getName() + ")");
            history.setHostId(atlassianServer.getHost().getId());
            history.setAtlassianServerId(atlassianServer.getId());
            history.setProcessUUID(processUUID);
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setStatusCode("Running");
            history.setEndDate(new Date());

            HashMap<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("command", "SERVER_SHUTDOWN");
            dataMap.put("path", atlassianServer.getInstallPath());
            dataMap.put("runuser", atlassianServer.getRunUser());
            dataMap.put("type", "atlassian");

            String uuid = UUID.randomUUID().toString();

            message.setStatus(Status.success);
            message.setCode(8);
            message.setMessage(uuid);
            message.setData(dataMap);

            simpMessagingTemplate.convertAndSendToUser(
                    sessionId, "/queue/host/" + atlassianServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

            WasupMessage result = null;

            // 서버 종료 커맨드 전송 후 최대 60초 동안 결과를 기다리던지 아니면 Exception처리하도록 함.
            int cnt = 0;
            // With a limit of 60 and 1-second sleeps, polls 1 to 60 sleep and poll 61 throws, so
            // the agent has about a minute to answer.
            int maxCnt = 60;
            do {
                result = CommandResultHelper.getResult(uuid);

                if (result == null) {
                    if (cnt++ >= maxCnt) {
                        //소켓 처리할 때 문제가 있는지 결과가 안 올 경우 강제 예외 처리
                        throw new WasupException("Timeout while connecting to agent.");
                    }

                    // 1초 쉼
                    Thread.sleep(1000);
                } else {
                    break;
                }
            } while (true);

            if (result.getStatus().equals(Status.success)) {
                message.setStatus(Status.success);
            } else {
                message.setStatus(Status.fail);
            }
            message.setMessage(result.getData()+"");
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while shutdown Atlassian server.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT shutdown an atlassian server. [Reason] : " + e.getMessage());
        } finally {
            history.setReadYn("Y");
            if (message != null && Status.success.equals(message.getStatus())) {
                history.setStatusCode("Success");
            } else {
                history.setStatusCode("Failed");
            }
            historyRepository.save(history);
        }
        return message;
    }

    // Starts an asynchronous engine install. A Running History is saved first so the
    // EngineInstallTask receives a persisted record; the task is then queued and the method
    // returns at once.
    @Override
    public History createAtlassianServer(AtlassianServer atlassianServer, String sessionId) throws WasupException {
        History history = new History();

        try {
            String uuid = UUID.randomUUID().toString();
            String downloadUrl = "http://" + WasupConstants.getManagerUrl(true) + atlassianServer.getEngine().getFilePath();

            history = new History();
            history.setCode(241);
            history.setTitle("Install an "+atlassianServer.getEngine().getName()+"("+atlassianServer.getEngine().getVersion()+")");
            history.setHostId(atlassianServer.getHost().getId());
            history.setEngineId(atlassianServer.getEngine().getId());
            history.setProcessUUID(uuid);
            // readYn is set to Y at creation here, whereas the lifecycle methods set it in their
            // finally blocks.
            history.setReadYn("Y");
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setStatusCode("Running");
            // The scouterServerId is recorded only when a scouter server is attached; otherwise it
            // stays unset.
            if (atlassianServer.getScouterServer() != null) {
                history.setScouterServerId(atlassianServer.getScouterServer().getId());
            }

            //History를 DB에 미리 Insert
            history = historyRepository.save(history);

            // The DTO carries the History instance returned by save, so the task works with the
            // persisted record rather than the unsaved one.
            EngineInstallDto dto = new EngineInstallDto();
            dto.setHistory(history);
            dto.setHost(atlassianServer.getHost());
            dto.setEngine(atlassianServer.getEngine());
            dto.setCommand("ATLASSIAN_ENGINE_INSTALL");
            dto.setSessionId(sessionId);
            dto.setDownloadUrl(downloadUrl);
            dto.setInstallPath(atlassianServer.getInstallPath());

            EngineInstallTask task = new EngineInstallTask(dto, atlassianServer);
            // execute returns once the task is handed to the pool, so install progress and final
            // status are left to the task and this method returns the Running History.
            threadPoolExecutor.execute(task);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while install an atlassian server.", e);
            // On failure the returned History is marked Failed with the exception text, and the
            // caller receives it instead of an exception.
            history.setStatusCode("Failed");
            history.setMessage(e.getMessage());
        }
        return history;
    }

    // Pushes the changed settings to the agent, then walks a multi-reply exchange keyed by one
    // uuid. The first successful reply lists config file paths and triggers the database update.
    // Later replies carry path-to-contents maps, which are stored as ConfigFile rows until their
    // total reaches the list size.
    @Override
    public History updateAtlassianServer(AtlassianServer originAtlassianServer, AtlassianServer atlassianServer, String sessionId) throws WasupException {
        History history = null;
        try {
            String uuid = UUID.randomUUID().toString();

            history = new History();
            history.setCode(247);
            history.setTitle("Update an "+atlassianServer.getEngine().getName()+"("+atlassianServer.getEngine().getVersion()+")");
            history.setHostId(atlassianServer.getHost().getId());
            history.setEngineId(atlassianServer.getEngine().getId());
            history.setAtlassianServerId(atlassianServer.getId());
            history.setProcessUUID(uuid);
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setStatusCode("Running");

            if (atlassianServer.getScouterServer() != null) {
                history.setScouterServerId(atlassianServer.getScouterServer().getId());
            }

            //History를 DB에 미리 Insert
            history = historyRepository.save(history);

            // The payload always includes the full current settings. The *Changed flags below are
            // added only when a value differs from originAtlassianServer, so an unchanged field
            // has no flag key at all.
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("command", "ATLASSIAN_ENGINE_UPDATE");
            data.put("installPath", atlassianServer.getInstallPath());
            data.put("type", atlassianServer.getType().name());
            data.put("applicationHome", atlassianServer.getApplicationHome());
            data.put("javaHome", atlassianServer.getJavaHome());
            data.put("runUser", atlassianServer.getRunUser());
            data.put("heapMin", Integer.toString(atlassianServer.getHeapMin()));
            data.put("heapMax", Integer.toString(atlassianServer.getHeapMax()));

            // equals is called on the original value, so a null original javaHome or runUser
            // throws here and ends in the catch block as Failed.
            if (!originAtlassianServer.getJavaHome().equals(atlassianServer.getJavaHome())) {
                data.put("javaHomeChanged", "true");
            }

            if (!originAtlassianServer.getRunUser().equals(atlassianServer.getRunUser())) {
                data.put("runUserChanged", "true");
            }

            if (originAtlassianServer.getHeapMin() != atlassianServer.getHeapMin()) {
                data.put("heapMinChanged", "true");
            }

            if (originAtlassianServer.getHeapMax() != atlassianServer.getHeapMax()) {
                data.put("heapMaxChanged", "true");
            }

            // True when the scouter link was removed, added, or moved to a different server id,
            // with ids compared as long values. For example, original id 3 and new id 7 set
            // scouterTargetChanged, while original null and new id 7 set scouterStatusChanged.
            if ((originAtlassianServer.getScouterServer() != null && atlassianServer.getScouterServer() == null) ||
                    (originAtlassianServer.getScouterServer() == null && atlassianServer.getScouterServer() != null) ||
                    (originAtlassianServer.getScouterServer() != null && atlassianServer.getScouterServer() != null &&
                            originAtlassianServer.getScouterServer().getId().longValue() != atlassianServer.getScouterServer().getId().longValue())) {

                //Scouter 상태가 변경됨.
                if (originAtlassianServer.getScouterServer() != null && atlassianServer.getScouterServer() != null &&
                        originAtlassianServer.getScouterServer().getId().longValue() != atlassianServer.getScouterServer().getId().longValue()) {
                    data.put("scouterTargetChanged", "true");
                } else {
                    data.put("scouterStatusChanged", "true");
                }
            }

            //Scouter 설정 정보를 넘겨줌.
            if (atlassianServer.getScouterServer() != null) {
                // Connection details are sent only for the new scouter server; when the link is
                // removed, the flag above is the only signal in the payload.
                data.put("hostName", atlassianServer.getHost().getName());
                data.put("serverName", atlassianServer.getName());

                data.put("scouterServerIpAdddress", atlassianServer.getScouterServer().getIpAddress());
                data.put("scouterServerTcpPort", Integer.toString(atlassianServer.getScouterServer().getTcpPort()));
                data.put("scouterServerUdpPort", Integer.toString(atlassianServer.getScouterServer().getUdpPort()));
            }

            // Uses code 8 with the uuid as message text, the same command convention as the
            // lifecycle methods, so replies are looked up by that uuid.
            WasupMessage message = new WasupMessage(8);
            message.setMessage(uuid);
            message.setData(data);

            simpMessagingTemplate.convertAndSendToUser(
                    sessionId, "/queue/host/" + atlassianServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

            WasupMessage result = null;
            int cnt = 0;
            // cnt is never reset, so the ten 500 ms waits form one budget shared across the whole
            // exchange, not a budget per reply. That is about 5 seconds of empty polls in total
            // before the 11th empty poll fails.
            int maxCnt = 10;
            List<String> configFileList = null;
            int configFileCnt = 0;
            do {
                result = CommandResultHelper.getResult(uuid);

                if (result == null) {
                    // A timeout returns the History marked Failed, and the return still passes
                    // through the finally block, which sets readYn and endDate.
                    if (cnt++ >= maxCnt) {
                        history.setStatusCode("Failed");
                        history.setMessage("Timeout for atlassian server configuration.");
                        return history;
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {}
                } else {
                    // A non-success reply at any stage ends the exchange, using its data text as
                    // the History message.
                    if (!result.getStatus().equals(Status.success)) {
                        //ConfigFile 가져오기 에러 발생.
                        history.setStatusCode("Failed");
                        history.setMessage(result.getData().toString());
                        return history;
                    } else {
                        // A null configFileList marks the first successful reply, whose data is
                        // cast to the list of expected config file paths.
                        if (configFileList == null) {
                            configFileList = (List<String>) result.getData();

                            //우선 DB정보를 채움.
                            AtlassianServer as = atlassianServerRepository.findById(atlassianServer.getId()).orElse(null);

                            // The row is reloaded and copied field by field, so only name,
                            // description, javaHome, runUser, heap sizes, serverUrl, the update
                            // audit fields and the scouter link change. A missing row is skipped
                            // without error.
                            if (as != null) {
                                as.setName(atlassianServer.getName());
                                as.setDescription(atlassianServer.getDescription());
                                as.setJavaHome(atlassianServer.getJavaHome());
                                as.setRunUser(atlassianServer.getRunUser());
                                as.setHeapMin(atlassianServer.getHeapMin());
                                as.setHeapMax(atlassianServer.getHeapMax());
                                as.setServerUrl(atlassianServer.getServerUrl());
                                as.setUpdateUser(history.getTaskUser());
                                as.setUpdateDate(new Date());
                                as.setScouterServer(atlassianServer.getScouterServer());

                                atlassianServerRepository.save(as);
                            }

                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {}
                        } else {
                            //config file을 agent에서 가져옴.
                            if (configFileList == null || configFileList.size() <= 0) {
                                // An empty path list means no files are expected, so the next
                                // successful reply breaks out of the loop and falls through to the
                                // Success lines after it.
                                break;
                            } else {
                                // Later replies are maps from file path to contents. A single
                                // reply can hold several files, and configFileCnt accumulates
                                // across replies. For example, a list of 3 paths answered by maps
                                // of 2 and then 1 entries reaches 3 on the second map and returns
                                // Success.
                                Map<String, String> configMap = (Map<String, String>) result.getData();
                                ConfigFile configFile = null;
                                for (String filePath : configMap.keySet()) {
                                    configFile = new ConfigFile();
                                    configFile.setAtlassianServer(atlassianServer);
                                    // The ConfigFile name is only the last segment of the path;
                                    // for example, /opt/app/conf/server.xml gives server.xml.
                                    configFile.setName(FilenameUtils.getName(filePath));
                                    configFile.setFilePath(filePath);
                                    configFile.setContents(configMap.get(filePath));
                                    // Each file is saved as soon as its reply is read, with the
                                    // History task user passed as the acting user.
                                    configFileService.saveConfigFile(configFile, history.getTaskUser());

                                    configFileCnt++;
                                }

                                // The check uses equality, so the method returns only when the
                                // total exactly matches the list size; otherwise the loop keeps
                                // polling for more map replies.
                                if (configFileCnt == configFileList.size()) {
                                    history.setStatusCode("Success");
                                    history.setMessage("Atlassian Server updated successfully.");
                                    return history;
                                }
                            }
                        }
                    }
                }
            } while (true);

            // Reached only through the break taken for an empty path list, since every other exit
            // from the loop returns directly.
            history.setStatusCode("Success");
            history.setMessage("Atlassian Server updated successfully.");
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while update an atlassian server.", e);
            history.setStatusCode("Failed");
            history.setMessage(e.getMessage());
        } finally {
            // Runs on every return path, including the early returns inside the loop, so each
            // History returned here has readYn Y and an end date.
            history.setReadYn("Y");
            history.setEndDate(new Date());
        }

        return history;
    }

    // Saves a Running History, queues an AtlassianServerDeleteTask with the server, that History
    // and the session id, and returns immediately. Unlike the other operations, nothing here
    // catches exceptions, so a failing save propagates to the caller.
    @Override
    public History removeAtlassianServer(AtlassianServer atlassianServer, String sessionId) throws WasupException {
        String uuid = UUID.randomUUID().toString();

        History history = new History();
        history.setCode(242);
        history.setTitle("Uninstall an atlassian server("+atlassianServer.getName()+")");
        history.setHostId(atlassianServer.getHost().getId());
        history.setEngineId(atlassianServer.getEngine().getId());
        history.setAtlassianServerId(atlassianServer.getId());
        history.setProcessUUID(uuid);
        history.setCreateDate(new Date());
        history.setTaskUser(WebUtil.getId());
        history.setStatusCode("Running");
        history.setEndDate(new Date());
        history.setReadYn("Y");

        //History를 DB에 미리 Insert
        history = historyRepository.save(history);

        AtlassianServerDeleteTask task = new AtlassianServerDeleteTask(atlassianServer, history, sessionId);

        // The returned History still reads Running, because completion is left entirely to the
        // queued task.
        threadPoolExecutor.execute(task);

        return history;
    }
}
