/*
 * Manages web server records and drives their lifecycle on remote hosts, checking domain read or
 * write permission when listing or fetching servers. Create, update and delete save a History
 * marked Running, hand the real work to an asynchronous task on the shared thread pool, and return
 * that history at once. Start, stop, restart, shutdown and reload run synchronously instead. Each
 * pushes a command map over the user's messaging session to the host's queue, polls
 * CommandResultHelper for the reply under a fresh correlation UUID, and saves one History whose
 * final status follows the returned message. Starting first re-queues configuration and
 * access-control tasks when earlier ones show failed histories.
 */
package com.cynotor.wasup.api.service.impl;

import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.AccessControlRepository;
import com.cynotor.wasup.api.repository.EngineRepository;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.HostsEnginesRepository;
import com.cynotor.wasup.api.repository.WebServerRepository;
import com.cynotor.wasup.api.service.HistoryService;
import com.cynotor.wasup.api.service.WebServerService;
import com.cynotor.wasup.api.threadpool.executor.WasupThreadPoolExecutor;
import com.cynotor.wasup.api.threadpool.task.AccessControlApplyTask;
import com.cynotor.wasup.api.threadpool.task.WebServerConfigTask;
import com.cynotor.wasup.api.threadpool.task.WebServerDeleteTask;
import com.cynotor.wasup.api.threadpool.task.WebServerInstallTask;
import com.cynotor.wasup.api.threadpool.task.WebServerUpdateTask;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.constant.WasupConstants;
import com.cynotor.wasup.common.domain.AccessControl;
import com.cynotor.wasup.common.domain.Domain;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.HostsEngines;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.domain.WebServer;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.LoadBalanceInfo;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring rolls back the surrounding transaction when the checked WasupException or
 * NoPermissionException escapes a method, in addition to the unchecked exceptions it rolls back by
 * default. The lifecycle methods catch their own exceptions, so their history saves are not undone
 * by agent failures.
 */
@Service
@Transactional(rollbackFor = {WasupException.class, NoPermissionException.class})
public class WebServerServiceImpl implements WebServerService {
	private static final Logger logger = LoggerFactory.getLogger(WebServerServiceImpl.class);

	@Autowired
	private WebServerRepository webServerRepository;

	// Supplies the failed load-balance and access-control histories that startServer inspects
	// before starting.
	@Autowired
	private HistoryService historyService;

	@Autowired
	private EngineRepository engineRepository;

	@Autowired
	private HostsEnginesRepository hostsEnginesRepository;
	
	@Autowired
	private AccessControlRepository accessControlRepository;

	@Autowired
	private HistoryRepository historyRepository;

	// Pushes command messages to the agent subscribed to a host's user queue; sessionListener
	// builds the headers for the target session.
	@Autowired
	private SimpMessagingTemplate simpMessagingTemplate;

	@Autowired
	private WasupSessionListener sessionListener;

	// Runs install, update, delete, config and access-control tasks off the request thread, so the
	// methods that queue them return before the work finishes.
	@Autowired
	private WasupThreadPoolExecutor threadPoolExecutor;

	@Override
	public List<WebServer> getWebServerList() throws WasupException {
		// An empty Host and Domain give null ids, which the filtered overload treats as no filter,
		// so this returns every server the caller may read.
		WebServer webServer = new WebServer();

		// domain id and host id will be null.
		webServer.setHost(new Host());
		webServer.setDomain(new Domain());
		return getWebServerList(webServer);
	}

