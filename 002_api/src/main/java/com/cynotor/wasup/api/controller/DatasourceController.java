/*
 * Serves the datasource part of the resources API under /api/resources. It lists, reads, creates,
 * edits, clones and deletes datasources, deploys them to web application servers, tests their JDBC
 * connections and lists database types. Every handler returns a WasupMessage envelope. Failures
 * are caught inside the handler and turned into status fail plus a message that starts with a
 * reason prefix. A 404 or 403 code is set on the envelope before throwing, so the catch block
 * keeps it. Write operations require WebUtil.hasRole(1L) and return a History from
 * DatasourceService; a "Running" history is resolved through HistoryResultHelper, and a "Failed"
 * one becomes an exception. The agent-side connection test pushes a command over STOMP to the
 * host's WebSocket session, then polls CommandResultHelper for the reply.
 */
package com.cynotor.wasup.api.controller;

import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.controller.helper.HistoryResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.service.AppServerService;
import com.cynotor.wasup.api.service.DatasourceService;
import com.cynotor.wasup.api.service.DomainService;
import com.cynotor.wasup.api.util.GeneralCipherUtil;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.domain.Datasource;
import com.cynotor.wasup.common.domain.Domain;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.domain.converter.DBTypeConverter;
import com.cynotor.wasup.common.domain.enums.DBType;
import com.cynotor.wasup.common.domain.enums.EnumValue;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.MediaType;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import springfox.documentation.annotations.ApiIgnore;

@RestController
@RequestMapping(value = "/api/resources")
@Api(tags = {"Resources"}, description = "REST APIs for Resources Menu")
public class DatasourceController {

    private static final Logger logger = LoggerFactory.getLogger(DatasourceController.class);

    @Autowired
    private DomainService domainService;

    @Autowired
    private AppServerService appServerService;

    @Autowired
    private DatasourceService datasourceService;

    // Used only by the agent-side connection test, to push the DATASOURCE_TEST command to the
    // queue of the host that runs the target server.
    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    // Resolves a host id to its WebSocket session id and builds the message headers for that
    // session; a null session id means the agent for that host has no open session.
    @Autowired
    private WasupSessionListener sessionListener;

    // Turns a History whose status is still "Running" into its settled result; every write
    // endpoint routes through it before checking for "Failed".
    @Autowired
    private HistoryResultHelper historyResultHelper;

