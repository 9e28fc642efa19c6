/*
 * Exposes REST endpoints under /api/servers/atlassian to list, inspect, create, update, delete and
 * control Atlassian server instances, and to open a log view on one. Every endpoint answers with a
 * WasupMessage whose status is success or fail. Exceptions are caught, logged and turned into a
 * fail message, with code 403 for NoPermissionException. Commands that act on a host go to that
 * host's agent over a WebSocket session looked up by host id, and the request fails before
 * anything is sent if there is no session. Status and log requests send a uuid-tagged message and
 * poll CommandResultHelper for the reply. Create, update and delete hand off to
 * AtlassianServerService and then check the returned History for "Running" or "Failed".
 */
package com.cynotor.wasup.api.controller;

import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.controller.helper.HistoryResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.service.AtlassianServerService;
import com.cynotor.wasup.api.service.EngineService;
import com.cynotor.wasup.api.service.HostService;
import com.cynotor.wasup.api.service.ScouterServerService;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.domain.AtlassianServer;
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

@RestController
@RequestMapping("/api/servers")
@Api(tags = "Servers", description = "REST APIs for Servers Menu")
public class AtlassianServerController {
	private static final Logger logger = LoggerFactory.getLogger(AtlassianServerController.class);

	@Autowired
	private AtlassianServerService atlassianServerService;
	@Autowired
	private HostService hostService;
	@Autowired
	private EngineService engineService;
	@Autowired
	private ScouterServerService scouterServerService;
	/**
	 * Re-reads a History by id while a create, update or delete job is still reported as
	 * "Running".
	 */
	@Autowired
	private HistoryResultHelper historyResultHelper;
	/**
	 * Maps a host id to its agent's WebSocket session id and builds the headers that address that
	 * session. The status endpoint also passes each server's resulting state to it through
	 * setServerStatus.
	 */
	@Autowired
	private WasupSessionListener sessionListener;
	/**
	 * Pushes command messages to one agent session, on a queue named after the host id.
	 */
	@Autowired
	private SimpMessagingTemplate simpMessagingTemplate;
	
	/**
	 * All three filters are optional and are passed to the service as given, null included. The
	 * type text is upper-cased before EngineType.valueOf, so "jira" becomes JIRA. A name that
	 * matches no constant makes valueOf throw, and the catch turns that into a fail message rather
	 * than an HTTP error.
	 */
	@ApiOperation(value = "아틀라시안 서버 목록 조회", notes = "아틀라시안 서버 목록을 조회한다.")
	@RequestMapping(value = "/atlassian", method = RequestMethod.GET)
	public WasupMessage getAtlassianServerList(@ApiParam(name = "hostId", value = "Host ID") @RequestParam(required = false) Long hostId,
	                                      @ApiParam(name = "type", value = "Atlassian Engine Type (JIRA, CONFLUENCE, CROWD, BAMBOO, BITBUCKET)") @RequestParam(required = false) String type,
										  @ApiParam(name = "scouterServerId", value = "Scouter Server ID") @RequestParam(required = false) Long scouterServerId) {

		WasupMessage message = new WasupMessage();

		try {
			EngineType engineType = (type == null) ? null : EngineType.valueOf(type.toUpperCase());

			List<AtlassianServer> atlassianServerList = atlassianServerService.getAtlassianServerList(hostId, engineType, scouterServerId);

			message.setStatus(Status.success);
			message.setData(atlassianServerList);
		} catch (Exception e) {
			logger.error("Unhandled exception occurred while fetch atlassian server.", e);

			message.setStatus(Status.fail);

			if (e instanceof NoPermissionException) {
				message.setCode(403);
			}

			// The exception text is appended after the fixed prefix, so the caller sees the
			// underlying reason.
			message.setMessage("Can NOT fetch atlassian server. [Reason] : " + e.getMessage());
		}

		return message;
	}

