/*
 * Exposes REST endpoints under /api/servers/app that list, inspect, create, update, bulk-update,
 * delete, start, stop, kill and restart application servers, check their status, open a log view,
 * and deploy or undeploy datasources and applications on them. Each endpoint loads records through
 * the injected services, validates them, and finds the WebSocket session of the agent on the
 * server's host through WasupSessionListener. Long-running changes return a History that is
 * re-read through HistoryResultHelper while its status code is "Running". The status and log-view
 * endpoints instead push a command to the agent's user queue with SimpMessagingTemplate and poll
 * CommandResultHelper by a random UUID until a reply arrives or about four seconds pass. Every
 * endpoint reports errors inside a WasupMessage rather than by HTTP status, using code 403 for
 * NoPermissionException.
 */
package com.cynotor.wasup.api.controller;

import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.controller.helper.HistoryResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.service.AppServerService;
import com.cynotor.wasup.api.service.ClusterService;
import com.cynotor.wasup.api.service.DomainService;
import com.cynotor.wasup.api.service.EngineService;
import com.cynotor.wasup.api.service.HostService;
import com.cynotor.wasup.api.service.ScouterServerService;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.domain.Domain;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.ScouterServer;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.domain.WebAppServerAlarm;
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
 * <pre>
 * 애플리케이션 서버 관리 컨트롤러 클래스.
 * </pre>
 *
 */
@RestController
@RequestMapping(value = "/api/servers")
@Api(tags = {"Servers"}, description = "REST APIs for Servers Menu")
public class AppServerController {
	private static final Logger logger = LoggerFactory.getLogger(AppServerController.class);

	/**
	 * AppServerService 선언
	 */
	@Autowired
	private AppServerService appServerService;

	/**
	 * ClusterService 선언
	 */
	@Autowired
	private ClusterService clusterService;

	/**
	 * DomainService 선언
	 */
	@Autowired
	private DomainService domainService;

	/**
	 * HostService 선언
	 */
	@Autowired
	private HostService hostService;

	/**
	 * EngineService 선언
	 */
	@Autowired
	private EngineService engineService;

	/**
	 * ScouterServerService 선언
	 */
	@Autowired
	private ScouterServerService scouterServerService;

	/**
	 * History 조회 Task
	 */
	@Autowired
	private HistoryResultHelper historyResultHelper;

	/**
	 * Web Socket 서버 메시지 전송을 위한 객체
	 */
	@Autowired
	private SimpMessagingTemplate simpMessagingTemplate;

	/**
	 * WasupSessionListener 선언
	 */
	@Autowired
	private WasupSessionListener sessionListener;


