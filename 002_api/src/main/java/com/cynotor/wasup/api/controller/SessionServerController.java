/*
 * Exposes REST endpoints for session servers: listing, detail, create, single and bulk update,
 * delete, a status probe, log viewing, and start, shutdown, kill and restart. Every handler that
 * reaches a host first loads the stored records through the services. It then asks the session
 * listener for that host agent's WebSocket session id and stops if there is none. Create, update
 * and delete get a History back from the service and re-read it while it is still Running. Status
 * and log view send a uuid-tagged command to the agent's user queue and poll CommandResultHelper
 * for the reply under that uuid.
 */
package com.cynotor.wasup.api.controller;

import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.controller.helper.HistoryResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.service.ClusterService;
import com.cynotor.wasup.api.service.EngineService;
import com.cynotor.wasup.api.service.HostService;
import com.cynotor.wasup.api.service.SessionServerService;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.domain.Cluster;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.SessionServer;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

/**
 * Handlers report errors inside the returned WasupMessage rather than through the HTTP status. The
 * status becomes fail, the message carries the reason, and the code is 404 or 403 where the cause
 * is known. Handlers whose catch names only WasupException let other runtime exceptions leave the
 * method.
 */
@RestController
@RequestMapping("/api/servers")
@Api(tags = "Servers", description = "REST APIs for Servers Menu")
public class SessionServerController {

    private static final Logger logger = LoggerFactory.getLogger(SessionServerController.class);

    /**
     * Source of session server records; the second argument of getSessionServer is passed as false
     * by the read handlers and as true by the mutating ones.
     */
    @Autowired
    private SessionServerService sessionServerService;

    @Autowired
    private HostService hostService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private EngineService engineService;

    /**
     * Used after create, update and delete whenever the returned History still reads Running, to
     * fetch a later result for that history id.
     */
    @Autowired
    private HistoryResultHelper historyResultHelper;

    /**
     * Pushes command messages to one agent's user queue, /queue/host/{hostId}, addressed by that
     * agent's WebSocket session id.
     */
    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    /**
     * Resolves a host id to its agent's WebSocket session id, builds the headers needed to address
     * that session, and records the last known status of a server.
     */
    @Autowired
    private WasupSessionListener sessionListener;

