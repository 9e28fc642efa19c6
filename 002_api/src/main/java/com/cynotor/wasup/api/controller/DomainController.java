/*
 * Exposes REST endpoints under /api/domain that list, create, update and delete domains, start,
 * stop, kill, restart or reload single servers, move servers into a domain, and push datasource
 * and application changes to a domain. Each handler delegates to DomainService, AppServerService,
 * WebServerService or SessionServerService and wraps the outcome in a WasupMessage, reporting a
 * caught failure through its status, text and an optional numeric code (403, 404 or 409). A
 * mutating domain call returns a History: when its status code is "Running" the handler swaps it
 * for the History that HistoryResultHelper returns for the same id, and a "Failed" result is
 * rethrown as a WasupException. Server operations first look up the agent's WebSocket session id
 * for the server's host through WasupSessionListener and stop there when none is found.
 */
package com.cynotor.wasup.api.controller;

import com.cynotor.wasup.api.controller.helper.HistoryResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.service.AppServerService;
import com.cynotor.wasup.api.service.DomainService;
import com.cynotor.wasup.api.service.SessionServerService;
import com.cynotor.wasup.api.service.WebServerService;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.domain.Cluster;
import com.cynotor.wasup.common.domain.Domain;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.SessionServer;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.domain.WebServer;
import com.cynotor.wasup.common.dto.WasApplicationDto;
import com.cynotor.wasup.common.dto.WasDatasourceDto;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.LocaleResolver;

import springfox.documentation.annotations.ApiIgnore;

/**
 * Every handler returns a WasupMessage, and the codes set here live only in that message body; no
 * handler sets the HTTP response status itself, so clients must read status and code from the
 * payload.
 */
@RestController
@RequestMapping("/api/domain")
@Api(tags = {"Domain"}, description = "REST APIs for Domain Menu")
public class DomainController {
    // Each catch block logs the exception with its stack trace before turning it into a fail
    // message.
    private static final Logger logger = LoggerFactory.getLogger(DomainController.class);

    // Domain lookups, creation, modification, removal, member-role updates and the registration of
    // app, web and session servers into a domain.
    @Autowired
    private DomainService domainService;

    // Loads web application servers and drives their lifecycle, and also carries the domain-wide
    // datasource and application deployments.
    @Autowired
    private AppServerService appServerService;

    // Loads web servers and drives their lifecycle, including reload, which this controller offers
    // for web servers alone.
    @Autowired
    private WebServerService webServerService;

    // Loads session servers and drives their start, shutdown, kill and restart.
    @Autowired
    private SessionServerService sessionServerService;

    // Turns a History still marked "Running" into the History it returns for that id; every
    // History-producing handler calls it before checking for "Failed".
    @Autowired
    private HistoryResultHelper historyResultHelper;

    @Autowired
    private LocaleResolver localeResolver;

    // Maps a host id to the WebSocket session id of the agent on that host; a null or empty result
    // is reported as the agent not running and blocks any operation on that host's servers.
    @Autowired
    private WasupSessionListener sessionListener;

