/*
 * Exposes the web-server REST endpoints under /api/servers/web: list and detail reads, create,
 * single and bulk update, delete, a live status check, log viewing and the start, shutdown, kill,
 * restart and reload commands. Every handler returns a WasupMessage envelope instead of throwing.
 * Failures are caught and marked fail, with code 403 for NoPermissionException or a 404 set just
 * before the throw when a lookup comes back empty. Work on a host needs that host's agent
 * WebSocket session id from WasupSessionListener. Most commands go through WebServerService and
 * yield a History, which is polled through HistoryResultHelper while it is still "Running". The
 * status and log endpoints instead push a message tagged with a fresh UUID through
 * SimpMessagingTemplate and poll CommandResultHelper for the answer under that UUID.
 */
package com.cynotor.wasup.api.controller;

import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.controller.helper.HistoryResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.service.AppServerService;
import com.cynotor.wasup.api.service.DomainService;
import com.cynotor.wasup.api.service.EngineService;
import com.cynotor.wasup.api.service.HostService;
import com.cynotor.wasup.api.service.WebServerService;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.domain.Domain;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.domain.WebServer;
import com.cynotor.wasup.common.domain.enums.EngineCategory;
import com.cynotor.wasup.common.domain.enums.EngineType;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.LoadBalanceInfo;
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
 * Holds no per-request state of its own; each handler builds or receives its own WasupMessage, and
 * the fields below are shared collaborators only.
 */
@Api(tags = "Servers", description = "REST APIs for Servers Menu")
@RequestMapping(value = "/api/servers")
@RestController
public class WebServerController {

    private static final Logger logger = LoggerFactory.getLogger(WebServerController.class);

    @Autowired
    private WebServerService webServerService;

    @Autowired
    private AppServerService appServerService;

    @Autowired
    private DomainService domainService;

    @Autowired
    private HostService hostService;

    @Autowired
    private EngineService engineService;

    /**
     * Turns a History that the service returns in the "Running" state into its later state, looked
     * up again by its id.
     */
    @Autowired
    private HistoryResultHelper historyResultHelper;

    /**
     * Pushes command messages to an agent, addressed by the agent's session id, for the status and
     * log-view endpoints.
     */
    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    /**
     * Maps a host id to its agent session id, returning null when no session is found, which every
     * command path treats as a failure. It also builds the send headers for a session and records
     * the last known status of a server.
     */
    @Autowired
    private WasupSessionListener sessionListener;

    /**
     * Return the server list
     *
     * @param domainId        Domain Id
     * @param hostId          Host Id
     * @param accessControlId AccessControl Id
     * @param pageable        Pageable for paging
     * @return WasupMessage
     */
    @ApiOperation(value = "웹 서버 목록 조회", notes = "웹 서버 목록을 조회한다.")
    @ApiImplicitParams({
            // All three filters are optional query parameters; any combination may be absent.
            @ApiImplicitParam(name = "domainId", value = "Domain Id", required = false, dataType = "long", paramType = "query"),
            @ApiImplicitParam(name = "hostId", value = "Host Id", required = false, dataType = "long", paramType = "query"),
            @ApiImplicitParam(name = "accessControlId", value = "AccessControl Id", required = false, dataType = "long", paramType = "query")
    })
    @RequestMapping(value = "/web", method = RequestMethod.GET)
    public WasupMessage getWebServerList(@RequestParam(required = false) Long domainId,
                                         @RequestParam(required = false) Long hostId,
                                         @RequestParam(required = false) Long accessControlId,
                                         @ApiIgnore @PageableDefault(size = Integer.MAX_VALUE) Pageable pageable) {
        // Builds a probe WebServer used as a search filter. The Domain and Host wrappers are
        // created even when their ids are null, so the probe never carries a null domain or host
        // object itself.
        WasupMessage message = new WasupMessage();
        WebServer webServer = new WebServer();
        webServer.setDomain(new Domain(domainId));
        webServer.setHost(new Host(hostId));

        try {
            // accessControlId travels beside the probe rather than inside it and is handed to the
            // service unchanged.
            List<WebServer> webServerList = webServerService.getWebServerList(webServer, accessControlId);
            // Copies each server's engine name and version into flat fields for the response. This
            // requires a non-null engine on every returned server, because a NullPointerException
            // here is not a WasupException and would escape this handler's catch.
            for (WebServer ws : webServerList) {
                ws.setEngineName(ws.getEngine().getName());
                ws.setEngineVersion(ws.getEngine().getVersion());
            }
            message.setStatus(Status.success);
            message.setData(webServerList);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch web server list.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT fetch web server list. [Reason] : " + e.getMessage());
        }

        return message;
    }