	@Override
	public List<WebServer> getWebServerList(WebServer webServer) throws WasupException {
		List<WebServer> webServerList = null;

		Long domainId = webServer.getDomain().getId();
		Long hostId = webServer.getHost().getId();

		// Null ids mean no filter, so the four branches pick the narrowest query. For example,
		// domain 3 with no host calls findByDomainId(3).
		if (domainId == null && hostId == null) {
			webServerList = webServerRepository.findAll();
		} else if (domainId == null) {
			webServerList = webServerRepository.findByHostId(hostId);
		} else if (hostId == null) {
			webServerList = webServerRepository.findByDomainId(domainId);
		} else {
			webServerList = webServerRepository.findByDomainIdAndHostId(domainId, hostId);
		}

		// Removal goes through the iterator, so servers in domains the caller cannot read are
		// dropped from the list in place without a ConcurrentModificationException.
		Iterator<WebServer> it = webServerList.iterator();
		while (it.hasNext()) {
			WebServer ws = it.next();

			// Check domain permission.
			if (!WebUtil.hasReadPermission(ws.getDomain().getId())) {
				it.remove();
			}
		}

		return webServerList;
	}
	
	@Override
	public List<WebServer> getWebServerList(WebServer webServer, Long accessControlId) throws WasupException {
		List<WebServer> webServerList = getWebServerList(webServer);
	
		// A null access-control id leaves the permission-filtered list unchanged. Otherwise only
		// servers whose access controls include that id remain, compared with equals so boxed Long
		// values match by value.
		if (accessControlId != null) {
			Iterator<WebServer> it = webServerList.iterator();
			while (it.hasNext()) {
				WebServer ws = it.next();
				
				if (!ws.getAccessControls().stream().anyMatch(ac -> ac.getId().equals(accessControlId))) {
					it.remove();
				}
			}
		}
		
		return webServerList;
	}

	@Override
	public WebServer getWebServer(Long id) throws WasupException {
		// An absent id yields null rather than an exception, which the permission-checking
		// overload relies on.
		return webServerRepository.findById(id).orElse(null);
	}

	@Override
	public WebServer getWebServer(Long id, boolean writable) throws WasupException {
		WebServer webServer = getWebServer(id);

		// A missing server is returned as null without any permission check. A found one needs
		// write permission on its domain when writable is true and read permission otherwise, and
		// fails with NoPermissionException.
		if (webServer != null) {
			// Check domain permission.
			if (writable) {
				if (!WebUtil.hasWritePermission(webServer.getDomain().getId())) {
					throw new NoPermissionException("You don’t have permission to servers in domain.");
				}
			} else {
				if (!WebUtil.hasReadPermission(webServer.getDomain().getId())) {
					throw new NoPermissionException("You don’t have permission to servers in domain.");
				}
			}
		}

		return webServer;
	}

	@Override
	public History createWebServer(WebServer webServer, List<LoadBalanceInfo> loadBalanceInfos, String sessionId) throws WasupException {
		// The engine is looked up by reference id using the id carried on the request, and the
		// install check uses that same id with the host. An engine not installed on the host
		// aborts before any history is written.
		Engine engine = engineRepository.findByRefId(webServer.getEngine().getId());
		HostsEngines hostsEngines = hostsEnginesRepository.findByHostIdAndEngineId(webServer.getHost().getId(), webServer.getEngine().getId());

		if (hostsEngines == null) {
			throw new WasupException("Engine not installed on selected host.");
		}

		String uuid = UUID.randomUUID().toString();

		// The address the install task receives is built by appending the engine's file path to
		// the manager URL.
		String downloadUrl = "http://" + WasupConstants.getManagerUrl(true) + engine.getFilePath();

		History history = new History();

		history.setCode(482);
		history.setTitle("Create a web server(" + webServer.getName() + ")");
		history.setHostId(webServer.getHost().getId());
		history.setDomainId(webServer.getDomain().getId());
		history.setEngineId(webServer.getEngine().getId());
		history.setProcessUUID(uuid);
		history.setCreateDate(new Date());
		history.setTaskUser(WebUtil.getId());

		history.setStatusCode("Running");

		// Saving before queueing gives the task and the caller the persisted history. The caller
		// gets it still marked Running, because the method returns without waiting for the task.
		history = historyRepository.save(history);

		// The install path comes from the host-engine link, so the task is told the path recorded
		// for that engine on that host.
		WebServerInstallTask task = new WebServerInstallTask(webServer, loadBalanceInfos, history, sessionId, downloadUrl, hostsEngines.getInstallPath());
		threadPoolExecutor.execute(task);

		return history;
	}

