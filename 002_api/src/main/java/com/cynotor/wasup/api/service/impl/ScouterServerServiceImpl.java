/*
 * Manages Scouter server records and drives remote start, stop, restart, shutdown, install and
 * update actions on a host's agent, recording each action as a History row. A remote action pushes
 * a WasupMessage through SimpMessagingTemplate to the caller's session on /queue/host/{hostId}.
 * The message carries a command map and a fresh UUID in its text. The code then polls
 * CommandResultHelper for a reply filed under that UUID, sleeping between tries. Start, stop and
 * restart share the private startServer and stopServer helpers, which fill in the caller's message
 * object so the caller can derive the history status from it. Installation is handed to an
 * EngineInstallTask on the thread pool, while the update waits for config files in the request
 * thread and stores them through ConfigFileService.
 */
package com.cynotor.wasup.api.service.impl;

import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.dto.EngineInstallDto;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.ScouterServerRepository;
import com.cynotor.wasup.api.service.ConfigFileService;
import com.cynotor.wasup.api.service.ScouterServerService;
import com.cynotor.wasup.api.threadpool.executor.WasupThreadPoolExecutor;
import com.cynotor.wasup.api.threadpool.task.EngineInstallTask;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.constant.WasupConstants;
import com.cynotor.wasup.common.domain.ConfigFile;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.ScouterServer;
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
 * Checked WasupException and NoPermissionException are added to Spring's default rollback on
 * unchecked exceptions; the action methods catch Exception themselves, so a failure inside them
 * becomes a Failed status rather than a rollback.
 */
@Service
@Transactional(rollbackFor = {WasupException.class, NoPermissionException.class})
public class ScouterServerServiceImpl implements ScouterServerService {

    private static final Logger logger = LoggerFactory.getLogger(ScouterServerServiceImpl.class);

    // Stores each config file received from the agent during an update, attributed to the
    // history's task user.
    @Autowired
    private ConfigFileService configFileService;

    @Autowired
    private ScouterServerRepository scouterServerRepository;

    // Each send passes the caller's sessionId as the user argument, together with headers built
    // for that session.
    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    // Builds the message headers that go with each per-session send.
    @Autowired
    private WasupSessionListener sessionListener;

    @Autowired
    private HistoryRepository historyRepository;

    // Runs EngineInstallTask instances so installation proceeds off the request thread.
    @Autowired
    private WasupThreadPoolExecutor threadPoolExecutor;

    @Override
    public List<ScouterServer> getScouterServerList(Long hostId, String type) throws WasupException {
        // A non-null hostId wins and type is ignored. Otherwise a null type returns every row,
        // "create" returns servers tied to a host, "add" those with no host, and any other value
        // is rejected with a WasupException naming it.
        if (hostId == null) {
            if (type == null) return scouterServerRepository.findAll();
            else if (type.equals("create")) return scouterServerRepository.findByHostIsNotNull();
            else if (type.equals("add")) return scouterServerRepository.findByHostIsNull();
            else throw new WasupException("'" + type + "' is unsupported type.");
        } else {
            return scouterServerRepository.findByHostId(hostId);
        }
    }

    @Override
    public ScouterServer getScouterServer(Long id) throws WasupException {
        // Returns null rather than throwing when no row has this id.
        return scouterServerRepository.findById(id).orElse(null);
    }

    @Override
    public WasupMessage serverStart(ScouterServer scouterServer, String sessionId, String processUUID) throws WasupException {
        WasupMessage message = new WasupMessage();

        // A null or empty processUUID is replaced so every history row carries one; the value is
        // only stored in the history, never sent to the agent.
        if (StringUtils.isEmpty(processUUID)) {
            processUUID = UUID.randomUUID().toString();
        }

        // Declared outside try so the finally block can save it; it is assigned on the first
        // statement of try, so it is non-null there.
        History history  = null;

        try {
            history	= new History();

            // Action code 425 marks a start; the sibling methods use 426 kill, 423 restart, 424
            // shutdown, 421 install or add, 427 update and 422 delete.
            history.setCode(425);
            history.setTitle("Start a scouter server(" + scouterServer.getName()+ ")");
            // A server without a host throws NullPointerException here, which the catch turns into
            // a failed message; the finally still saves the history as Failed.
            history.setHostId(scouterServer.getHost().getId());
            history.setScouterServerId(scouterServer.getId());
            history.setProcessUUID(processUUID);
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            // Running is only the in-memory starting value; the finally overwrites it before the
            // single save.
            history.setStatusCode("Running");

            // Fills message with the agent's reply status and text, or throws on timeout or
            // interruption.
            startServer(scouterServer, message, sessionId);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while start scouter server.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT start scouter server. [Reason] : " + e.getMessage());

            // Returning from the catch still runs the finally, which sees Status.fail and saves
            // the history as Failed.
            return message;
        } finally {
            history.setReadYn("Y");

            // Success is recorded only when the message status equals Status.success; anything
            // else is Failed.
            if (message != null && Status.success.equals(message.getStatus())) {
                history.setStatusCode("Success");
            } else {
                history.setStatusCode("Failed");
            }

            // One history row is written per call, after the outcome is known.
            historyRepository.save(history);
        }
        return message;
    }