    /**
     * Return the web server detail
     *
     * @param id Web Server ID
     * @return WasupMessage
     */
    @ApiOperation(value = "웹 서버 상세정보 조회", notes = "웹 서버 상세정보를 조회한다.")
    @RequestMapping(value = "/web/{id}", method = RequestMethod.GET)
    public WasupMessage getWebServerDetail(@PathVariable Long id,
                                           HttpServletRequest request) {
        // The false flag differs from the true passed by the mutating endpoints; what it selects
        // is decided inside getWebServer.
        WasupMessage message = new WasupMessage();

        try {
            WebServer webServer = webServerService.getWebServer(id, false);
            if (webServer == null) {
                // The code is set before the throw because the catch block only overwrites it for
                // NoPermissionException, so 404 survives into the reply.
                message.setCode(404);
                throw new WasupException("Web Server does not exists.");
            }

            webServer.setEngineName(webServer.getEngine().getName());
            webServer.setEngineVersion(webServer.getEngine().getVersion());

            logger.debug(" web server object :: {id=[{}], name=[{}]", webServer.getId(), webServer.getName());

            message.setStatus(Status.success);
            message.setData(webServer);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch a web server.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT fetch a web server. [Reason] : " + e.getMessage());
        }

        return message;
    }

    /**
     * Create a new Web Server
     *
     * @param webServer     Web Server
     * @param webAppServers Web Application Server IDs
     * @return WasupMessage
     */
    @ApiOperation(value = "신규 웹 서버 생성", notes = "신규 웹 서버를 생성한다.")
    @ApiImplicitParams({
            // installPath, name, description, documentRoot, ports and patterns are bound straight
            // onto the WebServer argument. domainId, hostId and engineId arrive separately and are
            // resolved into full entities below.
            @ApiImplicitParam(name = "domainId", value = "Domain Id", required = true, dataType = "long", paramType = "query"),
            @ApiImplicitParam(name = "hostId", value = "Host Id", required = true, dataType = "long", paramType = "query"),
            @ApiImplicitParam(name = "engineId", value = "Engine Id", required = true, dataType = "long", paramType = "query"),
            @ApiImplicitParam(name = "installPath", value = "Install Path", required = true, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "name", value = "Server Name", required = true, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "description", value = "Server Description", required = false, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "documentRoot", value = "Document Root", required = true, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "httpPort", value = "HTTP Port", required = true, dataType = "int", paramType = "query", defaultValue = "80"),
            @ApiImplicitParam(name = "sslPort", value = "SSL Port", required = true, dataType = "int", paramType = "query", defaultValue = "443"),
            @ApiImplicitParam(name = "patterns", value = "URI / Location Patterns", required = false, dataType = "string", paramType = "query", defaultValue = ""),
            @ApiImplicitParam(name = "webAppServers", value = "Web Application Server IDs", required = false, dataType = "string", paramType = "query", defaultValue = "")
    })
    @RequestMapping(value = "/web", method = RequestMethod.POST)
    public WasupMessage createWebServer(@ApiIgnore WebServer webServer,
                                        @RequestParam(required = false) String webAppServers,
                                        @RequestParam Long domainId,
                                        @RequestParam Long hostId,
                                        @RequestParam Long engineId) {
        WasupMessage message = new WasupMessage();

        try {
            // The role check runs before any lookup, so a caller without the role gets 403 without
            // touching the domain, host or engine data.
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to create server.");
            }
            // Each referenced entity must exist. The first missing one stops the request with 404,
            // in the order domain, host, engine.
            Domain domain = domainService.getDomain(domainId, true);
            if (domain == null) {
                message.setCode(404);
                throw new WasupException("Domain does not exists.");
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
            } else if (!EngineCategory.ENGINE.equals(engine.getCategory()) || !EngineType.WS.equals(engine.getType())) {
                throw new WasupException(engine.getName() + "(" + engine.getVersion() + ") is not an web server type.");
            }

            // Builds one LoadBalanceInfo per id in the comma-separated webAppServers, keeping
            // input order. For example, "3,7" yields two entries, each holding that app server's
            // id, name, host IP address and HTTP and AJP ports. Duplicates such as "3,3" produce
            // two entries. A null or empty string gives an empty list.
            List<LoadBalanceInfo> loadBalanceInfos = new ArrayList<>();
            LoadBalanceInfo loadBalanceInfo = null;
            WebAppServer webAppServer = null;
            if (!StringUtils.isEmpty(webAppServers)) {
                String[] parts = webAppServers.split(",");

                for (String appServerId : parts) {

                    // Long.parseLong does not trim, so " 7" or an empty part such as "3,,7" throws
                    // NumberFormatException. That exception lands in the general Exception catch
                    // and fails the request before anything is created.
                    webAppServer = appServerService.getAppServer(Long.parseLong(appServerId));
                    if (webAppServer == null) {
                        message.setCode(404);
                        throw new WasupException("Web Application Server(" + appServerId + ") does not exists.");
                    }
                    loadBalanceInfo = new LoadBalanceInfo();
                    loadBalanceInfo.setWebAppServerId(webAppServer.getId());
                    loadBalanceInfo.setName(webAppServer.getName());
                    loadBalanceInfo.setIpAddress(webAppServer.getHost().getIpAddress());
                    loadBalanceInfo.setHttpPort(webAppServer.getHttpPort());
                    loadBalanceInfo.setAjpPort(webAppServer.getAjpPort());

                    loadBalanceInfos.add(loadBalanceInfo);
                }
            }

            // The session is looked up only after every input has been validated. A missing
            // session fails with no code set, unlike the update endpoint, which sets 404.
            String sessionId = sessionListener.findSessionId(host.getId());
            if (sessionId == null) {
                throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            // Creation goes ahead only when checkDirectory accepts the install path on the host.
            // When it returns false the whole branch is skipped, and the message leaves this
            // method with no status or data set here.
            if (hostService.checkDirectory(host, webServer.getInstallPath())) {
                // Replaces the id-only references bound from the request with the resolved
                // entities, so the service receives complete Domain, Host and Engine objects.
                webServer.setDomain(domain);
                webServer.setHost(host);
                webServer.setEngine(engine);

                History history = webServerService.createWebServer(webServer, loadBalanceInfos, sessionId);
                // A "Running" history is resolved once more through the helper. A "Failed" result
                // becomes an exception carrying the history's own message. Any other status is
                // reported as success, with the history as data.
                if (history.getStatusCode().equals("Running")) {
                    history = historyResultHelper.getHistoryResult(history.getId());
                }

                if (history.getStatusCode().equals("Failed")) {
                    throw new WasupException(history.getMessage());
                }

                message.setStatus(Status.success);
                message.setData(history);
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while install a web server.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT install a web server. [Reason] : " + e.getMessage());
        }
        return message;
    }

    /**
     * Update the Web Server
     *
     * @param id            Web Server ID
     * @param webAppServers Web Application Server IDs
     * @return WasupMessage
     */
    @ApiOperation(value = "웹 서버 수정", notes = "웹 서버를 수정한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "hostId", value = "Host Id", required = true, dataType = "long", paramType = "query"),
            @ApiImplicitParam(name = "engineId", value = "Engine Id", required = true, dataType = "long", paramType = "query"),
            @ApiImplicitParam(name = "installPath", value = "Install Path", required = true, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "name", value = "Server Name", required = true, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "description", value = "Server Description", required = false, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "documentRoot", value = "Document Root", required = true, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "httpPort", value = "HTTP Port", required = true, dataType = "int", paramType = "query", defaultValue = "80"),
            @ApiImplicitParam(name = "sslPort", value = "SSL Port", required = true, dataType = "int", paramType = "query", defaultValue = "443"),
            @ApiImplicitParam(name = "patterns", value = "URI / Location Patterns", required = false, dataType = "string", paramType = "query", defaultValue = ""),
            @ApiImplicitParam(name = "webAppServers", value = "Web Application Server IDs", required = false, dataType = "string", paramType = "query", defaultValue = "")
    })
    @RequestMapping(value = "/web/{id}", method = RequestMethod.PUT)
    public WasupMessage updateWebServer(@ApiIgnore WebServer webServer,
                                        @ApiParam(name = "id", value = "Web Server ID", required = true) @PathVariable Long id,
                                        @RequestParam(required = false) String webAppServers,
                                        @RequestParam Long hostId,
                                        @RequestParam Long engineId) {
        // Unlike create, the domain is never read from the request. It is copied from the stored
        // server at the end, so an update cannot move a server to another domain.
        WasupMessage message = new WasupMessage();

        try {
            Host host = hostService.getHost(hostId);
            if (host == null) {
                message.setCode(404);
                throw new WasupException("Host does not exists.");
            }

            // The stored record is used only to supply the domain; all other values come from the
            // bound request object.
            WebServer ws = webServerService.getWebServer(id, true);
            if (ws == null) {
                message.setCode(404);
                throw new WasupException("Web server does not exists.");
            }

            /**
             * Engine
             */
            Engine engine = engineService.getEngine(engineId);
            if (engine == null) {
                message.setCode(404);
                throw new WasupException("Engine does not exists.");
            } else if (!EngineCategory.ENGINE.equals(engine.getCategory()) || !EngineType.WS.equals(engine.getType())) {
                throw new WasupException(engine.getName() + "(" + engine.getType() + ")" + " is not a web server type.");
            }

            // Same load-balance construction as in create. An empty or absent webAppServers still
            // sends an empty list to the service rather than leaving the list out.
            List<LoadBalanceInfo> loadBalanceInfos = new ArrayList<>();
            LoadBalanceInfo loadBalanceInfo = null;
            WebAppServer webAppServer = null;
            if (!StringUtils.isEmpty(webAppServers)) {
                String[] parts = webAppServers.split(",");

                for (String appServerId : parts) {

                    webAppServer = appServerService.getAppServer(Long.parseLong(appServerId));
                    if (webAppServer == null) {
                        message.setCode(404);
                        throw new WasupException("Web Application Server(" + appServerId + ") does not exists.");
                    }
                    loadBalanceInfo = new LoadBalanceInfo();
                    loadBalanceInfo.setWebAppServerId(webAppServer.getId());
                    loadBalanceInfo.setName(webAppServer.getName());
                    loadBalanceInfo.setIpAddress(webAppServer.getHost().getIpAddress());
                    loadBalanceInfo.setHttpPort(webAppServer.getHttpPort());
                    loadBalanceInfo.setAjpPort(webAppServer.getAjpPort());

                    loadBalanceInfos.add(loadBalanceInfo);
                }
            }

            // Here a missing agent session is reported with 404 before failing.
            String sessionId = sessionListener.findSessionId(host.getId());
            if (sessionId == null) {
                message.setCode(404);
                throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            // Host, domain and engine are set onto the request object, along with engineName,
            // before it is passed to the service.
            webServer.setHost(host);
            webServer.setDomain(ws.getDomain());
            webServer.setEngine(engine);
            webServer.setEngineName(engine.getName());

            History history = webServerService.updateWebServer(webServer, loadBalanceInfos, sessionId);

            // Same History resolution as create: "Running" is looked up again, and "Failed" turns
            // into a fail reply with the history's message.
            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }

            if (history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            }

            message.setStatus(Status.success);
            message.setData(history);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while update a web server.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT update a web server. [Reason] : " + e.getMessage());
        }

        return message;
    }

