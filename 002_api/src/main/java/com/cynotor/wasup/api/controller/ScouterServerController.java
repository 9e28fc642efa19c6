/*
 * Serves the REST endpoints under /api/servers/scouter that list, read, create, update, delete,
 * probe, tail and start or stop scouter servers. Each handler catches its own exceptions and
 * answers with a WasupMessage whose status, code and message describe the outcome: 403 for
 * NoPermissionException, and 404 or 409 set just before a lookup or match check throws. Servers
 * bound to a host are driven through that host agent's WebSocket session, found by host id in
 * WasupSessionListener. Create, update and delete poll HistoryResultHelper while a History is
 * "Running". Status and logview push a uuid-tagged STOMP message to the agent and poll
 * CommandResultHelper for the reply.
 */
package com.cynotor.wasup.api.controller;

import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.controller.helper.HistoryResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.service.EngineService;
import com.cynotor.wasup.api.service.HostService;
import com.cynotor.wasup.api.service.ScouterServerService;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.HostsEngines;
import com.cynotor.wasup.common.domain.ScouterServer;
import com.cynotor.wasup.common.domain.enums.EngineCategory;
import com.cynotor.wasup.common.domain.enums.EngineType;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

/**
 * REST APIs for Servers Menu
 *
 */
@RestController
@RequestMapping("/api/servers")
@Api(tags = {"Servers"}, description = "REST APIs for Servers Menu")
public class ScouterServerController {

    private static final Logger logger = LoggerFactory.getLogger(ScouterServerController.class);

    // Performs the scouter server record lookups and the create, update, remove, start, shutdown,
    // kill and restart work; the handlers here only validate input and shape the WasupMessage
    // around its results.
    @Autowired
    private ScouterServerService scouterServerService;

    // Supplies Host records, the install-directory check used before a host-bound create, and the
    // engine uninstall used to delete a host-bound server.
    @Autowired
    private HostService hostService;

    @Autowired
    private EngineService engineService;

    // Refetches a History by id, so a "Running" result from a service call can be checked again
    // for its later status.
    @Autowired
    private HistoryResultHelper historyResultHelper;

    // Pushes command messages to a host agent's user queue, "/queue/host/{hostId}", addressed by
    // the agent's WebSocket session id.
    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    // Maps a host id to the agent's WebSocket session id (null when no agent is connected), builds
    // the headers for messages sent to that session, and records probed server status.
    @Autowired
    private WasupSessionListener sessionListener;

