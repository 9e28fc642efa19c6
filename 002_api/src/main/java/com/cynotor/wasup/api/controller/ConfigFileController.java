/*
 * Exposes REST endpoints under /api/servers for listing, viewing, saving, restoring and deleting
 * tracked server configuration files, and for reading a file's current contents from a host. Every
 * handler receives a WasupMessage, fills its status, data, message and sometimes code, and returns
 * it rather than throwing. The write handlers share one sequence. They find the owning server from
 * whichever reference the ConfigFile carries and take its Host. They look up that host's session
 * id through WasupSessionListener and hand the work to ConfigFileService. A History still
 * "Running" is then resolved through HistoryResultHelper, and a "Failed" one becomes an error
 * message. A 403 code marks NoPermissionException failures, and a 404 code is set before throwing
 * when a host or stored file is missing.
 */
package com.cynotor.wasup.api.controller;

import com.cynotor.wasup.api.controller.helper.HistoryResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.service.AppServerService;
import com.cynotor.wasup.api.service.AtlassianServerService;
import com.cynotor.wasup.api.service.ConfigFileService;
import com.cynotor.wasup.api.service.HostService;
import com.cynotor.wasup.api.service.ScouterServerService;
import com.cynotor.wasup.api.service.SessionServerService;
import com.cynotor.wasup.api.service.WebServerService;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.domain.AtlassianServer;
import com.cynotor.wasup.common.domain.ConfigFile;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.ScouterServer;
import com.cynotor.wasup.common.domain.SessionServer;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.domain.WebServer;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

/**
 * Spring creates one shared instance and injects every collaborator by field. The handlers write
 * no fields, so concurrent requests share only these injected references and the logger.
 */
@RestController
@RequestMapping("/api/servers")
@Api(tags = {"Servers"}, description = "REST APIs for Servers Menu")
public class ConfigFileController {
    private static final Logger logger = LoggerFactory.getLogger(ConfigFileController.class);

    @Autowired
    private ConfigFileService configFileService;

    @Autowired
    private AppServerService appServerService;

    @Autowired
    private WebServerService webServerService;

    @Autowired
    private SessionServerService sessionServerService;

    @Autowired
    private ScouterServerService scouterServerService;

    @Autowired
    private HostService hostService;

    @Autowired
    private AtlassianServerService atlassianServerService;

    // Used only after a service call returns a History whose status code is "Running"; the History
    // it returns for the same id is the one checked for "Failed" and returned.
    @Autowired
    private HistoryResultHelper historyResultHelper;

    // Maps a host id to the session id handed to the service. A null result is reported to the
    // client as the host's WebSocket session being absent.
    @Autowired
    private WasupSessionListener sessionListener;

    /**
     * Server config 파일 목록 조회
     */
    @ApiOperation(value = "Server config 파일 목록 조회", notes = "Server config 파일 목록을 조회한다.")
    @RequestMapping(value = "/config/server/{id}", method = RequestMethod.GET)
    public WasupMessage getConfigFileList(@ApiIgnore WasupMessage message,
                                          @ApiParam(name = "id", value = "Server ID", required = true) @PathVariable Long id,
                                          @ApiParam(name = "type", value = "Engine Type (WAS / WS / SS / APM / HOST / JIRA / CONFLUENCE / CROWD / BITBUCKET / BAMBOO)", required = true) @RequestParam String type) {

        // The type parameter must match an EngineType constant name exactly, such as "WAS".
        // EngineType.valueOf is case-sensitive and throws IllegalArgumentException for other
        // values, which is not a WasupException.
        try {
            List<ConfigFile> configFileList = configFileService.getConfigFileList(id, EngineType.valueOf(type));
            // Each file becomes a small map, so only index, name and filePath reach the response.
            // LinkedHashMap keeps that key order in the serialized output.
            List<Map<String, Object>> configFileMapList = new ArrayList<>();

            Map<String, Object> configFileMap = null;
            // Pre-increment makes the index 1-based: three files give 1, 2 and 3 in the order the
            // service returned them. An empty list gives an empty data list with success status.
            int i = 0;
            for(ConfigFile cf : configFileList) {
                configFileMap = new LinkedHashMap<>();
                configFileMap.put("index", ++i);
                configFileMap.put("name", cf.getName());
                configFileMap.put("filePath", cf.getFilePath());
                configFileMapList.add(configFileMap);
            }

            message.setStatus(Status.success);
            message.setData(configFileMapList);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch config file list.", e);
            message.setStatus(Status.fail);

            // NoPermissionException is a WasupException subtype, so it lands in this catch. It is
            // singled out here to add a 403 code to the failed message.
            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }

            // The exception text follows a fixed prefix. For example, a failure with text X
            // becomes "Can NOT fetch config file list. [Reason] : X".
            message.setMessage("Can NOT fetch config file list. [Reason] : " + e.getMessage());
        }