    /**
     * Update multiple Web Servers at once
     *
     * @return WasupMessage
     */
    @ApiOperation(value = "웹 서버 Bulk 수정", notes = "웹 서버를 Bulk 수정한다.")
    @ApiImplicitParams({
            // webServerIds is required. Every other value is optional, and only the values
            // actually supplied are merged onto each stored server.
            @ApiImplicitParam(name = "webServerIds", value = "Web Server Ids", required = true, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "engineId", value = "Engine Id", required = false, dataType = "long", paramType = "query"),
            @ApiImplicitParam(name = "description", value = "Server Description", required = false, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "httpPort", value = "HTTP Port", required = false, dataType = "int", paramType = "query"),
            @ApiImplicitParam(name = "sslPort", value = "SSL Port", required = false, dataType = "int", paramType = "query"),
            @ApiImplicitParam(name = "patterns", value = "URI / Location Patterns", required = false, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "webAppServers", value = "Web Application Server IDs", required = false, dataType = "string", paramType = "query")
    })
    @RequestMapping(value = "/web/bulk/edit", method = RequestMethod.PUT)
    public WasupMessage updateBulkWebServer(@ApiIgnore WasupMessage message, @ApiIgnore WebServer webServer,
                                            @RequestParam(required = true) String webServerIds,
                                            @RequestParam(required = false) String webAppServers,
                                            @RequestParam(required = false) Long engineId) {

        try {
            // Parses the id list in order; for example, "4,9" gives [4, 9]. A non-numeric or blank
            // part throws NumberFormatException before any server is touched, and the request
            // fails as a whole.
            List<Long> webIds =
                    Arrays.stream(webServerIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
            List<History> historyList = new ArrayList<>();
            // One UUID is created per request and passed to every updateWebServer call in this
            // batch, so all of them receive the same value.
            String uuid = UUID.randomUUID().toString();

            // Servers are processed one after another. A throw on any server stops the loop:
            // updates already sent for earlier servers are not undone, and the reply carries only
            // the error, not the histories collected so far.
            for (Long webId : webIds) {
                WebServer ws = webServerService.getWebServer(webId, true);
                if (ws == null) {
                    message.setCode(404);
                    throw new WasupException("Web server does not exists.");
                }

                // The host is fetched again by id so that its current list of web servers is
                // available for the port check below.
                Host host = hostService.getHost(ws.getHost().getId());
                if (host == null) {
                    message.setCode(404);
                    throw new WasupException("Web server does not exists.");
                }

                // Compares the requested ports against every other server on the same host,
                // skipping the server being edited by id. For example, a requested httpPort of
                // 8080 fails if another server on that host already listens on 8080. A match on
                // either the HTTP or the SSL port is enough to fail.
                for (WebServer web : host.getWebServers()) {
                    if (webId.equals(web.getId())) {
                        continue;
                    } else if (web.getHttpPort() == webServer.getHttpPort() || web.getSslPort() == webServer.getSslPort()) {
                        throw new WasupException("Web server ports are already in use.");
                    }
                }

                // When engineId is omitted, the server's current engine is fetched again and still
                // has to pass the same type check.
                Engine engine = engineService.getEngine(engineId != null ? engineId : ws.getEngine().getId());
                if (engine == null) {
                    message.setCode(404);
                    throw new WasupException("Engine does not exists.");
                } else if (!EngineCategory.ENGINE.equals(engine.getCategory()) || !EngineType.WS.equals(engine.getType())) {
                    throw new WasupException(engine.getName() + "(" + engine.getType() + ")" + " is not a web server type.");
                }

                // Load-balance entries are rebuilt for each server from the same webAppServers
                // string, so every server in the batch gets the same app-server list.
                List<LoadBalanceInfo> loadBalanceInfos = new ArrayList<>();
                LoadBalanceInfo loadBalanceInfo = null;
                WebAppServer webAppServer = null;
                if (!StringUtils.isEmpty(webAppServers)) {
                    String[] parts = webAppServers.split(",");

                    for (String appServerId : parts) {

                        webAppServer = appServerService.getAppServer(Long.parseLong(appServerId));
                        if (webAppServer == null) {
                            message.setCode(404);
                            throw new WasupException("Web Application Server(" + appServerId + ") does not exists.");
                        }
                        loadBalanceInfo = new LoadBalanceInfo();
                        loadBalanceInfo.setWebAppServerId(webAppServer.getId());
                        loadBalanceInfo.setName(webAppServer.getName());
                        loadBalanceInfo.setIpAddress(webAppServer.getHost().getIpAddress());
                        loadBalanceInfo.setHttpPort(webAppServer.getHttpPort());
                        loadBalanceInfo.setAjpPort(webAppServer.getAjpPort());

                        loadBalanceInfos.add(loadBalanceInfo);
                    }
                }

                // The session is looked up per server, because servers in one batch may sit on
                // different hosts with different agents.
                String sessionId = sessionListener.findSessionId(host.getId());
                if (sessionId == null) {
                    message.setCode(404);
                    throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
                }
                // Merge rule: text fields are applied only when non-empty, and ports only when
                // non-zero, so an omitted port (0) keeps the stored value. Install path and
                // document root can be merged here too.
                if (!StringUtils.isEmpty(webServer.getInstallPath())) {
                    ws.setInstallPath(webServer.getInstallPath());
                }
                if (webServer.getHttpPort() != 0) {
                    ws.setHttpPort(webServer.getHttpPort());
                }
                if (webServer.getSslPort() != 0) {
                    ws.setSslPort(webServer.getSslPort());
                }
                if (!StringUtils.isEmpty(webServer.getDocumentRoot())) {
                    ws.setDocumentRoot(webServer.getDocumentRoot());
                }
                if (!StringUtils.isEmpty(webServer.getPatterns())) {
                    ws.setPatterns(webServer.getPatterns());
                }
                // description is applied whenever it is non-null, so an empty string clears the
                // stored description. The later null check on patterns likewise lets an empty
                // patterns string overwrite the stored value.
                if (webServer.getDescription() != null) {
                    ws.setDescription(webServer.getDescription());
                }
                if (webServer.getPatterns() != null) {
                    ws.setPatterns(webServer.getPatterns());
                }
                // The engine is always written back, even when it is unchanged because no engineId
                // was given.
                ws.setEngine(engine);
                ws.setEngineName(engine.getName());

                History history = webServerService.updateWebServer(ws, loadBalanceInfos, sessionId, uuid);
                // Failed and successful histories are both collected, so one failed server does
                // not stop the batch. The caller has to check each History's status, since the
                // overall status below only means the loop finished.
                if (history.getStatusCode().equals("Running")) {
                    history = historyResultHelper.getHistoryResult(history.getId());
                }

                if (history.getStatusCode().equals("Failed")) {
                    historyList.add(history);
                } else {
                    historyList.add(history);
                }
            }
            message.setStatus(Status.success);
            message.setData(historyList);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while update bulk web server.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT update bulk web server. [Reason] : " + e.getMessage());
        }

        return message;
    }

    /**
     * Remove the Web Server
     *
     * @param id Web Server ID
     * @return WasupMessage
     */
    @ApiOperation(value = "웹 서버 삭제", notes = "웹 서버를 삭제한다.")
    @RequestMapping(value = "/web/{id}", method = RequestMethod.DELETE)
    public WasupMessage removeWebServer(@ApiIgnore WasupMessage message, @PathVariable Long id) {

        // The role check comes first, so a caller without the role gets 403 before the server is
        // looked up.
        try {
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to delete server.");
            }

            WebServer webServer = webServerService.getWebServer(id, true);
            if (webServer == null) {
                // A missing server fails here without a 404 code.
                throw new WasupException("Web Server does not exist.");
            }

            // Deletion is refused while any application server is still linked; getWebAppServers()
            // must return a non-null collection.
            if (webServer.getWebAppServers().size() > 0) {
                throw new WasupException("Web Server(" + webServer.getName() + ") still has Application Server(s).");
            }

            String sessionId = sessionListener.findSessionId(webServer.getHost().getId());
            if (sessionId == null) {
                throw new WasupException("(" + webServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            // Same History resolution as create and update, with the difference that the catch
            // below handles only WasupException.
            History history = webServerService.removeWebServer(webServer, sessionId);

            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }

            if (history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            }

            message.setStatus(Status.success);
            message.setData(history);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while delete a web server.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT delete a web server. [Reason] : " + e.getMessage());
        }

        return message;
    }

    /**
     * get web server status
     *
     * @param id Web Server ID
     * @return WasupMessage
     */
    @ApiOperation(value = "웹 서버 상태 조회", notes = "웹 서버 상태를 조회한다.")
    @RequestMapping(value = "/web/{id}/status", method = RequestMethod.GET)
    public WasupMessage webServerStatus(@PathVariable Long id) {
        // This same instance is first sent to the agent as the command and then reused as the HTTP
        // reply.
        WasupMessage message = new WasupMessage();

        try {
            WebServer webServer = webServerService.getWebServer(id, false);
            if (webServer == null) {
                message.setCode(404);
                throw new WasupException("Web Server does not exists.");
            }
            // The host is loaded only for its id and name, which are recorded with every status
            // update below.
            Host host = hostService.getHost(webServer.getHost().getId());
            String sessionId = sessionListener.findSessionId(webServer.getHost().getId());
            if (sessionId == null) {
                // Data is set to "Unknown" before the throw, so the fail reply still carries a
                // status value.
                message.setData("Unknown");
                throw new WasupException("(" + webServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }
            // The command payload names the check and the install path the agent should inspect.
            HashMap<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("command", "CHECK_SERVER_STATUS");
            dataMap.put("path", webServer.getInstallPath());

            // The UUID is the correlation key the agent's answer is stored under. Because this
            // object doubles as the reply, code 8 and the UUID text stay in the response unless a
            // later branch overwrites them.
            String uuid = UUID.randomUUID().toString();
            message.setStatus(Status.success);
            message.setCode(8);
            message.setMessage(uuid);
            message.setData(dataMap);
            // Sent to the agent's user queue /queue/host/{hostId}, resolved through its session id
            // and the headers from the listener.
            simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + webServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));


            // The result is checked before the counter, so there are 21 checks with cnt 0 through
            // 20 and 20 pauses of 200 ms, about 4 seconds in total. At the 21st empty check, cnt
            // is 20, the test 20 >= 20 is true, and the request times out.
            WasupMessage result = null;
            int cnt = 0;
            int maxCnt = 20;

            // Poll the agent's answer every 200 ms, up to maxCnt times
            while (true) {
                result = CommandResultHelper.getResult(uuid);

                if (result != null) {
                    break;
                } else if (cnt++ >= maxCnt) {
                    message.setData("Unknown");
                    // On timeout the listener records "Unknown" for this server before the failure
                    // is reported.
                    sessionListener.setServerStatus(EngineType.WS, id, webServer.getName(), host.getId(), host.getName(), "Unknown");
                    throw new WasupException("Timeout while connecting to agent.");
                }

                // An interrupt during the pause throws InterruptedException, which the outer catch
                // turns into a fail reply.
                Thread.sleep(200);
            }

            // On success the agent's data is both returned and recorded as the server's status. It
            // is cast to String, so any other type throws ClassCastException, which the outer
            // catch reports as a failure.
            if (result.getStatus().equals(Status.success)) {
                message.setStatus(Status.success);
                message.setData(result.getData());

                sessionListener.setServerStatus(EngineType.WS, id, webServer.getName(), host.getId(),
                        host.getName(), (String) result.getData());
            } else {
                message.setStatus(Status.fail);
                // Concatenating with "" turns null agent data into the text "null" instead of
                // throwing.
                message.setMessage(result.getData() + "");
                message.setData("Unknown");
                sessionListener.setServerStatus(EngineType.WS, id, webServer.getName(), host.getId(), host.getName(), "Unknown");
            }
        } catch (Exception e) {
            // Logged at warn level with the message only, without a stack trace.
            logger.warn("Unhandled exception occurred while check a web server status. [Reason] : {}", e.getMessage());
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT check a web server status. [Reason] : " + e.getMessage());
        }

        return message;
    }