    @ApiOperation(value = "세션 서버 목록 조회", notes = "세션 서버 목록을 조회한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "clusterId", value = "Cluster Id", required = false, dataType = "long", paramType = "query"),
            @ApiImplicitParam(name = "hostId", value = "Host Id", required = false, dataType = "long", paramType = "query")
    })
    @RequestMapping(value = "/session", method = RequestMethod.GET)
    public WasupMessage getSessionServerList(@RequestParam(required = false) Long clusterId,
                                             @RequestParam(required = false) Long hostId,
                                             @ApiIgnore @PageableDefault(size = Integer.MAX_VALUE) Pageable pageable) {
        WasupMessage message = new WasupMessage();

        // The filter carries only the two optional ids; a null id is still wrapped in a Cluster or
        // Host object, and the service decides how such a filter is applied.
        SessionServer sessionServer = new SessionServer();
        sessionServer.setCluster(new Cluster(clusterId));
        sessionServer.setHost(new Host(hostId));

        try {
            List<SessionServer> sessionServerList = sessionServerService.getSessionServerList(sessionServer);

            // Copies cluster name, engine name and engine version onto each server, so the
            // response carries them as flat fields. This needs every listed server to come back
            // with its cluster and engine loaded.
            for (SessionServer ss : sessionServerList) {
                ss.setClusterName(ss.getCluster().getName());
                ss.setEngineName(ss.getEngine().getName());
                ss.setEngineVersion(ss.getEngine().getVersion());
            }

            message.setStatus(Status.success);
            message.setData(sessionServerList);

        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch session server.", e);
            message.setStatus(Status.fail);
            // Permission failures raised as NoPermissionException are mapped to code 403; any
            // other failure leaves the code unset unless an earlier step set it.
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT fetch session server. [Reason] : " + e.getMessage());
        }

        return message;
    }

    @ApiOperation(value = "세션 서버 상세정보 조회", notes = "세션 서버 상세정보를 조회한다.")
    @RequestMapping(value = "/session/{id}", method = RequestMethod.GET)
    public WasupMessage getSessionServerDetail(@PathVariable() Long id, HttpServletRequest request) {
        WasupMessage message = new WasupMessage();

        try {
            SessionServer sessionServer = sessionServerService.getSessionServer(id, false);

            // The code is set to 404 before throwing, and the catch only overwrites the code for
            // NoPermissionException, so a missing server answers with fail and 404.
            if (sessionServer == null) {
                message.setCode(404);
                throw new WasupException("Session Server does not exists.");
            }
            // Same flattening of cluster and engine names as in the list, applied to the single
            // server before the debug log reads its id and name.
            sessionServer.setClusterName(sessionServer.getCluster().getName());
            sessionServer.setEngineName(sessionServer.getEngine().getName());
            sessionServer.setEngineVersion(sessionServer.getEngine().getVersion());
            logger.debug(" session server object :: {id=[{}], name=[{}]}", sessionServer.getId(), sessionServer.getName());

            message.setStatus(Status.success);
            message.setData(sessionServer);

        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch session server.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT fetch session server. [Reason] : " + e.getMessage());
        }

        return message;
    }

    @ApiOperation(value = "신규 세션 서버 생성", notes = "신규 세션 서버를 생성한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "clusterId", value = "Cluster Id", required = true, dataType = "long", paramType = "query"),
            @ApiImplicitParam(name = "hostId", value = "Host Id", required = true, dataType = "long", paramType = "query"),
            @ApiImplicitParam(name = "engineId", value = "Engine Id", required = true, dataType = "long", paramType = "query"),
            @ApiImplicitParam(name = "javaHome", value = "Java Home", required = true, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "installPath", value = "Install Path", required = true, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "name", value = "Server Name", required = true, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "description", value = "Server Description", required = false, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "hotrodPort", value = "Hotrod Port", required = true, dataType = "int", paramType = "query", defaultValue = "11222"),
            @ApiImplicitParam(name = "jgroupsPort", value = "Jgroups Port", required = true, dataType = "int", paramType = "query", defaultValue = "7800"),
            @ApiImplicitParam(name = "rmiPort", value = "RMI Port", required = true, dataType = "int", paramType = "query", defaultValue = "1099"),
            @ApiImplicitParam(name = "jvmOptions", value = "Java Options", required = false, dataType = "string", paramType = "query", defaultValue = "-Xms2048m -Xmx2048m -XX:MetaspaceSize=256m -XX:MaxMetaspaceSize=256m")
    })
    @RequestMapping(value = "/session", method = RequestMethod.POST)
    public WasupMessage createSessionServer(@ApiIgnore SessionServer sessionServer,
                                            @RequestParam Long hostId,
                                            @RequestParam Long clusterId,
                                            @RequestParam Long engineId) {
        WasupMessage message = new WasupMessage();

        try {
            // The role check runs before any lookup, so a caller without the role gets 403 without
            // any cluster, host or engine record being read.
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to create server.");
            }

            // Lookups run cluster, host, then engine, so the first missing record decides which
            // 404 reason is reported.
            Cluster cluster = clusterService.getCluster(clusterId);
            if (cluster == null) {
                message.setCode(404);
                throw new WasupException("Cluster does not exists.");
            }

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

            // Only an engine whose category is ENGINE and whose type is SS can back a session
            // server. Anything else fails with the engine's name and type in the reason, with no
            // code set.
            if (!EngineCategory.ENGINE.equals(engine.getCategory()) || !EngineType.SS.equals(engine.getType())) {
                throw new WasupException(engine.getName() + "(" + engine.getType() + ") is not a session server type.");
            }

            // Without a connected agent on the chosen host, the request fails before the service
            // is called. The session id found here is handed to the service together with the
            // server.
            String sessionId = sessionListener.findSessionId(host.getId());
            if (sessionId == null) {
                throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            // When checkDirectory returns false, the whole install block is skipped and the
            // message goes back without this method setting a status.
            if (hostService.checkDirectory(host, sessionServer.getInstallPath())) {

                String jgroupsServerList = clusterService.getJgroupsServerList(cluster.getId());

                // StringUtils.isEmpty treats null and "" alike. An empty cluster list yields just
                // this host, so IP A with jgroups port 7800 gives A[7800]. Otherwise the entry is
                // appended after a comma: an existing A[7800] plus host B on port 7801 becomes
                // A[7800],B[7801].
                if (StringUtils.isEmpty(jgroupsServerList)) {
                    jgroupsServerList = host.getIpAddress() + "[" + sessionServer.getJgroupsPort() + "]";
                } else {
                    jgroupsServerList = jgroupsServerList + "," + host.getIpAddress() + "[" + sessionServer.getJgroupsPort() + "]";
                }

                // Replaces the id-only bindings from the request with the loaded entities and
                // copies the host's IP onto the server before it is handed to the service.
                sessionServer.setCluster(cluster);
                sessionServer.setHost(host);
                sessionServer.setEngine(engine);
                sessionServer.setJgroupsServerList(jgroupsServerList);
                sessionServer.setIpAddress(host.getIpAddress());

                History history = sessionServerService.createSessionServer(sessionServer, sessionId);

                // A history still marked Running is re-read through the helper by its id; any
                // other status is used as returned. The status strings are compared
                // case-sensitively.
                if (history.getStatusCode().equals("Running")) {
                    history = historyResultHelper.getHistoryResult(history.getId());
                }

                // A Failed outcome is turned into an exception, so the response becomes fail with
                // the history's own message as the reason.
                if(history.getStatusCode().equals("Failed")){
                	throw new WasupException(history.getMessage());
                }
                
                message.setStatus(Status.success);
                message.setData(history);
            }

        } catch (Exception e) {
            // This catch takes every Exception, including the WasupExceptions thrown above, so
            // each failure ends as a fail message prefixed with the install reason text.
            logger.error("Unhandled exception occurred while install a session server.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT install a session server. [Reason] : " + e.getMessage());
        }

        return message;
    }

    @ApiOperation(value = "세션 서버 수정", notes = "세션 서버를 수정한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "clusterId", value = "Cluster Id", required = true, dataType = "long", paramType = "query"),
            @ApiImplicitParam(name = "hostId", value = "Host Id", required = true, dataType = "long", paramType = "query"),
            @ApiImplicitParam(name = "engineId", value = "Engine Id", required = true, dataType = "long", paramType = "query"),
            @ApiImplicitParam(name = "javaHome", value = "Java Home", required = true, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "installPath", value = "Install Path", required = true, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "name", value = "Server Name", required = true, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "description", value = "Server Description", required = false, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "hotrodPort", value = "Hotrod Port", required = true, dataType = "int", paramType = "query", defaultValue = "11222"),
            @ApiImplicitParam(name = "jgroupsPort", value = "Jgroups Port", required = true, dataType = "int", paramType = "query", defaultValue = "7800"),
            @ApiImplicitParam(name = "rmiPort", value = "RMI Port", required = true, dataType = "int", paramType = "query", defaultValue = "1099"),
            @ApiImplicitParam(name = "jvmOptions", value = "Java Options", required = false, dataType = "string", paramType = "query", defaultValue = "-Xms2048m -Xmx2048m -XX:MetaspaceSize=256m -XX:MaxMetaspaceSize=256m")
    })
    @RequestMapping(value = "/session/{id}", method = RequestMethod.PUT)
    public WasupMessage updateSessionServer(@ApiIgnore SessionServer sessionServer,
                                            @ApiParam(name = "id", value = "Session Server ID", required = true) @PathVariable Long id,
                                            @RequestParam Long hostId,
                                            @RequestParam Long clusterId,
                                            @RequestParam Long engineId) {
        WasupMessage message = new WasupMessage();

        try {
            // Lookups run cluster, host, engine, then the existing server, so the first missing
            // record decides which 404 reason is reported.
            Cluster cluster = clusterService.getCluster(clusterId);
            if (cluster == null) {
                message.setCode(404);
                throw new WasupException("Cluster does not exists.");
            }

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

            if (!EngineCategory.ENGINE.equals(engine.getCategory()) || !EngineType.SS.equals(engine.getType())) {
                throw new WasupException(engine.getName() + "(" + engine.getType() + ") is not a session server type.");
            }

            // The loaded server is used only to confirm that the id exists. The object passed to
            // the service is the one bound from the request parameters.
            SessionServer ss = sessionServerService.getSessionServer(id, true);

            if (ss == null) {
                message.setCode(404);
                throw new WasupException("Session server does not exists.");
            }

            // The agent is resolved from the requested host, not the stored one; the update fails
            // if that host has no connected agent.
            String sessionId = sessionListener.findSessionId(host.getId());
            if (sessionId == null) {
                throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            // The two-argument lookup receives this server's id along with the cluster id. The
            // requested host and jgroups port are then appended in the same way as on create.
            String jgroupsServerList = clusterService.getJgroupsServerList(cluster.getId(), id);

            if (StringUtils.isEmpty(jgroupsServerList)) {
                jgroupsServerList = host.getIpAddress() + "[" + sessionServer.getJgroupsPort() + "]";
            } else {
                jgroupsServerList = jgroupsServerList + "," + host.getIpAddress() + "[" + sessionServer.getJgroupsPort() + "]";
            }

            sessionServer.setCluster(cluster);
            sessionServer.setHost(host);
            sessionServer.setEngine(engine);
            // Besides the loaded entities, the engine name is also set directly on the object
            // handed to the service.
            sessionServer.setEngineName(engine.getName());
            sessionServer.setJgroupsServerList(jgroupsServerList);
            sessionServer.setIpAddress(host.getIpAddress());

            History history = sessionServerService.updateSessionServer(sessionServer, sessionId);

            // Same handling as on create: a Running history is re-read by id, and a Failed one
            // becomes a fail response carrying its message.
            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }

            if (history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            } else {
                message.setStatus(Status.success);
                message.setData(history);
            }

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while update a session server.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT update a session server. [Reason] : " + e.getMessage());
        }

        return message;
    }

    @ApiOperation(value = "세션 서버 Bulk 수정", notes = "세션 서버를 Bulk 수정한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "sessionServerIds", value = "Session Server Ids", required = true, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "engineId", value = "Engine Id", required = false, dataType = "long", paramType = "query"),
            @ApiImplicitParam(name = "javaHome", value = "Java Home", required = false, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "description", value = "Server Description", required = false, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "hotrodPort", value = "Hotrod Port", required = false, dataType = "int", paramType = "query"),
            @ApiImplicitParam(name = "jgroupsPort", value = "Jgroups Port", required = false, dataType = "int", paramType = "query"),
            @ApiImplicitParam(name = "rmiPort", value = "RMI Port", required = false, dataType = "int", paramType = "query"),
            @ApiImplicitParam(name = "jvmOptions", value = "Java Options", required = false, dataType = "string", paramType = "query")
    })
    @RequestMapping(value = "/session/bulk/edit", method = RequestMethod.PUT)
    public WasupMessage updateBulkSessionServer(@ApiIgnore WasupMessage message, @ApiIgnore SessionServer sessionServer,
                                                @RequestParam String sessionServerIds,
                                                @RequestParam(required = false) Long engineId) {
        try {
            // For example, "3,5,8" parses to [3, 5, 8]. A blank or non-numeric token, as in
            // "3,,5", makes parseLong throw NumberFormatException before the loop starts, so no
            // server is touched and the catch reports fail.
            List<Long> sessionIds = Arrays.stream(sessionServerIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
            List<History> historyList = new ArrayList<>();

            // One uuid is generated per request and passed to every updateSessionServer call in
            // the loop, so all updates of one bulk edit share it.
            String uuid = UUID.randomUUID().toString();
            // Servers are processed one at a time. An exception for any id ends the loop, so
            // servers earlier in the list stay updated while the response reports fail and carries
            // no history list.
            for (Long ssId : sessionIds) {

                SessionServer ss = sessionServerService.getSessionServer(ssId, true);
                if (ss == null) {
                    message.setCode(404);
                    throw new WasupException("Session server does not exists.");
                }

                // Cluster and host are taken from the stored server, not from the request, so a
                // bulk edit keeps every server on its current cluster and host.
                Cluster cluster = clusterService.getCluster(ss.getCluster().getId());
                if (cluster == null) {
                    message.setCode(404);
                    throw new WasupException("Cluster does not exists.");
                }

                Host host = hostService.getHost(ss.getHost().getId());
                if (host == null) {
                    message.setCode(404);
                    throw new WasupException("Host does not exsits.");
                }


                // Rejects the edit when another server on the same host already uses any of the
                // requested hotrod, jgroups or RMI ports. The server being edited is skipped by
                // comparing ids.
                for (SessionServer session : host.getSessionServers()) {
                    if (!ssId.equals(session.getId()) && (session.getHotrodPort() == sessionServer.getHotrodPort() || session.getJgroupsPort() == sessionServer.getJgroupsPort() || session.getRmiPort() == sessionServer.getRmiPort())) {
                        throw new WasupException("Session server ports are already in use.");
                    }
                }

                // A null engineId keeps the server's current engine. Whichever engine is chosen
                // must still be category ENGINE and type SS.
                Engine engine = engineService.getEngine(engineId != null ? engineId : ss.getEngine().getId());
                if (engine == null) {
                    message.setCode(404);
                    throw new WasupException("Engine does not exists.");
                }

                if (!EngineCategory.ENGINE.equals(engine.getCategory()) || !EngineType.SS.equals(engine.getType())) {
                    throw new WasupException(engine.getName() + "(" + engine.getType() + ") is not a session server type.");
                }


                // Each server's own host must have a connected agent; a missing one stops the
                // batch at that server.
                String sessionId = sessionListener.findSessionId(host.getId());
                if (sessionId == null) {
                    throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
                }

                String jgroupsServerList = clusterService.getJgroupsServerList(cluster.getId(), ssId);
                // A jgroups port of 0 in the request means not given, so the stored port is used.
                // With request 0 and a stored 7800, the appended entry is the host IP followed by
                // [7800].
                int jgroupsPort = sessionServer.getJgroupsPort() != 0 ? sessionServer.getJgroupsPort() : ss.getJgroupsPort();

                if (StringUtils.isEmpty(jgroupsServerList)) {
                    jgroupsServerList = host.getIpAddress() + "[" + jgroupsPort + "]";
                } else {
                    jgroupsServerList = jgroupsServerList + "," + host.getIpAddress() + "[" + jgroupsPort + "]";
                }

                // Each field is overwritten only when the request supplies it: strings must be
                // non-empty and ports non-zero. Otherwise the stored value on ss is kept.
                if (!StringUtils.isEmpty(sessionServer.getInstallPath())) {
                    ss.setInstallPath(sessionServer.getInstallPath());
                }
                if (!StringUtils.isEmpty(sessionServer.getName())) {
                    ss.setName(sessionServer.getName());
                }
                if (!StringUtils.isEmpty(sessionServer.getJavaHome())) {
                    ss.setJavaHome(sessionServer.getJavaHome());
                }
                if (sessionServer.getHotrodPort() != 0) {
                    ss.setHotrodPort(sessionServer.getHotrodPort());
                }
                if (sessionServer.getJgroupsPort() != 0) {
                    ss.setJgroupsPort(sessionServer.getJgroupsPort());
                }
                if (sessionServer.getRmiPort() != 0) {
                    ss.setRmiPort(sessionServer.getRmiPort());
                }
                if (!StringUtils.isEmpty(sessionServer.getJvmOptions())) {
                    ss.setJvmOptions(sessionServer.getJvmOptions());
                }

                // Description uses a null check instead of isEmpty. An empty description therefore
                // replaces the stored text, while a null one keeps it.
                if(sessionServer.getDescription() != null) {
                    ss.setDescription(sessionServer.getDescription());
                }

                // Engine, engine name, jgroups list and IP are always reset from the freshly
                // loaded records, whatever the request held.
                ss.setEngine(engine);
                ss.setEngineName(engine.getName());
                ss.setJgroupsServerList(jgroupsServerList);
                ss.setIpAddress(host.getIpAddress());

                // Unlike the single update, this call passes the stored object with the requested
                // fields merged in, plus the batch uuid.
                History history = sessionServerService.updateSessionServer(ss, sessionId, uuid);

                // A Running history is re-read by its id before it is collected.
                if (history.getStatusCode().equals("Running")) {
                    history = historyResultHelper.getHistoryResult(history.getId());
                }

                // Every returned history is collected, Failed or not, so a failed server does not
                // end the batch. The caller reads each history's status to see which servers
                // failed.
                if (history.getStatusCode().equals("Failed")) {
                    historyList.add(history);
                } else {
                    historyList.add(history);
                }
            }

            // Success here means every id was processed without an exception, not that every
            // individual update succeeded.
            message.setStatus(Status.success);
            message.setData(historyList);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while update bulk session server's.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT update bulk session server's. [Reason] : " + e.getMessage());
        }

        return message;
    }

    @ApiOperation(value = "세션 서버 삭제", notes = "세션 서버를 삭제한다.")
    @RequestMapping(value = "/session/{id}", method = RequestMethod.DELETE)
    public WasupMessage removeSessionServer(@ApiIgnore WasupMessage message, @PathVariable Long id) {
        try {
            // Deletion needs the same role as creation; the check comes first, so a caller without
            // it gets 403 before the server is even loaded.
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to delete server.");
            }

            SessionServer sessionServer = sessionServerService.getSessionServer(id, true);

            if (sessionServer == null) {
                message.setCode(404);
                throw new WasupException("Session Server does not exists.");
            }

            // The server's stored host decides which agent receives the removal, so no host id is
            // taken from the request.
            String sessionId = sessionListener.findSessionId(sessionServer.getHost().getId());
            if (sessionId == null) {
                throw new WasupException("(" + sessionServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            History history = sessionServerService.removeSessionServer(sessionServer, sessionId);

            // Same handling as on create and update: a Running history is re-read by id, and
            // Failed becomes a fail response with the history's message.
            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }

            if(history.getStatusCode().equals("Failed")){ 
                throw new WasupException(history.getMessage());
            } else {
                message.setStatus(Status.success);
                message.setData(history);
            }


        } catch (WasupException e) {
            // Only WasupException is caught here, so a runtime exception from the steps above
            // leaves the method instead of becoming a fail message.
            logger.error("Unhandled exception occurred while delete a session server.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT delete a session server. [Reason] : " + e.getMessage());
        }

        return message;
    }

    @ApiOperation(value = "세션 서버 상태 조회", notes = "세션 서버 상태를 조회한다.")
    @RequestMapping(value = "/session/{id}/status", method = RequestMethod.GET)
    public WasupMessage sessionServerStatus(@PathVariable Long id) {
        WasupMessage message = new WasupMessage();

        try {
            SessionServer sessionServer = sessionServerService.getSessionServer(id, false);

            if (sessionServer == null) {
                message.setCode(404);
                throw new WasupException("Session Server does not exists.");
            }

            // The host is loaded for its id and name, which are passed along whenever a status is
            // recorded on the listener.
            Host host = hostService.getHost(sessionServer.getHost().getId());

            String sessionId = sessionListener.findSessionId(sessionServer.getHost().getId());

            if (sessionId == null) {
                // The data is set to Unknown before throwing and the catch leaves the data alone,
                // so this response carries fail with data Unknown. No status is recorded on the
                // listener in this case.
                message.setData("Unknown");
                throw new WasupException("(" + sessionServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            // The command map names CHECK_SERVER_STATUS and gives the server's install path.
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("command", "CHECK_SERVER_STATUS");
            dataMap.put("path", sessionServer.getInstallPath());

            // The same message object is sent to the agent and later returned, so its code 8 and
            // uuid message stay in the response unless a later branch overwrites them. On success
            // the message field still holds the uuid.
            String uuid = UUID.randomUUID().toString();
            message.setStatus(Status.success);
            message.setCode(8);
            message.setMessage(uuid);
            message.setData(dataMap);

            // Sent to the agent's user queue /queue/host/{hostId}, with headers built for that
            // session id so the reply can later be found under the uuid.
            simpMessagingTemplate.convertAndSendToUser(sessionId,
                    "/queue/host/" + sessionServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

            WasupMessage result = null;
            int cnt = 0;
            int maxCnt = 20;

            // Max 4sec. (200ms * 20 =  4000ms)
            while (true) {
                // Tracing the counter: polls happen at cnt 0 through 20. When the check sees cnt
                // already at 20 it throws, giving 21 polls and 20 sleeps of 200 ms, about 4000 ms
                // in all.
                result = CommandResultHelper.getResult(uuid);
                if (result != null) {
                    break;
                }
                if (cnt++ >= maxCnt) {
                    message.setData("Unknown");
                    // On timeout the listener records Unknown for this server before the exception
                    // turns the response into fail.
                    sessionListener.setServerStatus(EngineType.SS, id, sessionServer.getName(), host.getId(), host.getName(), "Unknown");
                    throw new WasupException("Timeout while connecting to agent.");
                }

                // An interruption here throws InterruptedException, which the outer catch turns
                // into a fail message, ending the wait early.
                Thread.sleep(200);
            }

            if (result.getStatus().equals(Status.success)) {
                message.setStatus(Status.success);
                message.setData(result.getData());
                // The reply data is cast to String and recorded as the server's status. Non-String
                // data throws ClassCastException, which the catch reports as fail.
                sessionListener.setServerStatus(EngineType.SS, id, sessionServer.getName(), host.getId(), host.getName(), (String) result.getData());
            } else {
                message.setStatus(Status.fail);
                // A failed reply puts the agent's data into the message as text, returns Unknown
                // as data, and records Unknown on the listener.
                message.setMessage(result.getData() + "");
                message.setData("Unknown");
                sessionListener.setServerStatus(EngineType.SS, id, sessionServer.getName(), host.getId(), host.getName(), "Unknown");
            }

        } catch (Exception e) {
            // Logged at warn with only the exception message, without a stack trace.
            logger.warn("Unhandled exception occurred while check a session server status. [Reason] : {}", e.getMessage());
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT check a session server status. [Reason] : " + e.getMessage());
        }

        return message;
    }

    @ApiOperation(value = "세션서버 로그 조회", notes = "세션서버 로그를 조회한다.")
    @RequestMapping(value = "/session/{id}/logview", method = RequestMethod.GET)
    public WasupMessage logview(@PathVariable Long id, HttpServletRequest request) {
        WasupMessage response = new WasupMessage();

        try {
            // Failures in this handler leave the code unset and put the exception text, without a
            // prefix, into the message.
            if (id == null) {
                throw new WasupException("id must not be null");
            }
            SessionServer sessionServer = sessionServerService.getSessionServer(id, false);
            if (sessionServer == null) {
                throw new WasupException("sessionServer does not exist.");
            }

            String sessionId = sessionListener.findSessionId(sessionServer.getHost().getId());
            if (sessionId == null) {
                throw new WasupException("(" + sessionServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            String uuid = UUID.randomUUID().toString();

            // Derives the WebSocket endpoint from the incoming request. replaceAll maps http to ws
            // and https to wss, and an empty context path becomes "".
            String scheme = request.getScheme().replaceAll("http", "ws");
            String host = request.getServerName();
            String context = (StringUtils.isEmpty(request.getContextPath())) ? "" : request.getContextPath();
            int serverPort = request.getServerPort();

            String endpoint = null;

            if (serverPort == 80 || serverPort == 443) {
                endpoint = String.format("%s://%s%s/websocket", scheme, host, context);
            } else {
                endpoint = String.format("%s://%s:%s%s/websocket", scheme, host, serverPort, context);
            }

            Map<String, String> paramMap = new HashMap<>();
            // The destination is a host topic suffixed with the uuid, so every log view request
            // gets its own topic.
            paramMap.put("destination", "/topic/host/" + sessionServer.getHost().getId() + "/" + uuid);
            paramMap.put("endpoint", endpoint);
            // The log file sits under the install path's logs folder, named after the server in
            // lower case with spaces turned into hyphens. For example, Session Server 1 becomes
            // session-server-1.out.
            paramMap.put("fileName", sessionServer.getInstallPath() + "/logs/" + sessionServer.getName().toLowerCase().replaceAll(" ", "-") + ".out");

            // A separate message with code 128 and the uuid is sent to the agent, so the response
            // object stays apart from the command.
            WasupMessage message = new WasupMessage();
            message.setCode(128);
            message.setMessage(uuid);
            message.setData(paramMap);

            simpMessagingTemplate.convertAndSendToUser(sessionId,
                    "/queue/host/" + sessionServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

            WasupMessage result = null;
            int cnt = 0;
            int maxCnt = 20;

            // Max 4sec. (200ms * 20 =  4000ms)
            while (true) {
                // Same wait as the status probe: 21 polls and 20 sleeps of 200 ms, about 4000 ms,
                // before the timeout exception.
                result = CommandResultHelper.getResult(uuid);
                if (result != null) {
                    break;
                }
                if (cnt++ >= maxCnt) {
                    throw new WasupException("Timeout while connecting to agent.");
                }

                // An interruption is swallowed so the loop continues; the wait still ends only on
                // a result or on the counter limit.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }

            // On success the response carries the endpoint, destination and file name that were
            // sent to the agent. On failure it carries the agent's reply data instead.
            if (result.getStatus().equals(Status.success)) {
                response.setStatus(Status.success);
                response.setData(paramMap);
            } else {
                response.setStatus(Status.fail);
                response.setData(result.getData());
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred at /session/" + id + "/logview. ", e);
            response.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                response.setCode(403);
            }
            response.setMessage(e.getMessage());
        }

        return response;
    }

    @ApiOperation(value = "세션 서버 시작", notes = "세션 서버를 시작한다.")
    @RequestMapping(value = "/session/{id}/start", method = RequestMethod.PUT)
    public WasupMessage sessionServerStart(@ApiIgnore WasupMessage message, @PathVariable Long id) {
        try {
            // The message parameter is a fresh object bound by Spring from the request; it is only
            // used if the steps below throw before the service's result replaces it.
            SessionServer sessionServer = sessionServerService.getSessionServer(id, true);

            if (sessionServer == null) {
                message.setCode(404);
                throw new WasupException("Session server does not exists.");
            }

            String sessionId = sessionListener.findSessionId(sessionServer.getHost().getId());

            if (sessionId == null) {
                throw new WasupException("(" + sessionServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            // The service builds and returns the whole response, replacing the bound message; null
            // is passed as its third argument.
            message = sessionServerService.serverStart(sessionServer, sessionId, null);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while start a session server.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT start a session server. [Reason] : " + e.getMessage());
        }
        return message;
    }

    @ApiOperation(value = "세션 서버 중지", notes = "세션 서버를 중지한다.")
    @RequestMapping(value = "/session/{id}/shutdown", method = RequestMethod.PUT)
    public WasupMessage sessionServerShutdown(@ApiIgnore WasupMessage message, @PathVariable Long id) {
        try {
            SessionServer sessionServer = sessionServerService.getSessionServer(id, true);

            if (sessionServer == null) {
                message.setCode(404);
                throw new WasupException("Session server does not exists.");
            }

            String sessionId = sessionListener.findSessionId(sessionServer.getHost().getId());

            if (sessionId == null) {
                throw new WasupException("(" + sessionServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            // Same shape as start: the service's returned message becomes the response, and any
            // exception before that fills the bound message with fail.
            message = sessionServerService.serverShutdown(sessionServer, sessionId, null);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while shutdown a session server.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT shutdown a session server. [Reason] : " + e.getMessage());
        }

        return message;
    }

    @ApiOperation(value = "세션 서버 종료", notes = "세션 서버를 종료한다.")
    @RequestMapping(value = "/session/{id}/kill", method = RequestMethod.PUT)
    public WasupMessage sessionServerKill(@ApiIgnore WasupMessage message, @PathVariable Long id) {
        try {
            SessionServer sessionServer = sessionServerService.getSessionServer(id, true);

            if (sessionServer == null) {
                message.setCode(404);
                throw new WasupException("Session server does not exists.");
            }

            String sessionId = sessionListener.findSessionId(sessionServer.getHost().getId());

            if (sessionId == null) {
                throw new WasupException("(" + sessionServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }
            // Same shape as start and shutdown, calling serverKill with null as its third
            // argument.
            message = sessionServerService.serverKill(sessionServer, sessionId, null);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while kill a session server.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT kill a session server. [Reason] : " + e.getMessage());
        }
        return message;
    }

    @ApiOperation(value = "세션 서버 재시작", notes = "세션 서버를 재시작한다.")
    @RequestMapping(value = "/session/{id}/restart", method = RequestMethod.PUT)
    public WasupMessage sessionServerRestart(@ApiIgnore WasupMessage message, @PathVariable Long id) {
        try {
            SessionServer sessionServer = sessionServerService.getSessionServer(id, true);

            if (sessionServer == null) {
                message.setCode(404);
                throw new WasupException("Session server does not exists.");
            }

            String sessionId = sessionListener.findSessionId(sessionServer.getHost().getId());

            if (sessionId == null) {
                throw new WasupException("(" + sessionServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            // Same shape as the other lifecycle handlers, calling serverRestart with null as its
            // third argument.
            message = sessionServerService.serverRestart(sessionServer, sessionId, null);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while restart a session server.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT restart a session server. [Reason] : " + e.getMessage());
        }
        return message;
    }
}
