/*
 * Stores a wizard request, checks that every server, datasource and application it names exists,
 * and moves web, application and session servers between the requested domain and the domain with
 * id 1. It then writes a History row with status Running and starts a background thread. That
 * thread can restart the chosen servers, and it always closes the History row when it ends.
 * getWizardState later finds every History row that shares the wizard's processUUID and folds them
 * into a status map for each component. The History object is shared with the thread, which
 * updates and saves it after createWizard has already returned.
 */
package com.cynotor.wasup.api.service.impl;

import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.AppServerRepository;
import com.cynotor.wasup.api.repository.ApplicationRepository;
import com.cynotor.wasup.api.repository.DatasourceRepository;
import com.cynotor.wasup.api.repository.DomainRepository;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.SessionServerRepository;
import com.cynotor.wasup.api.repository.WebServerRepository;
import com.cynotor.wasup.api.repository.WizardRepository;
import com.cynotor.wasup.api.service.AppServerService;
import com.cynotor.wasup.api.service.DomainService;
import com.cynotor.wasup.api.service.WizardService;
import com.cynotor.wasup.api.threadpool.executor.WasupThreadPoolExecutor;
import com.cynotor.wasup.api.threadpool.task.ServerRestartTask;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.domain.Application;
import com.cynotor.wasup.common.domain.Datasource;
import com.cynotor.wasup.common.domain.Domain;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.SessionServer;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.domain.WebServer;
import com.cynotor.wasup.common.domain.Wizard;
import com.cynotor.wasup.common.dto.WasApplicationDto;
import com.cynotor.wasup.common.dto.WasDatasourceDto;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Checked WasupException and NoPermissionException are listed so that they roll back the
 * transaction; without this, Spring would roll back only on unchecked exceptions.
 */
@Service
@Transactional(rollbackFor = {WasupException.class, NoPermissionException.class})
public class WizardServiceImpl implements WizardService {
	private static final Logger logger = LoggerFactory.getLogger(WizardServiceImpl.class);
	
	@Autowired
	private DomainService domainService;
	@Autowired
	private AppServerService appServerService;
	@Autowired
	private WizardRepository wizardRepository;
	@Autowired
	private DomainRepository domainRepository;
	@Autowired	
	private AppServerRepository appServerRepository;
	@Autowired
	private WebServerRepository webServerRepository;
	@Autowired	
	private SessionServerRepository sessionServerRepository;
	@Autowired
	private DatasourceRepository datasourceRepository;
	@Autowired
	private ApplicationRepository applicationRepository;
	@Autowired
	private HistoryRepository historyRepository;
	@Autowired
	private SimpMessagingTemplate simpMessagingTemplate;
	@Autowired
	private WasupSessionListener sessionListener;
	@Autowired
	private WasupThreadPoolExecutor threadPoolExecutor;

	@Override
	public Wizard getWizard(long wizardId) throws WasupException {
		// Returns null for an unknown id rather than throwing, unlike getWizardState.
		Wizard wizard = wizardRepository.findById(wizardId).orElse(null);

		return wizard;
	}

	@Override
	public Wizard createWizard(Wizard wizard) throws WasupException {
		// Uses 500 as the History code, which is the code getWizardState reads to fill its
		// isComplete entry.
		return createWizard(wizard, 500);
	}