    // Chooses the source list by which query parameters are present. domainId alone gives every
    // datasource on that domain's servers, deduplicated by id. appServerId alone gives that
    // server's datasources. Both together give their intersection. Neither, or showAll=Y, gives
    // the full list from the service. Each result then has its server list pruned by permission
    // and, when domainId is given, by domain.
    @ApiOperation(value = "데이터소스 목록 조회", notes = "데이터소스 목록을 조회한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "domainId", value = "Domain Id", required = false, dataType = "long", paramType = "query"),
            @ApiImplicitParam(name = "appServerId", value = "Application Server Id", required = false, dataType = "long", paramType = "query"),
            @ApiImplicitParam(name = "showAll", value = "Show All Datasources", required = false, dataType = "string", paramType = "query", defaultValue = "N")
    })
    @RequestMapping(value = "/datasource", method = RequestMethod.GET)
    public WasupMessage getDataSourceList(@RequestParam(required = false) Long domainId,
                                          @RequestParam(required = false) Long appServerId,
                                          @RequestParam(required = false) String showAll,
                                          @ApiIgnore @PageableDefault(size = Integer.MAX_VALUE) Pageable pageable) {

        WasupMessage message = new WasupMessage();

        try {
            // Keyed by datasource id, so a datasource deployed to several servers of one domain
            // appears once; for example, datasource 7 on servers A and B yields a single entry.
            Map<Long, Datasource> datasourceMap = new HashMap<>();
            List<Datasource> datasourceList = new ArrayList<>();

            // showAll is compared case-insensitively, so "y" or "Y" skips both the domain and
            // server filters; any other value, null included, leaves them active.
            if (domainId != null && !"Y".equalsIgnoreCase(showAll)) {
                Domain domain = domainService.getDomain(domainId, false);

                if (domain != null) {
                    for (WebAppServer webAppServer : domain.getWebAppServer()) {
                        for(Datasource datasource : webAppServer.getDatasources()) {
                            datasourceMap.put(datasource.getId(), datasource);
                        }
                    }
                } else {
                    // The code is set before throwing because the catch block only changes status
                    // and message, so the 404 survives into the response.
                    message.setCode(404);
                    throw new WasupException("Domain not exists.");
                }

                // When appServerId is also present, this list stays empty and the server block
                // below fills it; the map then serves only as a membership lookup.
                if(appServerId == null){
                    datasourceList = new ArrayList<>(datasourceMap.values());
                }
            }

            if (appServerId != null && !"Y".equalsIgnoreCase(showAll)) {
                WebAppServer webAppServer = appServerService.getAppServer(appServerId, false);
                if(webAppServer != null){
                    for (Datasource datasource : webAppServer.getDatasources()) {
                        // With both ids given, a server datasource is kept only if the domain map
                        // holds the same id; for example, domain datasources {1, 2} and server
                        // datasources {2, 3} give [2].
                        if(domainId != null){
                            if(datasourceMap.get(datasource.getId()) != null) {
                                datasourceList.add(datasource);
                            }
                        } else {
                            datasourceList.add(datasource);
                        }
                    }
                } else {
                    message.setCode(404);
                    throw new WasupException("Web application server not exists.");
                }
            }

            // Also runs when showAll is Y and ids were given, replacing whatever the filters above
            // built; the domain-based pruning below still applies in that case.
            if ((domainId == null && appServerId == null) || "Y".equalsIgnoreCase(showAll)) {
                datasourceList = datasourceService.getDatasourceList();
            }

            // Edits each datasource's server collection in place through its iterator, so the
            // returned data shows only the servers the caller may see.
            for (Datasource datasource : datasourceList) {

                if (!StringUtils.isEmpty(datasource.getPassword())) {
                    datasource.setPassword(datasource.getPassword());
                }

                // 읽기 권한이 없거나 다른 도메인에 속한 서버는 목록에서 제외
                Iterator<WebAppServer> iterator = datasource.getWebAppServers().iterator();
                while (iterator.hasNext()) {
                    WebAppServer webAppServer = iterator.next();
                    // The read-permission check is keyed by the server's domain id. It runs for
                    // every listing mode, showAll included, so a datasource can come back with an
                    // empty server list.
                    if (!WebUtil.hasReadPermission(webAppServer.getDomain().getId())) {
                        iterator.remove();
                    } else if (domainId != null) {
                        if(!webAppServer.getDomain().getId().equals(domainId))
                            iterator.remove();
                    }
                }
            }

            message.setStatus(Status.success);
            message.setData(datasourceList);

        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch datasource list.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT fetch datasource list. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Builds the Datasource from multipart form fields through data binding, with dbType converted
    // by the converter registered in initBinder, and requires a driver file part. Only callers
    // passing WebUtil.hasRole(1L) proceed; others get code 403.
    @ApiOperation(value = "신규 데이터소스 생성", notes = "신규 데이터소스 생성한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dbType", value = "DB Type", required = true, dataType = "string", paramType = "formData"),
            @ApiImplicitParam(name = "name", value = "Datasource Name", required = true, dataType = "string", paramType = "formData"),
            @ApiImplicitParam(name = "description", value = "Description", required = false, dataType = "string", paramType = "formData"),
            @ApiImplicitParam(name = "jndiName", value = "JNDI Name", required = true, dataType = "string", paramType = "formData"),
            @ApiImplicitParam(name = "username", value = "Username", required = true, dataType = "string", paramType = "form"),
            @ApiImplicitParam(name = "password", value = "Password", required = true, dataType = "string", paramType = "formData"),
            @ApiImplicitParam(name = "jdbcUrl", value = "Connection URL", required = true, dataType = "string", paramType = "formData"),
            @ApiImplicitParam(name = "driverClassName", value = "Driver Class Name", required = true, dataType = "string", paramType = "formData"),
            @ApiImplicitParam(name = "initialSize", value = "Initial Size", required = true, dataType = "int", paramType = "formData"),
            @ApiImplicitParam(name = "maxTotal", value = "max Total Size", required = true, dataType = "int", paramType = "formData"),
            @ApiImplicitParam(name = "maxIdle", value = "max Idle Size", required = true, dataType = "int", paramType = "formData"),
            @ApiImplicitParam(name = "minIdle", value = "min Idle Size", required = true, dataType = "int", paramType = "formData"),
            @ApiImplicitParam(name = "maxWait", value = "max Wait Time (ms)", required = true, dataType = "int", paramType = "formData"),
    })
    @RequestMapping(value = "/datasource", method = RequestMethod.POST, consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public WasupMessage createDatasource(@ApiIgnore WasupMessage message,
                                         @ApiIgnore Datasource datasource,
                                         @ApiParam(name = "driverFile", value = "Select the file to Upload", required = true) @RequestPart("driverFile") MultipartFile driverFile) {
        try {
            if (WebUtil.hasRole(1L)) {

                if (!StringUtils.isEmpty(datasource.getPassword())) {
                    datasource.setPassword(datasource.getPassword());
                }

                // Creator and last updater are both set to the current user's id, since a new
                // record has no earlier editor.
                datasource.setCreateUser(WebUtil.getId());
                datasource.setUpdateUser(WebUtil.getId());

                // URL 체크
                datasource.setJdbcUrl(datasource.getJdbcUrl().replaceAll("&(?!amp;)", "&amp;"));
                datasource.getValidationQuery();

                // Before this call, jdbcUrl had every "&" not already followed by "amp;" rewritten
                // to "&amp;". For example, a=1&b=2 becomes a=1&amp;b=2, while a=1&amp;b=2 stays
                // unchanged, so escaping never doubles.
                History history = datasourceService.createDatasource(datasource, driverFile);
                // A "Running" history is resolved first, then the possibly refreshed history is
                // checked for "Failed". Any other status code counts as success. A null status
                // code would throw NullPointerException, which this catch block does not handle.
                if (history.getStatusCode().equals("Running")) {
                    history = historyResultHelper.getHistoryResult(history.getId());
                }
                if (history.getStatusCode().equals("Failed")) {
                    // The history's own message becomes the reason text in the fail envelope,
                    // after the "Can NOT insert datasource" prefix.
                    throw new WasupException(history.getMessage());
                }

                message.setStatus(Status.success);
                message.setData(history);

            } else {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to create datasource.");
            }
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while insert datasource.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT insert datasource. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Filters the datasource's servers by read permission only, not by domain. A missing
    // datasource yields code 404.
    @ApiOperation(value = "데이터소스 상세정보 조회", notes = "데이터소스 상세정보를 조회한다.")
    @RequestMapping(value = "/datasource/{id}", method = RequestMethod.GET)
    public WasupMessage getDatasourceDetail(@ApiIgnore WasupMessage message,
                                            @PathVariable long id) {
        try {
            Datasource datasource = datasourceService.getDatasource(id);

            if (datasource != null) {
                // 읽기 권한이 없는 서버는 제외
                Iterator<WebAppServer> iterator = datasource.getWebAppServers().iterator();
                while (iterator.hasNext()) {
                    WebAppServer webAppServer = iterator.next();
                    if (!WebUtil.hasReadPermission(webAppServer.getDomain().getId())) {
                        iterator.remove();
                    }
                }

                if (!StringUtils.isEmpty(datasource.getPassword())) {
                    datasource.setPassword(datasource.getPassword());
                }

                message.setStatus(Status.success);
                message.setData(datasource);
            } else {
                message.setCode(404);
                throw new WasupException("Datasource does not exists.");
            }
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch datasource.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT fetch datasource. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Delegates the whole test to DatasourceService; success means connectionTest returned without
    // throwing WasupException, and the reason text comes from that exception otherwise.
    @ApiOperation(value = "데이터소스 connection Test", notes = "데어터소스 Connection을 테스트한다.")
    @RequestMapping(value = "/datasource/{id}/test", method = RequestMethod.GET)
    public WasupMessage connectionTest(@ApiIgnore WasupMessage message,
                                       @PathVariable long id) {
        try {
            datasourceService.connectionTest(id);

            message.setStatus(Status.success);
            message.setMessage("JDBC Connection is OK.");
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while doing connection test.", e);
            message.setStatus(Status.fail);
            message.setMessage("JDBC Connection is NOT OK. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Tests a datasource from one specific server's host, through its agent. The datasource must
    // exist and the server must exist and have that datasource deployed. The command is then sent
    // to the host's WebSocket session, and the handler polls for the agent's answer under a fresh
    // UUID.
    @ApiOperation(value = "데이터소스 connection Test", notes = "데이터소스 Connection을 테스트한다.")
    @RequestMapping(value = "/datasource/{datasourceId}/test/{appServerId}", method = RequestMethod.GET)
    public WasupMessage connectionTest(@ApiIgnore WasupMessage message,
                                       @PathVariable long datasourceId,
                                       @PathVariable long appServerId) {
        try {
            Datasource datasource = datasourceService.getDatasource(datasourceId);

            if (datasource != null) {
                // 웹 어플리케이션 서버 정보 획득
                WebAppServer webAppServer = appServerService.getAppServer(appServerId, false);
                if (webAppServer == null) {
                    throw new WasupException("Web Application Server not exists.");
                }

                // 검색된 웹 어플리케이션 서버에서 대상 데이터소스가 배포되어 있는지 확인
                if (!webAppServer.getDatasources().stream().anyMatch(d -> d.getId().equals(datasource.getId()))) {
                    throw new WasupException(datasource.getName() + " NOT deployed to " + webAppServer.getName());
                }

                // Find Session ID by HOST ID
                String sessionId = sessionListener.findSessionId(webAppServer.getHost().getId());

                if (sessionId != null) {
                    // Request Command
                    HashMap<String, Object> dataMap = new HashMap<>();
                    dataMap.put("command", "DATASOURCE_TEST");
                    dataMap.put("path", webAppServer.getInstallPath());
                    dataMap.put("datasource", datasource);

                    // The random UUID is the correlation key. It is stored as the response's
                    // message text, and the polling loop below reads it back from there until the
                    // final result text replaces it.
                    String uuid = UUID.randomUUID().toString();

                    // The response and the agent command carry the same status, code and UUID, so
                    // the reply the agent files under that UUID can be matched to this request.
                    message.setStatus(Status.success);
                    message.setCode(8);
                    message.setMessage(uuid);
                    message.setData(dataMap);

                    // A copy of dataMap is made so the decrypted password lands only in the
                    // command sent to the agent; the response's dataMap stays without that key.
                    HashMap<String, Object> commandMap = new HashMap<>(dataMap);
                    // Test 용으로 사용하는 명령에 한하여 데이터소스 패스워드 복호화 추가
                    commandMap.put("datasourcePassword", GeneralCipherUtil.decrypt(datasource.getPassword()));

                    WasupMessage command = new WasupMessage();
                    command.setStatus(Status.success);
                    command.setCode(8);
                    command.setMessage(uuid);
                    command.setData(commandMap);

                    // Sent as a user destination addressed by session id, on the queue path that
                    // ends with the host id, with headers built for that session.
                    simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + webAppServer.getHost().getId(), command, sessionListener.createHeaders(sessionId));
                } else {
                    // WebSocket Session not exists.
                    message.setData("Unknown");
                    // Data is set to "Unknown" before throwing; the catch block changes only
                    // status, message and possibly code, so that data value reaches the client.
                    throw new WasupException("(" + webAppServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
                }

                // 결과 처리
                WasupMessage result = null;

                // The loop checks for a result up to 21 times and sleeps 200 ms after each of the
                // first 20 misses. The comparison uses the counter's value before the increment:
                // misses one to twenty see 0 through 19 and wait, and the twenty-first sees 20 and
                // throws. The total wait is about 4 seconds.
                int cnt = 0;
                int maxCnt = 20;

                while (true) {
                    // message.getMessage() still holds the UUID at this point, because nothing has
                    // overwritten the message text since it was set.
                    result = CommandResultHelper.getResult(message.getMessage());

                    if (result != null) {
                        break;
                    } else {
                        if (cnt++ >= maxCnt) {
                            throw new WasupException("Timeout while connecting to agent.");
                        }

                        Thread.sleep(200);
                    }
                }

                // Only the status is taken from the agent's reply. The response message is then
                // replaced by the reply's data as text, so the UUID is no longer returned. A null
                // reply data would throw here and be caught below.
                if (result.getStatus().equals(Status.success)) {
                    message.setStatus(Status.success);
                } else {
                    message.setStatus(Status.fail);
                }

                message.setMessage(result.getData().toString());
            } else {
                message.setCode(404);
                throw new WasupException("Datasource does not exists.");
            }
        } catch (Exception e) {
            logger.warn("Unhandled exception occurred while test the datasource. [Reason] : {}", e.getMessage());
            message.setStatus(Status.fail);

            if (e instanceof NoPermissionException) {
                message.setCode(403);
            }

            message.setMessage("Can NOT test the datasource. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Password is optional here. When the form sends none or an empty one, the stored value from
    // the original record is carried over, so editing other fields keeps the existing credential.
    // The driver file is optional too.
    @ApiOperation(value = "데이터소스 수정", notes = "데이터소스를 수정한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dbType", value = "DB Type", required = true, dataType = "string", paramType = "formData"),
            @ApiImplicitParam(name = "name", value = "Datasource Name", required = true, dataType = "string", paramType = "formData"),
            @ApiImplicitParam(name = "description", value = "Description", required = false, dataType = "string", paramType = "formData"),
            @ApiImplicitParam(name = "jndiName", value = "JNDI Name", required = true, dataType = "string", paramType = "formData"),
            @ApiImplicitParam(name = "username", value = "Username", required = true, dataType = "string", paramType = "form"),
            @ApiImplicitParam(name = "password", value = "Password", required = false, dataType = "string", paramType = "formData"),
            @ApiImplicitParam(name = "jdbcUrl", value = "Connection URL", required = true, dataType = "string", paramType = "formData"),
            @ApiImplicitParam(name = "driverClassName", value = "Driver Class Name", required = true, dataType = "string", paramType = "formData"),
            @ApiImplicitParam(name = "initialSize", value = "Initial Size", required = true, dataType = "int", paramType = "formData"),
            @ApiImplicitParam(name = "maxTotal", value = "max Total Size", required = true, dataType = "int", paramType = "formData"),
            @ApiImplicitParam(name = "maxIdle", value = "max Idle Size", required = true, dataType = "int", paramType = "formData"),
            @ApiImplicitParam(name = "minIdle", value = "min Idle Size", required = true, dataType = "int", paramType = "formData"),
            @ApiImplicitParam(name = "maxWait", value = "max Wait Time (ms)", required = true, dataType = "int", paramType = "formData"),
    })
    @RequestMapping(value = "/datasource/{id}/edit", method = RequestMethod.POST, consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public WasupMessage editDatasource(@ApiIgnore WasupMessage message,
                                       @PathVariable Long id,
                                       @ApiIgnore Datasource newDatasource,
                                       @ApiParam(name = "driverFile", value = "Select the file to Upload", required = false) @RequestPart(value = "driverFile", required = false) MultipartFile driverFile) {
        try {
            if (WebUtil.hasRole(1L)) {

                // A missing record yields code 404 before any form value is used.
                Datasource originDatasource = datasourceService.getDatasource(id);

                if (originDatasource != null) {
                    // 패스워드가 없으면 기존 패스워드를 복사함.
                    if (StringUtils.isEmpty(newDatasource.getPassword())) {
                        newDatasource.setPassword(originDatasource.getPassword());
                    }
                    // URL 체크
                    newDatasource.setJdbcUrl(newDatasource.getJdbcUrl().replaceAll("&(?!amp;)", "&amp;"));

                    // jdbcUrl was escaped the same way as on create. The service receives both the
                    // stored and the submitted datasource. Create and update users are not set on
                    // this path, unlike create and clone.
                    History history = datasourceService.modifyDatasource(originDatasource, newDatasource, driverFile);
                    if (history.getStatusCode().equals("Running")) {
                        history = historyResultHelper.getHistoryResult(history.getId());
                    }
                    if (history.getStatusCode().equals("Failed")) {
                        throw new WasupException(history.getMessage());
                    }

                    message.setStatus(Status.success);
                    message.setData(history);

                } else {
                    message.setCode(404);
                    throw new WasupException("Datasource does not exists.");
                }
            } else {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to edit datasource.");
            }
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while update datasource.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT update datasource. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Takes an optional comma-separated list of server ids and hands it with the datasource to
    // registerAppServers, which handles deploying to and removing from servers.
    @ApiOperation(value = "특정 데이터소스를 사용하는 웹 애플리케이션 서버 배포/삭제", notes = "특정 데이터소스를 사용하는 웹 애플리케이션 서버를 배포/삭제한다.")
    @RequestMapping(value = "/datasource/{id}/deploy", method = RequestMethod.PUT)
    public WasupMessage registerDatasources(@ApiIgnore WasupMessage message,
                                            @PathVariable Long id,
                                            @RequestParam(required = false) String appServerIds) {
        try {
            if (WebUtil.hasRole(1L)) {

                // 1. 데이터스소스 조회
                Datasource datasource = datasourceService.getDatasource(id);

                if (datasource != null) {

                    // 2. 데이터스소스 설정 Service 실행
                    List<Long> serverIds = null;

                    // Null or empty appServerIds leaves serverIds null, and null is what the
                    // service receives. Otherwise "3,5" parses to [3, 5]. A blank or non-numeric
                    // piece, such as "3, 5" with its space, makes Long.parseLong throw
                    // NumberFormatException.
                    if (!StringUtils.isEmpty(appServerIds)) {
                        serverIds = Arrays.stream(appServerIds.split(","))
                                .map(Long::parseLong)
                                .collect(Collectors.toList());
                    }

                    History history = datasourceService.registerAppServers(datasource, serverIds);
                    if (history.getStatusCode().equals("Running")) {
                        history = historyResultHelper.getHistoryResult(history.getId());
                    }
                    if (history.getStatusCode().equals("Failed")) {
                        throw new WasupException(history.getMessage());
                    }

                    message.setStatus(Status.success);
                    message.setData(history);
                } else {
                    message.setCode(404);
                    throw new WasupException("Datasource does not exists.");
                }
            } else {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to datasource.");
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while register web application server and datasource.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT register web application server and datasource. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Deletion is refused while any server still uses the datasource. A missing datasource yields
    // 404, and a caller without the role gets 403.
    @ApiOperation(value = "데이터소스 삭제", notes = "데이터소스를 삭제한다.")
    @RequestMapping(value = "/datasource/{id}", method = RequestMethod.DELETE)
    public WasupMessage removeDatasource(@ApiIgnore WasupMessage message,
                                         @PathVariable Long id) {
        try {
            if (WebUtil.hasRole(1L)) {

                Datasource datasource = datasourceService.getDatasource(id);

                if (datasource != null) {
                    // 데이터소스를 사용하는 어플리케이션 서버가 있는지 확인한다.
                    if (datasource.getWebAppServers().size() > 0) {
                        throw new WasupException("This datasource still used by the web application server(s).");
                    } else {
                        // Reached only for a datasource with zero servers; the returned history
                        // goes through the same Running and Failed handling as the other write
                        // endpoints.
                        History history = datasourceService.removeDatasource(datasource);
                        if (history.getStatusCode().equals("Running")) {
                            history = historyResultHelper.getHistoryResult(history.getId());
                        }
                        if (history.getStatusCode().equals("Failed")) {
                            throw new WasupException(history.getMessage());
                        }

                        message.setStatus(Status.success);
                        message.setData(history);
                    }
                } else {
                    message.setCode(404);
                    throw new WasupException("Datasource does not exists.");
                }
            } else {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to remove datasource.");
            }
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while delete datasource.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT delete a datasource. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Creates a new datasource from submitted form fields plus the stored original, and passes
    // both with an optional driver file to cloneDatasource.
    @ApiOperation(value = "데이터소스 복제", notes = "선택된 특정 데이터소스를 복제한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dbType", value = "DB Type", required = true, dataType = "string", paramType = "formData"),
            @ApiImplicitParam(name = "name", value = "Datasource Name", required = true, dataType = "string", paramType = "formData"),
            @ApiImplicitParam(name = "description", value = "Description", required = false, dataType = "string", paramType = "formData"),
            @ApiImplicitParam(name = "jndiName", value = "JNDI Name", required = true, dataType = "string", paramType = "formData"),
            @ApiImplicitParam(name = "username", value = "Username", required = true, dataType = "string", paramType = "form"),
            @ApiImplicitParam(name = "password", value = "Password", required = true, dataType = "string", paramType = "formData"),
            @ApiImplicitParam(name = "jdbcUrl", value = "Connection URL", required = true, dataType = "string", paramType = "formData"),
            @ApiImplicitParam(name = "driverClassName", value = "Driver Class Name", required = true, dataType = "string", paramType = "formData"),
            @ApiImplicitParam(name = "initialSize", value = "Initial Size", required = true, dataType = "int", paramType = "formData"),
            @ApiImplicitParam(name = "maxTotal", value = "max Total Size", required = true, dataType = "int", paramType = "formData"),
            @ApiImplicitParam(name = "maxIdle", value = "max Idle Size", required = true, dataType = "int", paramType = "formData"),
            @ApiImplicitParam(name = "minIdle", value = "min Idle Size", required = true, dataType = "int", paramType = "formData"),
            @ApiImplicitParam(name = "maxWait", value = "max Wait Time (ms)", required = true, dataType = "int", paramType = "formData"),
    })
    @RequestMapping(value = "/datasource/{id}/clone", method = RequestMethod.POST, consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public WasupMessage cloneDatasource(@ApiIgnore WasupMessage message,
                                        @PathVariable Long id,
                                        @ApiIgnore Datasource newDatasource,
                                        @ApiParam(name = "driverFile", value = "Select the file to Upload", required = false) @RequestPart(value = "driverFile", required = false) MultipartFile driverFile) {
        try {
            if (WebUtil.hasRole(1L)) {

                // A missing original yields code 404; the submitted form data is not used in that
                // case.
                Datasource originDatasource = datasourceService.getDatasource(id);

                if (originDatasource != null) {
                    if (!StringUtils.isEmpty(newDatasource.getPassword())) {
                        newDatasource.setPassword(newDatasource.getPassword());
                    }

                    // Like create, both creator and updater are the current user, because the
                    // clone is a new record.
                    newDatasource.setCreateUser(WebUtil.getId());
                    newDatasource.setUpdateUser(WebUtil.getId());

                    // URL 체크
                    newDatasource.setJdbcUrl(newDatasource.getJdbcUrl().replaceAll("&(?!amp;)", "&amp;"));

                    // Validation Query 복사
                    newDatasource.setValidationQuery(originDatasource.getValidationQuery());

                    // Before this call, the validation query was overwritten with the original's,
                    // so any value bound from the form is discarded; the JDBC URL was escaped as
                    // on create.
                    History history = datasourceService.cloneDatasource(originDatasource, newDatasource, driverFile);
                    if (history.getStatusCode().equals("Running")) {
                        history = historyResultHelper.getHistoryResult(history.getId());
                    }
                    if (history.getStatusCode().equals("Failed")) {
                        throw new WasupException(history.getMessage());
                    }

                    message.setStatus(Status.success);
                    message.setData(history);
                } else {
                    message.setCode(404);
                    throw new WasupException("Datasource does not exists.");
                }
            } else {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to clone datasource.");
            }
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while clone datasource.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT clone datasource. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Needs no permission check. It returns every DBType constant in declaration order, each
    // wrapped in an EnumValue.
    @ApiOperation(value = "DB Type 목록 조회", notes = "DB Type 목록을 조회한다.")
    @RequestMapping(value = "/datasource/type", method = RequestMethod.GET)
    public WasupMessage getDBType(@ApiIgnore WasupMessage message) {
        message.setStatus(Status.success);
        message.setData(Arrays.stream(DBType.class.getEnumConstants())
                .map(EnumValue::new)
                .collect(Collectors.toList()));

        return message;
    }

    /**
     * Enum 객체 Binder
     */
    @InitBinder
    public void initBinder(WebDataBinder binder) {
        // Applies to every request this controller binds. It lets the dbType form field convert
        // into the DBType property when create, edit and clone build a Datasource from the form.
        binder.registerCustomEditor(DBType.class, new DBTypeConverter());
    }
}