	// Lists application servers, optionally filtered by domain, host and scouter server, and
	// returns them in the message data. The Pageable argument defaults to Integer.MAX_VALUE rows
	// but is not passed to the service. A missing filter id still becomes a Domain or Host
	// wrapping null, so the filter object always carries both references.
	@ApiOperation(value = "애플리케이션 서버 목록 조회",
					notes = "웹 애플리케이션 목록을 조회한다.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "domainId", value = "Domain Id", dataType = "long", paramType = "query"),
			@ApiImplicitParam(name = "hostId", value = "Host Id", dataType = "long", paramType = "query"),
			@ApiImplicitParam(name = "scouterServerId", value = "Scouter Server Id", dataType = "long", paramType = "query")
	})
	@RequestMapping(value = "/app", method = RequestMethod.GET)
	public WasupMessage getAppServerList(@RequestParam(required = false) Long domainId,
										 @RequestParam(required = false) Long hostId,
										 @RequestParam(required = false) Long scouterServerId,
										 @ApiIgnore @PageableDefault(size = Integer.MAX_VALUE) Pageable pageable) {
		WasupMessage message = new WasupMessage();

		WebAppServer webAppServer = new WebAppServer();

		webAppServer.setDomain(new Domain(domainId));
		webAppServer.setHost(new Host(hostId));

		try {
			List<WebAppServer> appServerList = appServerService.getAppServerList(webAppServer, scouterServerId);
			// The engine's name and version are copied onto each server so the response has them
			// as flat fields; a server whose engine is null would throw a NullPointerException
			// here, which this catch for WasupException does not handle.
			for (WebAppServer was : appServerList) {
				was.setEngineName(was.getEngine().getName());
				was.setEngineVersion(was.getEngine().getVersion());
			}

			message.setStatus(Status.success);
			message.setData(appServerList);

		} catch (WasupException e) {
			logger.error("Unhandled exception occurred while fetch web application server list.", e);

			message.setStatus(Status.fail);
			// Only a NoPermissionException sets code 403; any other WasupException leaves the code
			// untouched and only the status and text mark the failure.
			if (e instanceof NoPermissionException) {
				message.setCode(403);
			}
			message.setMessage("Can NOT fetch web application server list. [Reason] : " + e.getMessage());
		}

		return message;
	}

	// Returns one application server with its engine name and version filled in. The lookup passes
	// false as the second argument, as the status and log-view endpoints do, while the endpoints
	// that change a server pass true.
	@ApiOperation(value = "애플리케이션 서버 상세정보 조회",
					notes = "웹 애플리케이션 상세정보를 조회한다.")
	@RequestMapping(value = "/app/{id}", method = RequestMethod.GET)
	public WasupMessage getAppServerDetail(@ApiParam(name = "id", value = "Web App Server ID", required = true) @PathVariable Long id,
										   HttpServletRequest request) {
		WasupMessage message = new WasupMessage();

		try {
			WebAppServer webAppServer = appServerService.getAppServer(id, false);

			if (webAppServer == null) {
				// The 404 code is set before throwing because the catch block only overwrites the
				// status and text, so the code survives into the response.
				message.setCode(404);
				throw new WasupException("Web Application Server does not exists.");
			}

			webAppServer.setEngineName(webAppServer.getEngine().getName());
			webAppServer.setEngineVersion(webAppServer.getEngine().getVersion());

			message.setStatus(Status.success);
			message.setData(webAppServer);

		} catch (WasupException e) {
			logger.error("Unhandled exception occurred while fetch web application server.", e);

			message.setStatus(Status.fail);
			if (e instanceof NoPermissionException) {
				message.setCode(403);
			}
			message.setMessage("Can NOT fetch web application server. [Reason] : " + e.getMessage());
		}

		return message;
	}

	// Creates a new application server from the bound request fields and its heap alarm settings.
	// The steps run in a fixed order: role check, then domain, host and engine lookups, engine
	// type check, optional scouter server, agent session, install-directory check on the host, and
	// finally the service call. Any failure before the service call leaves nothing created.
	@ApiOperation(value = "신규 애플리케이션 서버 생성",
					notes = "신규 애플리케이션 서버를 생성한다.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "domainId", value = "Domain Id", required = true, dataType = "long", paramType = "query"),
			@ApiImplicitParam(name = "hostId", value = "Host Id", required = true, dataType = "long", paramType = "query"),
			@ApiImplicitParam(name = "engineId", value = "Engine Id", required = true, dataType = "long", paramType = "query"),
			@ApiImplicitParam(name = "javaHome", value = "Java Home", required = true, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "installPath", value = "Install Path", required = true, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "name", value = "Server Name", required = true, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "description", value = "Server Description", required = false, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "portOffset", value = "Port Offset", required = false, dataType = "int", paramType = "query", defaultValue = "0"),
			@ApiImplicitParam(name = "httpPort", value = "HTTP Port", required = true, dataType = "int", paramType = "query", defaultValue = "8080"),
			@ApiImplicitParam(name = "ajpPort", value = "AJP Port", required = true, dataType = "int", paramType = "query", defaultValue = "8009"),
			@ApiImplicitParam(name = "rmiPort", value = "RMI Port", required = true, dataType = "int", paramType = "query", defaultValue = "9999"),
			@ApiImplicitParam(name = "shutdownPort", value = "Shutdown Port", required = true, dataType = "int", paramType = "query", defaultValue = "8005"),
			@ApiImplicitParam(name = "monitoringYn", value = "Enable Monitoring (Y / N)", required = true, dataType = "string", paramType = "query", defaultValue = "Y"),
			@ApiImplicitParam(name = "sessionTimeout", value = "Session Timeout", required = true, dataType = "int", paramType = "query", defaultValue = "30"),
			@ApiImplicitParam(name = "runUser", value = "Run User", required = true, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "jvmOptions", value = "Java Options", required = false, dataType = "string", paramType = "query", defaultValue = "-Xms1024m -Xmx1024m -XX:MetaspaceSize=256m -XX:MaxMetaspaceSize=256m"),
			@ApiImplicitParam(name = "scouterServerId", value = "Scouter Server ID", required = false, dataType = "long", paramType = "query"),
			@ApiImplicitParam(name = "heapCritical", value = "Heap Critical Threshold", required = true, dataType = "int", paramType = "query", defaultValue = "90"),
			@ApiImplicitParam(name = "heapWarning", value = "Heap Warning Threshold", required = true, dataType = "int", paramType = "query", defaultValue = "70"),
			@ApiImplicitParam(name = "heapAlarmYn", value = "Heap Alarm Enabled", required = true, dataType = "string", paramType = "query", defaultValue = "Y")
	})
	@RequestMapping(value = "/app", method = RequestMethod.POST)
	public WasupMessage createAppServer(@ApiIgnore WebAppServer webAppServer,
										@ApiIgnore WebAppServerAlarm webAppServerAlarm,
										@RequestParam Long domainId,
										@RequestParam Long hostId,
										@RequestParam Long engineId,
										@RequestParam(required = false) Long scouterServerId) {
		WasupMessage message = new WasupMessage();

		try {
			// Creation is refused unless WebUtil.hasRole(1L) holds; the 403 code set here is set
			// again by the catch block because the exception is a NoPermissionException.
			if (!WebUtil.hasRole(1L)) {
				message.setCode(403);
				throw new NoPermissionException("You don’t have permission to create server.");
			}

			Domain domain = domainService.getDomain(domainId, true);
			if (domain == null) {
				throw new WasupException("Domain does not exists.");
			}

			// Host 조회
			Host host = hostService.getHost(hostId);
			if (host == null) {
				throw new WasupException("Host does not exists.");
			}

			// Engine 조회
			Engine engine = engineService.getEngine(engineId);
			if (engine == null) {
				throw new WasupException("Engine does not exists.");
			}

			// Engine Category, Type이 맞지 않은 경우
			if (!EngineCategory.ENGINE.equals(engine.getCategory()) || !EngineType.WAS.equals(engine.getType())) {
				throw new WasupException(engine.getName() + "(" + engine.getVersion() + ") is not an application server type.");
			}

			ScouterServer scouterServer = null;
			// The scouter server is optional; when the id is absent the scouter reference bound
			// from the request is left as is.
			if (scouterServerId != null) {
				// ScouterServer 조회
				scouterServer = scouterServerService.getScouterServer(scouterServerId);

				if (scouterServer == null) {
					throw new WasupException("ScouterServer does not exists.");
				}

				webAppServer.setScouterServer(scouterServer);
			}

			// The agent session is resolved before any change so that a host without a connected
			// agent fails early with its IP address in the message.
			String sessionId = sessionListener.findSessionId(host.getId());

			if (sessionId == null) {
				throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
			}

			// When checkDirectory returns false nothing is created, no status is set here, and the
			// message is returned with only its default values.
			if (hostService.checkDirectory(host, webAppServer.getInstallPath())) {
				// The alarm and the server reference each other, so the alarm is linked to the
				// server before the server is given the alarm.
				webAppServerAlarm.setWebAppServer(webAppServer);
				webAppServer.setAlarm(webAppServerAlarm);
				webAppServer.setDomain(domain);
				webAppServer.setHost(host);
				webAppServer.setEngine(engine);
				// The Hot Rod server list comes from the cluster of the resolved domain; a domain
				// without a cluster makes getCluster() null and the call fails into the catch
				// block.
				webAppServer.setHotrodServerList(clusterService.getHotrodServerList(domain.getCluster().getId()));

				History history = appServerService.createAppServer(webAppServer, sessionId);

				// A "Running" history is replaced by the result HistoryResultHelper reads for the
				// same id, so the following "Failed" check sees a later state.
				if (history.getStatusCode().equals("Running")) {
					history = historyResultHelper.getHistoryResult(history.getId());
				}

				// A failed history is turned into an exception so that its message reaches the
				// client through the common catch block instead of being returned as data.
				if (history.getStatusCode().equals("Failed")) {
					throw new WasupException(history.getMessage());
				}

				message.setStatus(Status.success);
				message.setData(history);
			}

		} catch (Exception e) {
            // This catch takes every Exception, so runtime errors such as NullPointerException are
            // also reported as a failed message instead of propagating.
            logger.error("Unhandled exception occurred while install an application server.", e);

			message.setStatus(Status.fail);
			if (e instanceof NoPermissionException) {
				message.setCode(403);
			}
			message.setMessage("Can NOT install an application server. [Reason] : " + e.getMessage());
		}

		return message;
	}

	// Updates one application server from the bound request fields. Unlike creation it performs no
	// role check and no install-directory check, and the domain is always taken from the stored
	// server rather than from the request.
	@ApiOperation(value = "애플리케이션 서버 수정",
					notes = "애플리케이션 서버를 수정한다.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "hostId", value = "Host Id", required = true, dataType = "long", paramType = "query"),
			@ApiImplicitParam(name = "engineId", value = "Engine Id", required = true, dataType = "long", paramType = "query"),
			@ApiImplicitParam(name = "javaHome", value = "Java Home", required = true, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "installPath", value = "Install Path", required = true, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "name", value = "Server Name", required = true, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "description", value = "Server Description", required = false, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "portOffset", value = "Port Offset", required = false, dataType = "int", paramType = "query", defaultValue = "0"),
			@ApiImplicitParam(name = "httpPort", value = "HTTP Port", required = true, dataType = "int", paramType = "query", defaultValue = "8080"),
			@ApiImplicitParam(name = "ajpPort", value = "AJP Port", required = true, dataType = "int", paramType = "query", defaultValue = "8009"),
			@ApiImplicitParam(name = "rmiPort", value = "RMI Port", required = true, dataType = "int", paramType = "query", defaultValue = "9999"),
			@ApiImplicitParam(name = "shutdownPort", value = "Shutdown Port", required = true, dataType = "int", paramType = "query", defaultValue = "8005"),
			@ApiImplicitParam(name = "monitoringYn", value = "Enable Monitoring (Y / N)", required = true, dataType = "string", paramType = "query", defaultValue = "Y"),
			@ApiImplicitParam(name = "sessionTimeout", value = "Session Timeout", required = true, dataType = "int", paramType = "query", defaultValue = "30"),
			@ApiImplicitParam(name = "runUser", value = "Run User", required = true, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "jvmOptions", value = "Java Options", required = false, dataType = "string", paramType = "query", defaultValue = "-Xms1024m -Xmx1024m -XX:MetaspaceSize=256m -XX:MaxMetaspaceSize=256m"),
			@ApiImplicitParam(name = "scouterServerId", value = "Scouter Server ID", required = false, dataType = "long", paramType = "query"),
			@ApiImplicitParam(name = "heapCritical", value = "Heap Critical Threshold", required = true, dataType = "int", paramType = "query", defaultValue = "90"),
			@ApiImplicitParam(name = "heapWarning", value = "Heap Warning Threshold", required = true, dataType = "int", paramType = "query", defaultValue = "70"),
			@ApiImplicitParam(name = "heapAlarmYn", value = "Heap Alarm Enabled", required = true, dataType = "string", paramType = "query", defaultValue = "Y")
	})
	@RequestMapping(value = "/app/{id}", method = RequestMethod.PUT)
	public WasupMessage updateAppServer(@ApiIgnore WebAppServer webAppServer,
										@ApiIgnore WebAppServerAlarm webAppServerAlarm,
										@ApiParam(name = "id", value = "Web App Server ID", required = true) @PathVariable Long id,
										@RequestParam Long hostId,
										@RequestParam Long engineId,
										@RequestParam(required = false) Long scouterServerId) {
		WasupMessage message = new WasupMessage();

		try {
			// 호스트 조회
			Host host = hostService.getHost(hostId);
			// Each missing record sets code 404 before throwing, so the client can tell a lookup
			// miss from other failures, which leave the code unset.
			if (host == null) {
				message.setCode(404);
				throw new WasupException("Host does not exists.");
			}

			// 애플리케이션 서버 조회
			WebAppServer was = appServerService.getAppServer(id, true);
			if (was == null) {
				message.setCode(404);
				throw new WasupException("Application server does not exists.");
			}

			// Engine 조회
			Engine engine = engineService.getEngine(engineId);
			if (engine == null) {
				message.setCode(404);
				throw new WasupException("Engine does not exists.");
			}

			// Engine Category, Type이 맞지 않은 경우
			if (!EngineCategory.ENGINE.equals(engine.getCategory()) || !EngineType.WAS.equals(engine.getType())) {
				// The error text here shows the engine type, while the create endpoint shows the
				// version.
				throw new WasupException(engine.getName() + "(" + engine.getType() + ") is not a application server type.");
			}

			ScouterServer scouterServer = null;
			if (scouterServerId != null) {
				// ScouterServer 조회
				scouterServer = scouterServerService.getScouterServer(scouterServerId);

				if (scouterServer == null) {
					throw new WasupException("ScouterServer does not exists.");
				}

				webAppServer.setScouterServer(scouterServer);
			}

			String sessionId = sessionListener.findSessionId(host.getId());

			if (sessionId == null) {
				throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
			}

			// The request-bound object is sent to the service in full, so any field the request
			// leaves out is passed on as its unset value rather than merged with the stored one.
			webAppServer.setAlarm(webAppServerAlarm);
			webAppServer.setDomain(was.getDomain());
			webAppServer.setHost(host);
			webAppServer.setEngine(engine);
			webAppServer.setEngineName(engine.getName());
			webAppServer.setHotrodServerList(clusterService.getHotrodServerList(was.getDomain().getCluster().getId()));
			// The previous RMI port is kept on the object so the service receives both the old and
			// the new value.
			webAppServer.setBeforeRmiPort(was.getRmiPort());

			History history = appServerService.updateAppServer(webAppServer, sessionId);

			if (history.getStatusCode().equals("Running")) {
				history = historyResultHelper.getHistoryResult(history.getId());
			}

			if (history.getStatusCode().equals("Failed")) {
				throw new WasupException(history.getMessage());
			}

			message.setStatus(Status.success);
			message.setData(history);


		} catch (Exception e) {
            logger.error("Unhandled exception occurred while update an application server.", e);

			message.setStatus(Status.fail);
			if (e instanceof NoPermissionException) {
				message.setCode(403);
			}
			message.setMessage("Can NOT update an application server. [Reason] : " + e.getMessage());
		}

		return message;
	}

	// Applies the same partial change to several application servers given as a comma-separated id
	// list. Fields sent as zero, null or empty leave the stored value unchanged, so only the
	// supplied settings are merged into each stored record. Servers are processed in list order
	// and any thrown error stops the loop, leaving earlier servers already updated.
	@ApiOperation(value = "애플리케이션 서버 Bulk 수정",
					notes = "애플리케이션 서버를 Bulk 수정한다.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "appServerIds", value = "Web App Server Id", required = true, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "engineId", value = "Engine Id", required = false, dataType = "long", paramType = "query"),
			@ApiImplicitParam(name = "javaHome", value = "Java Home", required = false, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "description", value = "Server Description", required = false, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "portOffset", value = "Port Offset", required = false, dataType = "int", paramType = "query"),
			@ApiImplicitParam(name = "httpPort", value = "HTTP Port", required = false, dataType = "int", paramType = "query"),
			@ApiImplicitParam(name = "ajpPort", value = "AJP Port", required = false, dataType = "int", paramType = "query"),
			@ApiImplicitParam(name = "rmiPort", value = "RMI Port", required = false, dataType = "int", paramType = "query"),
			@ApiImplicitParam(name = "shutdownPort", value = "Shutdown Port", required = false, dataType = "int", paramType = "query"),
			@ApiImplicitParam(name = "monitoringYn", value = "Enable Monitoring (Y / N)", required = false, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "sessionTimeout", value = "Session Timeout", required = false, dataType = "int", paramType = "query"),
			@ApiImplicitParam(name = "runUser", value = "Run User", required = false, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "jvmOptions", value = "Java Options", required = false, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "scouterServerId", value = "Scouter Server ID", required = false, dataType = "long", paramType = "query"),
			@ApiImplicitParam(name = "heapCritical", value = "Heap Critical Threshold", required = false, dataType = "int", paramType = "query"),
			@ApiImplicitParam(name = "heapWarning", value = "Heap Warning Threshold", required = false, dataType = "int", paramType = "query"),
			@ApiImplicitParam(name = "heapAlarmYn", value = "Heap Alarm Enabled", required = false, dataType = "string", paramType = "query")
	})
	@RequestMapping(value = "/app/bulk/edit", method = RequestMethod.PUT)
	public WasupMessage updateBulkAppServer(@ApiIgnore WasupMessage message,
											@ApiIgnore WebAppServer webAppServer,
											@ApiIgnore WebAppServerAlarm webAppServerAlarm,
											@RequestParam String appServerIds,
											@RequestParam(required = false) Long engineId,
											@RequestParam(required = false) Long scouterServerId) {
		try {
			// 웹 애플리케이션 서버 Id를 콤마로 분해하여 List 생성
			List<Long> appIds = Arrays.stream(appServerIds.split(",")).map(Long::parseLong).collect(Collectors.toList());

			List<History> historyList = new ArrayList<>();

			// One UUID is generated per request and passed to every updateAppServer call in the
			// loop, so all updates of this request share it.
			String uuid = UUID.randomUUID().toString();

			for (Long appId : appIds) {
				WebAppServer was = appServerService.getAppServer(appId, true);

				// 웹 애플리케이션 서버가 없는 경우
				if (was == null) {
					message.setCode(404);
					throw new WasupException("Web application server does not exists.");
				}

				// 호스트 조회
				Host host = hostService.getHost(was.getHost().getId());
				if (host == null) {
					message.setCode(404);
					throw new WasupException("Host does not exists.");
				}

				// Checks the requested ports against every other server on the same host, skipping
				// the server being edited. For example, if a sibling uses HTTP 8080 and the
				// request sends httpPort 8080, the request fails. Fields left at 0 are still
				// compared, so a sibling with port 0 would also match.
				for (WebAppServer app : host.getWebAppServers()) {

					if (app.getId().equals(appId)) {
						continue;
					}

					// Application Server에 설정한 포트가 사용 중일때 ( HTTP, AJP, RMI, Shutdown)
					if (app.getHttpPort() == webAppServer.getHttpPort() || app.getAjpPort() == webAppServer.getAjpPort()
							|| app.getRmiPort() == webAppServer.getRmiPort() || app.getShutdownPort() == webAppServer.getShutdownPort()) {
						throw new WasupException("Ports of the web application server are already in use.");
					}
				}

				// 엔진 조회
				Engine engine = engineService.getEngine(((engineId != null) ? engineId : was.getEngine().getId()));

				if (engine == null) {
					message.setCode(404);
					throw new WasupException("Engine does not exits.");
				}

				// 엔진이 Application Server가 아닌 경우
				if (!EngineCategory.ENGINE.equals(engine.getCategory()) || !EngineType.WAS.equals(engine.getType())) {
					throw new WasupException(engine.getName() + "(" + engine.getType() + ") is not a application server type.");
				}

				// 스카우터 아이디가 있는경우 스카우터 정보를 조회한다.
				ScouterServer scouterServer = null;
				if (scouterServerId != null) {
					scouterServer = scouterServerService.getScouterServer(scouterServerId);

					if (scouterServer == null) {
						throw new WasupException("ScouterServer does not exits.");
					}
				}
				// The scouter server is assigned unconditionally, so omitting scouterServerId sets
				// each server's scouter reference to null.
				was.setScouterServer(scouterServer);

				//  세션 아이디 조회
				String sessionId = sessionListener.findSessionId(host.getId());

				// 세션 아이디가 없는 경우
				if (sessionId == null) {
					throw new WasupException("("+ host.getIpAddress() +") WebSocket session deos not exists. Please check the agent is running.");
				}

				// 설치 경로가 있는 경우
				if (!StringUtils.isEmpty(webAppServer.getInstallPath())) {
					was.setInstallPath(webAppServer.getInstallPath());
				}

				// 자바 홈이 있는 경우
				if (!StringUtils.isEmpty(webAppServer.getJavaHome())) {
					was.setJavaHome(webAppServer.getJavaHome());
				}

				// Offset 값이 0이 아닌 경우
				if (webAppServer.getPortOffset() != 0) {
					was.setPortOffset(webAppServer.getPortOffset());
				}

				// HTTP 포트 값이 0이 아닌 경우
				if (webAppServer.getHttpPort() != 0) {
					was.setHttpPort(webAppServer.getHttpPort());
				}

				// AJP 포트 값이 0이 아닌 경우
				if (webAppServer.getAjpPort() != 0) {
					was.setAjpPort(webAppServer.getAjpPort());
				}

				// 변경 전 RMI 포트 보관
				was.setBeforeRmiPort(was.getRmiPort());

				// RMI 포트 값이 0이 아닌 경우
				if (webAppServer.getRmiPort() != 0) {
					was.setRmiPort(webAppServer.getRmiPort());
				}

				// Shutdown 포트 값이 0이 아닌 경우
				if (webAppServer.getShutdownPort() != 0) {
					was.setShutdownPort(webAppServer.getShutdownPort());
				}

				// 모니터링 정보가 있는 경우
				if (!StringUtils.isEmpty(webAppServer.getMonitoringYn())) {
					was.setMonitoringYn(webAppServer.getMonitoringYn());
				}

				if (webAppServer.getSessionTimeout() != 0) {
					was.setSessionTimeout(webAppServer.getSessionTimeout());
				}

				if (!StringUtils.isEmpty(webAppServer.getRunUser())) {
					was.setRunUser(webAppServer.getRunUser());
				}

				if (!StringUtils.isEmpty(webAppServer.getJvmOptions())) {
					was.setJvmOptions(webAppServer.getJvmOptions());
				}

				// Description is checked for null rather than empty, so an empty description sent
				// in the request clears the stored one.
				if (webAppServer.getDescription() != null) {
					was.setDescription(webAppServer.getDescription());
				}

				// The stored alarm object is changed in place with only the supplied heap
				// settings, then set back on the server.
				WebAppServerAlarm appAlarm = was.getAlarm();

				if (!StringUtils.isEmpty(webAppServerAlarm.getHeapAlarmYn())) {
					appAlarm.setHeapAlarmYn(webAppServerAlarm.getHeapAlarmYn());
				}

				if (webAppServerAlarm.getHeapWarning() != 0) {
					appAlarm.setHeapWarning(webAppServerAlarm.getHeapWarning());
				}

				if (webAppServerAlarm.getHeapCritical() != 0) {
					appAlarm.setHeapCritical(webAppServerAlarm.getHeapCritical());
				}
				was.setAlarm(appAlarm);
				was.setEngine(engine);
				was.setEngineName(engine.getName());
				// The Hot Rod list is rebuilt from the cluster of each server's own domain, so
				// servers from different domains get their own lists.
				was.setHotrodServerList(clusterService.getHotrodServerList(was.getDomain().getCluster().getId()));

				// This overload also receives the shared request UUID, unlike the single-server
				// update.
				History history = appServerService.updateAppServer(was, sessionId, uuid);

                if (history.getStatusCode().equals("Running")) {
                    history = historyResultHelper.getHistoryResult(history.getId());
                }

				// A failed history is collected like any other instead of being thrown, so one
				// server's failure does not stop the loop and the caller must read each entry's
				// status code.
				if (history.getStatusCode().equals("Failed")) {
					historyList.add(history);
				} else {
					historyList.add(history);
				}
			}

			// Success here means the loop finished; it says nothing about the status codes of the
			// individual histories.
			message.setStatus(Status.success);
			message.setData(historyList);

		} catch (Exception e) {
            logger.error("Unhandled exception occurred while update bulk application server's.", e);

			message.setStatus(Status.fail);
			if (e instanceof NoPermissionException) {
				message.setCode(403);
			}
			message.setMessage("Can NOT update bulk application server's. [Reason] : " + e.getMessage());
		}

		return message;
	}

	// Deletes an application server after a role check, but only when it has no web servers,
	// datasources or applications attached. It then asks the service to remove it through the host
	// agent's session.
	@ApiOperation(value = "애플리케이션 서버 삭제",
					notes = "애플리케이션 서버를 삭제한다.")
	@RequestMapping(value = "/app/{id}", method = RequestMethod.DELETE)
	public WasupMessage removeAppServer(@ApiIgnore WasupMessage message, @PathVariable Long id) {

		try {
			if (!WebUtil.hasRole(1L)) {
				message.setCode(403);
				throw new NoPermissionException("You don’t have permission to delete server.");
			}

			// 웹 애플리케이션 서버 조회
			WebAppServer webAppServer = appServerService.getAppServer(id, true);

			if (webAppServer == null) {
				throw new WasupException("Web Application Server does not exists.");
			}


			// Dependents are checked in order (web servers, datasources, applications), and the
			// first non-empty list decides the error message.
			if (webAppServer.getWebServers().size() > 0) {
				throw new WasupException("Web Application Server(" + webAppServer.getName() + ") still has Web Server(s).");
			}

			if (webAppServer.getDatasources().size() > 0) {
				throw new WasupException("Web Application Server(" + webAppServer.getName() + ") still has Datasource(s).");
			}

			if (webAppServer.getApplications().size() > 0) {
				throw new WasupException("Web Application Server(" + webAppServer.getName() + ") still has Application(s).");
			}

			String sessionId = sessionListener.findSessionId(webAppServer.getHost().getId());

			if (sessionId == null) {
				throw new WasupException("(" + webAppServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
			}

			// The removal history follows the same Running-then-Failed handling as creation.
			History history = appServerService.removeAppServer(webAppServer, sessionId);

			if (history.getStatusCode().equals("Running")) {
				history = historyResultHelper.getHistoryResult(history.getId());
			}

			if (history.getStatusCode().equals("Failed")) {
				throw new WasupException(history.getMessage());
			}

			message.setStatus(Status.success);
			message.setData(history);

		} catch (WasupException e) {
            // Only WasupException is caught here, so a runtime error such as a
            // NullPointerException from the lookups propagates out of the method.
            logger.error("Unhandled exception occurred while delete an application server.", e);

			message.setStatus(Status.fail);
			if (e instanceof NoPermissionException) {
				message.setCode(403);
			}
			message.setMessage("Can NOT delete an application server. [Reason] : " + e.getMessage());
		}

		return message;
	}

	// Asks the host agent for the server's live status and records the answer through
	// sessionListener.setServerStatus. The outgoing command and the HTTP response are the same
	// WasupMessage, so fields set before sending stay in the response unless overwritten later.
	@ApiOperation(value = "애플리케이션 서버 상태 조회",
			notes = "애플리케이션 서버 상태를 조회한다.")
	@RequestMapping(value = "/app/{id}/status", method = RequestMethod.GET)
	public WasupMessage appServerStatus(@PathVariable Long id) {
		WasupMessage message = new WasupMessage();

		try {
			// 웹 애플리케이션 서버 조회
			WebAppServer webAppServer = appServerService.getAppServer(id, false);

			if (webAppServer == null) {
				throw new WasupException("Web Application Server not exists.");
			}

			// 호스트 조회
			Host host = hostService.getHost(webAppServer.getHost().getId());

			// The session is looked up by the server's host id; the host fetched just above is
			// used only for its id and name in the status records.
			String sessionId = sessionListener.findSessionId(webAppServer.getHost().getId());

			// "Unknown" is stored as data before throwing; the catch block does not touch the
			// data, so the client still receives "Unknown".
			if (sessionId == null) {
				message.setData("Unknown");
				throw new WasupException("("+ webAppServer.getHost().getIpAddress() +") WebSocket session does not exists. Please check the agent is running.");
			}

			HashMap<String, String> dataMap = new HashMap<>();
			dataMap.put("command", "CHECK_SERVER_STATUS");
			dataMap.put("path"   , webAppServer.getInstallPath());

			// The UUID travels in the message text and is the key under which the agent's reply is
			// later read from CommandResultHelper.
			String uuid = UUID.randomUUID().toString();
			message.setStatus(Status.success);
			message.setCode(8);
			message.setMessage(uuid);
			message.setData(dataMap);
			// The command goes to the agent's user queue named after the host id, using the
			// headers the listener builds for that session.
			simpMessagingTemplate.convertAndSendToUser( sessionId, "/queue/host/"+ webAppServer.getHost().getId(), message, sessionListener.createHeaders(sessionId) );

			WasupMessage result = null;
			// Polls for the reply: a miss with cnt 0 through 19 increments cnt and sleeps 200 ms,
			// and the 21st miss (cnt 20) gives up. That is 20 sleeps, about 4 seconds, before the
			// timeout.
			int cnt = 0;
			int maxCnt = 20;
			while(true) {
				result = CommandResultHelper.getResult(uuid);
				if(result != null) {
					break;
				}
				// On timeout the status is recorded as "Unknown" before throwing, so the stored
				// status does not stay at an older value.
				if(cnt++ >= maxCnt) {
					message.setData("Unknown");
					sessionListener.setServerStatus (EngineType.WAS, id, webAppServer.getName(), host.getId(), host.getName(), "Unknown");
					throw new WasupException("Timeout while connecting to agent.");
				}
				Thread.sleep(200);
			}

			// On success the reply data is cast to String and both returned and recorded; a
			// non-String reply would throw ClassCastException, which the catch block reports.
			if(result.getStatus().equals(Status.success)) {
				message.setStatus(Status.success);
				message.setData(result.getData());
				sessionListener.setServerStatus (EngineType.WAS, id, webAppServer.getName(), host.getId(), host.getName(), (String) result.getData());
			} else {
				message.setStatus(Status.fail);
				// On an agent-side failure the reply data becomes the message text via string
				// concatenation, which prints "null" when the data is null.
				message.setMessage(result.getData()+"");
				message.setData("Unknown");
				sessionListener.setServerStatus (EngineType.WAS, id, webAppServer.getName(), host.getId(), host.getName(), "Unknown");
			}

		} catch (Exception e) {
			// Failures here are logged at warn level and without the stack trace, unlike the other
			// endpoints.
			logger.warn("Unhandled exception occurred while check a web application server status. [Reason] : {}", e.getMessage());

			message.setStatus(Status.fail);
			if (e instanceof NoPermissionException) {
				message.setCode(403);
			}
			message.setMessage("Can NOT check a web application server status. [Reason] : " + e.getMessage());
		}
		return message;
	}

	// Tells the host agent which log file to stream and where to publish it, then returns the
	// WebSocket endpoint, topic and file name so the client can subscribe. The reply from the
	// agent only decides success or failure.
	@ApiOperation(value = "애플리케이션 서버 로그 조회",
			notes = "애플리케이션 서버 로그를 조회한다.")
	@RequestMapping(value = "/app/{id}/logview", method = RequestMethod.GET)
	public WasupMessage logview( @PathVariable Long id, HttpServletRequest request ) {
		WasupMessage response = new WasupMessage();

		try {
			// Because id is a path variable, it will normally be present; the check only guards
			// direct calls.
			if( id == null ) {
				throw new WasupException("id must not be null");
			}

			WebAppServer webAppServer = appServerService.getAppServer(id, false);
			if(webAppServer == null) {
				throw new WasupException("webAppServer does not exist.");
			}

			String sessionId = sessionListener.findSessionId(webAppServer.getHost().getId());

			if (sessionId == null) {
				throw new WasupException("(" + webAppServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
			}

			String uuid = UUID.randomUUID().toString();

			// replaceAll turns "http" into "ws" and "https" into "wss", since the "s" after the
			// match is kept.
			String scheme = request.getScheme().replaceAll("http", "ws");
			String host = request.getServerName();
			String context = StringUtils.isEmpty(request.getContextPath()) ? "" : request.getContextPath();
			int serverPort = request.getServerPort();
			String endpoint = null;

			if(serverPort != 80 && serverPort != 443) {
				endpoint = String.format("%s://%s:%s%s/websocket", scheme, host, serverPort, context);
			} else {
				endpoint = String.format("%s://%s%s/websocket", scheme, host, context);
			}

			Map<String, String> paramMap = new HashMap<String, String>();
			// The destination topic adds the request UUID to the host id, so each log view gets
			// its own topic.
			paramMap.put("destination", "/topic/host/" + webAppServer.getHost().getId() + "/" + uuid);
			paramMap.put("endpoint", endpoint);
			// The file name is the install path plus /logs/ and the server name in lower case with
			// spaces turned into hyphens. For example, "My Server" under /opt/was becomes
			// /opt/was/logs/my-server.out.
			paramMap.put("fileName", webAppServer.getInstallPath() + "/logs/" + webAppServer.getName().toLowerCase().replaceAll(" ", "-")+".out" );

			WasupMessage message = new WasupMessage();
			message.setCode(128);	// command : 128 (log view)
			message.setMessage(uuid);
			message.setData(paramMap);
			simpMessagingTemplate.convertAndSendToUser( sessionId, "/queue/host/" + webAppServer.getHost().getId(), message, sessionListener.createHeaders(sessionId) );

			WasupMessage result = null;
			int cnt = 0;
			int maxCnt = 20;
			// This uses the same 21-poll, 200 ms timing as the status check, but an interrupt
			// during a sleep is swallowed and the loop carries on.
			while (true) {
				result = CommandResultHelper.getResult(uuid);
				if (result != null) {
					break;
				}
				if (cnt++ >= maxCnt) {
					throw new WasupException("Timeout while connecting to agent.");
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {}
			}

			// On success the response carries the request's own parameter map, not the agent's
			// reply data.
			if(result.getStatus().equals(Status.success)) {
				response.setStatus(Status.success);
				response.setData(paramMap);
			} else {
				response.setStatus(Status.fail);
				response.setData(result.getData());
			}

		} catch (Exception e) {
			logger.error("Unhandled exception occurred at /app/"+ id +"/logview. ", e);

			response.setStatus(Status.fail);
			if (e instanceof NoPermissionException) {
				response.setCode(403);
			}
			// Unlike the other endpoints, the raw exception message is returned without a prefix.
			response.setMessage(e.getMessage());
		}

		return response;
	}

	// Starts an application server through the service using the host agent's session. The message
	// injected into the method is replaced by the service's returned message, so on success the
	// response is whatever the service builds.
	@ApiOperation(value = "애플리케이션 서버 시작",
					notes = "애플리케이션 서버를 시작한다.")
	@RequestMapping(value = "/app/{id}/start", method = RequestMethod.PUT)
	public WasupMessage appServerStart(@ApiIgnore WasupMessage message, @PathVariable Long id) {

		try {
			// 웹 애플리케이션 서버 조회
			WebAppServer webAppServer = appServerService.getAppServer(id, true);

			// 웹 애플리케이션 서버가 없는 경우
			if (webAppServer == null) {
				throw new WasupException("web application server does not exists.");
			}

			String sessionId = sessionListener.findSessionId(webAppServer.getHost().getId());

			// 세션 아이디가 없는 경우
			if (sessionId == null) {
				throw new WasupException("("+ webAppServer.getHost().getIpAddress() +") WebSocket session does not exists. Please check the agent is running.");
			}

			// The third argument is always null from this controller.
			message = appServerService.serverStart(webAppServer, sessionId, null);

		} catch (Exception e) {
            logger.error("Unhandled exception occurred while start a web application server.", e);

			message.setStatus(Status.fail);
			if (e instanceof NoPermissionException) {
				message.setCode(403);
			}
			message.setMessage("Can NOT start a web application server. [Reason] : " + e.getMessage());
		}

		return message;
	}

	// Shuts down an application server through the service; the lookup and session checks are the
	// same as for start, and the service's message becomes the response.
	@ApiOperation(value = "애플리케이션 서버 중지",
					notes = "애플리케이션 서버를 중지한다.")
	@RequestMapping(value = "/app/{id}/shutdown", method = RequestMethod.PUT)
	public WasupMessage appServerShutdown(@ApiIgnore WasupMessage message, @PathVariable Long id) {

		try {
			// 웹 애플리케이션 서버 조회
			WebAppServer webAppServer = appServerService.getAppServer(id, true);

			// 웹 애플리케이션 서버가 없는 경우
			if (webAppServer == null) {
				throw new WasupException("web application server does not exists.");
			}

			String sessionId = sessionListener.findSessionId(webAppServer.getHost().getId());

			// 세션 아이디가 없는 경우
			if (sessionId == null) {
				throw new WasupException("("+ webAppServer.getHost().getIpAddress() +") WebSocket session does not exists. Please check the agent is running.");
			}

			message = appServerService.serverShutdown(webAppServer, sessionId, null);

		} catch (Exception e) {
            logger.error("Unhandled exception occurred while shutdown a web application server.", e);

			message.setStatus(Status.fail);
			if (e instanceof NoPermissionException) {
				message.setCode(403);
			}
			message.setMessage("Can NOT shutdown a web application server. [Reason] : " + e.getMessage());
		}

		return message;
	}

	// Kills an application server process through the service after the same existence and session
	// checks as start and shutdown.
	@ApiOperation(value = "애플리케이션 서버 종료",
					notes = "애플리케이션 서버를 종료한다.")
	@RequestMapping(value = "/app/{id}/kill", method = RequestMethod.PUT)
	public WasupMessage appServerKill(@ApiIgnore WasupMessage message, @PathVariable Long id) {
		try {
			// 웹 애플리케이션 서버 조회
			WebAppServer webAppServer = appServerService.getAppServer(id, true);

			// 웹 애플리케이션 서버가 없는 경우
			if (webAppServer == null) {
				throw new WasupException("web application server does not exist.");
			}

			String sessionId = sessionListener.findSessionId(webAppServer.getHost().getId());

			// 세션 아이디가 없는 경우
			if (sessionId == null) {
				throw new WasupException("("+ webAppServer.getHost().getIpAddress() +") WebSocket session does not exists. Please check the agent is running.");
			}

			message = appServerService.serverKill(webAppServer, sessionId, null);

		} catch (Exception e) {
            logger.error("Unhandled exception occurred while kill a web application server.", e);

			message.setStatus(Status.fail);
			if (e instanceof NoPermissionException) {
				message.setCode(403);
			}
			message.setMessage("Can NOT kill a web application server. [Reason] : " + e.getMessage());
		}

		return message;
	}

	// Restarts an application server through the service after the same existence and session
	// checks, replacing the response with the service's message.
	@ApiOperation(value = "애플리케이션 서버 재시작",
					notes = "애플리케이션 서버를 재시작한다.")
	@RequestMapping(value = "/app/{id}/restart", method = RequestMethod.PUT)
	public WasupMessage appServerRestart(@ApiIgnore WasupMessage message, @PathVariable Long id) {

		try {
			// 웹 애플리케이션 서버 조회
			WebAppServer webAppServer = appServerService.getAppServer(id, true);

			// 웹 애플리케이션 서버가 없는 경우
			if (webAppServer == null) {
				throw new WasupException("web application server does not exist.");
			}

			String sessionId = sessionListener.findSessionId(webAppServer.getHost().getId());

			// 세션 아이디가 없는 경우
			if (sessionId == null) {
				throw new WasupException("("+ webAppServer.getHost().getIpAddress() +") WebSocket session does not exists. Please check the agent is running.");
			}

			message = appServerService.serverRestart(webAppServer, sessionId, null);

		} catch (Exception e) {
            logger.error("Unhandled exception occurred while restart a web application server.", e);

			message.setStatus(Status.fail);
			if (e instanceof NoPermissionException) {
				message.setCode(403);
			}
			message.setMessage("Can NOT restart a web application server. [Reason] : " + e.getMessage());
		}

		return message;
	}

	// Deploys the listed datasources to an application server, or undeploys them when no ids are
	// given. No agent session is looked up here, since the service call receives only the server
	// and the ids.
	@ApiOperation(value = "애플리케이션 서버에 데이터소스 배포/삭제",
					notes = "애플리케이션 서버에 데이터소스를 배포/삭제한다.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "datasourceIds", value = "Datasource ID 목록", required = false, dataType = "string", paramType = "query")
	})
	@RequestMapping(value = "/app/{id}/datasource", method = RequestMethod.PUT)
	public WasupMessage registerDatasources(@ApiIgnore WasupMessage message, @PathVariable Long id, @RequestParam(required = false) String datasourceIds) {

		try {
			// 웹 애플리케이션 서버 조회
			WebAppServer webAppServer = appServerService.getAppServer(id, true);

			// 웹 애플리케이션 서버가 없는 경우
			if (webAppServer == null) {
				throw new WasupException("web application server does not exists.");
			}
			List<Long> dsIds = null;

			// Id를 가져오지 않은 경우는 데이터소스 undeploy 를 요청한 경우이므로 해당 조건을 처리
			if (!StringUtils.isEmpty(datasourceIds)) {
				// Datasource Id를 콤마로 분해하여 List 생성
				dsIds = Arrays.stream(datasourceIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
			}
			// A null id list is passed through to the service as is; the service decides what an
			// undeploy means.
			History history = appServerService.registerDatasources(webAppServer, dsIds);

			// The history is handled the same way as in the other change endpoints: it is re-read
			// while "Running" and thrown as an error if "Failed".
			if (history.getStatusCode().equals("Running")) {
				history = historyResultHelper.getHistoryResult(history.getId());
			}

			if (history.getStatusCode().equals("Failed")) {
				throw new WasupException(history.getMessage());
			}

			message.setStatus(Status.success);
			message.setData(history);

		} catch (WasupException e) {
            // Only WasupException is caught, so a NumberFormatException from a malformed id list
            // propagates out of the method.
            logger.error("Unhandled exception occurred while (un)deploy datasource(s).", e);

			message.setStatus(Status.fail);
			if (e instanceof NoPermissionException) {
				message.setCode(403);
			}
			// The failure text is stored as data rather than as the message, unlike most endpoints
			// here.
			message.setData("Can NOT (un)deploy datasource(s). [Reason] : " + e.getMessage());
		}

		return message;
	}

	// Deploys the listed applications to an application server, or undeploys them when no ids are
	// given. It follows the same parsing, history and error flow as the datasource endpoint.
	@ApiOperation(value = "애플리케이션 서버에 애플리케이션 배포/삭제",
					notes = "애플리케이션 서버에 애플리케이션을 배포/삭제한다.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationIds", value = "Application ID 목록", required = false, dataType = "string", paramType = "query")
	})
	@RequestMapping(value = "/app/{id}/application", method = RequestMethod.PUT)
	public WasupMessage registerApplications(@ApiIgnore WasupMessage message, @PathVariable Long id, @RequestParam(required = false) String applicationIds) {

		try {
			// 웹 애플리케이션 서버 조회
			WebAppServer webAppServer = appServerService.getAppServer(id, true);

			// 웹 애플리케이션 서버가 없는 경우
			if (webAppServer == null) {
				throw new WasupException("web application server does not exists.");
			}

			List<Long> appIds = null;

			// Id를 가져오지 않은 경우는 애플리케이션 undeploy 를 요청한 경우이므로 해당 조건을 처리
			if (!StringUtils.isEmpty(applicationIds)) {
				// Application Id를 콤마로 분해하여 List 생성
				appIds = Arrays.stream(applicationIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
			}

			// As with datasources, a null id list reaches the service unchanged, and the resulting
			// history is re-read while "Running".
			History history = appServerService.registerApplications(webAppServer, appIds);
			if (history.getStatusCode().equals("Running")) {
				history = historyResultHelper.getHistoryResult(history.getId());
			}

			if (history.getStatusCode().equals("Failed")) {
				throw new WasupException(history.getMessage());
			}

			message.setStatus(Status.success);
			message.setData(history);

		} catch (WasupException e) {
            logger.error("Unhandled exception occurred while (un)deploy application(s).", e);

			message.setStatus(Status.fail);
			if (e instanceof NoPermissionException) {
				message.setCode(403);
			}
			// As with datasources, the failure text goes into the data field rather than the
			// message.
			message.setData("Can NOT (un)deploy application(s). [Reason] : " + e.getMessage());
		}

		return message;
	}
}