	@Override
	public Wizard createWizard(Wizard wizard, int code) throws WasupException {
		// The wizard is saved before validation, so its id is ready for the History row; if a
		// check below throws WasupException, the class-level rollback removes the saved row again.
		wizardRepository.save(wizard);

		List<WebAppServer> appServerList = new ArrayList<WebAppServer>();
		List<WebServer> webServerList = new ArrayList<WebServer>();
		List<SessionServer> sessionServerList = new ArrayList<SessionServer>();
		
		// The domain with id 1 is taken as a reference without being loaded; it receives every
		// server that a non-autoscaled wizard drops from the target domain.
		Domain defaultDomain = domainRepository.getOne(1L);
		Domain domain = domainRepository.findById(wizard.getDomainId()).orElse(null);;
		
		if (domain == null) {
			throw new WasupException ("Domain does not exists.");
		}
		
		/* 
		 *  S : Pre-existing domain selection for validation
		 */
			List<WebServer> wsList = webServerRepository.findAll();

			for (WebServer ws : wsList) {
				// For a non-autoscaled wizard, web servers already in the domain or newly selected
				// get their application-server mapping reset, so that the loop below rebuilds it
				// only from wizard.getWas().
				if (!wizard.getAutoscaled() && (ws.getDomain().getId().equals(domain.getId()) || wizard.getWs().contains(ws.getId()))) {
					ws.setWebAppServers(null);
				}

				if (wizard.getWs().contains(ws.getId())) {
					webServerList.add(ws);
				}
			}
			
			// A missing id throws here, before any History row or registration is written.
			for (Long wasId : wizard.getWas()) {
				WebAppServer webAppServer = appServerRepository.findById(wasId).orElse(null);
				
				if (webAppServer == null) {
					throw new WasupException ("Domain Mapping Application Server not exists.");
				}

				if (!wizard.getAutoscaled()) {
					// Every selected application server is mapped to every selected web server;
					// for example, 2 web servers and 3 application servers give 3 mappings on each
					// web server.
					for (WebServer webServer : webServerList) {
						webServer.getWebAppServers().add(webAppServer);
					}
				}

				appServerList.add(webAppServer);
			}
			
			for (Long ssId : wizard.getSs()) {
				SessionServer sessionServer = sessionServerRepository.findById(ssId).orElse(null);
				
				if (sessionServer == null) {
					throw new WasupException ("Domain Mapping Session Server not exists.");
				}
				// When the wizard is not autoscaled, session servers already in the domain's
				// cluster are left out, so only servers from other clusters are registered; when
				// it is autoscaled, all of them are kept.
				if (!wizard.getAutoscaled()) {
					if (!sessionServer.getCluster().getId().equals(domain.getCluster().getId())) {
						sessionServerList.add(sessionServer);
					}
				} else {
					sessionServerList.add(sessionServer);
				}
			}
			
			// Datasources and applications are only checked for existence here; the maps
			// themselves are passed on unchanged further down.
			for (Long dataSourceId : wizard.getDatasources().keySet()) {
				Datasource datasource = datasourceRepository.findById(dataSourceId).orElse(null);
				
				if (datasource == null) {
					throw new WasupException ("DataSource does not exists.");
				}
			}

			for (Long applicationId : wizard.getApplications().keySet()) {
				Application application = applicationRepository.findById(applicationId).orElse(null);
				
				if (application == null) {
					throw new WasupException ("Application does not exists.");
				}
			}
		/* 
		 *  E : Pre-existing domain selection for validation
		 */
		History history = new History();
		history.setDomainId(domain.getId());
		history.setCode(code);
		history.setTaskUser(WebUtil.getId());
		history.setCreateDate(new Date());
		history.setProcessUUID(wizard.getProcessUUID());
		history.setStatusCode("Running");
		history.setTitle("Launch wizard for domain(" + domain.getName() + ")");
		history.setWizardId(wizard.getId());
		
		historyRepository.save(history);
		
		// The web servers are registered even for autoscaled wizards; the removal steps that
		// follow run only when the wizard is not autoscaled.
		if (webServerList.size() > 0) {
			domainService.registerWebServer(domain, webServerList, wizard.getProcessUUID());
		}

		// Any web server currently in the domain but absent from wizard.getWs() is moved to the
		// domain with id 1. The list may be empty, and registerWebServer is still called with it.
		if (!wizard.getAutoscaled()) {
			List<WebServer> deleteWebList = new ArrayList<>();

			for (WebServer web : domain.getWebServer()) {
				if (!wizard.getWs().contains(web.getId())) {
					deleteWebList.add(web);
				}
			}

			domainService.registerWebServer(defaultDomain, deleteWebList, wizard.getProcessUUID());

			// Application servers are registered with the domain only on the non-autoscaled path,
			// yet appServerList is still used for restarts in both modes.
			domainService.registerAppServers(domain, appServerList, wizard.getAutoscaled(), wizard.getProcessUUID());

			List<WebAppServer> deleteAppList = new ArrayList<>();

			for (WebAppServer webApp : domain.getWebAppServer()) {
				if (!wizard.getWas().contains(webApp.getId())) {
					deleteAppList.add(webApp);
				}
			}

			domainService.registerAppServers(defaultDomain, deleteAppList, wizard.getAutoscaled(), wizard.getProcessUUID());
		}

		if (sessionServerList.size() > 0) {
			domainService.registerSessionServers(domain, sessionServerList, wizard.getAutoscaled(), wizard.getProcessUUID());
		}

		if (!wizard.getAutoscaled()) {
			List<SessionServer> deleteSessionList = new ArrayList<>();

			// The domain's current session servers are read from its cluster; any not listed in
			// wizard.getSs() are handed to the domain with id 1.
			for (SessionServer session : domain.getCluster().getSessionServers()) {
				if (!wizard.getSs().contains(session.getId())) {
					deleteSessionList.add(session);
				}
			}

			domainService.registerSessionServers(defaultDomain, deleteSessionList, wizard.getAutoscaled(), wizard.getProcessUUID());

			WasDatasourceDto datasourceDto = new WasDatasourceDto();
			datasourceDto.setDatasources(wizard.getDatasources());
			appServerService.registerDatasources(domain, datasourceDto, wizard.getProcessUUID());

			WasApplicationDto applicationDto = new WasApplicationDto();
			applicationDto.setApplications(wizard.getApplications());
			appServerService.registerApplications(domain, applicationDto, wizard.getProcessUUID());
		}


		// The task user is read once, before the thread starts, and the same value is given to
		// every restart task.
		Long taskUser = WebUtil.getId();

		// A plain thread is used rather than the pool, so createWizard returns the wizard at once.
		// The thread's work also runs outside this method's transaction, because Spring
		// transactions are bound to the calling thread.
		Thread wizardThread = new Thread() {
			@Override
			public void run() {
				try {
					// Servers are restarted only when restartYn is exactly "Y"; in every other
					// case the thread just waits and then closes the History row.
					if("Y".equals(wizard.getRestartYn())) {
						String sessionId = null;

						for (WebAppServer webAppServer : appServerList) {
							sessionId = sessionListener.findSessionId(webAppServer.getHost().getId());
							// Status stays "Running" unless the server is asked, so on a
							// non-autoscaled wizard every server listed gets a restart task.
							String status = "Running";

							// On an autoscaled wizard, the host agent is sent CHECK_SERVER_STATUS
							// with message code 8. A random uuid is carried in the message text so
							// the reply can be matched in CommandResultHelper.
							if (wizard.getAutoscaled()) {
								HashMap<String, String> dataMap = new HashMap<>();
								dataMap.put("command", "CHECK_SERVER_STATUS");
								dataMap.put("path", webAppServer.getInstallPath());

								String uuid = UUID.randomUUID().toString();

								WasupMessage message = new WasupMessage();
								message.setStatus(Status.success);
								message.setCode(8);
								message.setMessage(uuid);
								message.setData(dataMap);

								simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + webAppServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

								WasupMessage result = null;
								// Polling stops once a reply arrives or cnt reaches 20. That means
								// up to 21 polls with 20 sleeps of 200 ms between them, so about 4
								// seconds per server before the status falls back to "Unknown".
								int cnt = 0, maxCnt = 20;
								while(true) {
									result = CommandResultHelper.getResult(uuid);

									if(result != null) {
										if(result.getStatus().equals(Status.success)) {
											// On success, the reply data is cast to String and
											// compared below; any value other than "Running" skips
											// the restart.
											status = (String)result.getData();
										} else {
											status = "Unknown";
										}

										break;
									} else if(cnt++ >= maxCnt) {
										status = "Unknown";

										break;
									} else {
										Thread.sleep(200);
									}
								}
							}

							if ("Running".equals(status)) {
								ServerRestartTask task = new ServerRestartTask(webAppServer, null, null, sessionId, wizard.getProcessUUID(), taskUser);
								// Tasks are handed to the pool and are not awaited, so the History
								// row may be closed before the restarts finish.
								threadPoolExecutor.execute(task);
							}
						}

						// Web servers follow the same check-then-restart steps. The position of
						// the non-null argument in the ServerRestartTask constructor marks which
						// kind of server is being restarted.
						for (WebServer webServer : webServerList) {
							sessionId = sessionListener.findSessionId(webServer.getHost().getId());
							String status = "Running";

							if (wizard.getAutoscaled()) {
								HashMap<String, String> dataMap = new HashMap<>();
								dataMap.put("command", "CHECK_SERVER_STATUS");
								dataMap.put("path", webServer.getInstallPath());

								String uuid = UUID.randomUUID().toString();

								WasupMessage message = new WasupMessage();
								message.setStatus(Status.success);
								message.setCode(8);
								message.setMessage(uuid);
								message.setData(dataMap);

								simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + webServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

								WasupMessage result = null;
								int cnt = 0, maxCnt = 20;
								while(true) {
									result = CommandResultHelper.getResult(uuid);

									if(result != null) {
										if(result.getStatus().equals(Status.success)) {
											status = (String)result.getData();
										} else {
											status = "Unknown";
										}

										break;
									} else if(cnt++ >= maxCnt) {
										status = "Unknown";

										break;
									} else {
										Thread.sleep(200);
									}
								}
							}
							
							if ("Running".equals(status)) {
							ServerRestartTask task = new ServerRestartTask(null, webServer, null, sessionId, wizard.getProcessUUID(), taskUser);
							threadPoolExecutor.execute(task);
							}
						}

						// Session servers go through the same steps, using the third constructor
						// slot.
						for (SessionServer sessionServer : sessionServerList) {
							sessionId = sessionListener.findSessionId(sessionServer.getHost().getId());
							String status = "Running";

							if (wizard.getAutoscaled()) {
								HashMap<String, String> dataMap = new HashMap<>();
								dataMap.put("command", "CHECK_SERVER_STATUS");
								dataMap.put("path", sessionServer.getInstallPath());

								String uuid = UUID.randomUUID().toString();

								WasupMessage message = new WasupMessage();
								message.setStatus(Status.success);
								message.setCode(8);
								message.setMessage(uuid);
								message.setData(dataMap);

								simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + sessionServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

								WasupMessage result = null;
								int cnt = 0, maxCnt = 20;
								while(true) {
									result = CommandResultHelper.getResult(uuid);

									if(result != null) {
										if(result.getStatus().equals(Status.success)) {
											status = (String)result.getData();
										} else {
											status = "Unknown";
										}

										break;
									} else if(cnt++ >= maxCnt) {
										status = "Unknown";

										break;
									} else {
										Thread.sleep(200);
									}
								}
							}

							if ("Running".equals(status)) {
								ServerRestartTask task = new ServerRestartTask(null, null, sessionServer, sessionId, wizard.getProcessUUID(), taskUser);
								threadPoolExecutor.execute(task);
							}
						}
					}

					// A fixed 3-second pause comes before the History row is closed, whether or
					// not any restarts were queued.
					Thread.sleep(3000);

					history.setMessage("Wizard config successfully.");
				} catch (Exception e) {
					logger.error("Unhandled exception occurred while execute restart thread.", e);
					// On failure, the reason is recorded in the message text only; the status code
					// set in the finally block stays the same.
					history.setMessage("Wizard config failed. [Reason] : " + e.getMessage());
				} finally {
					// The status code becomes Success on every path, so getWizardState reports a
					// code-500 row as finished whenever this thread has ended.
					history.setStatusCode("Success");
					history.setEndDate(new Date());

					historyRepository.save(history);
				}
			}
		};

		wizardThread.start();

		return wizard;
	}