    @Override
    public WasupMessage serverKill(ScouterServer scouterServer, String sessionId, String processUUID) throws WasupException {
        WasupMessage message = new WasupMessage();

        if (StringUtils.isEmpty(processUUID)) {
            processUUID = UUID.randomUUID().toString();
        }

        History history  = null;

        try {
            history	= new History();

            // Code 426 with a SERVER_KILL command through stopServer; otherwise the flow matches
            // serverStart.
            history.setCode(426);
            history.setTitle("Stop a scouter server(" + scouterServer.getName()+ ")");
            history.setHostId(scouterServer.getHost().getId());
            history.setScouterServerId(scouterServer.getId());
            history.setProcessUUID(processUUID);
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setStatusCode("Running");

            // On a timeout this throws, so the catch builds the failure message and the finally
            // records Failed.
            stopServer(scouterServer, message, sessionId);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while kill a scouter server.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT kill a scouter server. [Reason] : " + e.getMessage());

            return message;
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

    @Override
    public WasupMessage serverRestart(ScouterServer scouterServer, String sessionId, String processUUID) throws WasupException {
        WasupMessage message = new WasupMessage();

        if (StringUtils.isEmpty(processUUID)) {
            processUUID = UUID.randomUUID().toString();
        }

        History history  = null;

        try {
            history	= new History();

            // Code 423; one history row covers both the stop and the start.
            history.setCode(423);
            history.setTitle("Restart a scouter server(" + scouterServer.getName()+ ")");
            history.setHostId(scouterServer.getHost().getId());
            history.setScouterServerId(scouterServer.getId());
            history.setProcessUUID(processUUID);
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            // Both helpers reuse the same message object, and startServer resets its status to
            // success before sending. A fail reply to the stop therefore does not halt the
            // restart, and the saved status reflects the start reply alone. A timeout in either
            // step throws and skips the rest.
            history.setStatusCode("Running");

            // Stop the same Scouter server.
            stopServer(scouterServer, message, sessionId);

            // Start the same Scouter server.
            startServer(scouterServer, message, sessionId);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while restart a scouter server.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT Restart a scouter server. [Reason] : " + e.getMessage());

            return message;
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

    @Override
    public WasupMessage serverShutdown(ScouterServer scouterServer, String sessionId, String processUUID) throws WasupException {
        WasupMessage message = new WasupMessage();

        if (StringUtils.isEmpty(processUUID)) {
            processUUID = UUID.randomUUID().toString();
        }

        History history = null;

        try {
            history	= new History();

            // Code 424; the command is SERVER_SHUTDOWN, sent inline rather than through a helper,
            // and like stopServer it includes no type entry.
            history.setCode(424);
            history.setTitle("Stop a scouter server(" + scouterServer.getName()+ ")");
            history.setHostId(scouterServer.getHost().getId());
            history.setScouterServerId(scouterServer.getId());
            history.setProcessUUID(processUUID);
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setStatusCode("Running");

            // Command payload: the command name and the server's install path.
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("command", "SERVER_SHUTDOWN");
            dataMap.put("path", scouterServer.getInstallPath());

            // Fresh id used only to match the agent's reply; processUUID plays no part in it.
            String uuid = UUID.randomUUID().toString();

            // Send system command to the agent.
            message.setStatus(Status.success);
            // Every command send in this class uses code 8 with the reply id in the message text.
            message.setCode(8);
            message.setMessage(uuid);
            message.setData(dataMap);
            // The same message object is sent, then overwritten with the reply and returned to the
            // caller.
            simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + scouterServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

            WasupMessage result = null;
            int cnt = 0;
            // With cnt starting at 0, the check passes on 20 empty polls, each followed by a 200
            // ms sleep; the 21st empty poll throws, so the wait is about 4 s.
            int maxCnt = 20;

            while(true) {
                result = CommandResultHelper.getResult(uuid);
                if (result != null) {
                    break;
                } else if (cnt++ >= maxCnt) {
                    throw new WasupException("Timeout while connecting to agent.");
                } else {
                    Thread.sleep(200);
                }
            }

            // Any reply status other than success maps to fail.
            if (result.getStatus().equals(Status.success)) {
                message.setStatus(Status.success);
            } else {
                message.setStatus(Status.fail);
            }

            // Concatenating with an empty string turns null data into the text "null" instead of
            // throwing.
            message.setMessage(result.getData() + "");
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while shutdown a scouter server.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT shutdown a scouter server. [Reason] : " + e.getMessage());

            return message;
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

    @Override
    public History createScouterServer(ScouterServer scouterServer, String sessionId) throws WasupException {
        History     history = new History();

        try {
            String uuid = UUID.randomUUID().toString();
            // Joins the manager address from WasupConstants with the engine's file path; the
            // result is handed to the install task as its download URL.
            String downloadUrl = "http://" + WasupConstants.getManagerUrl(true) + scouterServer.getEngine().getFilePath();

            history	= new History();

            history.setCode(421);
            history.setTitle("Install a scouter server(" + scouterServer.getEngine().getVersion()  + ")");
            history.setHostId(scouterServer.getHost().getId());
            history.setEngineId(scouterServer.getEngine().getId());
            // Here the same generated uuid serves as the processUUID.
            history.setProcessUUID(uuid);
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setStatusCode("Running");
            // Saved before the task is queued so the task receives the instance returned by the
            // repository.
            history = historyRepository.save(history);

            EngineInstallDto dto = new EngineInstallDto();
            dto.setHistory(history);
            dto.setHost(scouterServer.getHost());
            dto.setEngine(scouterServer.getEngine());
            // The task carries APM_ENGINE_INSTALL, the session to reply on, and the install path
            // from the request.
            dto.setCommand("APM_ENGINE_INSTALL");
            dto.setSessionId(sessionId);
            dto.setDownloadUrl(downloadUrl);
            dto.setInstallPath(scouterServer.getInstallPath());

            EngineInstallTask task = new EngineInstallTask(dto, scouterServer);
            // execute returns at once, so this method returns the Running history while
            // installation continues on a pool thread; the install outcome is not reflected in the
            // returned object.
            threadPoolExecutor.execute(task);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while install a scouter server.", e);

            // A failure before or during queueing is set only on the returned object; this method
            // makes no further save.
            history.setStatusCode("Failed");
            history.setMessage(e.getMessage());

            return history;
        } finally {
            history.setReadYn("Y");
        }

        return history;
    }

    @Override
    public History createScouterServer(ScouterServer scouterServer) throws WasupException {
        History history = null;

        try {
            history	= new History();

            // Shares code 421 with installation; no host id is recorded because an added server
            // may have no host.
            history.setCode(421);
            history.setTitle("Add a scouter server(" + scouterServer.getName()+ ")");
            history.setProcessUUID(UUID.randomUUID().toString());
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setStatusCode("Running");

            // Marks the row live and stamps both create and update audit fields with the current
            // user.
            scouterServer.setDeleteYn("N");
            scouterServer.setCreateDate(new Date());
            scouterServer.setCreateUser(WebUtil.getId());
            scouterServer.setUpdateDate(new Date());
            scouterServer.setUpdateUser(WebUtil.getId());
            // The saved instance is kept so its generated id can go into the history.
            scouterServer = scouterServerRepository.save(scouterServer);
            history.setScouterServerId(scouterServer.getId());

            history.setStatusCode("Success");
            history.setMessage("Server created successfully.");
        } catch (Exception e) {
            // Any exception, including one from the save, is recorded on the history instead of
            // propagating, so the caller gets a Failed history rather than an error.
            history.setStatusCode("Failed");
            history.setMessage(e.getMessage());
        } finally {
            history.setReadYn("Y");
            // The history is saved in every outcome, and the saved instance is returned.
            history = historyRepository.save(history);
        }

        return history;
    }

    @Override
    public History updateScouterServer(ScouterServer scouterServer, String sessionId) throws WasupException {
        History history = null;

        try {
            String uuid = UUID.randomUUID().toString();

            history	= new History();

            // Code 427; the history is saved as Running before the command goes out.
            history.setCode(427);
            history.setTitle("Update a scouter server(" + scouterServer.getEngine().getVersion() + ")");
            history.setHostId(scouterServer.getHost().getId());
            history.setEngineId(scouterServer.getEngine().getId());
            history.setScouterServerId(scouterServer.getId());
            history.setProcessUUID(uuid);
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setStatusCode("Running");
            history = historyRepository.save(history);

            HashMap<String, String> data = new HashMap<>();
            data.put("command", "APM_ENGINE_UPDATE");
            // The server's name is sent as serverId.
            data.put("serverId", scouterServer.getName());
            data.put("tcpPort", Long.toString(scouterServer.getTcpPort()));
            data.put("udpPort", Long.toString(scouterServer.getUdpPort()));
            data.put("paperEmbedded", scouterServer.getPaperEmbeddedYn());
            data.put("installPath", scouterServer.getInstallPath());

            WasupMessage message = new WasupMessage(8);
            message.setMessage(uuid);
            message.setData(data);

            // Unlike the start and stop paths, the reply id here is also the history's
            // processUUID.
            simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + scouterServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

            WasupMessage result = null;
            int cnt = 0;
            int maxCnt = 6;
            List<String> configFileList = null;
            int configFileCnt = 0;

            // Expects successful replies under the same uuid. The first carries the list of
            // config file paths and triggers saving the server; each later one carries a map of
            // path to file contents, until every listed file is stored. The null-reply counter is
            // shared by both stages and never reset, so there are at most 6 waits of 500 ms (3 s)
            // in total before the history is marked Failed. A fail reply at either stage ends the
            // loop.
            while(true) {
                result = CommandResultHelper.getResult(uuid);

                if (result == null) {
                    if (cnt++ >= maxCnt) {
                        history.setStatusCode("Failed");
                        history.setMessage("Timeout for scouter server configuration.");
                        break;
                    } else {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            // Ignore exception.
                        }
                    }
                } else {
                    if (result.getStatus().equals(Status.success)) {

                        if (configFileList == null) {
                            // The first success reply is taken as the full list of config file
                            // paths; its size is the number of files to wait for.
                            configFileList = (List<String>) result.getData();

                            scouterServer.setDeleteYn("N");
                            scouterServer.setUpdateUser(history.getTaskUser());
                            scouterServer.setUpdateDate(new Date());
                            // The server row is saved as soon as the list arrives, before any file
                            // content; a later timeout leaves this save in place while the history
                            // reads Failed.
                            scouterServerRepository.save(scouterServer);

                            try {
                                // Brief pause before polling again under the same uuid.
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                // Ignore exception.
                            }
                        } else {
                            // Each later reply maps file path to contents; one reply may hold some
                            // or all of the files.
                            Map<String, String> configMap = (Map) result.getData();
                            ConfigFile configFile = null;

                            for (String filePath : configMap.keySet()) {
                                configFile = new ConfigFile();
                                configFile.setScouterServer(scouterServer);
                                // Only the last path segment becomes the name, so
                                // /opt/scouter/conf/scouter.conf gives scouter.conf.
                                configFile.setName(FilenameUtils.getName(filePath));
                                configFile.setFilePath(filePath);
                                configFile.setContents(configMap.get(filePath));

                                // Each file is saved as it arrives, under the history's task user.
                                configFileService.saveConfigFile(configFile, history.getTaskUser());
                                configFileCnt++;
                            }
                            // Counts accumulate across replies: with 3 listed paths and replies of
                            // 2 then 1 entries, the first leaves 2 < 3 and loops, and the second
                            // reaches 3 and ends with Success. An empty list still needs one
                            // content reply, since this check runs only after such a reply.
                            if (configFileCnt < configFileList.size()) {
                                continue;
                            }
                            history.setStatusCode("Success");
                            history.setMessage("Scouter updated successfully.");
                            break;
                        }
                    } else {
                        history.setStatusCode("Failed");
                        // On a fail reply, the data's toString becomes the history message.
                        history.setMessage(result.getData().toString());
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while update a scouter server.", e);
            history.setStatusCode("Failed");
            history.setMessage(e.getMessage());
        } finally {
            history.setReadYn("Y");
            // The end date is stamped in every outcome; the final status is set in memory and
            // returned, with no save after the Running one in this method.
            history.setEndDate(new Date());
        }

        return history;
    }

    @Override
    public History updateScouterServer(ScouterServer scouterServer) throws WasupException {
        History history = null;

        try {
            history	= new History();

            // Metadata-only update under the same code 427; no agent is contacted and no host or
            // engine id is recorded.
            history.setCode(427);
            history.setTitle("Update a scouter server(" + scouterServer.getName()+ ")");
            history.setScouterServerId(scouterServer.getId());
            history.setProcessUUID(UUID.randomUUID().toString());
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setStatusCode("Running");

            // Saving always sets the delete flag to N, so updating a server flagged Y makes it
            // live again.
            scouterServer.setDeleteYn("N");
            scouterServer.setUpdateDate(new Date());
            scouterServer.setUpdateUser(WebUtil.getId());
            scouterServerRepository.save(scouterServer);

            history.setStatusCode("Success");
            history.setMessage("Server updated successfully.");
        } catch (Exception e) {
            history.setStatusCode("Failed");
            history.setMessage(e.getMessage());
        } finally {
            history.setReadYn("Y");
            // The history is saved in every outcome, and the saved instance is returned.
            history = historyRepository.save(history);
        }

        return history;
    }

    @Override
    public History removeScouterServer(Long id) throws WasupException {
        String processUUID = UUID.randomUUID().toString();
        History history = null;

        try {
            // Null when the id is unknown; the getName call below then throws, and the catch
            // records Failed on the history already created.
            ScouterServer scouterServer = scouterServerRepository.findById(id).orElse(null);

            history	= new History();

            history.setCode(422);
            history.setTitle("Delete a scouter server(" + scouterServer.getName() + ")");
            // Servers added without a host have no host id to record.
            if (scouterServer.getHost() != null) {
                history.setHostId(scouterServer.getHost().getId());
            }
            history.setScouterServerId(scouterServer.getId());
            history.setProcessUUID(processUUID);
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setStatusCode("Success");
            history.setMessage("Server deleted successfully.");

            // Soft delete: the row is flagged Y rather than removed, and this method makes no
            // repository save call for the server.
            scouterServer.setDeleteYn("Y");
            scouterServer.setUpdateUser(WebUtil.getId());
            scouterServer.setUpdateDate(new Date());
        } catch (Exception e) {
            history.setStatusCode("Failed");
            history.setMessage(e.getMessage());
        } finally {
            history.setReadYn("Y");
            // The history is saved in every outcome, including failure.
            history = historyRepository.save(history);
        }

        return history;
    }

    // Sends SERVER_START with the install path and type "scouter" to the host's queue, then polls
    // for the reply the same way serverShutdown does: up to 21 polls with 20 sleeps of 200 ms. It
    // mutates the caller's message, setting status success before sending and the reply's status
    // and data afterwards. A timeout throws WasupException.
    private void startServer(ScouterServer scouterServer, WasupMessage message, String sessionId) throws Exception {
        try {
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("command", "SERVER_START");
            dataMap.put("path", scouterServer.getInstallPath());
            dataMap.put("type", "scouter");

            String uuid = UUID.randomUUID().toString();

            // Send system command to the agent.
            message.setStatus(Status.success);
            message.setCode(8);
            message.setMessage(uuid);
            message.setData(dataMap);

            simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + scouterServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

            WasupMessage result = null;
            int cnt = 0;
            int maxCnt = 20;

            while(true) {
                result = CommandResultHelper.getResult(uuid);
                if (result != null) {
                    break;
                } else if (cnt++ >= maxCnt) {
                    throw new WasupException("Timeout while connecting to agent.");
                } else {
                    Thread.sleep(200);
                }
            }

            if (result.getStatus().equals(Status.success)) {
                message.setStatus(Status.success);
            } else {
                message.setStatus(Status.fail);
            }

            message.setMessage(result.getData() + "");
        } catch (Exception e) {
            // Rethrows unchanged so the caller's catch builds the failure message and its finally
            // records the history.
            throw e;
        }
    }

    // Same flow as startServer with a SERVER_KILL command and no type entry; a timeout or an
    // interrupted sleep propagates to the caller.
    private void stopServer(ScouterServer scouterServer, WasupMessage message, String sessionId) throws Exception {
        try {
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("command", "SERVER_KILL");
            dataMap.put("path", scouterServer.getInstallPath());

            String uuid = UUID.randomUUID().toString();

            // Send system command to the agent.
            message.setStatus(Status.success);
            message.setCode(8);
            message.setMessage(uuid);
            message.setData(dataMap);
            simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + scouterServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

            WasupMessage result = null;
            int cnt = 0;
            int maxCnt = 20;

            while(true) {
                result = CommandResultHelper.getResult(uuid);
                if (result != null) {
                    break;
                } else if (cnt++ >= maxCnt) {
                    throw new WasupException("Timeout while connecting to agent.");
                } else {
                    Thread.sleep(200);
                }
            }

            if (result.getStatus().equals(Status.success)) {
                message.setStatus(Status.success);
            } else {
                message.setStatus(Status.fail);
            }

            message.setMessage(result.getData() + "");
        } catch (Exception e) {
            throw e;
        }
    }
}