	/**
	 * Returns the server as data, or a fail message with code 404 when the service finds no
	 * record. That 404 code survives into the response because the catch only changes the status,
	 * and the code only when the exception is a NoPermissionException, plus the message text.
	 */
	@ApiOperation(value = "아틀라시안 서버 상세정보 조회", notes = "아틀라시안 서버 상세정보를 조회한다.")
	@RequestMapping(value = "/atlassian/{id}", method = RequestMethod.GET)
	public WasupMessage getAtlassianServerDetail(@ApiParam(name = "id", value = "Atlassian Server ID", required = true) @PathVariable Long id) {
		WasupMessage message = new WasupMessage();

		try {
			AtlassianServer atlassianServer = atlassianServerService.getAtlassianServer(id);

			if (atlassianServer == null) {
				message.setCode(404);
				throw new WasupException("Atlassian server does not exists.");
			}

			message.setStatus(Status.success);
			message.setData(atlassianServer);
		} catch (WasupException e) {
			logger.error("Unhandled exception occurred while fetch atlassian server.", e);

			message.setStatus(Status.fail);

			if (e instanceof NoPermissionException) {
				message.setCode(403);
			}

			message.setMessage("Can NOT fetch atlassian server. [Reason] : " + e.getMessage());
		}

		return message;
	}

	/**
	 * Asks the host's agent for the server's live state and records the outcome through
	 * setServerStatus. One message object serves first as the outgoing command and then as the
	 * response. So on success the caller still sees code 8 and the uuid in the message field next
	 * to the status data.
	 */
	@ApiOperation(value = "아틀라시안 서버 상태 조회", notes = "아틀라시안 서버 상태를 조회한다.")
	@RequestMapping(value = "/atlassian/{id}/status", method = RequestMethod.GET)
	public WasupMessage atlassianServerStatus(@PathVariable Long id) {
		WasupMessage message = new WasupMessage();
		try {
			AtlassianServer atlassianServer = atlassianServerService.getAtlassianServer(id);
			if (atlassianServer == null) {
				throw new WasupException("Atlassian server not exists.");
			}
			// The host is loaded here because its id and name are passed to setServerStatus on
			// every outcome after the send.
			Host host = hostService.getHost(atlassianServer.getHost().getId());

			String sessionId = sessionListener.findSessionId(atlassianServer.getHost().getId());
			// The "Unknown" data set here stays in the response, because the catch block changes
			// only the status, code and message.
			if (sessionId == null) {
				message.setData("Unknown");
				throw new WasupException("(" + atlassianServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
			}

			// The agent receives a string map with the command name, the install path and the
			// fixed type "atlassian".
			HashMap<String, String> dataMap = new HashMap<>();
			dataMap.put("command", "CHECK_SERVER_STATUS");
			dataMap.put("path", atlassianServer.getInstallPath());
			dataMap.put("type", "atlassian");

			// The uuid links the agent's reply to this request: it travels in the message field
			// and is the key later given to CommandResultHelper.getResult.
			String uuid = UUID.randomUUID().toString();
			message.setStatus(Status.success);
			message.setCode(8);
			message.setMessage(uuid);
			message.setData(dataMap);

			// Sent only to the agent's own session, with headers from createHeaders that target
			// that session id.
			simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + atlassianServer.getHost().getId(),
					message,
					sessionListener.createHeaders(sessionId));

			// getResult is tried up to 21 times with a 200 ms sleep after each miss, so the agent
			// has about four seconds. Trace: cnt runs 0 to 19 over the first twenty misses. On the
			// 21st miss cnt is 20, so 20 >= 20 holds, and the state is recorded as "Unknown"
			// before the timeout exception.
			WasupMessage result = null;
			int cnt = 0;
			int maxCnt = 20;
			while (true) {
				result = CommandResultHelper.getResult(uuid);
				if (result != null) {
					break;
				} else {
					if (cnt++ >= maxCnt) {
						message.setData("Unknown");
						sessionListener.setServerStatus(atlassianServer.getType(), id, atlassianServer.getName(), host.getId(), host.getName(), "Unknown");
						throw new WasupException("Timeout while connecting to agent.");
					}
				}

				// An interrupt during this sleep throws InterruptedException, and the outer catch
				// turns it into a fail message.
				Thread.sleep(200);
			}

			// The data of a successful reply is cast to String for setServerStatus, so the reply
			// must carry the state as text. For a failed reply, its data becomes the message text
			// and the stored state becomes "Unknown".
			if (result.getStatus().equals(Status.success)) {
				message.setStatus(Status.success);
				message.setData(result.getData());
				sessionListener.setServerStatus(atlassianServer.getType(), id, atlassianServer.getName(), host.getId(), host.getName(), (String) result.getData());
			} else {
				message.setStatus(Status.fail);
				message.setMessage(result.getData() + "");
				message.setData("Unknown");
				sessionListener.setServerStatus(atlassianServer.getType(), id, atlassianServer.getName(), host.getId(), host.getName(), "Unknown");
			}
		} catch (Exception e) {
			logger.warn("Unhandled exception occurred while check a Atlassian server status. [Reason] : {}", e.getMessage());

			message.setStatus(Status.fail);
			if (e instanceof NoPermissionException) {
				message.setCode(403);
			}
			message.setMessage("Can NOT check a Atlassian server status. [Reason] : " + e.getMessage());
		}

		return message;
	}