	@Override
	public Map<String, String> getWizardState(long wizardId) throws WasupException {
		Wizard wizard = wizardRepository.findById(wizardId).orElse(null);
		
		if (wizard == null) {
			throw new WasupException ("Wizard Id does not exists.");
		}

		List<History> historyList = historyRepository.findByProcessUUID(wizard.getProcessUUID());

		if(historyList.size() == 0) {
			throw new WasupException ("History does not exists.");
		}

		Map<String, String> historyMap = new LinkedHashMap<>();
		// The Domain entry is always reported as Success and always comes first.
		historyMap.put("Domain", "Success");

		String status = null;
		String value = null;

		int wasCount = 0;
		int wsCount = 0;
		int ssCount = 0;
		int dataCount = 0;
		int appCount = 0;

		for (History history : historyList) {
			// Any row whose status code is not "Success", including one still "Running", counts as
			// "Failed" here.
			status = history.getStatusCode().equals("Success") ? "Success" : "Failed";

			if (history.getCode() == 321) {
				value = historyMap.get("Application Server");
				wasCount++;

				// Only an entry that is absent or holds Success, Failed or Running gets updated.
				if (value != null && !"Success".equals(value) && !"Failed".equals(value) && !"Running".equals(value)) {
					continue;
				} else {
					// The entry stays "Running" until the number of rows matches the number of
					// selected servers. For example, with 2 application servers the first row of
					// code 321 gives Running and the second gives that row's status. Once Failed
					// is stored, later rows keep it at Failed.
					historyMap.put("Application Server", wizard.getWas().size() <= wasCount ? ("Failed".equals(value) ? "Failed" : status) : "Running");
				}
			} else if (history.getCode() == 322) {
				value = historyMap.get("Web Server");
				wsCount++;

				if (value != null && !"Success".equals(value) && !"Failed".equals(value) && !"Running".equals(value)) {
					continue;
				} else {
					historyMap.put("Web Server", wizard.getWs().size() <= wsCount ? ("Failed".equals(value) ? "Failed" : status) : "Running");
				}
			} else if (history.getCode() == 261) {
				value = historyMap.get("Session Server");
				ssCount++;

				if (value != null && !"Success".equals(value) && !"Failed".equals(value) && !"Running".equals(value)) {
					continue;
				} else {
					historyMap.put("Session Server", wizard.getSs().size() <= ssCount ? ("Failed".equals(value) ? "Failed" : status) : "Running");
				}
			} else if (history.getCode() == 306) {
				value = historyMap.get("DataSource");
				dataCount++;

				if (value != null && !"Success".equals(value) && !"Failed".equals(value) && !"Running".equals(value)) {
					continue;
				} else {
					// The datasource count is a long from the stream and is compared with the int
					// counter in the same way.
					historyMap.put("DataSource", wizard.getDatasources().keySet().stream().count() <= dataCount ? ("Failed".equals(value) ? "Failed" : status) : "Running");
				}
			} else if (history.getCode() == 221) {
				value = historyMap.get("Application");
				appCount++;

				if (value != null && !"Success".equals(value) && !"Failed".equals(value) && !"Running".equals(value)) {
					continue;
				} else {
					historyMap.put("Application", wizard.getApplications().keySet().stream().count() <= appCount ? ("Failed".equals(value) ? "Failed" : status) : "Running");
				}
			} else if (history.getCode() == 500) {
				// Only code 500 fills isComplete, so a wizard created with another code never gets
				// this entry.
				historyMap.put("isComplete", history.getStatusCode().equals("Success") ? "Y" : "N");
			}
		}

		// Component entries appear only when matching rows exist, in the order their first row was
		// met.
		return historyMap;
	}
}