        return message;
    }

    /**
     * Server config 파일 버전 목록 조회
     */
    @ApiOperation(value = "Server config 파일 버전 목록 조회", notes = "Server config 파일 버전 목록을 조회한다.")
    @RequestMapping(value = "/config", method = RequestMethod.GET)
    public WasupMessage getConfigFileVersionList(@ApiIgnore WasupMessage message,
                                                 @ApiParam(name = "id", value = "Server ID", required = true) @RequestParam Long id,
                                                 @ApiParam(name = "name", value = "Config File Name", required = false) @RequestParam(required = false) String name,
                                                 @ApiParam(name = "filePath", value = "Config File Path", required = false) @RequestParam(required = false) String filePath,
                                                 @ApiParam(name = "type", value = "Engine Type (WAS / WS / SS / APM / HOST / JIRA / CONFLUENCE / CROWD / BITBUCKET / BAMBOO)", required = true) @RequestParam String type) {

        try {
            // At least one of name and filePath must be non-empty. StringUtils.isEmpty treats both
            // null and "" as empty, so omitting both, or sending both blank, fails with "name or
            // filePath is required." before the service is called.
            if(StringUtils.isEmpty(name) && StringUtils.isEmpty(filePath)) {
                throw new WasupException("name or filePath is required.");
            }

            // Unlike the file list, the ConfigFile entities are returned unchanged, so all of
            // their serialized fields reach the client.
            List<ConfigFile> configFileList = configFileService.getConfigFileVersionList(id, name, filePath, EngineType.valueOf(type));
            message.setStatus(Status.success);
            message.setData(configFileList);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch config file list.", e);
            message.setStatus(Status.fail);

            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }

            message.setMessage("Can NOT fetch config file list. [Reason] : " + e.getMessage());
        }

        return message;
    }

    /**
     * Server config 파일 상세 조회
     */
    @ApiOperation(value = "Server config 파일 상세 조회", notes = "Server config 파일 상세 정보를 조회한다.")
    @RequestMapping(value = "/config/{id}", method = RequestMethod.GET)
    public WasupMessage getConfigFileDetail(@ApiIgnore WasupMessage message,
                                            @ApiParam(name = "id", value = "Config File ID", required = true) @PathVariable Long id) {
        try {
            // A null from the service becomes a WasupException, so an unknown id gives status fail
            // with "Config file does not exist." and no code set.
            ConfigFile configFile = configFileService.getConfigFile(id);

            if (configFile == null) {
                throw new WasupException("Config file does not exist.");
            }

            // The results of these three lookups are discarded, so they change the outcome only by
            // throwing. A NoPermissionException from one of them turns the response into a 403
            // failure instead of returning the file. These calls pass false where the write
            // handlers pass true. Scouter, host and Atlassian owners get no lookup here.
            if (configFile.getWebAppServer() != null) {
                appServerService.getAppServer(configFile.getWebAppServer().getId(), false);
            }

            if (configFile.getWebServer() != null) {
                webServerService.getWebServer(configFile.getWebServer().getId(), false);
            }

            if (configFile.getSessionServer() != null) {
                sessionServerService.getSessionServer(configFile.getSessionServer().getId(), false);
            }

            message.setStatus(Status.success);
            message.setData(configFile);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch config file.", e);
            message.setStatus(Status.fail);

            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }

            message.setMessage("Can NOT fetch config file. [Reason] : " + e.getMessage());
        }

        return message;
    }

    /**
     * Server config 파일 저장
     */
    @ApiOperation(value = "Server config 파일 저장", notes = "Server config 파일을 저장한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "configFile", value = "Config File Info", required = true, dataType = "ConfigFile", paramType = "body")
    })
    @RequestMapping(value = "/config", method = RequestMethod.POST)
    public WasupMessage saveConfigFile(@ApiIgnore WasupMessage message,
                                       @RequestBody ConfigFile configFile) {

        try {
            // Only one owner is used. The branches test the references in a fixed order:
            // application server, web server, session server, Scouter server, host, Atlassian
            // server. The first non-null one wins even if the body sets several.
            Host host = null;
            String sessionId = null;

            if (configFile.getWebAppServer() != null) {
                // The loaded server replaces the reference from the request body, so the service
                // receives the loaded entity. Its Host supplies the session id used to reach the
                // agent.
                WebAppServer webAppServer = appServerService.getAppServer(configFile.getWebAppServer().getId(), true);
                host = webAppServer.getHost();
                sessionId = sessionListener.findSessionId(host.getId());
                configFile.setWebAppServer(webAppServer);
            } else if (configFile.getWebServer() != null) {
                WebServer webServer = webServerService.getWebServer(configFile.getWebServer().getId(), true);
                host = webServer.getHost();
                sessionId = sessionListener.findSessionId(host.getId());
                configFile.setWebServer(webServer);
            } else if (configFile.getSessionServer() != null) {
                SessionServer sessionServer = sessionServerService.getSessionServer(configFile.getSessionServer().getId(), true);
                host = sessionServer.getHost();
                sessionId = sessionListener.findSessionId(host.getId());
                configFile.setSessionServer(sessionServer);
            } else if (configFile.getScouterServer() != null) {
                // Scouter, host and Atlassian owners are gated by WebUtil.hasRole(1L) before any
                // lookup. The three server kinds above have no role check in this method and pass
                // true to their service lookup instead.
                if (!WebUtil.hasRole(1L)) {
                    throw new NoPermissionException("You don’t have permission to manage this scouter server.");
                }

                ScouterServer scouterServer = scouterServerService.getScouterServer(configFile.getScouterServer().getId());
                // A Scouter server can exist without a Host. Such a server is rejected with a
                // WasupException, since no host means no session id to look up.
                host = scouterServer.getHost();

                // Scouter Server가 WASup에 의해 설치된 것인지 여부 체크
                if (host == null) {
                    throw new WasupException("This scouter server does not installed by WASup.");
                }

                sessionId = sessionListener.findSessionId(host.getId());
                configFile.setScouterServer(scouterServer);
            } else if (configFile.getHost() != null) {
                if (!WebUtil.hasRole(1L)) {
                    throw new NoPermissionException("You don’t have permission to manage this scouter host agent.");
                }

                // For a host-level file the Host itself is both the owner stored back on the
                // ConfigFile and the target whose session is looked up.
                host = hostService.getHost(configFile.getHost().getId());
                sessionId = sessionListener.findSessionId(host.getId());
                configFile.setHost(host);
            } else if (configFile.getAtlassianServer() != null) {
                if (!WebUtil.hasRole(1L)) {
                    throw new NoPermissionException("You don’t have permission to manage this atlassian server.");
                }

                AtlassianServer atlassianServer = atlassianServerService.getAtlassianServer(configFile.getAtlassianServer().getId());
                host = atlassianServer.getHost();
                sessionId = sessionListener.findSessionId(host.getId());
                configFile.setAtlassianServer(atlassianServer);
            }

            // The session check runs after the branches. A missing agent connection is therefore
            // reported with the owner host's IP address, and the service is never called.
            if (sessionId == null) {
                throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            // WebUtil.getId() supplies the caller's id to the service along with the resolved
            // ConfigFile, host and session id.
            History history = configFileService.saveConfigFile(configFile, host, sessionId, WebUtil.getId());

            // A History still "Running" after the service returns is replaced by the one
            // HistoryResultHelper returns for the same id, and only that History is tested for
            // "Failed". For example, a "Running" History that resolves to "Failed" with message X
            // gives status fail and "Can NOT save config file. [Reason] : X".
            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }

            // Only the exact string "Failed" counts as failure. Any other status code, including
            // "Running" returned again by the helper, is sent back as success with the History as
            // data.
            if (history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            }

            message.setStatus(Status.success);
            message.setData(history);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while save config file.", e);
            message.setStatus(Status.fail);

            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }

            message.setMessage("Can NOT save config file. [Reason] : " + e.getMessage());
        }

        return message;
    }

    /**
     * Server config 파일 복원
     */
    @ApiOperation(value = "Server config 파일 복원", notes = "Server config 파일 지정된 버전으로 복원한다.")
    @RequestMapping(value = "/config/{id}", method = RequestMethod.PUT)
    public WasupMessage restoreConfigFile(@ApiIgnore WasupMessage message,
                                          @ApiParam(name = "id", value = "Config File ID", required = true) @PathVariable Long id) {
        // Restore loads the stored version by its config file id. It then follows the same owner
        // order, role checks, session check and History handling as saveConfigFile, passing the
        // loaded ConfigFile to configFileService.restore.
        try {
            ConfigFile configFile = configFileService.getConfigFile(id);

            // An unknown id fails here before any owner lookup or permission check.
            if (configFile == null) {
                throw new WasupException("Config file does not exists.");
            }

            Host host = null;
            String sessionId = null;

            if (configFile.getWebAppServer() != null) {
                WebAppServer webAppServer = appServerService.getAppServer(configFile.getWebAppServer().getId(), true);
                host = webAppServer.getHost();
                sessionId = sessionListener.findSessionId(host.getId());
                configFile.setWebAppServer(webAppServer);
            } else if (configFile.getWebServer() != null) {
                WebServer webServer = webServerService.getWebServer(configFile.getWebServer().getId(), true);
                host = webServer.getHost();
                sessionId = sessionListener.findSessionId(host.getId());
                configFile.setWebServer(webServer);
            } else if (configFile.getSessionServer() != null) {
                SessionServer sessionServer = sessionServerService.getSessionServer(configFile.getSessionServer().getId(), true);
                host = sessionServer.getHost();
                sessionId = sessionListener.findSessionId(host.getId());
                configFile.setSessionServer(sessionServer);
            } else if (configFile.getScouterServer() != null) {
                if (!WebUtil.hasRole(1L)) {
                    throw new NoPermissionException("You don’t have permission to manage this scouter server.");
                }

                ScouterServer scouterServer = scouterServerService.getScouterServer(configFile.getScouterServer().getId());
                host = scouterServer.getHost();

                // Scouter Server가 WASup에 의해 설치된 것인지 여부 체크
                if (host == null) {
                    throw new WasupException("This scouter server does not installed by WASup.");
                }

                sessionId = sessionListener.findSessionId(host.getId());
                configFile.setScouterServer(scouterServer);
            } else if (configFile.getHost() != null) {
                if (!WebUtil.hasRole(1L)) {
                    throw new NoPermissionException("You don’t have permission to manage this scouter host agent.");
                }

                host = hostService.getHost(configFile.getHost().getId());
                sessionId = sessionListener.findSessionId(host.getId());
                configFile.setHost(host);
            } else if (configFile.getAtlassianServer() != null) {
                if (!WebUtil.hasRole(1L)) {
                    throw new NoPermissionException("You don’t have permission to manage this atlassian server.");
                }

                AtlassianServer atlassianServer = atlassianServerService.getAtlassianServer(configFile.getAtlassianServer().getId());
                host = atlassianServer.getHost();
                sessionId = sessionListener.findSessionId(host.getId());
                configFile.setAtlassianServer(atlassianServer);
            }

            if (sessionId == null) {
                throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
            }

            // The loaded ConfigFile, with its owner replaced by the freshly loaded entity, is what
            // the service restores.
            History history = configFileService.restore(configFile, host, sessionId, WebUtil.getId());

            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }

            if (history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            }

            message.setStatus(Status.success);
            message.setData(history);
        } catch (WasupException e) {
            // Only WasupException and its subtypes are caught, and only the message is logged, at
            // warn level. This differs from saveConfigFile, which catches every Exception and logs
            // the stack trace.
            logger.warn("Unhandled exception occurred while restore config file. [Reason] : {}", e.getMessage());
            message.setStatus(Status.fail);

            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }

            message.setMessage("Can NOT restore config file. [Reason] : " + e.getMessage());
        }

        return message;
    }

    /**
     * System 상의 server config 파일 조회
     */
    @ApiOperation(value = "System 상의 server config 파일 조회", notes = "System 상의 server config 파일 조회한다.")
    @RequestMapping(value = "/config/current", method = RequestMethod.GET)
    public WasupMessage readConfigFile(@ApiIgnore WasupMessage message,
                                       @ApiParam(name = "hostId", value = "Host ID", required = true) @RequestParam Long hostId,
                                       @ApiParam(name = "filePath", value = "Config File Path", required = true) @RequestParam String filePath) {
        try {
            // This endpoint takes a host id and a path directly instead of a stored ConfigFile,
            // and makes no owner or role check of its own.
            Host host = hostService.getHost(hostId);

            if (host == null) {
                // The code is set before throwing and the catch block keeps it, so the response
                // carries status fail and code 404.
                message.setCode(404);
                throw new WasupException("Host does not exist.");
            }

            // The returned map is read only through its "fileType" and "contents" keys.
            Map<String, String> result = configFileService.getCurrentConfigFile(host, filePath);

            String contents = null;
            // Failure needs a non-null map with both "fileType" and "contents" null. A null map
            // gives success with null data. So does a map with a fileType but no contents.
            // Otherwise the data is the contents string alone.
            if (result != null) {
                if (result.get("fileType") == null) {
                    if (result.get("contents") == null) {
                        throw new WasupException("[" + filePath + "] does not exist on [" + host.getName() + "].");
                    }
                }
                contents = result.get("contents");
            }

            message.setStatus(Status.success);
            message.setData(contents);
        } catch (WasupException e) {
            // Logged at warn level with the message only; the prefix names the current-file read.
            logger.warn("Unhandled exception occurred while read current config file. [Reason] : {}", e.getMessage());
            message.setStatus(Status.fail);

            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }

            message.setMessage("Can NOT read current config file. [Reason] : " + e.getMessage());
        }

        return message;
    }

    /**
     * System 상의 사용자 정의 server config 파일 조회
     */
    @ApiOperation(value = "System 상의 사용자 정의 server config 파일 조회", notes = "System 상의 사용자 정의 server config 파일을 조회한다.")
    @RequestMapping(value = "/config/check", method = RequestMethod.GET)
    public WasupMessage checkConfigFile(@ApiIgnore WasupMessage message,
                                        @ApiParam(name = "hostId", value = "Host ID", required = true) @RequestParam Long hostId,
                                        @ApiParam(name = "filePath", value = "Config File Path", required = true) @RequestParam String filePath) {
        try {
            // This works like readConfigFile but returns the service's whole map, so the caller
            // interprets fileType and contents itself.
            Host host = hostService.getHost(hostId);

            if (host == null) {
                message.setCode(404);
                throw new WasupException("Host does not exist.");
            }

            // No check is made on the map here, so any result the service returns, null included,
            // is sent back with success status.
            Map<String, String> result = configFileService.getCurrentConfigFile(host, filePath);

            message.setStatus(Status.success);
            message.setData(result);
        } catch (WasupException e) {
            // Shares its log text and error prefix with readConfigFile, so both endpoints report
            // failures identically.
            logger.warn("Unhandled exception occurred while read current config file. [Reason] : {}", e.getMessage());
            message.setStatus(Status.fail);

            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }

            message.setMessage("Can NOT read current config file. [Reason] : " + e.getMessage());
        }

        return message;
    }

    /**
     * 사용자 정의 server config 파일 삭제
     */
    @ApiOperation(value = "사용자 정의 server config 파일 삭제", notes = "사용자 정의 server config 파일을 삭제한다.")
    @RequestMapping(value = "/config/server/{id}", method = RequestMethod.DELETE)
    public WasupMessage deleteConfigFile(@ApiIgnore WasupMessage message,
                                         @ApiParam(name = "id", value = "Server ID", required = true) @PathVariable Long id,
                                         @ApiParam(name = "type", value = "Engine Type (WAS / WS / SS / APM / HOST / JIRA / CONFLUENCE / CROWD / BITBUCKET / BAMBOO)", required = true) @RequestParam String type,
                                         @ApiParam(name = "filePath", value = "Config File Path", required = true) @RequestParam String filePath,
                                         @ApiParam(name = "fileDeleteYn", value = "File delete on system", required = false, defaultValue = "N") @RequestParam String fileDeleteYn) {

        // Deletion addresses a file by owner server id, engine type and path instead of by config
        // file id.
        try {
            Host host = null;
            String sessionId = null;

            // name is passed as null, so the lookup goes by filePath. Only the first returned
            // version is used, to find the owner and host. An empty list becomes a 404 failure.
            List<ConfigFile> configFileList = configFileService.getConfigFileVersionList(id, null, filePath, EngineType.valueOf(type));
            ConfigFile configFile = configFileList.isEmpty() ? null : configFileList.get(0);

            if (configFile == null) {
                message.setCode(404);
                throw new WasupException("Config file does not exist.");
            }

            // Owner lookup mirrors saveConfigFile, with the same branch order, role checks and
            // replacement of the body reference by the loaded entity.
            if (configFile.getWebAppServer() != null) {
                WebAppServer webAppServer = appServerService.getAppServer(configFile.getWebAppServer().getId(), true);
                host = webAppServer.getHost();
                sessionId = sessionListener.findSessionId(host.getId());
                configFile.setWebAppServer(webAppServer);
            } else if (configFile.getWebServer() != null) {
                WebServer webServer = webServerService.getWebServer(configFile.getWebServer().getId(), true);
                host = webServer.getHost();
                sessionId = sessionListener.findSessionId(host.getId());
                configFile.setWebServer(webServer);
            } else if (configFile.getSessionServer() != null) {
                SessionServer sessionServer = sessionServerService.getSessionServer(configFile.getSessionServer().getId(), true);
                host = sessionServer.getHost();
                sessionId = sessionListener.findSessionId(host.getId());
                configFile.setSessionServer(sessionServer);
            } else if (configFile.getScouterServer() != null) {
                if (!WebUtil.hasRole(1L)) {
                    throw new NoPermissionException("You don’t have permission to manage this scouter server.");
                }

                ScouterServer scouterServer = scouterServerService.getScouterServer(configFile.getScouterServer().getId());
                host = scouterServer.getHost();

                // Scouter Server가 WASup에 의해 설치된 것인지 여부 체크
                if (host == null) {
                    throw new WasupException("This scouter server does not installed by WASup.");
                }

                sessionId = sessionListener.findSessionId(host.getId());
                configFile.setScouterServer(scouterServer);
            } else if (configFile.getHost() != null) {
                if (!WebUtil.hasRole(1L)) {
                    throw new NoPermissionException("You don’t have permission to manage this scouter host agent.");
                }

                host = hostService.getHost(configFile.getHost().getId());
                sessionId = sessionListener.findSessionId(host.getId());
                configFile.setHost(host);
            } else if (configFile.getAtlassianServer() != null) {
                if (!WebUtil.hasRole(1L)) {
                    throw new NoPermissionException("You don’t have permission to manage this atlassian server.");
                }

                AtlassianServer atlassianServer = atlassianServerService.getAtlassianServer(configFile.getAtlassianServer().getId());
                host = atlassianServer.getHost();
                sessionId = sessionListener.findSessionId(host.getId());
                configFile.setAtlassianServer(atlassianServer);
            }

            // The agent session is required only when fileDeleteYn is exactly "Y". For "N" or any
            // other value, the service is called even when sessionId is null.
            if ("Y".equals(fileDeleteYn)) {
                if (sessionId == null) {
                    throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
                }
            }

            // The request's server id and engine type are passed along with the resolved
            // ConfigFile, host, session id and caller id. The service thus receives both the
            // request's addressing and the loaded owner.
            History history = configFileService.deleteConfigFile(id, configFile, EngineType.valueOf(type), fileDeleteYn, host, sessionId, WebUtil.getId());

            // Same History resolution as saveConfigFile: a "Running" result is replaced through
            // the helper, then "Failed" becomes an error carrying the History message.
            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }

            if (history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            }

            message.setStatus(Status.success);
            message.setData(history);
        } catch (Exception e) {
            // Every Exception is caught here and logged at warn level with its message only. A 403
            // code is added only for NoPermissionException.
            logger.warn("Unhandled exception occurred while delete config file. [Reason] : {}", e.getMessage());
            message.setStatus(Status.fail);

            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }

            message.setMessage("Can NOT delete config file. [Reason] : " + e.getMessage());
        }

        return message;
    }

}