    // Both filters are optional and reach the service as received, null when absent; no role check
    // is made here. Only NoPermissionException gets a code (403); any other WasupException leaves
    // the code unset and reports just the fail status and message.
    @ApiOperation(value = "스카우터 서버 목록 조회", notes = "스카우터 서버 목록을 조회한다. hostId 파라메타 입력 시 type 조건은 무시된다.")
    @RequestMapping(value = "/scouter", method = RequestMethod.GET)
    public WasupMessage getScouterServerList(@ApiParam(name = "hostId", value = "Host ID") @RequestParam(required = false) Long hostId,
                                             @ApiParam(name = "type", value = "Scouter Server Type(create or add)") @RequestParam(required = false) String type) {
        WasupMessage message = new WasupMessage();

        try {
            List<ScouterServer> scouterServersList = scouterServerService.getScouterServerList(hostId, type);

            message.setStatus(Status.success);
            message.setData(scouterServersList);

        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch scouter server.", e);

            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT fetch scouter server. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // The WasupMessage argument has no binding annotation, so Spring MVC creates it as a model
    // attribute bound from matching request parameters; this handler fills it in and returns it.
    @ApiOperation(value = "스카우터 서버 상세정보 조회", notes = "스카우터 서버 상세정보를 조회한다.")
    @RequestMapping(value = "/scouter/{id}", method = RequestMethod.GET)
    public WasupMessage getScouterServer(@ApiIgnore WasupMessage message,
                                         @ApiParam(name = "id", value = "Scouter Server ID", required = true) @PathVariable Long id) {
        try {
            ScouterServer scouterServer = scouterServerService.getScouterServer(id);

            // The 404 code is set before throwing because the catch block keeps whatever code is
            // already on the message and only adds status and text.
            if (scouterServer == null) {
                message.setCode(404);
                throw new WasupException("ScouterServer not exists.");
            }

            message.setStatus(Status.success);
            message.setData(scouterServer);

        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch scouterServer.", e);

            message.setStatus(Status.fail);
            message.setMessage("Can NOT fetch scouterServer. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // ScouterServer is a model attribute bound from the query parameters listed above. The
    // host-bound install runs only when hostId, engineId and a non-empty installPath are all
    // given; if any one is missing, for example installPath blank with both ids present, the
    // server is registered through the one-argument service call instead.
    @ApiOperation(value = "신규 스카우터 서버 생성", notes = "신규 스카우터 서버를 생성한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "hostId", value = "Host Id", required = false, dataType = "long", paramType = "query"),
            @ApiImplicitParam(name = "engineId", value = "Engine Id", required = false, dataType = "long", paramType = "query"),
            @ApiImplicitParam(name = "installPath", value = "Install Path", required = false, dataType = "string", paramType = "query"),

            @ApiImplicitParam(name = "name", value = "Server Name", required = true, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "ipAddress", value = "IP Address", required = false, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "tcpPort", value = "TCP Port", required = true, dataType = "int", paramType = "query", defaultValue = "6100"),
            @ApiImplicitParam(name = "udpPort", value = "UDP Port", required = true, dataType = "int", paramType = "query", defaultValue = "6100"),
            @ApiImplicitParam(name = "paperEmbeddedYn", value = "Paper Embedded Y/N", required = true, dataType = "string", paramType = "query", defaultValue = "N"),
            @ApiImplicitParam(name = "paperUrl", value = "Paper URL", required = false, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "description", value = "Server Description", required = false, dataType = "string", paramType = "query")
    })
    @RequestMapping(value = "/scouter", method = RequestMethod.POST)
    public WasupMessage createScouterServer(@ApiIgnore ScouterServer scouterServer,
                                            @RequestParam(required = false) Long hostId,
                                            @RequestParam(required = false) Long engineId) {
        WasupMessage message = new WasupMessage();
        // Holds the History returned by the service; the code after the branches reads its status
        // code, so every path reaching them must have set it.
        History history = null;

        try {
            // Every mutating endpoint requires WebUtil.hasRole(1L). The code is set here and set
            // again to 403 in the catch, since NoPermissionException is matched there too.
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to create/add a server.");
            }

            // Host 지정 버전일 경우 Host가 존재하는지 먼저 체크한다.
            if (hostId != null && engineId != null && StringUtils.isNotEmpty(scouterServer.getInstallPath())) {
                Host host = hostService.getHost(hostId);

                if (host == null) {
                    message.setCode(404);
                    throw new WasupException("Host does not exists.");
                }

                Engine engine = engineService.getEngine(engineId);

                if (engine == null) {
                    message.setCode(404);
                    throw new WasupException("Engine does not exists.");
                }

                // Only an engine whose category is ENGINE and whose type is APM qualifies; any
                // other engine is rejected with its name and version in the message and no code
                // set.
                if (!EngineCategory.ENGINE.equals(engine.getCategory()) || !EngineType.APM.equals(engine.getType())) {
                    throw new WasupException(engine.getName() + "(" + engine.getVersion() + ") is not scouter server type.");
                }

                // 해당 Host에 이미 설치된 엔진인지 확인한다.
                for (HostsEngines hostsEngines : host.getHostsEngines()) {
                    // Walks the host's HostsEngines links; a link whose host id and engine id both
                    // equal the requested ones means the engine is already on this host.
                    // Objects.equals compares the Long ids by value and tolerates null.
                    if (Objects.equals(hostsEngines.getHost().getId(), host.getId()) &&
                            Objects.equals(hostsEngines.getEngine().getId(), engine.getId())) {
                        throw new WasupException(engine.getName() + "(" + engine.getVersion() + ") already installed.");
                    }
                }

                // Host Agent의 WebSocket 세션을 조회한다.
                String sessionId = sessionListener.findSessionId(host.getId());

                // The session id is the only way to address the host's agent, so a host without a
                // connected agent stops the create before any directory check or install.
                if (sessionId == null) {
                    throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
                }

                // Host에 명시한 Installed Path에 Scouter Directory가 있는지 확인한다.
                if (hostService.checkDirectory(host, scouterServer.getInstallPath())) {
                    // StringUtils.isEmpty treats both null and "" as blank, so a server given no
                    // IP address takes the host's address.
                    if (StringUtils.isEmpty(scouterServer.getIpAddress())) {
                        scouterServer.setIpAddress(host.getIpAddress());
                    }

                    // The resolved Host and Engine entities are attached so the service receives
                    // full records, not only the ids.
                    scouterServer.setHost(host);
                    scouterServer.setEngine(engine);

                    // OK. Start Install Scouter Server.
                    history = scouterServerService.createScouterServer(scouterServer, sessionId);
                }

            } else {
                // Non Host Version
                history = scouterServerService.createScouterServer(scouterServer);
            }

            // Only one refresh is made here. If the history is still "Running" after it, the
            // request still ends as success, carrying that running history for the caller to
            // follow up.
            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }

            // A "Failed" history turns into an exception carrying the history's own message.
            // getStatusCode() is dereferenced with equals, so the service must return a history
            // with a status code set.
            if (history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            }

            message.setStatus(Status.success);
            message.setData(history);

        } catch (Exception e) {
            // Catching Exception rather than WasupException means runtime errors also come back as
            // a fail message instead of an HTTP error response.
            logger.error("Unhandled exception occurred while create/add a scouter server.", e);

            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT create/add a scouter server. [Reason] : " + e.getMessage());
        }

        return message;
    }

    @ApiOperation(value = "스카우터 서버 수정", notes = "신규 스카우터 서버를 수정한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "hostId", value = "Host Id", required = false, dataType = "long", paramType = "query"),
            @ApiImplicitParam(name = "engineId", value = "Engine Id", required = false, dataType = "long", paramType = "query"),
            @ApiImplicitParam(name = "installPath", value = "Install Path", required = false, dataType = "string", paramType = "query"),

            @ApiImplicitParam(name = "name", value = "Server Name", required = true, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "ipAddress", value = "IP Address", required = false, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "tcpPort", value = "TCP Port", required = true, dataType = "int", paramType = "query", defaultValue = "6100"),
            @ApiImplicitParam(name = "udpPort", value = "UDP Port", required = true, dataType = "int", paramType = "query", defaultValue = "6100"),
            @ApiImplicitParam(name = "paperEmbeddedYn", value = "Paper Embedded Y/N", required = true, dataType = "string", paramType = "query", defaultValue = "N"),
            @ApiImplicitParam(name = "paperUrl", value = "Paper URL", required = false, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "description", value = "Server Description", required = false, dataType = "string", paramType = "query")
    })
    @RequestMapping(value = "/scouter/{id}", method = RequestMethod.PUT)
    public WasupMessage updateScouterServer(@ApiIgnore ScouterServer scouterServer,
                                            @ApiParam(name = "id", value = "Scouter Server ID", required = true) @PathVariable Long id,
                                            @RequestParam(required = false) Long hostId,
                                            @RequestParam(required = false) Long engineId) {
        // Unlike create, the host-bound path needs only hostId and engineId, and the result is
        // refreshed up to 20 times instead of once.
        WasupMessage message = new WasupMessage();
        History history = null;

        try {
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to update a server.");
            }

            // The stored record is loaded first so its host and engine can be compared against the
            // request, and so a missing id maps to 404 before anything else happens.
            ScouterServer origScouterServer = scouterServerService.getScouterServer(id);

            if (origScouterServer == null) {
                message.setCode(404);
                throw new WasupException("Scouter server does not exists.");
            }

            // The path id replaces any id bound from request parameters, so the update always
            // targets the record named in the URL.
            scouterServer.setId(id);

            // Host 지정 버전일 경우 Host가 존재하는지 먼저 체크한다.
            if (hostId != null && engineId != null) {
                Host host = hostService.getHost(hostId);

                if (host == null) {
                    message.setCode(404);
                    throw new WasupException("Host does not exists.");
                }

                // A host-bound server cannot be moved: the requested host and engine ids must
                // equal the stored ones, otherwise the request ends with code 409.
                if (!host.getId().equals(origScouterServer.getHost().getId())) {
                    message.setCode(409);
                    throw new WasupException("Host ID does not matched.");
                }

                Engine engine = engineService.getEngine(engineId);

                if (engine == null) {
                    message.setCode(404);
                    throw new WasupException("Engine does not exists.");
                }

                if (!engine.getId().equals(origScouterServer.getEngine().getId())) {
                    message.setCode(409);
                    throw new WasupException("Engine ID does not matched.");
                }

                // This repeats the create-time type check, so an APM-engine server stays APM-typed
                // after an update.
                if (!EngineCategory.ENGINE.equals(engine.getCategory()) || !EngineType.APM.equals(engine.getType())) {
                    throw new WasupException(engine.getName() + "(" + engine.getVersion() + ") is not scouter server type.");
                }

                // Host Agent의 WebSocket 세션을 조회한다.
                String sessionId = sessionListener.findSessionId(host.getId());

                if (sessionId == null) {
                    throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
                }

                // OK. Start Update Scouter Server.
                scouterServer.setHost(host);
                scouterServer.setEngine(engine);

                // The session id lets the service reach the host agent for the update, in the same
                // way the two-argument create does.
                history = scouterServerService.updateScouterServer(scouterServer, sessionId);

            } else {
                // Non Host Version
                if (origScouterServer.getHost() != null || origScouterServer.getEngine() != null) {
                    // Host Version의 Scouter Server는 Non Host Version으로 수정 불가함.
                    throw new WasupException("hostId or engineId does not specified.");
                }

                // Reached only for records with neither host nor engine, so a server registered
                // without a host stays that way.
                history = scouterServerService.updateScouterServer(scouterServer);
            }

            // 최대 20회까지 결과를 다시 조회한다.
            int i = 0;
            // Trace: the service returns "Running", each pass refetches the history; if it becomes
            // "Done" on the third pass the loop stops with i = 3. If it is still "Running" after
            // 20 refetches, the loop ends anyway and the running history is returned as success.
            while (i < 20 && history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
                i++;
            }

            if (history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            }

            message.setStatus(Status.success);
            message.setData(history);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while update a scouter server.", e);

            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT update a scouter server. [Reason] : " + e.getMessage());
        }

        return message;
    }