	/**
	 * Start, kill, restart and shutdown share one pattern. Spring binds the message parameter from
	 * the request, and it gets a 404 code when the server is missing. Once the server and the
	 * agent session are found, the service result replaces it entirely. If the service throws, the
	 * bound message is marked fail instead.
	 */
	@ApiOperation(value = "아틀라시안 서버 시작", notes = "아틀라시안 서버를 시작한다.")
	@RequestMapping(value = "/atlassian/{id}/start", method = RequestMethod.PUT)
	public WasupMessage atlassianServerStart(@ApiIgnore WasupMessage message,
										 @PathVariable Long id) {

		try {
			AtlassianServer atlassianServer = atlassianServerService.getAtlassianServer(id);
			if (atlassianServer == null) {
				message.setCode(404);
				throw new WasupException("Atlassian server does not exists.");
			}

			String sessionId = sessionListener.findSessionId(atlassianServer.getHost().getId());
			if (sessionId == null) {
				throw new WasupException("(" + atlassianServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
			}

            // The null third argument is passed as is; what it selects is decided inside the
            // service.
            message = atlassianServerService.serverStart(atlassianServer, sessionId, null);
		} catch (Exception e) {
			logger.error("Unhandled exception occurred while start a web server.", e);

			message.setStatus(Status.fail);

			if (e instanceof NoPermissionException) {
				message.setCode(403);
			}

			message.setMessage("Can NOT start an atlassian server. [Reason] : " + e.getMessage());
		}

		return message;
	}

	/**
	 * Same flow as start, handing off to serverKill; a missing session fails before the agent is
	 * contacted.
	 */
	@ApiOperation(value = "아틀라시안 서버 종료", notes = "아틀라시안 서버를 종료한다.")
	@RequestMapping(value = "/atlassian/{id}/kill", method = RequestMethod.PUT)
	public WasupMessage atlassianServerKill(@ApiIgnore WasupMessage message,
										@PathVariable Long id) {
		try {
			AtlassianServer atlassianServer = atlassianServerService.getAtlassianServer(id);
			if (atlassianServer == null) {
				message.setCode(404);
				throw new WasupException("Atlassian server does not exists.");
			}

			String sessionId = sessionListener.findSessionId(atlassianServer.getHost().getId());
			if (sessionId == null) {
				throw new WasupException("(" + atlassianServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
			}

            message = atlassianServerService.serverKill(atlassianServer, sessionId, null);
		} catch (Exception e) {
			logger.error("Unhandled exception occurred while kill a Atlassian server.", e);

			message.setStatus(Status.fail);
			if (e instanceof NoPermissionException) {
				message.setCode(403);
			}
			message.setMessage("Can NOT kill an atlassian server. [Reason] : " + e.getMessage());
		}

		return message;
	}

	/**
	 * Same flow as start, handing off to serverRestart.
	 */
	@ApiOperation(value = "아틀라시안 서버 재시작", notes = "아틀라시안 서버를 재시작한다.")
	@RequestMapping(value = "/atlassian/{id}/restart", method = RequestMethod.PUT)
	public WasupMessage atlassianServerRestart(@ApiIgnore WasupMessage message,
										   @PathVariable Long id) {

		try {
			AtlassianServer atlassianServer = atlassianServerService.getAtlassianServer(id);
			if (atlassianServer == null) {
				message.setCode(404);
				throw new WasupException("Atlassian server does not exists.");
			}

			String sessionId = sessionListener.findSessionId(atlassianServer.getHost().getId());
			if (sessionId == null) {
				throw new WasupException("(" + atlassianServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
			}

            message = atlassianServerService.serverRestart(atlassianServer, sessionId, null);
		} catch (Exception e) {
			logger.error("Unhandled exception occurred while restart an atlassian server.", e);

			message.setStatus(Status.fail);
			if (e instanceof NoPermissionException) {
				message.setCode(403);
			}
			message.setMessage("Can NOT restart an atlassian server. [Reason] : " + e.getMessage());
		}

		return message;
	}

	/**
	 * Same flow as start, handing off to serverShutdown.
	 */
	@ApiOperation(value = "아틀라시안 서버 중지", notes = "아틀라시안 서버를 중지한다.")
	@RequestMapping(value = "/atlassian/{id}/shutdown", method = RequestMethod.PUT)
	public WasupMessage atlassianServerShutdown(@ApiIgnore WasupMessage message,
											@PathVariable Long id) {

		try {
			AtlassianServer atlassianServer = atlassianServerService.getAtlassianServer(id);
			if (atlassianServer == null) {
				message.setCode(404);
				throw new WasupException("Atlassian server does not exists.");
			}

			String sessionId = sessionListener.findSessionId(atlassianServer.getHost().getId());
			if (sessionId == null) {
				throw new WasupException("(" + atlassianServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
			}

            message = atlassianServerService.serverShutdown(atlassianServer, sessionId, null);
		} catch (Exception e) {
			logger.error("Unhandled exception occurred while shutdown an atlassian server.", e);

			message.setStatus(Status.fail);
			if (e instanceof NoPermissionException) {
				message.setCode(403);
			}
			message.setMessage("Can NOT shutdown an atlassian server. [Reason] : " + e.getMessage());
		}

		return message;
	}

	/**
	 * Creation requires role id 1, an existing host and engine, an Atlassian engine type, no
	 * earlier install of that engine on the host, an existing Scouter server if one is named, and
	 * a live agent session. These are checked in that order, so a missing host is reported even
	 * when the agent is offline.
	 */
	@ApiOperation(value = "신규 아틀라시안 서버 생성", notes = "신규 아틀라시안 서버를 생성한다.")
	@ApiImplicitParams({
				@ApiImplicitParam(name = "hostId", value = "Host Id", required = true, dataType = "long", paramType = "query"),
				@ApiImplicitParam(name = "engineId", value = "Engine Id", required = true, dataType = "long", paramType = "query"),
				@ApiImplicitParam(name = "javaHome", value = "Java Home", required = true, dataType = "string", paramType = "query"),
				@ApiImplicitParam(name = "installPath", value = "Install Path", required = true, dataType = "string", paramType = "query"),
				@ApiImplicitParam(name = "applicationHome", value = "Application Home", required = true, dataType = "string", paramType = "query"),
				@ApiImplicitParam(name = "name", value = "Server Name", required = true, dataType = "string", paramType = "query"),
				@ApiImplicitParam(name = "description", value = "Server Description", required = false, dataType = "string", paramType = "query"),
				@ApiImplicitParam(name = "runUser", value = "Run User", required = true, dataType = "string", paramType = "query"),
				@ApiImplicitParam(name = "serverUrl", value = "Server URL", required = true, dataType = "string", paramType = "query"),
				@ApiImplicitParam(name = "heapMin", value = "Heap Min Size", required = true, dataType = "int", paramType = "query"),
				@ApiImplicitParam(name = "heapMax", value = "Heap Max Size", required = true, dataType = "int", paramType = "query"),
				@ApiImplicitParam(name = "scouterServerId", value = "Scouter Server ID", required = false, dataType = "long", paramType = "query")
			})
	@RequestMapping(value = "/atlassian", method = RequestMethod.POST)
	public WasupMessage createAtlassianServer(@ApiIgnore AtlassianServer atlassianServer,
											  @RequestParam Long hostId,
											  @RequestParam Long engineId,
											  @RequestParam(required = false) Long scouterServerId) {
		WasupMessage message = new WasupMessage();

		try {
			// 권한 체크
			if (!WebUtil.hasRole(1L)) {
				// The code is set before the throw, and the catch sets 403 again for this
				// exception type.
				message.setCode(403);
				throw new NoPermissionException("You don’t have permission to create server.");
			}

			// Host 존재 여부 확인
			Host host = hostService.getHost(hostId);
			if (host == null) {
				throw new WasupException("Host does not exists.");
			}

			// Engine 존재 여부 확인
			Engine engine = engineService.getEngine(engineId);
			if (engine == null) {
				throw new WasupException("Engine does not exists.");
			}

			// Only category ENGINE with type JIRA, CONFLUENCE, CROWD, BITBUCKET or BAMBOO passes.
			// Any other category or type is rejected, with the engine's name and version in the
			// message.
			if (!EngineCategory.ENGINE.equals(engine.getCategory())
					|| !(EngineType.JIRA.equals(engine.getType())
						|| EngineType.CONFLUENCE.equals(engine.getType())
						|| EngineType.CROWD.equals(engine.getType())
						|| EngineType.BITBUCKET.equals(engine.getType())
						|| EngineType.BAMBOO.equals(engine.getType()))) {
				throw new WasupException(engine.getName() + "(" + engine.getVersion() + ") is not an atlassian server type.");
			}

			// Already installed 여부 확인
			for (HostsEngines hostsEngines : host.getHostsEngines()) {
				// A HostsEngines entry that pairs this host id with this engine id counts as an
				// existing install, so the same engine cannot be installed twice on one host.
				if (Objects.equals(hostsEngines.getHost().getId(), host.getId()) &&
						Objects.equals(hostsEngines.getEngine().getId(), engine.getId())) {
					throw new WasupException(engine.getName() + "(" + engine.getVersion() + ") already installed.");
				}
			}

			// The server type is copied from the engine, not taken from the request.
			atlassianServer.setType(engine.getType());

			ScouterServer scouterServer = null;
			// Without a scouterServerId no Scouter server is attached; if one is given, it must
			// exist.
			if (scouterServerId != null) {
				// Scouter Server 존재여부 확인
				scouterServer = scouterServerService.getScouterServer(scouterServerId);
				if (scouterServer == null) {
					throw new WasupException("ScouterServer does not exists.");
				}

				atlassianServer.setScouterServer(scouterServer);
			}

			// Session 여부 체크
			String sessionId = sessionListener.findSessionId(host.getId());
			if (sessionId == null) {
				throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
			}

			// Both the install path and the application home must pass hostService.checkDirectory.
			// If either check returns false, nothing is created and the message is returned with
			// no status or data set here.
			if (hostService.checkDirectory(host, atlassianServer.getInstallPath()) && hostService.checkDirectory(host, atlassianServer.getApplicationHome())) {
				atlassianServer.setHost(host);
				atlassianServer.setEngine(engine);

				// The service returns the History record of the install job; a status of "Running"
				// means the job is still in progress.
				History history = atlassianServerService.createAtlassianServer(atlassianServer, sessionId);
				// Re-reads the History up to 20 times while it is "Running". If it is still
				// "Running" after that, one more read is made and readYn is set to "N" on that
				// copy before it is returned.
				int i = 0;
				while (i < 20 && history.getStatusCode().equals("Running")) {
					history = historyResultHelper.getHistoryResult(history.getId());
					i++;
				}

				if (history.getStatusCode().equals("Running")) {
					history = historyResultHelper.getHistoryResult(history.getId());
					history.setReadYn("N");
				}

				// A "Failed" history is turned into an exception so that its message reaches the
				// caller as the fail reason. Any other status, "Running" included, is reported as
				// success with the history as data.
				if (history.getStatusCode().equals("Failed")) {
					throw new WasupException(history.getMessage());
				}

				message.setStatus(Status.success);
				message.setData(history);
			}
		} catch (Exception e) {
			logger.error("Unhandled exception occurred while install an atlassian server.", e);

			message.setStatus(Status.fail);
			if (e instanceof NoPermissionException) {
				message.setCode(403);
			}
			message.setMessage("Can NOT install an atlassian server. [Reason] : " + e.getMessage());
		}

		return message;
	}

	/**
	 * Update requires role id 1 and keeps the host and engine fixed. The requested host and engine
	 * ids must equal those of the stored server, or code 409 is returned. A missing server, host
	 * or engine yields code 404.
	 */
	@ApiOperation(value = "아틀라시안 서버 수정", notes = "아틀라시안 서버를 수정한다.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "hostId", value = "Host Id", required = true, dataType = "long", paramType = "query"),
			@ApiImplicitParam(name = "engineId", value = "Engine Id", required = true, dataType = "long", paramType = "query"),
			@ApiImplicitParam(name = "javaHome", value = "Java Home", required = true, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "installPath", value = "Install Path", required = true, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "applicationHome", value = "Application Home", required = true, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "name", value = "Server Name", required = true, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "description", value = "Server Description", required = false, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "runUser", value = "Run User", required = true, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "serverUrl", value = "Server URL", required = true, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "heapMin", value = "Heap Min Size", required = true, dataType = "int", paramType = "query"),
			@ApiImplicitParam(name = "heapMax", value = "Heap Max Size", required = true, dataType = "int", paramType = "query"),
			@ApiImplicitParam(name = "scouterServerId", value = "Scouter Server ID", required = false, dataType = "long", paramType = "query")
		})
	@RequestMapping(value = "/atlassian/{id}", method = RequestMethod.PUT)
	public WasupMessage updateAtlassianServer(@ApiIgnore AtlassianServer atlassianServer,
										  @ApiParam(name = "id", value = "Atlassian Server ID", required = true) @PathVariable Long id,
										  @RequestParam Long hostId,
										  @RequestParam Long engineId,
										  @RequestParam(required = false) Long scouterServerId) {
		WasupMessage message = new WasupMessage();

		try {
			// 권한 체크
			if (!WebUtil.hasRole(1L)) {
				message.setCode(403);
				throw new NoPermissionException("You don’t have permission to edit server.");
			}

			// 기존 서버 존재 여부 확인
			AtlassianServer originAtlassianServer = atlassianServerService.getAtlassianServer(id);
			if (originAtlassianServer == null) {
				message.setCode(404);
				throw new WasupException("Atlassian server does not exists.");
			}

			// The bound object carries no id of its own. Setting the path id links it to the
			// stored record, which is passed to the service alongside it.
			atlassianServer.setId(id);

			// Host 존재 여부 확인
			Host host = hostService.getHost(hostId);
			if (host == null) {
				message.setCode(404);
				throw new WasupException("Host does not exists.");
			}

			// Host 유효성 검사
			if (!host.getId().equals(originAtlassianServer.getHost().getId())) {
				message.setCode(409);
				throw new WasupException("Host ID does not matched.");
			}

			// Engine 존재 여부 확인
			Engine engine = engineService.getEngine(engineId);
			if (engine == null) {
				message.setCode(404);
				throw new WasupException("Engine does not exists.");
			}

			// Engine 유효성 검사
			if (!engine.getId().equals(originAtlassianServer.getEngine().getId())) {
				message.setCode(409);
				throw new WasupException("Engine ID does not matched.");
			}

			// Same engine category and type rule as creation.
			if (!EngineCategory.ENGINE.equals(engine.getCategory())
					|| !(EngineType.JIRA.equals(engine.getType())
					|| EngineType.CONFLUENCE.equals(engine.getType())
					|| EngineType.CROWD.equals(engine.getType())
					|| EngineType.BITBUCKET.equals(engine.getType())
					|| EngineType.BAMBOO.equals(engine.getType()))) {
				throw new WasupException(engine.getName() + "(" + engine.getVersion() + ") is not an atlassian server type.");
			}

			// As on creation, the type comes from the engine rather than from request fields.
			atlassianServer.setType(engine.getType());

			ScouterServer scouterServer = null;
			if (scouterServerId != null) {
				// Scouter Server 존재여부 확인
				scouterServer = scouterServerService.getScouterServer(scouterServerId);
				if (scouterServer == null) {
					throw new WasupException("ScouterServer does not exists.");
				}

				atlassianServer.setScouterServer(scouterServer);
			}

			String sessionId = sessionListener.findSessionId(host.getId());
			if (sessionId == null) {
				throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
			}

			// The host, engine and engine name are filled in from the loaded entities, not from
			// request fields.
			atlassianServer.setHost(host);
			atlassianServer.setEngine(engine);
			atlassianServer.setEngineName(engine.getName());

			History history = atlassianServerService.updateAtlassianServer(originAtlassianServer, atlassianServer, sessionId);

			// Unlike creation, a "Running" history is re-read only once, and the status that
			// results is then checked.
			if (history.getStatusCode().equals("Running")) {
				history = historyResultHelper.getHistoryResult(history.getId());
			}

			if (history.getStatusCode().equals("Failed")) {
				throw new WasupException(history.getMessage());
			}

			message.setStatus(Status.success);
			message.setData(history);
		} catch (Exception e) {
			logger.error("Unhandled exception occurred while update an atlassian server.", e);

			message.setStatus(Status.fail);
			if (e instanceof NoPermissionException) {
				message.setCode(403);
			}
			message.setMessage("Can NOT update an atlassian server. [Reason] : " + e.getMessage());
		}

		return message;
	}

	/**
	 * Deletion requires role id 1 and a live agent session. The History returned by the service is
	 * re-read once if it is "Running", and "Failed" becomes a fail message carrying the history's
	 * message. The 404 code set for a missing server stays in the response, because the catch does
	 * not reset it.
	 */
	@ApiOperation(value = "아틀라시안 서버 삭제", notes = "아틀라시안 서버를 삭제한다.")
	@RequestMapping(value = "/atlassian/{id}", method = RequestMethod.DELETE)
	public WasupMessage removeAtlassianServer(@ApiIgnore WasupMessage message,
										  @ApiParam(name = "id", value = "Atlassian Server ID", required = true) @PathVariable Long id) {
		try {
			// 권한 체크
			if (!WebUtil.hasRole(1L)) {
				message.setCode(403);
				throw new NoPermissionException("You don’t have permission to delete the server.");
			}

			AtlassianServer atlassianServer = atlassianServerService.getAtlassianServer(id);
			if (atlassianServer == null) {
				message.setCode(404);
				throw new WasupException("Atlassian Server does not exists.");
			}

			String sessionId = sessionListener.findSessionId(atlassianServer.getHost().getId());
			if (sessionId == null) {
				throw new WasupException("(" + atlassianServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
			}

			History history = atlassianServerService.removeAtlassianServer(atlassianServer, sessionId);

			if (history.getStatusCode().equals("Running")) {
				history = historyResultHelper.getHistoryResult(history.getId());
			}

			if (history.getStatusCode().equals("Failed")) {
				throw new WasupException(history.getMessage());
			}

			message.setStatus(Status.success);
			message.setData(history);
		} catch (WasupException e) {
			logger.error("Unhandled exception occurred while delete an atlassian server.", e);

			message.setStatus(Status.fail);
			if (e instanceof NoPermissionException) {
				message.setCode(403);
			}
			message.setMessage("Can NOT delete an atlassian server. [Reason] : " + e.getMessage());
		}

		return message;
	}

	/**
	 * Asks the agent to start streaming one log file, and on success returns the WebSocket
	 * endpoint and topic where the caller can receive it.
	 */
	@ApiOperation(value = "아틀라시안 서버 로그 조회", notes = "아틀라시안 서버 로그를 조회한다.")
	@RequestMapping(value = "/atlassian/{id}/logview", method = RequestMethod.GET)
	public WasupMessage logview(@PathVariable Long id,
								@ApiParam(name = "logType", value = "Log file type (server / application)", required = true) @RequestParam String logType,
								HttpServletRequest request) {
		WasupMessage response = new WasupMessage();
		try {
			if (id == null) {
				throw new WasupException("id must not be null");
			}

			AtlassianServer atlassianServer = atlassianServerService.getAtlassianServer(id);
			if (atlassianServer == null) {
				throw new WasupException("Atlassian Server not exists.");
			}

			String sessionId = sessionListener.findSessionId(atlassianServer.getHost().getId());
			if (sessionId == null) {
				throw new WasupException("(" + atlassianServer.getHost().getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
			}

			String uuid = UUID.randomUUID().toString();
			// Replacing "http" turns http into ws and https into wss.
			String scheme = request.getScheme().replaceAll("http", "ws");
			String host = request.getServerName();
			// An empty context path gives an empty string, so the URL has no stray segment.
			String context = StringUtils.isEmpty(request.getContextPath()) ? "" : request.getContextPath();
			int serverPort = request.getServerPort();
			String endpoint = null;

			if (serverPort != 80 && serverPort != 443) {
				endpoint = String.format("%s://%s:%s%s/websocket", scheme, host, serverPort, context);
			} else {
				endpoint = String.format("%s://%s%s/websocket", scheme, host, context);
			}
			Map<String, String> paramMap = new HashMap<>();

			// The uuid makes the topic unique per request, so two viewers of the same host get
			// separate destinations.
			paramMap.put("destination", "/topic/host/" + atlassianServer.getHost().getId() + "/" + uuid);
			paramMap.put("endpoint", endpoint);

			// The log path depends on logType, compared ignoring case, and on the server type. For
			// the server log, CROWD keeps catalina.out under apache-tomcat and the other types
			// keep it under logs. Application logs are mapped only for JIRA, CONFLUENCE and CROWD;
			// for other types or other logType values no fileName key is added.
			if (logType.equalsIgnoreCase("server") && EngineType.CROWD.equals(atlassianServer.getType())) {
				paramMap.put("fileName", atlassianServer.getInstallPath() + "/apache-tomcat/logs/catalina.out");
			} else if (logType.equalsIgnoreCase("server")) {
				paramMap.put("fileName", atlassianServer.getInstallPath() + "/logs/catalina.out");
			} else if (logType.equalsIgnoreCase("application") && EngineType.JIRA.equals(atlassianServer.getType())) {
				paramMap.put("fileName", atlassianServer.getApplicationHome() + "/log/atlassian-jira.log");
			} else if (logType.equalsIgnoreCase("application") && EngineType.CONFLUENCE.equals(atlassianServer.getType())) {
				paramMap.put("fileName", atlassianServer.getApplicationHome() + "/logs/atlassian-confluence.log");
			} else if (logType.equalsIgnoreCase("application") && EngineType.CROWD.equals(atlassianServer.getType())) {
				paramMap.put("fileName", atlassianServer.getApplicationHome() + "/logs/atlassian-crowd.log");
			}

			// A separate message carries the command, so the response object is never sent to the
			// agent. The uuid in its message field is the key polled below.
			WasupMessage message = new WasupMessage();

			// Code 128 goes to the agent with the uuid and the parameter map; the agent acts on
			// the code.
			message.setCode(128);
			message.setMessage(uuid);
			message.setData(paramMap);

			simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + atlassianServer.getHost().getId(),
					message,
					sessionListener.createHeaders(sessionId));

			// Same limit as the status check, 21 tries about 200 ms apart, but nothing is recorded
			// on timeout.
			WasupMessage result = null;
			int cnt = 0;
			int maxCnt = 20;
			while (true) {
				result = CommandResultHelper.getResult(uuid);
				if (result != null) {
					break;
				} else {
					if (cnt++ >= maxCnt) {
						throw new WasupException("Timeout while connecting to agent.");
					}
				}

				// An interrupt is ignored here, so the loop keeps polling until a result arrives
				// or the limit is reached.
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					//ignored
				}
			}

			// On success the caller gets the endpoint, destination and fileName it needs; on
			// failure it gets the agent's reply data.
			if (result.getStatus().equals(Status.success)) {
				response.setStatus(Status.success);
				response.setData(paramMap);
			} else {
				response.setStatus(Status.fail);
				response.setData(result.getData());
			}
		} catch (Exception e) {
			// Only the exception's own message goes into the response, without the prefix the
			// other endpoints add.
			logger.error("Unhandled exception occurred at /atlassian/" + id + "/logview. ", e);

			response.setStatus(Status.fail);
			if (e instanceof NoPermissionException) {
				response.setCode(403);
			}
			response.setMessage(e.getMessage());
		}

		return response;
	}
}