    /**
     * get web server log
     *
     * @param id Web Server ID
     * @return WasupMessage
     */
    @ApiOperation(value = "웹서버 로그 조회", notes = "웹서버 로그를 조회한다.")
    @RequestMapping(value = "/web/{id}/logview", method = RequestMethod.GET)
    public WasupMessage logview(@PathVariable Long id,
                                @ApiParam(name = "logType", value = "Log file type(access / modjk / error)", required = true) @RequestParam String logType,
                                HttpServletRequest request) {
        // Unlike the status endpoint, the reply is a separate object from the message sent to the
        // agent.
        WasupMessage response = new WasupMessage();

        try {
            if (id == null) {
                throw new WasupException("id must not be null");
            }

            WebServer webServer = webServerService.getWebServer(id, false);
            if (webServer == null) {
                throw new WasupException("webServer does not exist.");
            }

            // logType is checked before anything is sent; only access, error and modjk are
            // accepted.
            if (!"access".equals(logType) && !"error".equals(logType) && !"modjk".equals(logType)) {
                throw new WasupException("logType only can be supported 'access' or 'modjk' or 'error'.");
            }

            String sessionId = sessionListener.findSessionId(webServer.getHost().getId());
            if (sessionId == null) {
                throw new WasupException("(" + webServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            String uuid = UUID.randomUUID().toString();
            String scheme = request.getScheme().replaceAll("http", "ws");
            String host = request.getServerName();
            String context = StringUtils.isEmpty(request.getContextPath()) ? "" : request.getContextPath();
            int serverPort = request.getServerPort();

            String endpoint = null;
            if (serverPort == 80 || serverPort == 443) {
                endpoint = String.format("%s://%s%s/websocket", scheme, host, context);
            } else {
                endpoint = String.format("%s://%s:%s%s/websocket", scheme, host, serverPort, context);
            }

            // The destination is a topic unique to this request, built from the host id and the
            // UUID.
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("destination", "/topic/host/" + webServer.getHost().getId() + "/" + uuid);
            paramMap.put("endpoint", endpoint);

            // The log file sits under the install path's logs folder; for example, install path
            // /opt/web with logType modjk gives /opt/web/logs/mod_jk.log.
            if (logType.equals("access")) {
                paramMap.put("fileName", webServer.getInstallPath() + "/logs/" + "access.log");
            } else if (logType.equals("modjk")) {
                paramMap.put("fileName", webServer.getInstallPath() + "/logs/" + "mod_jk.log");
            } else if (logType.equals("error")) {
                paramMap.put("fileName", webServer.getInstallPath() + "/logs/" + "error.log");
            }

            // Code 128 and the UUID travel in a separate message object, so they never appear in
            // the HTTP reply.
            WasupMessage message = new WasupMessage();
            message.setCode(128);
            message.setMessage(uuid);
            message.setData(paramMap);

            simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + webServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

            WasupMessage result = null;
            int cnt = 0;
            int maxCnt = 20;

            // Same timing as the status poll: 21 checks with 200 ms pauses, about 4 seconds.
            while (true) {
                result = CommandResultHelper.getResult(uuid);

                if (result != null) {
                    break;
                } else if (cnt++ >= maxCnt) {
                    throw new WasupException("Timeout while connecting to agent.");
                }

                // An interrupt during the pause is swallowed and the loop goes on, so interruption
                // does not end the wait early.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }

            }

            // On success the caller gets back the same destination, endpoint and fileName map that
            // was sent to the agent. On failure it gets the agent's own data.
            if (result.getStatus().equals(Status.success)) {
                response.setStatus(Status.success);
                response.setData(paramMap);
            } else {
                response.setStatus(Status.fail);
                response.setData(result.getData());
            }

        } catch (Exception e) {
            logger.error("Unhandled exception occurred at /web/" + id + "/logview. ", e);
            response.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                response.setCode(403);
            }
            // The reply carries the bare exception text, with no prefix unlike the other
            // endpoints.
            response.setMessage(e.getMessage());
        }

        return response;
    }


    /**
     * Start the Web Server
     *
     * @param id Web Server ID
     * @return WasupMessage
     */
    @ApiOperation(value = "웹 서버 시작", notes = "웹 서버를 시작한다.")
    @RequestMapping(value = "/web/{id}/start", method = RequestMethod.PUT)
    public WasupMessage webServerStart(@ApiIgnore WasupMessage message, @PathVariable Long id) {

        // The service call builds the whole reply and replaces the injected message. If the
        // service throws, the catch writes into the injected message instead.
        try {
            WebServer webServer = webServerService.getWebServer(id, true);
            if (webServer == null) {
                message.setCode(404);
                throw new WasupException("Web server does not exists.");
            }

            String sessionId = sessionListener.findSessionId(webServer.getHost().getId());
            if (sessionId == null) {
                throw new WasupException("(" + webServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            // The third argument is passed as null in every lifecycle command.
            message = webServerService.serverStart(webServer, sessionId, null);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while start a web server.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT start a web server. [Reason] : " + e.getMessage());
        }

        return message;
    }

    /**
     * Shutdown the Web Server
     *
     * @param id Web Server ID
     * @return WasupMessage
     */
    @ApiOperation(value = "웹 서버 중지", notes = "웹 서버를 중지한다.")
    @RequestMapping(value = "/web/{id}/shutdown", method = RequestMethod.PUT)
    public WasupMessage webServerShutdown(@ApiIgnore WasupMessage message, @PathVariable Long id) {

        try {
            // Same steps as start: the server is looked up with 404 when missing, then the agent
            // session, then the service reply becomes the response.
            WebServer webServer = webServerService.getWebServer(id, true);
            if (webServer == null) {
                message.setCode(404);
                throw new WasupException("Web server does not exists.");
            }

            String sessionId = sessionListener.findSessionId(webServer.getHost().getId());
            if (sessionId == null) {
                throw new WasupException("(" + webServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            message = webServerService.serverShutdown(webServer, sessionId, null);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while shutdown a web server.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT shutdown a web server. [Reason] : " + e.getMessage());
        }

        return message;
    }

    /**
     * Kill the Web Server
     *
     * @param id Web Server ID
     * @return WasupMessage
     */
    @ApiOperation(value = "웹 서버 종료", notes = "웹 서버를 종료한다.")
    @RequestMapping(value = "/web/{id}/kill", method = RequestMethod.PUT)
    public WasupMessage webServerKill(@ApiIgnore WasupMessage message, @PathVariable Long id) {

        try {
            // Kill follows the same steps as start and shutdown; only the service method differs.
            WebServer webServer = webServerService.getWebServer(id, true);
            if (webServer == null) {
                message.setCode(404);
                throw new WasupException("Web server does not exists.");
            }

            String sessionId = sessionListener.findSessionId(webServer.getHost().getId());
            if (sessionId == null) {
                throw new WasupException("(" + webServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            message = webServerService.serverKill(webServer, sessionId, null);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while kill a web server.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT kill a web server. [Reason] : " + e.getMessage());
        }

        return message;
    }

    /**
     * Restart the Web Server
     *
     * @param id Web Server ID
     * @return WasupMessage
     */
    @ApiOperation(value = "웹 서버 재시작", notes = "웹 서버를 재시작한다.")
    @RequestMapping(value = "/web/{id}/restart", method = RequestMethod.PUT)
    public WasupMessage webServerRestart(@ApiIgnore WasupMessage message, @PathVariable Long id) {

        try {
            // Restart follows the same steps; the service returns the complete reply.
            WebServer webServer = webServerService.getWebServer(id, true);
            if (webServer == null) {
                message.setCode(404);
                throw new WasupException("Web server does not exists.");
            }

            String sessionId = sessionListener.findSessionId(webServer.getHost().getId());
            if (sessionId == null) {
                throw new WasupException("(" + webServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            message = webServerService.serverRestart(webServer, sessionId, null);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while restart a web server.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT restart a web server. [Reason] : " + e.getMessage());
        }

        return message;
    }

    /**
     * Reload the Web Server
     *
     * @param id Web Server ID
     * @return WasupMessage
     */
    @ApiOperation(value = "웹 서버 리로드", notes = "웹 서버를 리로드한다.")
    @RequestMapping(value = "/web/{id}/reload", method = RequestMethod.PUT)
    public WasupMessage webServerReload(@ApiIgnore WasupMessage message, @PathVariable Long id) {

        try {
            // Reload follows the same steps. Any exception, including one from the service,
            // becomes a fail message with the reload prefix.
            WebServer webServer = webServerService.getWebServer(id, true);
            if (webServer == null) {
                message.setCode(404);
                throw new WasupException("Web server does not exists.");
            }

            String sessionId = sessionListener.findSessionId(webServer.getHost().getId());
            if (sessionId == null) {
                throw new WasupException("(" + webServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            message = webServerService.serverReload(webServer, sessionId, null);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while reload a web server.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT reload a web server. [Reason] : " + e.getMessage());
        }

        return message;
    }

}