	@Override
	public History updateWebServer(WebServer webServer, List<LoadBalanceInfo> loadBalanceInfos, String sessionId) throws WasupException {
		return updateWebServer(webServer, loadBalanceInfos, sessionId, null);
	}

	@Override
	public History updateWebServer(WebServer webServer, List<LoadBalanceInfo> loadBalanceInfos, String sessionId, String uuid) throws WasupException {
		// A caller-supplied UUID lets this history share a process id with related histories. The
		// three-argument overload passes null, so a fresh one is made.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
		}

		History history = new History();

		history.setCode(488);
		history.setTitle("Update a web server(" + webServer.getName() + ")");
		history.setHostId(webServer.getHost().getId());
		history.setDomainId(webServer.getDomain().getId());
		history.setEngineId(webServer.getEngine().getId());
		history.setWebServerId(webServer.getId());
		history.setProcessUUID(uuid);
		history.setCreateDate(new Date());
		history.setTaskUser(WebUtil.getId());

		history.setStatusCode("Running");

		history = historyRepository.save(history);

		// Unlike install, the task gets the engine name rather than a download URL and install
		// path.
		WebServerUpdateTask task = new WebServerUpdateTask(webServer, loadBalanceInfos, history, sessionId, webServer.getEngineName());
		threadPoolExecutor.execute(task);