    // Returns every domain from DomainService with clusterName filled from its linked cluster. The
    // bound Domain and the Pageable (default size Integer.MAX_VALUE) are accepted but never passed
    // to the service, so no filtering or paging is applied.
    @ApiOperation(value = "도메인 목록 조회", notes = "도메인 목록을 조회한다.")
    @RequestMapping(value = "", method = RequestMethod.GET)
    public WasupMessage getDomainList(@ApiIgnore Domain domain, @ApiIgnore @PageableDefault(size = Integer.MAX_VALUE) Pageable pageable) {
        WasupMessage message = new WasupMessage();

        try {
            List<Domain> domainList = domainService.getDomainList();

            // Copying the cluster's name onto each domain lets the serialized list show it without
            // the client resolving the cluster separately.
            for (Domain d : domainList) {
                d.setClusterName(d.getCluster().getName());
            }
            message.setStatus(Status.success);
            message.setData(domainList);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch domain list.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT fetch domain list. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Fetches one domain by id. A null result gives code 404 and a NoPermissionException coming
    // from the service gives 403, both with status fail; the request argument is not read.
    @ApiOperation(value = "도메인 상세정보 조회", notes = "도메인 상세정보를 조회한다.")
    @RequestMapping(value = "/{id}", method = RequestMethod.GET)
    public WasupMessage getDomainDetail(@PathVariable Long id, HttpServletRequest request) {
        WasupMessage message = new WasupMessage();

        try {
            // The second argument is false here, whereas removeDomain and the deploy endpoints
            // pass true for the same lookup.
            Domain domain = domainService.getDomain(id, false);

            if (domain == null) {
                // The code is set before throwing because the catch block adds only status and
                // text, so the 404 set here survives into the response.
                message.setCode(404);
                throw new WasupException("Domain does not exists.");
            }

            domain.setClusterName(domain.getCluster().getName());
            message.setStatus(Status.success);
            message.setData(domain);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch domain.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT fetch domain. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Creates a domain from the name and description bound off the query string plus clusterId.
    // Checks run in order: role 1 (else 403), name uniqueness (else 409), then creation; the
    // resulting History is resolved if running and a failed one becomes the error text. It catches
    // any Exception, so runtime errors also come back as a fail message.
    @ApiOperation(value = "신규 도메인 생성", notes = "신규 도메인을 생성한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(
                    name = "name", value = "Domain Name", required = true, dataType = "string", paramType = "query"),
            @ApiImplicitParam(
                    name = "description", value = "Domain Description", required = false, dataType = "string", paramType = "query"),
            @ApiImplicitParam(
                    name = "clusterId", value = "Cluster ID", required = true, dataType = "long", paramType = "query")
    })
    @RequestMapping(value = "", method = RequestMethod.POST)
    public WasupMessage createDomain(@ApiIgnore Domain domain, @RequestParam Long clusterId, HttpServletRequest request) {
        WasupMessage message = new WasupMessage();
        localeResolver.resolveLocale(request);

        try {
            // Creation is gated on WebUtil.hasRole(1L), not on per-domain write permission as in
            // modifyDomain.
            if (!WebUtil.hasRole( 1L )) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to create domain.");
            }

            List<Domain> d = domainService.getDomainByName(domain.getName());

            // Any existing domain with the same name, e.g. a second domain called "prod", yields
            // code 409 and nothing is created.
            if (d.size() > 0) {
                message.setCode(409);
                throw new WasupException("domain name is duplicated.");
            }

            // The cluster is referenced through a Cluster built from clusterId alone; the creator
            // and updater are both the current user id from WebUtil.
            domain.setCluster(new Cluster(clusterId));
            domain.setCreateUser(WebUtil.getId());
            domain.setUpdateUser(WebUtil.getId());

            History history = domainService.createDomain(domain);

            // Example: createDomain returns History 51 with "Running"; the helper's History for id
            // 51 replaces it, and if that one reads "Failed" with text "X", the client gets "Can
            // NOT create domain. [Reason] : X".
            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }

            // Any status other than "Failed" at this point counts as success, including a History
            // the helper still returns as "Running".
            if(history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            }

            message.setStatus(Status.success);
            message.setData(history);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while create doamin.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT create domain. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Updates a domain: the id comes from the path, name and description from query binding, and
    // clusterId is passed to the service as a separate argument rather than set on the domain as
    // createDomain does. Access is checked per domain through hasWritePermission(id) instead of a
    // role.
    @ApiOperation(value = "도메인 수정", notes = "도메인 정보를 수정한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(
                    name = "id", value = "Domain ID", required = true, dataType = "long", paramType = "path"),
            @ApiImplicitParam(
                    name = "name", value = "Domain Name", required = true, dataType = "string", paramType = "query"),
            @ApiImplicitParam(
                    name = "description", value = "Domain Description", required = false, dataType = "string", paramType = "query"),
            @ApiImplicitParam(
                    name = "clusterId", value = "Cluster ID", required = true, dataType = "long", paramType = "query")
    })
    @RequestMapping(value = "/{id}", method = RequestMethod.PUT)
    public WasupMessage modifyDomain(@ApiIgnore Domain domain, @PathVariable long id, @RequestParam Long clusterId) {
        WasupMessage message = new WasupMessage();
        // The id, update user and update date are stamped before the permission check; on a 403
        // the stamped object is just discarded.
        domain.setId(id);
        domain.setUpdateUser(WebUtil.getId());
        domain.setUpdateDate(new Date());

        try {

            if (!WebUtil.hasWritePermission( id)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to domain.");
            }

            // The same Running/Failed handling as createDomain follows, but only WasupException is
            // caught here.
            History history = domainService.modifyDomain(domain, clusterId);

            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }

            if(history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            }

            message.setStatus(Status.success);
            message.setData(history);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while update domain.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT update domain. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Marks a domain deleted after a role-1 check (403) and an existence check (404), then calls
    // removeDomain and resolves its History.
    @ApiOperation(value = "도메인 삭제", notes = "도메인 정보를 삭제한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(
                    name = "id", value = "Domain ID", required = true, dataType = "long", paramType = "path")
    })
    @RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
    public WasupMessage removeDomain(@PathVariable long id) {
        WasupMessage message = new WasupMessage();

        try {
            if( !WebUtil.hasRole( 1L ) ) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to delete domain.");
            }

            Domain domain = domainService.getDomain(id, true);

            if (domain == null) {
                message.setCode(404);
                throw new WasupException("Domain does not exists.");
            }

            // The deleting user, time and deleteYn "Y" are set on the loaded domain so both
            // following service calls receive the marked object.
            domain.setUpdateUser(WebUtil.getId());
            domain.setUpdateDate(new Date());
            domain.setDeleteYn("Y");
            // Member-role mappings are updated before removeDomain runs, so that update has
            // already been issued when removal later reports "Failed".
            domainService.updateMemberRolesDomainsByDomainId(domain);

            History history = domainService.removeDomain(domain);

            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }

            if(history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            }

            message.setStatus(Status.success);
            message.setData(history);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while delete domain.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT delete domain. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Starts one server chosen by type ("app", "web" or "session") and id. Each branch loads the
    // server (404 if missing), finds the agent session for its host (fail without a code if none),
    // and returns the service's own WasupMessage in place of the bound one. Any other type fails
    // with "<type> server type is not defined."
    @ApiOperation(value = "타입 별 서버 시작", notes = "선택된 타입의 서버를 시작한다.\n" +
            " [type]\n -app\n -web\n -session\n [id]\n -server id")
    @RequestMapping(value = "/{type}/{id}/start", method = RequestMethod.PUT)
    public WasupMessage serverStart(@ApiIgnore WasupMessage message, @PathVariable String type, @PathVariable Long id) {
        Host host = null;
        try {
            if (type.equals("app")) {
                WebAppServer webAppServer = appServerService.getAppServer(id, true);

                if (webAppServer == null) {
                    message.setCode(404);
                    throw new WasupException("Web application server does not exists.");
                }

                host = webAppServer.getHost();
                // The lookup is keyed by host id, so every server on one host goes through the
                // same agent session.
                String sessionId = sessionListener.findSessionId(host.getId());

                // No code is set for a missing agent session, so this failure carries only status
                // fail and the text naming the host's IP address.
                if (sessionId == null) {
                    throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
                }

                // On success the bound message is discarded and the service's WasupMessage is
                // returned as is; the third argument is null in every lifecycle call this
                // controller makes.
                message = appServerService.serverStart(webAppServer, sessionId, null);
            } else if (type.equals("web")) {
                WebServer webServer = webServerService.getWebServer(id, true);

                if (webServer == null) {
                    message.setCode(404);
                    throw new WasupException("Web server does not exists.");
                }

                host = webServer.getHost();
                String sessionId = sessionListener.findSessionId(host.getId());

                if (sessionId == null) {
                    throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
                }

                message = webServerService.serverStart(webServer, sessionId, null);
            } else if (type.equals("session")) {
                SessionServer sessionServer = sessionServerService.getSessionServer(id, true);

                if (sessionServer == null) {
                    message.setCode(404);
                    throw new WasupException("Session server does not exists.");
                }

                host = sessionServer.getHost();
                String sessionId = sessionListener.findSessionId(host.getId());

                if (sessionId == null) {
                    throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
                }

                message = sessionServerService.serverStart(sessionServer, sessionId, null);
            } else {
                // Example: PUT /api/domain/db/5/start ends here and returns "Can NOT start db
                // server. [Reason] : db server type is not defined."
                throw new WasupException(type + " server type is not defined.");
            }
        } catch (Exception e) {
            // Catching Exception here means runtime errors from the services also come back as a
            // fail message built on the bound WasupMessage, which still holds any 404 set before
            // the throw.
            logger.error("Unhandled exception occurred while " + type + " server start.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT start " + type + " server. [Reason] : " + e.getMessage());
        }
        return message;
    }

    // Shuts down one server, with the same type dispatch, lookups, agent-session check and error
    // handling as serverStart, ending in the matching service's serverShutdown.
    @ApiOperation(value = "타입 별 서버를 중지", notes = "선택된 타입의 서버를 중지한다.\n" +
            " [type]\n -app\n -web\n -session\n [id]\n -server id")
    @RequestMapping(value = "/{type}/{id}/shutdown", method = RequestMethod.PUT)
    public WasupMessage serverShutdown(@ApiIgnore WasupMessage message, @PathVariable String type, @PathVariable Long id) {
        Host host = null;
        try {
            if (type.equals("app")) {
                WebAppServer webAppServer = appServerService.getAppServer(id, true);

                if (webAppServer == null) {
                    message.setCode(404);
                    throw new WasupException("Web application server does not exists.");
                }

                host = webAppServer.getHost();
                String sessionId = sessionListener.findSessionId(host.getId());

                if (sessionId == null) {
                    throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
                }

                message = appServerService.serverShutdown(webAppServer, sessionId, null);
            } else if (type.equals("web")) {
                WebServer webServer = webServerService.getWebServer(id, true);

                if (webServer == null) {
                    message.setCode(404);
                    throw new WasupException("Web server does not exists.");
                }

                host = webServer.getHost();
                String sessionId = sessionListener.findSessionId(host.getId());

                if (sessionId == null) {
                    throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
                }

                message = webServerService.serverShutdown(webServer, sessionId, null);
            } else if (type.equals("session")) {
                SessionServer sessionServer = sessionServerService.getSessionServer(id, true);

                if (sessionServer == null) {
                    message.setCode(404);
                    throw new WasupException("Session server does not exists.");
                }

                host = sessionServer.getHost();
                String sessionId = sessionListener.findSessionId(host.getId());

                if (sessionId == null) {
                    throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
                }

                message = sessionServerService.serverShutdown(sessionServer, sessionId, null);
            } else {
                throw new WasupException(type + " server type is not defined.");
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while " + type + " server shutdown.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT shutdown " + type + " server. [Reason] : " + e.getMessage());
        }
        return message;
    }

    // Kills one server, with the same flow as serverStart, ending in the matching service's
    // serverKill.
    @ApiOperation(value = "타입 별 서버를 종료", notes = "선택된 타입의 서버를 종료한다.\n" +
            " [type]\n -app\n -web\n -session\n [id]\n -server id")
    @RequestMapping(value = "/{type}/{id}/kill", method = RequestMethod.PUT)
    public WasupMessage serverKill(@ApiIgnore WasupMessage message, @PathVariable String type, @PathVariable Long id) {
        Host host = null;
        try {
            if (type.equals("app")) {
                WebAppServer webAppServer = appServerService.getAppServer(id, true);

                if (webAppServer == null) {
                    message.setCode(404);
                    throw new WasupException("Web application server does not exists.");
                }

                host = webAppServer.getHost();
                String sessionId = sessionListener.findSessionId(host.getId());

                if (sessionId == null) {
                    throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
                }

                message = appServerService.serverKill(webAppServer, sessionId, null);
            } else if (type.equals("web")) {
                WebServer webServer = webServerService.getWebServer(id, true);

                if (webServer == null) {
                    message.setCode(404);
                    throw new WasupException("Web server does not exists.");
                }

                host = webServer.getHost();
                String sessionId = sessionListener.findSessionId(host.getId());

                if (sessionId == null) {
                    throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
                }

                message = webServerService.serverKill(webServer, sessionId, null);
            } else if (type.equals("session")) {
                SessionServer sessionServer = sessionServerService.getSessionServer(id, true);

                if (sessionServer == null) {
                    message.setCode(404);
                    throw new WasupException("Session server does not exists.");
                }

                host = sessionServer.getHost();
                String sessionId = sessionListener.findSessionId(host.getId());

                if (sessionId == null) {
                    throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
                }

                message = sessionServerService.serverKill(sessionServer, sessionId, null);
            } else {
                throw new WasupException(type + " server type is not defined.");
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while " + type + " server kill.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT kill " + type + " server. [Reason] : " + e.getMessage());
        }
        return message;
    }

    // Restarts one server, with the same flow as serverStart, ending in the matching service's
    // serverRestart.
    @ApiOperation(value = "타입 별 서버를 재시작", notes = "선택된 타입의 서버를 재시작한다.\n" +
            " [type]\n -app\n -web\n -session\n [id]\n -server id")
    @RequestMapping(value = "/{type}/{id}/restart", method = RequestMethod.PUT)
    public WasupMessage serverRestart(@ApiIgnore WasupMessage message, @PathVariable String type, @PathVariable Long id) {
        Host host = null;
        try {
            if (type.equals("app")) {
                WebAppServer webAppServer = appServerService.getAppServer(id, true);

                if (webAppServer == null) {
                    message.setCode(404);
                    throw new WasupException("Web application server does not exists.");
                }

                host = webAppServer.getHost();
                String sessionId = sessionListener.findSessionId(host.getId());

                if (sessionId == null) {
                    throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
                }

                message = appServerService.serverRestart(webAppServer, sessionId, null);
            } else if (type.equals("web")) {
                WebServer webServer = webServerService.getWebServer(id, true);

                if (webServer == null) {
                    message.setCode(404);
                    throw new WasupException("Web server does not exists.");
                }

                host = webServer.getHost();
                String sessionId = sessionListener.findSessionId(host.getId());

                if (sessionId == null) {
                    throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
                }

                message = webServerService.serverRestart(webServer, sessionId, null);
            } else if (type.equals("session")) {
                SessionServer sessionServer = sessionServerService.getSessionServer(id, true);

                if (sessionServer == null) {
                    message.setCode(404);
                    throw new WasupException("Session server does not exists.");
                }

                host = sessionServer.getHost();
                String sessionId = sessionListener.findSessionId(host.getId());

                if (sessionId == null) {
                    throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
                }

                message = sessionServerService.serverRestart(sessionServer, sessionId, null);
            } else {
                throw new WasupException(type + " server type is not defined.");
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while " + type + " server restart.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT restart " + type + " server. [Reason] : " + e.getMessage());
        }
        return message;
    }

    // Reload is offered only for "web"; "app" or "session" fail with "server type must be 'web'"
    // and no code.
    @ApiOperation(value = "타입 별 서버를 리로드", notes = "선택된 타입의 서버를 리로드한다.\n" +
            " [type]\n -web\n [id]\n -server id")
    @RequestMapping(value = "/{type}/{id}/reload", method = RequestMethod.PUT)
    public WasupMessage serverReload(@ApiIgnore WasupMessage message, @PathVariable String type, @PathVariable Long id) {
        Host host = null;
        try {
            if (type.equals("web")) {
                WebServer webServer = webServerService.getWebServer(id, true);

                if (webServer == null) {
                    message.setCode(404);
                    throw new WasupException("Web server does not exists.");
                }

                host = webServer.getHost();
                String sessionId = sessionListener.findSessionId(host.getId());

                if (sessionId == null) {
                    throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
                }

                message = webServerService.serverReload(webServer, sessionId, null);
            } else {
                throw new WasupException("server type must be 'web'");
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while " + type + " server reload.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT reload " + type + " server. [Reason] : " + e.getMessage());
        }
        return message;
    }

    // Moves web application servers, given as comma-separated ids, into domain id. All ids are
    // checked before anything is registered: a missing server or one whose host has no agent
    // session aborts the whole request, while servers already in the domain are skipped. If
    // nothing remains to move, the result is success with no data.
    @ApiOperation(value = "도메인에 웹 애플리케이션 서버 등록", notes = "도메인에 웹 애플리케이션 서버를 등록한다.\n" +
            " -Default 도메인의 웹 애플리케이션 서버들을 특정 도메인으로 등록한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(
                    name = "appServerIds", value = "Application ID 목록", required = true, dataType = "string", paramType = "query")
    })
    @RequestMapping(value = "{id}/app", method = RequestMethod.PUT)
    public WasupMessage registerAppServers(@ApiIgnore WasupMessage message, @PathVariable Long id, @RequestParam String appServerIds) {
        try {
            Domain domain = null;
            // Domain id 1 is looked up, along with each listed server, with false as the second
            // argument and every other domain with true; id is a required path variable, so
            // unboxing it for the comparison does not meet null here.
            if (id == 1) {
                domain = domainService.getDomain(id, false);
            } else {
                domain = domainService.getDomain(id, true);
            }

            if (domain == null) {
                message.setCode(404);
                throw new WasupException("Domain does not exists.");
            }

            // Example: "4,9," parses to [4, 9] because split drops trailing empty strings, while
            // "4, 9" or an empty string makes Long.parseLong throw NumberFormatException, which
            // this WasupException catch does not handle, so it leaves the method.
            List<Long> appIds = Arrays.stream(appServerIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
            List<WebAppServer> webAppServerList = new ArrayList<>();
            WebAppServer webAppServer = null;

            // Duplicate ids are kept, so "4,4" adds server 4 twice when it is not already in the
            // domain.
            for (Long appServerId : appIds) {
                if (id == 1) {
                    webAppServer = appServerService.getAppServer(appServerId, false);
                } else {
                    webAppServer = appServerService.getAppServer(appServerId, true);
                }

                if (webAppServer == null) {
                    throw new WasupException("Application(" + appServerId + ") server does not exists.");
                }

                // Membership is compared with the path id, e.g. server 4 already in domain 2 is
                // skipped for id 2 without checking its agent.
                if (webAppServer.getDomain().getId().equals(id)) {
                    continue;
                }

                // isEmpty treats a null and an empty session id alike as no connected agent.
                if (StringUtils.isEmpty(sessionListener.findSessionId(webAppServer.getHost().getId()))) {
                    throw new WasupException("("+ webAppServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
                }

                webAppServerList.add(webAppServer);
            }

            // The service is called only when at least one server actually changes domain; false
            // and null go as its third and fourth arguments.
            if (webAppServerList.size() > 0) {

                History history = domainService.registerAppServers(domain, webAppServerList, false, null);

                if (history.getStatusCode().equals("Running")) {
                    history = historyResultHelper.getHistoryResult(history.getId());
                }

                if(history.getStatusCode().equals("Failed")) {
                    throw new WasupException(history.getMessage());
                }

                message.setStatus(Status.success);
                message.setData(history);
            } else {
                // Success without data when every listed server was already in the domain.
                message.setStatus(Status.success);
            }
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while register web application server.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT register web application server in domain. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Moves web servers into domain id with the same parsing, id-1 lookup rule, skip rule and
    // all-or-nothing checks as registerAppServers. It additionally rejects a web server that still
    // has web application servers attached, and compares membership with the loaded domain's id.
    @ApiOperation(value = "도메인에 웹 서버 등록", notes = "도메인에 웹 서버를 등록한다.\n" +
            " -Default 도메인의 웹 서버들을 특정 도메인으로 등록한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(
                    name = "webServerIds", value = "Web Server ID 목록", required = true, dataType = "string", paramType = "query")
    })
    @RequestMapping(value = "{id}/web", method = RequestMethod.PUT)
    public WasupMessage registerWebServers(@ApiIgnore WasupMessage message, @PathVariable Long id, @RequestParam String webServerIds) {
        try {
            Domain domain = null;
            if (id == 1) {
                domain = domainService.getDomain(id, false);
            } else {
                domain = domainService.getDomain(id, true);
            }

            if (domain == null) {
                message.setCode(404);
                throw new WasupException("Domain does not exists.");
            }

            List<Long> webIds = Arrays.stream(webServerIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
            List<WebServer> webServerList = new ArrayList<>();
            WebServer webServer = null;

            for (Long webServerId : webIds) {
                if (id == 1) {
                    webServer = webServerService.getWebServer(webServerId, false);
                } else {
                    webServer = webServerService.getWebServer(webServerId, true);
                }

                if (webServer == null) {
                    throw new WasupException("Web(" + webServerId + ") server does not exists.");
                }

                if (webServer.getDomain().getId().equals(domain.getId())) {
                    continue;
                }

                // Example: web server 7 with two attached application servers aborts the whole
                // request with "Web(7) server still has Web Application Server(s)." and nothing is
                // registered, even if other listed servers were valid.
                if (webServer.getWebAppServers().size() > 0) {
                    throw new WasupException("Web(" + webServer.getId() + ") server still has Web Application Server(s).");
                }
                // This agent check runs only after the attached-servers check, so a server failing
                // both reports the attached servers.
                if (StringUtils.isEmpty(sessionListener.findSessionId(webServer.getHost().getId()))) {
                    throw new WasupException("("+ webServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
                }

                webServerList.add(webServer);
            }

            if (webServerList.size() > 0) {
                History history = domainService.registerWebServer(domain, webServerList, null);

                if (history.getStatusCode().equals("Running")) {
                    history = historyResultHelper.getHistoryResult(history.getId());
                }

                if(history.getStatusCode().equals("Failed")) {
                    throw new WasupException(history.getMessage());
                }

                message.setStatus(Status.success);
                message.setData(history);
            } else {
                message.setStatus(Status.success);
            }
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while register web server.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT register web server in domain. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Moves session servers for domain id, with the same parsing and all-or-nothing checks as the
    // other register endpoints, but membership is judged by cluster, and a missing server sets
    // code 404, which the other two register endpoints do not.
    @ApiOperation(value = "클러스터에 세션 서버 등록", notes = "클러스터에 세션 서버를 등록한다.\n" +
            " -Defulat 클러스터의 세션 서버들을 특정 클러스터로 등록한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(
                    name = "sessionServerIds", value = "Session Server ID 목록", required = true, dataType = "string", paramType = "query")
    })
    @RequestMapping(value = "{id}/session", method = RequestMethod.PUT)
    public WasupMessage registerSessionServers(@ApiIgnore WasupMessage message, @PathVariable Long id, @RequestParam String sessionServerIds) {
        try {
            Domain domain = null;
            if (id == 1) {
                domain = domainService.getDomain(id, false);
            } else {
                domain = domainService.getDomain(id, true);
            }

            if (domain == null) {
                message.setCode(404);
                throw new WasupException("Domain does not exists.");
            }

            List<Long> sessionIds = Arrays.stream(sessionServerIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
            List<SessionServer> sessionServerList = new ArrayList<>();
            SessionServer sessionServer = null;

            for (Long sessionServerId : sessionIds) {
                if (id == 1) {
                    sessionServer = sessionServerService.getSessionServer(sessionServerId, false);
                } else {
                    sessionServer = sessionServerService.getSessionServer(sessionServerId, true);
                }

                if (sessionServer == null) {
                    message.setCode(404);
                    throw new WasupException("Session(" + sessionServerId + ") server does not exists.");
                }

                // Example: for a domain in cluster 10, a session server already in cluster 10 is
                // skipped, while one in cluster 1 is checked for its agent and added.
                if (sessionServer.getCluster().getId().equals(domain.getCluster().getId())) {
                    continue;
                }

                if (StringUtils.isEmpty(sessionListener.findSessionId(sessionServer.getHost().getId()))) {
                    throw new WasupException("("+ sessionServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
                }

                sessionServerList.add(sessionServer);
            }

            if (sessionServerList.size() > 0) {
                History history = domainService.registerSessionServers(domain, sessionServerList, false, null);

                if (history.getStatusCode().equals("Running")) {
                    history = historyResultHelper.getHistoryResult(history.getId());
                }

                if (history.getStatusCode().equals("Failed")) {
                    throw new WasupException(history.getMessage());
                }

                message.setStatus(Status.success);
                message.setData(history);
            } else {
                message.setStatus(Status.success);
            }
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while register session server.", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT register session server in cluster. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Sends the WasDatasourceDto from the JSON body to appServerService.registerDatasources for
    // the domain, then applies the usual Running/Failed handling. No role check is made in this
    // controller; a NoPermissionException from the services is reported as 403.
    @ApiOperation(value = "데이터소스 배포/삭제", notes = "데이터소스를 배포/삭제한다.")
    @RequestMapping(value = "/{id}/datasource", method = RequestMethod.PUT, consumes = "application/json")
    public WasupMessage deployDatasources(@ApiIgnore WasupMessage message, @PathVariable Long id, @RequestBody WasDatasourceDto datasourceDto) {

        try {
            Domain domain = domainService.getDomain(id, true);

            if (domain == null) {
                message.setCode(404);
                throw new WasupException("Domain does not exists.");
            }

            // The domain is loaded with true as the second argument, and a missing one gives 404
            // before the service is called.
            History history = appServerService.registerDatasources(domain, datasourceDto, null);

            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }

            if (history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            }

            message.setStatus(Status.success);
            message.setData(history);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while (un)deploy datasource(s).", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT (un)deploy datasource(s). [Reason] : " + e.getMessage());
        }
        return message;
    }

    // Sends the WasApplicationDto from the JSON body to appServerService.registerApplications for
    // the domain, with the same existence check, History handling and 403 mapping as
    // deployDatasources.
    @ApiOperation(value = "애플리케이션 배포/삭제", notes = "애플리케이션을 배포/삭제한다.")
    @RequestMapping(value = "/{id}/application", method = RequestMethod.PUT, consumes = "application/json")
    public WasupMessage deployApplications(@ApiIgnore WasupMessage message, @PathVariable Long id, @RequestBody WasApplicationDto applicationDto) {

        try {
            Domain domain = domainService.getDomain(id, true);

            if (domain == null) {
                message.setCode(404);
                throw new WasupException("Domain does not exists.");
            }

            History history = appServerService.registerApplications(domain, applicationDto, null);

            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }

            if (history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            }

            message.setStatus(Status.success);
            message.setData(history);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while (un)deploy application(s)", e);
            message.setStatus(Status.fail);
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }
            message.setMessage("Can NOT (un)deploy application(s). [Reason] : " + e.getMessage());
        }
        return message;
    }
}