    @ApiOperation(value = "스카우터 서버 삭제", notes = "신규 스카우터 서버를 삭제한다.")
    @RequestMapping(value = "/scouter/{id}", method = RequestMethod.DELETE)
    public WasupMessage removeScouterServer(@ApiIgnore WasupMessage message,
                                            @ApiParam(name = "id", value = "Scouter Server ID", required = true) @PathVariable Long id) {
        // Deletion is refused while the server is still referenced; host agents are checked before
        // java agents, and a null list counts as empty.
        try {
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to delete a server.");
            }

            ScouterServer scouterServer = scouterServerService.getScouterServer(id);

            if (scouterServer == null) {
                message.setCode(404);
                throw new WasupException("Scouter server does not exists.");
            }

            // Example: a server with one host agent and no java agents fails here with the
            // host-agent message, before any agent or service call is made.
            if (scouterServer.getHostAgents() != null && scouterServer.getHostAgents().size() > 0) {
                throw new WasupException("Scouter server(" + scouterServer.getName() + ") still has host agent(s).");
            }

            if (scouterServer.getJavaAgents() != null && scouterServer.getJavaAgents().size() > 0) {
                throw new WasupException("Scouter server(" + scouterServer.getName() + ") still has java agent(s).");
            }

            Host host = null;
            Engine engine = null;
            String sessionId = null;
            History history = null;

            // Host Version의 경우 Agent에 삭제를 요청한다.
            if (scouterServer.getHost() != null && scouterServer.getEngine() != null) {
                // The host and engine are reloaded by id from the server's links, and the session
                // lookup uses the reloaded host's id.
                host = hostService.getHost(scouterServer.getHost().getId());
                sessionId = sessionListener.findSessionId(host.getId());
                engine = engineService.getEngine(scouterServer.getEngine().getId());

                if (sessionId == null) {
                    throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
                }

                // A host-bound server is removed by uninstalling its APM engine from the host
                // through the agent, not through scouterServerService.
                history = hostService.engineUninstall(EngineType.APM, host, engine, sessionId);

            } else {
                // Non Host Version
                history = scouterServerService.removeScouterServer(scouterServer.getId());
            }

            // As in create, one refresh only; a history still "Running" after it is returned as
            // success.
            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }

            if (history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            }

            message.setStatus(Status.success);
            message.setData(history);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while remove a scouter server.", e);

            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT remove a scouter server. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // No role check is made. On success the response keeps code 8 and the uuid as its message,
    // because the same WasupMessage that was sent to the agent is returned after the reply is
    // copied into its status and data.
    @ApiOperation(value = "스카우터 서버 상태 조회", notes = "스카우터 서버 상태를 조회한다.")
    @RequestMapping(value = "/scouter/{id}/status", method = RequestMethod.GET)
    public WasupMessage scouterServerStatus(@PathVariable Long id) {
        WasupMessage message = new WasupMessage();

        try {
            ScouterServer scouterServer = scouterServerService.getScouterServer(id);

            // No code is set here, unlike the detail endpoint, so a missing id yields only a fail
            // status and text.
            if (scouterServer == null) {
                throw new WasupException("Scouter Server not exists.");
            }

            // Status can be probed only for servers linked to a host, since the probe goes through
            // that host's agent.
            if (scouterServer.getHost() == null) {
                throw new WasupException("'" + scouterServer.getName() + "' was not created by WASup. Only WASup created scouter server can check status.");
            }

            Host host = hostService.getHost(scouterServer.getHost().getId());

            String sessionId = sessionListener.findSessionId(scouterServer.getHost().getId());

            // "Unknown" is put in the data before throwing, and the catch block leaves data
            // untouched, so the caller still sees "Unknown" as the status.
            if (sessionId == null) {
                message.setData("Unknown");

                throw new WasupException("(" + scouterServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            // The agent receives the command name and the server's install path; the uuid set as
            // the message text below is the key its reply is stored under.
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("command", "CHECK_SERVER_STATUS");
            dataMap.put("path", scouterServer.getInstallPath());

            String uuid = UUID.randomUUID().toString();

            message.setStatus(Status.success);
            message.setCode(8);
            message.setMessage(uuid);
            message.setData(dataMap);

            // The queue name embeds the host id, and the session id plus the listener's headers
            // route the frame to that single agent session.
            this.simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + scouterServer.getHost().getId(),
                    message, sessionListener.createHeaders(sessionId));

            WasupMessage result = null;
            int cnt = 0;
            // Trace: getResult runs before each check; cnt reaches 20 only on the 21st empty poll,
            // so the timeout fires after 20 sleeps of 200 ms, about 4 s.
            int maxCnt = 20;    // 20 * 200 = 4s

            while (true) {
                result = CommandResultHelper.getResult(uuid);

                if (result != null) {
                    break;
                }

                if (cnt++ >= maxCnt) {
                    message.setData("Unknown");
                    // A timeout is also written to the listener's status record as "Unknown", so
                    // the recorded status does not keep an older value.
                    sessionListener.setServerStatus(EngineType.APM, id, scouterServer.getName(), host.getId(), host.getName(), "Unknown");

                    throw new WasupException("Timeout while connecting to agent.");
                }

                Thread.sleep(200);
            }

            if (result.getStatus().equals(Status.success)) {
                message.setStatus(Status.success);
                message.setData(result.getData());

                // The agent's data is cast to String, so a non-string reply raises
                // ClassCastException, which the catch reports as a fail.
                sessionListener.setServerStatus(EngineType.APM, id, scouterServer.getName(), host.getId(), host.getName(), (String) result.getData());
            } else {
                // On an agent-side failure the agent's data goes into the message text and the
                // status becomes "Unknown" both in the response and in the listener's record.
                message.setStatus(Status.fail);
                message.setMessage(result.getData() + "");
                message.setData("Unknown");

                sessionListener.setServerStatus(EngineType.APM, id, scouterServer.getName(), host.getId(), host.getName(), "Unknown");
            }

        } catch (Exception e) {
            // Logged at warn level with only the exception message, no stack trace.
            logger.warn("Unhandled exception occurred while check a scouter server status. [Reason] : {}", e.getMessage());

            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT check a scouter server status. [Reason] : " + e.getMessage());
        }

        return message;
    }

    @ApiOperation(value = "스카우터 서버 로그 조회", notes = "스카우터 서버 로그를 조회한다.")
    @RequestMapping(value = "/scouter/{id}/logview", method = RequestMethod.GET)
    public WasupMessage logview(@PathVariable Long id, HttpServletRequest request) {
        // The response object stays separate from the message sent to the agent, so unlike the
        // status probe the caller does not get code 128 or the uuid back. No role check is made.
        WasupMessage response = new WasupMessage();

        try {
            if (id == null) {
                throw new WasupException("id must not be null");
            }

            ScouterServer scouterServer = scouterServerService.getScouterServer(id);

            if (scouterServer == null) {
                throw new WasupException("Scouter Server not exists.");
            }

            if (scouterServer.getHost() == null) {
                throw new WasupException("'" + scouterServer.getName() + "' was not created by WASup. Only WASup created scouter server can show log.");
            }

            /**
             *   1. message(queue) 생성 => uuid(getResult 때문에), paramMap(data)
             *       2. paramMap(에이전트에서 STOMP 접속할 endpoint, subscribe할 queue, 로그파일) 세팅
             *       3. WasupMessage 생성 (128, 로그 정보(paramMap))
             *   4. agent에게 message 전송
             *   5. getResult로 return되는 uuid기다림
             */

            String sessionId = sessionListener.findSessionId(scouterServer.getHost().getId());

            // The command goes through the agent's WebSocket session, so a host without a
            // connected agent cannot tail logs.
            if (sessionId == null) {
                throw new WasupException("(" + scouterServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            // The uuid both keys the reply in CommandResultHelper and names the topic the agent
            // publishes log lines to.
            String uuid = UUID.randomUUID().toString();

            // protocol
            String scheme = request.getScheme().replaceAll("http", "ws");
            // IP
            String host = request.getServerName();
            // context
            String context = StringUtils.isEmpty(request.getContextPath()) ? "" : request.getContextPath();

            //port
            int serverPort = request.getServerPort();
            String endpoint = null;
            if (serverPort == 80 || serverPort == 443 ) {
                endpoint = String.format("%s://%s%s/websocket", scheme, host, context);
            } else {
                endpoint = String.format("%s://%s:%s%s/websocket", scheme, host, serverPort, context);
            }

            Map<String, String> paramMap = new HashMap<String, String>();
            // Topic per host and per request uuid, so two concurrent log views of one host publish
            // to different destinations.
            paramMap.put("destination", "/topic/host/" + scouterServer.getHost().getId() + "/" + uuid);
            paramMap.put("endpoint", endpoint);
            // The log file is nohup.out directly under the install path; "/opt/scouter" becomes
            // "/opt/scouter/nohup.out".
            paramMap.put("fileName", scouterServer.getInstallPath() + "/nohup.out");

            WasupMessage message = new WasupMessage();
            message.setCode(128);
            message.setMessage(uuid);
            message.setData(paramMap);

            // Same routing as the status probe: the agent's per-host user queue, addressed by its
            // session id.
            simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + scouterServer.getHost().getId()
                    , message, sessionListener.createHeaders(sessionId));

            WasupMessage result = null;
            int cnt = 0;
            // Same timing as the status probe, 21 polls and about 4 s in total, but a timeout here
            // records no server status.
            int maxCnt = 20;  // 20 * 200 = 4s

            while (true) {
                result = CommandResultHelper.getResult(uuid);

                if (result != null) {
                    break;
                }

                if (cnt++ >= maxCnt) {
                    throw new WasupException("Timeout while connecting to agent.");
                }

                // An interrupt is swallowed and the loop keeps polling until a reply arrives or
                // the count runs out.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }

            if (result.getStatus().equals(Status.success)) {
                response.setStatus(Status.success);
                // On success the caller receives the same endpoint, destination and file name that
                // the agent was given.
                response.setData(paramMap);
            } else {
                response.setStatus(Status.fail);
                response.setData(result.getData());
            }

        } catch (Exception e) {
            // The error text is returned without the "Can NOT ..." prefix used by the other
            // endpoints.
            logger.error("Unhandled exception occurred at /scouter/" + id + "/logview. ", e);

            response.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                response.setCode(403);
            }
            response.setMessage(e.getMessage());
        }

        return response;
    }

    // The message argument is the model-attribute instance. On success it is replaced by the
    // service's own WasupMessage; if the service throws, the assignment never happens and the
    // catch writes into the original instance.
    @ApiOperation(value = "스카우터 서버 시작", notes = "스카우터 서버를 시작한다.")
    @RequestMapping(value = "/scouter/{id}/start", method = RequestMethod.PUT)
    public WasupMessage scouterServerStart(@ApiIgnore WasupMessage message,
                                           @PathVariable Long id) {
        try {
            // Start, shutdown, kill and restart all share one permission text and the same
            // precondition order: role, record, host link, then agent session.
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to manage this scouter server.");
            }

            ScouterServer scouterServer = scouterServerService.getScouterServer(id);

            if (scouterServer == null) {
                throw new WasupException("Scouter Server not exists.");
            }

            if (scouterServer.getHost() == null) {
                throw new WasupException("'" + scouterServer.getName() + "' was not created by WASup. Only WASup created scouter server can start.");
            }

            String sessionId = sessionListener.findSessionId(scouterServer.getHost().getId());

            if (sessionId == null) {
                throw new WasupException("(" + scouterServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            // The trailing null is passed as the third service argument unchanged in all four
            // lifecycle endpoints.
            message = scouterServerService.serverStart(scouterServer, sessionId, null);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while start a scouter server.", e);

            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT start a scouter server. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Same flow as start, ending in serverShutdown; whatever the service returns becomes the
    // response as is.
    @ApiOperation(value = "스카우터 서버 중지", notes = "스카우터 서버를 중지한다.")
    @RequestMapping(value = "/scouter/{id}/shutdown", method = RequestMethod.PUT)
    public WasupMessage scouterServerShutdown(@ApiIgnore WasupMessage message,
                                              @PathVariable Long id) {
        try {
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to manage this scouter server.");
            }

            ScouterServer scouterServer = scouterServerService.getScouterServer(id);

            if (scouterServer == null) {
                throw new WasupException("Scouter Server not exists.");
            }

            // Only host-linked servers can be shut down, since the request is carried to the
            // server by the host's agent.
            if (scouterServer.getHost() == null) {
                throw new WasupException("'" + scouterServer.getName() + "' was not created by WASup. Only WASup created scouter server can shutdown.");
            }

            String sessionId = sessionListener.findSessionId(scouterServer.getHost().getId());

            if (sessionId == null) {
                throw new WasupException("(" + scouterServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            message = scouterServerService.serverShutdown(scouterServer, sessionId, null);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while shutdown a scouter server.", e);

            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT shutdown a scouter server. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Same flow as start and shutdown, ending in serverKill; the difference from shutdown lies in
    // the service call, not in this handler.
    @ApiOperation(value = "스카우터 서버 종료", notes = "스카우터 서버를 종료한다.")
    @RequestMapping(value = "/scouter/{id}/kill", method = RequestMethod.PUT)
    public WasupMessage scouterServerKill(@ApiIgnore WasupMessage message,
                                          @PathVariable Long id) {
        try {
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to manage this scouter server.");
            }

            ScouterServer scouterServer = scouterServerService.getScouterServer(id);

            if (scouterServer == null) {
                throw new WasupException("Scouter Server not exists.");
            }

            if (scouterServer.getHost() == null) {
                throw new WasupException("'" + scouterServer.getName() + "' was not created by WASup. Only WASup created scouter server can kill.");
            }

            // The session is resolved from the host linked to the stored record, not from any
            // request parameter.
            String sessionId = sessionListener.findSessionId(scouterServer.getHost().getId());

            if (sessionId == null) {
                throw new WasupException("(" + scouterServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            message = scouterServerService.serverKill(scouterServer, sessionId, null);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while kill a scouter server.", e);

            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT kill a scouter server. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Same flow as the other lifecycle endpoints, ending in serverRestart. No polling is done
    // here, so the service's message alone decides the reported outcome.
    @ApiOperation(value = "스카우터 서버 재시작", notes = "스카우터 서버를 재시작한다.")
    @RequestMapping(value = "/scouter/{id}/restart", method = RequestMethod.PUT)
    public WasupMessage scouterServerRestart(@ApiIgnore WasupMessage message,
                                             @PathVariable Long id) {
        try {
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to manage this scouter server.");
            }

            ScouterServer scouterServer = scouterServerService.getScouterServer(id);

            if (scouterServer == null) {
                throw new WasupException("Scouter Server not exists.");
            }

            if (scouterServer.getHost() == null) {
                throw new WasupException("'" + scouterServer.getName() + "' was not created by WASup. Only WASup created scouter server can restart.");
            }

            String sessionId = sessionListener.findSessionId(scouterServer.getHost().getId());

            if (sessionId == null) {
                throw new WasupException("(" + scouterServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            // If the service returns normally, its status, code and data replace the bound message
            // completely; no fields of the bound message carry over.
            message = scouterServerService.serverRestart(scouterServer, sessionId, null);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while restart a scouter server.", e);

            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT restart a scouter server. [Reason] : " + e.getMessage());
        }

        return message;
    }
}