		return history;
	}

	@Override
	public History removeWebServer(WebServer webServer, String sessionId) throws WasupException {
		String uuid = UUID.randomUUID().toString();

		History history = new History();

		history.setCode(483);
		history.setTitle("Delete a web server(" + webServer.getName() + ")");
		history.setHostId(webServer.getHost().getId());
		history.setDomainId(webServer.getDomain().getId());
		history.setEngineId(webServer.getEngine().getId());
		history.setWebServerId(webServer.getId());
		history.setProcessUUID(uuid);
		history.setCreateDate(new Date());
		history.setTaskUser(WebUtil.getId());

		history.setStatusCode("Running");

		history = historyRepository.save(history);

		// This method only records and queues the deletion; the task object carries the server,
		// history and session.
		WebServerDeleteTask task = new WebServerDeleteTask(webServer, history, sessionId);
		threadPoolExecutor.execute(task);

		return history;
	}

	private void startServer(WebServer webServer, WasupMessage message, String sessionId, String processUUID) throws Exception {
		try {
			// Check the load balance status are success.
			History lbHistory = historyService.getLoadBalanceFailedHistory(webServer.getId());
			// Only a returned history whose status is Failed triggers a config rewrite. Each
			// attached web application server becomes a LoadBalanceInfo with its id, name, host
			// IP, HTTP and AJP ports, and an empty list is still sent when there are none.
			if (lbHistory != null && lbHistory.getStatusCode().equals("Failed")) {
				List<LoadBalanceInfo> loadBalanceInfos = new ArrayList<>();
				if (webServer.getWebAppServers().size() > 0) {
					LoadBalanceInfo loadBalanceInfo = null;
					for (WebAppServer app : webServer.getWebAppServers()) {
						loadBalanceInfo = new LoadBalanceInfo();
						loadBalanceInfo.setWebAppServerId(app.getId());
						loadBalanceInfo.setName(app.getName());
						loadBalanceInfo.setIpAddress(app.getHost().getIpAddress());
						loadBalanceInfo.setHttpPort(app.getHttpPort());
						loadBalanceInfo.setAjpPort(app.getAjpPort());
						loadBalanceInfos.add(loadBalanceInfo);
					}
				}

				// WebServer Config Append.
				threadPoolExecutor.execute(new WebServerConfigTask(WebUtil.getId(), webServer.getDomain(), webServer, loadBalanceInfos, processUUID));

				// The config task runs asynchronously, so this one-second pause gives it time to
				// start before the start command is sent. It does not wait for the task to finish.
				Thread.sleep(1000);
			}
			
			// Check the vhost/Access Control status are success.
			Map<Integer, List<History>> accessControlHistoryListMap = historyService.getAccessControlFailedHistoryList(webServer.getId());
			AccessControl accessControl = null;
			
			// Access Control Append.
			List<AccessControl> addAccessControlList = new ArrayList<>();
			// Any history under key 101 causes the server's whole current access-control list to
			// be re-sent, read afresh through getOne rather than from the passed-in object.
			if(accessControlHistoryListMap.get(101) != null && accessControlHistoryListMap.get(101).size() > 0) {
				addAccessControlList = webServerRepository.getOne(webServer.getId()).getAccessControls();
			}
			
			// Access Control Delete.
			List<AccessControl> deleteAccessControlList = new ArrayList<>(); 
			// Histories under key 104 are mapped back to their access controls. Ids no longer
			// found are skipped, so only existing entities are passed for deletion.
			for(History h : accessControlHistoryListMap.get(104)) {
				accessControl = accessControlRepository.findById(h.getAccessControlId()).orElse(null);
				if(accessControl != null) {
					deleteAccessControlList.add(accessControl);
				}
			}
			
			// The apply task is queued only when something is to be added or deleted, and it is
			// again followed by a one-second pause.
			if(addAccessControlList.size() != 0 || deleteAccessControlList.size() != 0) {
				threadPoolExecutor.execute(new AccessControlApplyTask(WebUtil.getId(), webServer, addAccessControlList, deleteAccessControlList,  processUUID));
				
				Thread.sleep(1000);
			}

			// The agent receives the command name, the install path and the server type in one
			// map.
			HashMap<String, String> dataMap = new HashMap<>();
			dataMap.put("command", "SERVER_START");
			dataMap.put("path", webServer.getInstallPath());
			dataMap.put("type", "web");

			// A fresh UUID, sent as the message text, is the key under which the agent's reply is
			// looked up. processUUID is kept for the queued tasks.
			String uuid = UUID.randomUUID().toString();

			// Send message.
			message.setStatus(Status.success);
			message.setCode(8);
			message.setMessage(uuid);
			message.setData(dataMap);
			// The same message object is sent as the command and then rewritten with the reply, so
			// the caller receives the outcome in it.
			simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + webServer.getHost().getId(), message,
					sessionListener.createHeaders(sessionId));

			// Get Result.
			WasupMessage result = null;
			// Polling stops on the first reply. cnt is tested before it is incremented, so the
			// 21st empty poll throws after 20 sleeps of 200 ms, about four seconds in all.
			int cnt = 0;
			int maxCnt = 20;
			while (true) {
				result = CommandResultHelper.getResult(uuid);
				if (result != null) {
					break;
				} else {
					if (cnt++ >= maxCnt) {
						throw new WasupException("Timeout while connecting to agent.");
					} else {
						Thread.sleep(200);
					}
				}
			}

			// Any non-success status from the agent is reported as fail. The reply data becomes
			// the message text, which reads "null" when the data is absent.
			if (result.getStatus().equals(Status.success)) {
				message.setStatus(Status.success);
			} else {
				message.setStatus(Status.fail);
			}

			message.setMessage("" + result.getData());
		} catch (Exception e) {
			throw e;
		}
	}

	// Sends SERVER_KILL with the same correlation and polling scheme as startServer, without the
	// configuration and access-control repair steps.
	private void stopServer(WebServer webServer, WasupMessage message, String sessionId) throws Exception {
		try {
			HashMap<String, String> dataMap = new HashMap<>();
			dataMap.put("command", "SERVER_KILL");
			dataMap.put("path", webServer.getInstallPath());
			dataMap.put("type", "web");

			String uuid = UUID.randomUUID().toString();

			// Send message.
			message.setStatus(Status.success);
			message.setCode(8);
			message.setMessage(uuid);
			message.setData(dataMap);
			simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + webServer.getHost().getId(), message,
					sessionListener.createHeaders(sessionId));

			// Get Result.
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
					} else {
						Thread.sleep(200);
					}
				}
			}

			if (result.getStatus().equals(Status.success)) {
				message.setStatus(Status.success);
			} else {
				message.setStatus(Status.fail);
			}

			message.setMessage("" + result.getData());
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public WasupMessage serverStart(WebServer webServer, String sessionId, String processUUID) throws WasupException {
		WasupMessage message = new WasupMessage();
		// An empty or null process id is replaced, so the history always carries one.
		if (StringUtils.isEmpty(processUUID)) {
			processUUID = UUID.randomUUID().toString();
		}
		History history = null;

		try {
			// Insert History.
			history = new History();

			history.setCode(486);
			history.setTitle("Start a web server(" + webServer.getName() + ")");
			history.setHostId(webServer.getHost().getId());
			history.setDomainId(webServer.getDomain().getId());
			history.setWebServerId(webServer.getId());
			history.setProcessUUID(processUUID);
			history.setCreateDate(new Date());
			history.setTaskUser(WebUtil.getId());

			// The history is built here but saved only once, in finally, so this Running status is
			// replaced by Success or Failed before it is stored.
			history.setStatusCode("Running");

			startServer(webServer, message, sessionId, processUUID);
		} catch (Exception e) {
			// Exceptions, including the polling timeout, become a failed message with the reason
			// instead of propagating to the caller.
			logger.error("Unhandled exception occurred while start web server.", e);
			message.setStatus(Status.fail);
			message.setMessage("Can NOT start web server. [Reason] : " + e.getMessage());
		} finally {
			// The history is marked read and its final status follows the message, so an agent
			// reply of fail and a thrown error both record Failed.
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
	public WasupMessage serverKill(WebServer webServer, String sessionId, String processUUID) throws WasupException {
		WasupMessage message = new WasupMessage();
		if (StringUtils.isEmpty(processUUID)) {
			processUUID = UUID.randomUUID().toString();
		}

		History history = null;

		try {
			// Insert History.
			history = new History();

			history.setCode(487);
			history.setTitle("Stop a web server(" + webServer.getName() + ")");
			history.setHostId(webServer.getHost().getId());
			history.setDomainId(webServer.getDomain().getId());
			history.setWebServerId(webServer.getId());
			history.setProcessUUID(processUUID);
			history.setCreateDate(new Date());
			history.setTaskUser(WebUtil.getId());

			history.setStatusCode("Running");

			// Kill goes through stopServer and records its own history code; otherwise its
			// structure matches serverStart.
			stopServer(webServer, message, sessionId);
		} catch (Exception e) {
			logger.error("Unhandled exception occurred while kill web server.", e);
			message.setStatus(Status.fail);
			message.setMessage("Can NOT kill web server. [Reason] : " + e.getMessage());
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
	public WasupMessage serverRestart(WebServer webServer, String sessionId, String processUUID) throws WasupException {
		WasupMessage message = new WasupMessage();
		if (StringUtils.isEmpty(processUUID)) {
			processUUID = UUID.randomUUID().toString();
		}
		History history = null;

		try {
			// Insert History.
			history = new History();

			history.setCode(484);
			history.setTitle("Restart a web server(" + webServer.getName() + ")");
			history.setHostId(webServer.getHost().getId());
			history.setDomainId(webServer.getDomain().getId());
			history.setWebServerId(webServer.getId());
			history.setProcessUUID(processUUID);
			history.setCreateDate(new Date());
			history.setTaskUser(WebUtil.getId());

			history.setStatusCode("Running");

			// Stop and start share one message, so start overwrites stop's status. If the agent
			// reports the stop as failed but the start as successful, the restart is recorded as
			// Success. Only an exception in stop, such as a timeout, skips the start.
			stopServer(webServer, message, sessionId);

			startServer(webServer, message, sessionId, processUUID);
		} catch (Exception e) {
			logger.error("Unhandled exception occurred while restart web server.", e);
			message.setStatus(Status.fail);
			message.setMessage("Can NOT restart web server. [Reason] : " + e.getMessage());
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
	public WasupMessage serverShutdown(WebServer webServer, String sessionId, String processUUID) throws WasupException {
		WasupMessage message = new WasupMessage();
		if (StringUtils.isEmpty(processUUID)) {
			processUUID = UUID.randomUUID().toString();
		}
		History history = null;

		try {
			// Insert History.
			history = new History();

			history.setCode(485);
			history.setTitle("Stop a web server(" + webServer.getName() + ")");
			history.setHostId(webServer.getHost().getId());
			history.setDomainId(webServer.getDomain().getId());
			history.setWebServerId(webServer.getId());
			history.setProcessUUID(processUUID);
			history.setCreateDate(new Date());
			history.setTaskUser(WebUtil.getId());

			history.setStatusCode("Running");

			// Shutdown inlines the same command, correlation and polling steps as stopServer,
			// using SERVER_SHUTDOWN. A change to the message format or polling has to be repeated
			// in every copy.
			HashMap<String, String> dataMap = new HashMap<>();
			dataMap.put("command", "SERVER_SHUTDOWN");
			dataMap.put("path", webServer.getInstallPath());
			dataMap.put("type", "web");

			String uuid = UUID.randomUUID().toString();

			// Send message.
			message.setStatus(Status.success);
			message.setCode(8);
			message.setMessage(uuid);
			message.setData(dataMap);
			simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + webServer.getHost().getId(), message,
					sessionListener.createHeaders(sessionId));

			// Get Result.
			WasupMessage result = null;

			// The 20-poll limit matches startServer's, giving about four seconds before the
			// timeout is thrown.
			int cnt = 0;
			int maxCnt = 20;
			while (true) {
				result = CommandResultHelper.getResult(uuid);
				if (result != null) {
					break;
				} else {
					if (cnt++ >= maxCnt) {
						throw new WasupException("Timeout while connecting to agent.");
					} else {
						Thread.sleep(200);
					}
				}
			}

			if (result.getStatus().equals(Status.success)) {
				message.setStatus(Status.success);
			} else {
				message.setStatus(Status.fail);
			}

			message.setMessage("" + result.getData());
		} catch (Exception e) {
			logger.error("Unhandled exception occurred while shutdown web server.", e);
			message.setStatus(Status.fail);
			message.setMessage("Can NOT shutdown web server. [Reason] : " + e.getMessage());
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
	public WasupMessage serverReload(WebServer webServer, String sessionId, String processUUID) throws WasupException {
		WasupMessage message = new WasupMessage();
		if (StringUtils.isEmpty(processUUID)) {
			processUUID = UUID.randomUUID().toString();
		}
		History history = new History();

		try {
			// Insert History.
			history = new History();

			history.setCode(489);
			history.setTitle("Reload a web server(" + webServer.getName() + ")");
			history.setHostId(webServer.getHost().getId());
			history.setDomainId(webServer.getDomain().getId());
			history.setWebServerId(webServer.getId());
			history.setProcessUUID(processUUID);
			history.setCreateDate(new Date());
			history.setTaskUser(WebUtil.getId());

			history.setStatusCode("Running");

			HashMap<String, String> dataMap = new HashMap<>();
			// Reload follows the same inline protocol with SERVER_RELOAD. Its result handling and
			// history saving match serverShutdown.
			dataMap.put("command", "SERVER_RELOAD");
			dataMap.put("path", webServer.getInstallPath());
			dataMap.put("type", "web");

			String uuid = UUID.randomUUID().toString();

			// Send message.
			message.setStatus(Status.success);
			message.setCode(8);
			message.setMessage(uuid);
			message.setData(dataMap);
			simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + webServer.getHost().getId(), message,
					sessionListener.createHeaders(sessionId));

			// Get Result.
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
					} else {
						Thread.sleep(200);
					}
				}
			}

			if (result.getStatus().equals(Status.success)) {
				message.setStatus(Status.success);
			} else {
				message.setStatus(Status.fail);
			}

			message.setMessage("" + result.getData());
		} catch (Exception e) {
			logger.error("Unhandled exception occurred while reload web server.", e);
			message.setStatus(Status.fail);
			message.setMessage("Can NOT reload web server. [Reason] : " + e.getMessage());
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
}
