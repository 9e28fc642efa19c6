/*
 * Runs admin jobs for the monitoring server: bulk import of hosts and their web, WAS, session and
 * scouter servers from a six-sheet Excel workbook; pruning of alert, history and monitoring rows;
 * and pushing stored config files to hosts whose agents hold a WebSocket session. The import
 * parses every sheet into maps keyed by host IP. It then saves hosts first and resolves the other
 * rows to host ids through getHostId and the static hostIdMap, and insertConfigFile creates
 * placeholder ConfigFile rows for each saved server. Pruning picks a table by name and deletes by
 * an id cutoff, a date cutoff or both. Config sync walks the host ids known to
 * WasupSessionListener, gathers each host's config files by engine type and hands them to the
 * thread pool as one task per host.
 */
package com.cynotor.wasup.api.service.impl;

import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.AlertRepository;
import com.cynotor.wasup.api.repository.AppServerRepository;
import com.cynotor.wasup.api.repository.ConfigFileRepository;
import com.cynotor.wasup.api.repository.EngineRepository;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.HostMonitorRepository;
import com.cynotor.wasup.api.repository.HostRepository;
import com.cynotor.wasup.api.repository.HostsEnginesRepository;
import com.cynotor.wasup.api.repository.JvmMonitorRepository;
import com.cynotor.wasup.api.repository.ScouterServerRepository;
import com.cynotor.wasup.api.repository.SessionServerRepository;
import com.cynotor.wasup.api.repository.WebServerRepository;
import com.cynotor.wasup.api.service.AdminService;
import com.cynotor.wasup.api.service.ConfigFileService;
import com.cynotor.wasup.api.threadpool.executor.WasupThreadPoolExecutor;
import com.cynotor.wasup.api.threadpool.task.SyncHostAllConfigFilesTask;
import com.cynotor.wasup.api.util.GeneralCipherUtil;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.domain.Alert;
import com.cynotor.wasup.common.domain.AtlassianServer;
import com.cynotor.wasup.common.domain.Cluster;
import com.cynotor.wasup.common.domain.ConfigFile;
import com.cynotor.wasup.common.domain.Domain;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.HostAlarm;
import com.cynotor.wasup.common.domain.HostDetail;
import com.cynotor.wasup.common.domain.HostsEngines;
import com.cynotor.wasup.common.domain.ScouterServer;
import com.cynotor.wasup.common.domain.SessionServer;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.domain.WebAppServerAlarm;
import com.cynotor.wasup.common.domain.WebServer;
import com.cynotor.wasup.common.domain.enums.EngineType;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Service
@Transactional(rollbackFor = {WasupException.class, NoPermissionException.class})
public class AdminServiceImpl implements AdminService {
    private static final Logger logger = LoggerFactory.getLogger(AdminServiceImpl.class);
	// Static, so the IP-to-id entries are shared by every instance. batchRegister runs one call at
	// a time and clears it when the call ends. batchRegister adds each host it inserts, and
	// getHostId adds each host it resolves from the repository.
	private static Map<String, Long> hostIdMap = new LinkedHashMap<>();

	// Loads the stored config files of a host or server by engine type; used only when building
	// sync tasks.
	@Autowired
	private ConfigFileService configFileService;

	// Receives the audit record of each batch run, and is one of the tables deleteTableData can
	// prune.
	@Autowired
	private HistoryRepository historyRepository;
	@Autowired
	private HostRepository hostRepository;
	// Read only in insertConfigFile, to get a web server's engine name.
	@Autowired
	private EngineRepository engineRepository;
	@Autowired
	private HostsEnginesRepository hostsEnginesRepository;
	@Autowired
	private WebServerRepository webServerRepository;
	@Autowired
	private AppServerRepository appServerRepository;
	@Autowired
	private SessionServerRepository sessionServerRepository;
	@Autowired
	private ScouterServerRepository scouterServerRepository;
	@Autowired
	private ConfigFileRepository configFileRepository;

	// The alert, history, host-monitor and JVM-monitor repositories supply the row count, the
	// newest-id lookup and the deleteFromCnt and deleteFromDay queries used by deleteTableData.
	@Autowired
	private AlertRepository alertRepository;
	@Autowired
	private HostMonitorRepository hostMonitorRepository;
	@Autowired
	private JvmMonitorRepository jvmMonitorRepository;

	// Holds the host-id to WebSocket session map; only hosts present in it are synced.
	@Autowired
	private WasupSessionListener sessionListener;

	// Runs each sync task on a pool thread, so syncHostAllConfigFiles answers before any file
	// reaches an agent.
	@Autowired
	private WasupThreadPoolExecutor threadPoolExecutor;

	// Reads six sheets by position: 0 hosts, 1 host-engine links, 2 web servers, 3 WAS servers, 4
	// session servers, 5 scouter servers. Every sheet is parsed before anything is saved, so a
	// parse error such as a non-numeric port saves no entity from the workbook. Hosts are saved
	// before the other sheets so that rows naming only an IP can be tied to a host created in the
	// same run. Every exception is caught and turned into a fail message, and the History record
	// is saved in the finally block. A failure rolls back the whole run, that record included.
	@Override
	public synchronized WasupMessage batchRegister(XSSFWorkbook workbook) throws WasupException {
		WasupMessage message = new WasupMessage();
		History history = new History();

		try {
			// The history record is saved only in the finally block, so this Running status is
			// replaced by Success or Failed before it is written whenever the try body gets past
			// these setters.
			history.setCode(111);
			history.setTitle("Batch Register");
			history.setProcessUUID(UUID.randomUUID().toString());
			history.setCreateDate(new Date());
			history.setTaskUser(WebUtil.getId());
			history.setStatusCode("Running");
			// 1. hosts
			Map<String, Host> hostMap = getHostMap(workbook.getSheetAt(0));

			// 2. hosts_engines
			Map<String, List<HostsEngines>> hostsEnginesMap = getHostsEnginesMap(workbook.getSheetAt(1));

			// 3. web_servers
			Map<String, List<WebServer>> webServerMap = getWebServerMap(workbook.getSheetAt(2));

			// 4. was_servers
			Map<String, List<WebAppServer>> webAppServerMap = getWebAppServerMap(workbook.getSheetAt(3));

			// 5. session_servers
			Map<String, List<SessionServer>> sessionServerMap = getSessionServerMap(workbook.getSheetAt(4));

			// 6. scouter_servers
			Map<String, List<ScouterServer>> scouterServerMap = getScouterServerMap(workbook.getSheetAt(5));

			// Holders reused by the save loops below; each loop reassigns them for every entity.
			Host host = null;
			HostDetail hostDetail = null;
			HostAlarm hostAlarm = null;

			// hosts 정보 insert(1개 host 한번씩 insert하고 insert할때 id 대응맵에 담아둠)
			for(String ipAddress : hostMap.keySet()) {
				// An IP that already exists in the repository stops the run. Hosts from earlier
				// iterations have already been passed to save by then; the catch rolls them back.
				if(hostRepository.findByIpAddress(ipAddress).size() > 0) {
					throw new WasupException("Host(" + ipAddress + ") already exists.");
				}

				// getHostMap always attaches a HostAlarm, so hostAlarm is non-null here. The alarm
				// and a fresh empty HostDetail are linked to the host in both directions before
				// the single save.
				host = hostMap.get(ipAddress);
				hostAlarm = host.getAlarm();
				host.setMonitoringYn("Y");
				hostAlarm.setHost(host);

				hostDetail = new HostDetail();
				host.setDetail(hostDetail);
				hostDetail.setHost(host);

				host.setCreateUser(WebUtil.getId());
				host.setCreateDate(new Date());
				host.setUpdateUser(WebUtil.getId());
				host.setUpdateDate(new Date());
				// save returns the entity with its generated id, which is recorded next so that
				// rows of later sheets naming this IP resolve without a query.
				host = hostRepository.save(host);

				hostIdMap.put(ipAddress, host.getId());
			}

			HostsEngines hostsEngines = null;
			Engine engine = null;
			List<HostsEngines> hostsEnginesList = null;

			// 호스트와 엔진관계 insert
			for(String ipAddress : hostsEnginesMap.keySet()) {
				hostsEnginesList = hostsEnginesMap.get(ipAddress);

				for(Iterator<HostsEngines> it = hostsEnginesList.iterator(); it.hasNext();) {
					hostsEngines = it.next();
					// The Host here is the parser's placeholder holding only an IP and maybe a
					// host_id. Its id is replaced with the one resolved from the map key, so hosts
					// created in this run and hosts already stored are both referenced by id.
					host = hostsEngines.getHost();
					host.setId(getHostId(ipAddress));

					hostsEngines.setCreateUser(WebUtil.getId());
					hostsEngines.setCreateDate(new Date());
					hostsEngines.setUpdateUser(WebUtil.getId());
					hostsEngines.setUpdateDate(new Date());
					// The Engine on this link carries only the engine_id read from the sheet.
					hostsEnginesRepository.save(hostsEngines);
				}
			}

			WebServer webServer = null;
			List<WebServer> webServerList = null;

			// WEB 서비 insert
			for(String ipAddress : webServerMap.keySet()) {
				webServerList = webServerMap.get(ipAddress);

				for(Iterator<WebServer> it = webServerList.iterator(); it.hasNext();) {
					webServer = it.next();
					host = webServer.getHost();
					host.setId(getHostId(ipAddress));

					webServer.setCreateUser(WebUtil.getId());
					webServer.setCreateDate(new Date());
					webServer.setUpdateUser(WebUtil.getId());
					webServer.setUpdateDate(new Date());
					webServer = webServerRepository.save(webServer);

					// Needs the saved entity so the seeded ConfigFile rows can point at it; the
					// web server's engine_id must name a stored Engine.
					insertConfigFile(webServer, null, null, null);
				}
			}

			WebAppServer webAppServer = null;
			WebAppServerAlarm webAppServerAlarm = null;
			List<WebAppServer> webAppServerList = null;

			// WAS Server insert
			for(String ipAddress : webAppServerMap.keySet()) {
				webAppServerList = webAppServerMap.get(ipAddress);

				for(Iterator<WebAppServer> it = webAppServerList.iterator(); it.hasNext();) {
					webAppServer = it.next();
					host = webAppServer.getHost();
					host.setId(getHostId(ipAddress));

					webAppServerAlarm = webAppServer.getAlarm();
					// New WAS entries start monitored, and the alarm built by the parser, which is
					// always present, gets its back-link before the save.
					webAppServer.setMonitoringYn("Y");
					webAppServerAlarm.setWebAppServer(webAppServer);

					webAppServer.setCreateUser(WebUtil.getId());
					webAppServer.setCreateDate(new Date());
					webAppServer.setUpdateUser(WebUtil.getId());
					webAppServer.setUpdateDate(new Date());
					webAppServer = appServerRepository.save(webAppServer);

					insertConfigFile(null, webAppServer, null, null);
				}
			}

			SessionServer sessionServer = null;
			List<SessionServer> sessionServerList = null;

			// Session Server insert
			for(String ipAddress : sessionServerMap.keySet()) {
				sessionServerList = sessionServerMap.get(ipAddress);

				for(Iterator<SessionServer> it = sessionServerList.iterator(); it.hasNext();) {
					sessionServer = it.next();
					host = sessionServer.getHost();
					host.setId(getHostId(ipAddress));

					sessionServer.setCreateUser(WebUtil.getId());
					sessionServer.setCreateDate(new Date());
					sessionServer.setUpdateUser(WebUtil.getId());
					sessionServer.setUpdateDate(new Date());
					sessionServer = sessionServerRepository.save(sessionServer);

					insertConfigFile(null, null, sessionServer, null);
				}
			}

			ScouterServer scouterServer = null;
			List<ScouterServer> scouterServerList = null;

			// Scouter Server insert
			for(String ipAddress : scouterServerMap.keySet()) {
				scouterServerList = scouterServerMap.get(ipAddress);

				for(Iterator<ScouterServer> it = scouterServerList.iterator(); it.hasNext();) {
					scouterServer = it.next();
					host = scouterServer.getHost();
					host.setId(getHostId(ipAddress));
					// The scouter server's own ipAddress is taken from the map key, so rows that
					// gave only host_id still carry the IP looked up during parsing.
					scouterServer.setIpAddress(ipAddress);

					scouterServer.setCreateUser(WebUtil.getId());
					scouterServer.setCreateDate(new Date());
					scouterServer.setUpdateUser(WebUtil.getId());
					scouterServer.setUpdateDate(new Date());
					scouterServer = scouterServerRepository.save(scouterServer);

					insertConfigFile(null, null, null, scouterServer);
				}
			}

			message.setStatus(Status.success);
			history.setStatusCode("Success");
			history.setMessage("Batch register done successfully.");
		} catch (Exception e) {
			logger.error("Unhandled exception occurred while batch register.", e);
			// Swallowing the exception hides it from the transactional proxy, so a WasupException,
			// such as a duplicate IP or an unresolvable host, marks the transaction rollback-only
			// here to undo the saves made so far.
			if (e instanceof WasupException) {
				TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
			}
			// The same reason text goes into both the returned message and the history record.
			message.setMessage("Unhandled exception occurred while batch register. [Reason] : " + e.getMessage());
			message.setStatus(Status.fail);
			history.setStatusCode("Failed");
			history.setMessage("Batch register failed. [Reason] : " + e.getMessage());
		} finally {
			hostIdMap.clear();
			history.setEndDate(new Date());
			historyRepository.save(history);
		}

		return message;
	}

	// Matches table case-insensitively against ALERT, HISTORY and MONITORING; any other name
	// deletes nothing and still returns success. For ALERT and HISTORY a row limit and a day limit
	// may both be given, and they run in that order; MONITORING honours only the day limit.
	@Override
	public WasupMessage deleteTableData(String table, Long remainRows, Integer remainDays) throws WasupException {
		// A negative input switches that criterion off: -1 becomes null and its step is skipped. 0
		// is kept and yields a cutoff of the newest id or of the current moment.
		if (remainRows != null && remainRows <= -1) {
			remainRows = null;
		}

		if (remainDays != null && remainDays <= -1) {
			remainDays = null;
		}

		// Page 0 of size 1, sorted by id descending, fetches only the row with the highest id.
		Pageable pageable = PageRequest.of(0, 1, Sort.by("id").descending());
		long totalCnt = 0l;
		long maxId = 0l;

		// Only one table branch runs per call, so this calendar is moved back at most once.
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());

		if("ALERT".equals(table.toUpperCase())) {
			if(remainRows != null) {
				// to remain data
				totalCnt = alertRepository.count();
				logger.debug("Alert tables total count is [{}].", totalCnt);

				// Nothing is deleted when the table already holds remainRows rows or fewer. Trace:
				// 1000 rows with newest id 1000 and remainRows 200 give cutoff id 800 for
				// deleteFromCnt. The cutoff is worked out from ids, not by counting rows, and the
				// repository query decides how it is applied.
				if (remainRows < totalCnt) {
					List<Alert> alertList = alertRepository.findAll(pageable).getContent();

					// An empty page skips the delete and leaves maxId unused.
					if (alertList.size() > 0) {
						maxId = alertList.get(0).getId();

						logger.debug("[{}] rows will be deleted in Alert table.", (totalCnt - remainRows));
						alertRepository.deleteFromCnt(maxId - remainRows);
					}
				}
			}
			// Trace: remainDays 30 moves the calendar back 30 days from the current moment, time
			// of day included, and that instant goes to deleteFromDay.
			if(remainDays != null) {
				// to remain day
				c.add(Calendar.DAY_OF_MONTH, remainDays * (-1));
				logger.debug("Rows will be deleted in Alert table's date is ahead than [{}].", c.getTime());
				alertRepository.deleteFromDay(c.getTime());
			}
		} else if("HISTORY".equals(table.toUpperCase())) {
			if(remainRows != null) {
				// to remain data
				totalCnt = historyRepository.count();
				logger.debug("History tables total count is [{}].", totalCnt);

				// Same id-cutoff scheme as the alert branch, applied to the history table.
				if (remainRows < totalCnt) {
					List<History> historyList = historyRepository.findAll(pageable).getContent();

					if(historyList.size() > 0) {
						maxId = historyList.get(0).getId();

						logger.debug("[{}] rows will be deleted in History table.", (totalCnt - remainRows));
						historyRepository.deleteFromCnt(maxId - remainRows);
					}
				}
			}
			if(remainDays != null) {
				// to remain day
				c.add(Calendar.DAY_OF_MONTH, remainDays * (-1));
				logger.debug("Rows will be deleted in History table's date is ahead than [{}].", c.getTime());
				historyRepository.deleteFromDay(c.getTime());
			}
		} else if("MONITORING".equals(table.toUpperCase())) {
			// Values up to 13 are ignored without error, so at least 14 days of host and JVM
			// monitor rows are kept; remainRows has no effect on this table. Both monitor tables
			// get the same cutoff instant.
			if(remainDays != null && remainDays > 13) {
				// to remain day
				c.add(Calendar.DAY_OF_MONTH, remainDays * (-1));
				logger.debug("Rows will be deleted in Host & Jvm Monitor table's date is ahead than [{}].", c.getTime());
				hostMonitorRepository.deleteFromDay(c.getTime());
				jvmMonitorRepository.deleteFromDay(c.getTime());
			}
		}

		// Success is returned whether or not any row was deleted.
		WasupMessage message = new WasupMessage();
		message.setStatus(Status.success);

		return message;
	}

	// Queues one config-sync task for each host that has an entry in the session listener's map.
	// The first missing host or missing session throws, which ends the loop. Tasks already queued
	// for earlier hosts still run, and the message reports failure. On success, code 8 is set and
	// the text goes into data while message stays empty.
	@Override
	public WasupMessage syncHostAllConfigFiles() throws WasupException {
		WasupMessage message = new WasupMessage();

		Map<Long, String> hostSessionMap = sessionListener.getSessionMap();
		// The key set is copied into a list, so the loop is not affected by sessions opening or
		// closing while it runs.
		List<Long> hostIdList = new ArrayList<>(hostSessionMap.keySet());

		Host host;
		String sessionId;

		try {
			for(Long hostId : hostIdList) {
				host = hostRepository.findById(hostId).orElse(null);

				if(host == null) {
					// Only this case sets code 404; a missing session leaves the code unset.
					message.setCode(404);
					throw new WasupException("Host does not exists.");
				}

				// A null session id becomes a failure that tells the user to check that the agent
				// is running.
				sessionId = sessionListener.findSessionId(host.getId());

				if(sessionId == null) {
					throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
				} else {
					syncHostAllConfigFiles(host, sessionId);
				}
			}

			message.setStatus(Status.success);
			message.setCode(8);
			message.setMessage("");
			message.setData("The config files of the running host has been synchronized.");
		} catch (Exception e) {
			logger.error("Unhandled exception occurred while host sync files.", e);
			message.setStatus(Status.fail);
			message.setMessage("Can NOT sync config files. [Reason] : " + e.getMessage());
		}

		return message;
	}

	// Gathers the host's own config files and those of each attached WAS, web, session, scouter
	// and Atlassian server, and tags each ConfigFile with its owner through peek. It then submits
	// one task carrying the host id, session id, list and current user. peek runs because collect
	// consumes every stream. The method returns as soon as the task is queued.
	private void syncHostAllConfigFiles(Host host, String sessionId) throws WasupException {
		String processUuid = UUID.randomUUID().toString();
		List<ConfigFile> configFileList = new ArrayList<>();

		// Host Config Files
		List<ConfigFile> hostConfigFiles = configFileService.getConfigFileList(host.getId(), EngineType.HOST);
		hostConfigFiles.forEach(c -> c.setHost(host));
		// HOST-type files are tagged with the host itself.
		configFileList.addAll(configFileService.getConfigFileList(host.getId(), EngineType.HOST).stream().peek(config -> config.setHost(host)).collect(Collectors.toList()));

		// WAS Config Files
		if(host.getWebAppServers().size() > 0) {
			for(WebAppServer app : host.getWebAppServers()) {
				configFileList.addAll(configFileService.getConfigFileList(app.getId(), EngineType.WAS).stream().peek(config -> config.setWebAppServer(app)).collect(Collectors.toList()));
			}
		}

		// WEB Config Files
		if(host.getWebServers().size() > 0) {
			for(WebServer web : host.getWebServers()) {
				configFileList.addAll(configFileService.getConfigFileList(web.getId(), EngineType.WS).stream().peek(config -> config.setWebServer(web)).collect(Collectors.toList()));
			}
		}

		// SESSION Config Files
		if(host.getSessionServers().size() > 0) {
			for(SessionServer ss : host.getSessionServers()) {
				configFileList.addAll(configFileService.getConfigFileList(ss.getId(), EngineType.SS).stream().peek(config -> config.setSessionServer(ss)).collect(Collectors.toList()));
			}
		}

		// APM Config Files
		if(host.getScouterServer() != null) {
			configFileList.addAll(configFileService.getConfigFileList(host.getScouterServer().getId(), EngineType.APM).stream().peek(config -> config.setScouterServer(host.getScouterServer())).collect(Collectors.toList()));
		}

		// ATLASSIAN Config Files
		if(host.getAtlassianServers().size() > 0) {
			for(AtlassianServer ats : host.getAtlassianServers()) {
				// The Atlassian server's type picks the EngineType used for the query; a type
				// other than JIRA, CONFLUENCE, BITBUCKET or CROWD adds no files.
				if(EngineType.JIRA.equals(ats.getType())) {
					configFileList.addAll(configFileService.getConfigFileList(ats.getId(), EngineType.JIRA).stream().peek(config -> config.setAtlassianServer(ats)).collect(Collectors.toList()));
				} else if(EngineType.CONFLUENCE.equals(ats.getType())) {
					configFileList.addAll(configFileService.getConfigFileList(ats.getId(), EngineType.CONFLUENCE).stream().peek(config -> config.setAtlassianServer(ats)).collect(Collectors.toList()));
				} else if(EngineType.BITBUCKET.equals(ats.getType())) {
					configFileList.addAll(configFileService.getConfigFileList(ats.getId(), EngineType.BITBUCKET).stream().peek(config -> config.setAtlassianServer(ats)).collect(Collectors.toList()));
				} else if(EngineType.CROWD.equals(ats.getType())) {
					configFileList.addAll(configFileService.getConfigFileList(ats.getId(), EngineType.CROWD).stream().peek(config -> config.setAtlassianServer(ats)).collect(Collectors.toList()));
				}
			}
		}

		// The current user id is read here, before hand-off, and passed in, because the task runs
		// later on a pool thread.
		SyncHostAllConfigFilesTask task = new SyncHostAllConfigFilesTask(host.getId(), sessionId, configFileList, WebUtil.getId());
		threadPoolExecutor.execute(task);
	}

	// Turns the host sheet into Host objects keyed by IP in sheet order. Row 0 is the header: its
	// cell count fixes how many columns are read and its texts name them, so data columns may come
	// in any order and unknown names are ignored. Each data row also gets a HostAlarm from the
	// threshold columns. A later row with the same IP replaces the earlier one.
	private Map<String, Host> getHostMap(XSSFSheet sheet) throws WasupException {
		Map<String, Host> hostMap = new LinkedHashMap<>();
		List<String> columnNameList = new ArrayList<>();

		Host host = null;
		HostAlarm hostAlarm = null;

		// Counts the rows that exist, not the last row index. Trace: with rows 0, 1 and 3 present
		// the count is 3, so indexes 0 to 2 are read, row 2 is null and skipped, and row 3 is
		// never reached.
		int rowCnt = sheet.getPhysicalNumberOfRows();
		int columnCnt = 0;

		for (int rowIndex = 0 ; rowIndex < rowCnt ; rowIndex++) {
			XSSFRow row = sheet.getRow(rowIndex);

			// The header row must exist, because row 0 is used before the null check below.
			if(rowIndex == 0) {
				columnCnt = row.getPhysicalNumberOfCells();
			}

			if (row != null) {
				host = new Host();
				hostAlarm = new HostAlarm();

				// Cells to the right of the header's width are never read.
				for (int columnIndex = 0 ; columnIndex < columnCnt ; columnIndex++) {
					XSSFCell cell = row.getCell(columnIndex);
					String value = null;

					// An empty first column ends the row before any field is set, so that row is
					// dropped for want of an IP.
					if(columnIndex == 0 && cell == null) {
						break;
					}

					if (cell != null) {
						// Each cell becomes a String: a formula yields its formula text, not the
						// computed value, and blank or other cell types leave null.
						switch (cell.getCellType()) {
							case FORMULA:
								value = cell.getCellFormula();
								break;
							case NUMERIC:
								// The pattern # drops decimals with half-even rounding: 22.0 gives
								// 22, 8.6 gives 9 and 2.5 gives 2. Ports and thresholds typed as
								// numbers therefore parse as integers.
								value = new DecimalFormat("#").format(cell.getNumericCellValue());
								break;
							case STRING:
								value = cell.getStringCellValue();
								break;
							case BOOLEAN:
								value = Boolean.toString(cell.getBooleanCellValue());
								break;
							case ERROR:
								value = cell.getErrorCellString();
								break;
							default:
								break;
						}
					}

					if(rowIndex == 0) {
						// Header texts become switch keys below; a blank header cell stores null,
						// and switching on a null String throws NullPointerException at the first
						// data row.
						columnNameList.add(value);
					} else {
						switch (columnNameList.get(columnIndex)) {
							case "ip_address":
								host.setIpAddress(value);
								break;
							case "name":
								host.setName(value);
								break;
							case "port":
								if(value != null) {
									// A non-numeric value such as 80a throws NumberFormatException
									// out of the parser.
									host.setPort(Integer.parseInt(value));
								}
								break;
							case "username":
								host.setUsername(value);
								break;
							case "password":
								if(value != null) {
									// Only the encrypted form is kept on the Host; a blank
									// password cell leaves it null.
									host.setPassword(GeneralCipherUtil.encrypt(value));
								}
								break;
							case "sudoer_yn":
								host.setSudoerYn(value);
								break;
							case "agent_install_path":
								host.setAgentInstallPath(value);
								break;
							case "description":
								host.setDescription(value);
								break;
							case "cpu_critical":
								if(value != null) {
									hostAlarm.setCpuCritical(Integer.parseInt(value));
								}
								break;
							case "cpu_warning":
								if(value != null) {
									hostAlarm.setCpuWarning(Integer.parseInt(value));
								}
								break;
							case "cpu_alarm_yn":
								hostAlarm.setCpuAlarmYn(value);
								break;
							case "mem_critical":
								if(value != null) {
									hostAlarm.setMemCritical(Integer.parseInt(value));
								}
								break;
							case "mem_warning":
								if(value != null) {
									hostAlarm.setMemWarning(Integer.parseInt(value));
								}
								break;
							case "mem_alarm_yn":
								hostAlarm.setMemAlarmYn(value);
								break;
							case "disk_critical":
								if(value != null) {
									hostAlarm.setDiskCritical(Integer.parseInt(value));
								}
								break;
							case "disk_warning":
								if(value != null) {
									hostAlarm.setDiskWarning(Integer.parseInt(value));
								}
								break;
							case "disk_alarm_yn":
								hostAlarm.setDiskAlarmYn(value);
								break;
						}
					}
				}

				// The alarm is attached even when no alarm column is present, which batchRegister
				// relies on.
				host.setAlarm(hostAlarm);

				// Rows with no IP are dropped without error.
				if(host.getIpAddress() != null) {
					hostMap.put(host.getIpAddress(), host);
				}
			}
		}

		return hostMap;
	}

	// Parses the host-engine sheet with the same header and cell rules as getHostMap. Each row
	// becomes a HostsEngines pointing at a placeholder Host and an Engine that hold only the ids
	// from the sheet, grouped into per-IP lists in sheet order.
	private Map<String, List<HostsEngines>> getHostsEnginesMap(XSSFSheet sheet) {
		Map<String, List<HostsEngines>> hostsEnginesMap = new LinkedHashMap<>();
		List<String> columnNameList = new ArrayList<>();

		HostsEngines hostsEngines = null;
		Host host = null;
		Engine engine = null;

		int rowCnt = sheet.getPhysicalNumberOfRows();
		int columnCnt = 0;

		for (int rowIndex = 0 ; rowIndex < rowCnt ; rowIndex++) {
			XSSFRow row = sheet.getRow(rowIndex);

			if(rowIndex == 0) {
				columnCnt = row.getPhysicalNumberOfCells();
			}

			if (row != null) {
				hostsEngines = new HostsEngines();
				host = new Host();
				engine = new Engine();

				for (int columnIndex = 0 ; columnIndex < columnCnt ; columnIndex++) {
					XSSFCell cell = row.getCell(columnIndex);
					String value = null;

					if(columnIndex == 0 && cell == null) {
						break;
					}

					if (cell != null) {
						switch (cell.getCellType()) {
							case FORMULA:
								value = cell.getCellFormula();
								break;
							case NUMERIC:
								value = new DecimalFormat("#").format(cell.getNumericCellValue());
								break;
							case STRING:
								value = cell.getStringCellValue();
								break;
							case BOOLEAN:
								value = Boolean.toString(cell.getBooleanCellValue());
								break;
							case ERROR:
								value = cell.getErrorCellString();
								break;
							default:
								break;
						}
					}

					if(rowIndex == 0) {
						columnNameList.add(value);
					} else {
						switch (columnNameList.get(columnIndex)) {
							case "ip_address":
								host.setIpAddress(value);
								break;
							case "host_id":
								if(value != null) {
									// An id that is not a whole number, such as 12a, throws
									// NumberFormatException and aborts the run.
									host.setId(Long.parseLong(value));
								}
								break;
							case "engine_id":
								if(value != null) {
									engine.setId(Long.parseLong(value));
								}
								break;
							case "install_path":
								hostsEngines.setInstallPath(value);
								break;
						}
					}
				}

				// Host and Engine are attached even when their id columns were blank.
				hostsEngines.setHost(host);
				hostsEngines.setEngine(engine);

				// When only host_id is given, the IP comes from the repository, so this route
				// reaches only hosts already stored and not those in sheet 0 of the same workbook.
				// An unknown id leaves the IP null, and the row is dropped.
				if(host.getId() != null && host.getIpAddress() == null) {
					Host h = hostRepository.findById(host.getId()).orElse(null);

					if(h != null) {
						host.setIpAddress(h.getIpAddress());
					}
				}

				if(host.getIpAddress() != null) {
					// Creates the list for an IP the first time it appears; LinkedHashMap keeps
					// IPs in first-seen order, which sets the save order in batchRegister.
					if(hostsEnginesMap.get(host.getIpAddress()) == null) {
						hostsEnginesMap.put(host.getIpAddress(), new ArrayList<>());
					}

					hostsEnginesMap.get(host.getIpAddress()).add(hostsEngines);
				}
			}
		}

		return hostsEnginesMap;
	}

	// Builds WebServer rows from the web sheet under the same header and cell rules. domain_id and
	// engine_id become entities carrying only an id. The Host is attached only when ip_address or
	// host_id has a value, and a row is kept only if an IP is known, either directly or through
	// the host_id lookup.
	private Map<String, List<WebServer>> getWebServerMap(XSSFSheet sheet) {
		Map<String, List<WebServer>> webServerMap = new LinkedHashMap<>();
		List<String> columnNameList = new ArrayList<>();

		WebServer webServer = null;
		Host host = null;

		int rowCnt = sheet.getPhysicalNumberOfRows();
		int columnCnt = 0;

		for (int rowIndex = 0 ; rowIndex < rowCnt ; rowIndex++) {
			XSSFRow row = sheet.getRow(rowIndex);

			if(rowIndex == 0) {
				columnCnt = row.getPhysicalNumberOfCells();
			}

			if (row != null) {
				host = new Host();
				webServer = new WebServer();

				for (int columnIndex = 0 ; columnIndex < columnCnt ; columnIndex++) {
					XSSFCell cell = row.getCell(columnIndex);
					String value = null;

					if(columnIndex == 0 && cell == null) {
						break;
					}

					if (cell != null) {
						switch (cell.getCellType()) {
							case FORMULA:
								value = cell.getCellFormula();
								break;
							case NUMERIC:
								value = new DecimalFormat("#").format(cell.getNumericCellValue());
								break;
							case STRING:
								value = cell.getStringCellValue();
								break;
							case BOOLEAN:
								value = Boolean.toString(cell.getBooleanCellValue());
								break;
							case ERROR:
								value = cell.getErrorCellString();
								break;
							default:
								break;
						}
					}

					if(rowIndex == 0) {
						columnNameList.add(value);
					} else {
						switch (columnNameList.get(columnIndex)) {
							case "ip_address":
								host.setIpAddress(value);
								webServer.setHost(host);
								break;
							case "host_id":
								if(value != null) {
									host.setId(Long.parseLong(value));
									webServer.setHost(host);
								}
								break;
							case "domain_id":
								if(value != null) {
									Domain domain = new Domain();
									domain.setId(Long.parseLong(value));
									webServer.setDomain(domain);
								}
								break;
							case "engine_id":
								if(value != null) {
									Engine engine = new Engine();
									engine.setId(Long.parseLong(value));
									webServer.setEngine(engine);
								}
								break;
							case "name":
								webServer.setName(value);
								break;
							case "description":
								webServer.setDescription(value);
								break;
							case "install_path":
								webServer.setInstallPath(value);
								break;
							case "http_port":
								if(value != null) {
									webServer.setHttpPort(Integer.parseInt(value));
								}
								break;
							case "ssl_port":
								if(value != null) {
									webServer.setSslPort(Integer.parseInt(value));
								}
								break;
							case "document_root":
								webServer.setDocumentRoot(value);
								break;
							case "patterns":
								webServer.setPatterns(value);
								break;
						}
					}
				}

				// Same host_id-to-IP lookup as the host-engine sheet, so only stored hosts can be
				// reached this way.
				if(host.getId() != null && host.getIpAddress() == null) {
					Host h = hostRepository.findById(host.getId()).orElse(null);

					if(h != null) {
						host.setIpAddress(h.getIpAddress());
					}
				}

				if(host.getIpAddress() != null) {
					if(webServerMap.get(host.getIpAddress()) == null) {
						webServerMap.put(host.getIpAddress(), new ArrayList<>());
					}

					webServerMap.get(host.getIpAddress()).add(webServer);
				}
			}
		}

		return webServerMap;
	}

	// Builds WAS rows, each with one WebAppServerAlarm filled from the heap columns.
	// scouter_server_id attaches an id-only ScouterServer, and its presence later makes
	// insertConfigFile add the scouter agent plugin files. Keying, host lookup and the dropping of
	// IP-less rows follow getWebServerMap.
	private Map<String, List<WebAppServer>> getWebAppServerMap(XSSFSheet sheet) {
		Map<String, List<WebAppServer>> webAppServerMap = new LinkedHashMap<>();
		List<String> columnNameList = new ArrayList<>();

		WebAppServer webAppServer = null;
		WebAppServerAlarm webAppServerAlarm = null;
		Host host = null;

		int rowCnt = sheet.getPhysicalNumberOfRows();
		int columnCnt = 0;

		for (int rowIndex = 0 ; rowIndex < rowCnt ; rowIndex++) {
			XSSFRow row = sheet.getRow(rowIndex);

			if(rowIndex == 0) {
				columnCnt = row.getPhysicalNumberOfCells();
			}

			if (row != null) {
				host = new Host();
				webAppServer = new WebAppServer();
				webAppServerAlarm = new WebAppServerAlarm();

				for (int columnIndex = 0 ; columnIndex < columnCnt ; columnIndex++) {
					XSSFCell cell = row.getCell(columnIndex);
					String value = null;

					if(columnIndex == 0 && cell == null) {
						break;
					}

					if (cell != null) {
						switch (cell.getCellType()) {
							case FORMULA:
								value = cell.getCellFormula();
								break;
							case NUMERIC:
								value = new DecimalFormat("#").format(cell.getNumericCellValue());
								break;
							case STRING:
								value = cell.getStringCellValue();
								break;
							case BOOLEAN:
								value = Boolean.toString(cell.getBooleanCellValue());
								break;
							case ERROR:
								value = cell.getErrorCellString();
								break;
							default:
								break;
						}
					}

					if(rowIndex == 0) {
						columnNameList.add(value);
					} else {
						switch (columnNameList.get(columnIndex)) {
							case "ip_address":
								host.setIpAddress(value);
								webAppServer.setHost(host);
								break;
							case "host_id":
								if(value != null) {
									host.setId(Long.parseLong(value));
									webAppServer.setHost(host);
								}
								break;
							case "domain_id":
								if(value != null) {
									Domain domain = new Domain();
									domain.setId(Long.parseLong(value));
									webAppServer.setDomain(domain);
								}
								break;
							case "engine_id":
								if(value != null) {
									Engine engine = new Engine();
									engine.setId(Long.parseLong(value));
									webAppServer.setEngine(engine);
								}
								break;
							case "scouter_server_id":
								if(value != null) {
									ScouterServer scouterServer = new ScouterServer();
									scouterServer.setId(Long.parseLong(value));
									webAppServer.setScouterServer(scouterServer);
								}
								break;
							case "name":
								webAppServer.setName(value);
								break;
							case "description":
								webAppServer.setDescription(value);
								break;
							case "java_home":
								webAppServer.setJavaHome(value);
								break;
							case "install_path":
								webAppServer.setInstallPath(value);
								break;
							case "port_offset":
								if(value != null) {
									webAppServer.setPortOffset(Integer.parseInt(value));
								}
								break;
							case "http_port":
								if(value != null) {
									webAppServer.setHttpPort(Integer.parseInt(value));
								}
								break;
							case "ajp_port":
								if(value != null) {
									webAppServer.setAjpPort(Integer.parseInt(value));
								}
								break;
							case "shutdown_port":
								if(value != null) {
									webAppServer.setShutdownPort(Integer.parseInt(value));
								}
								break;
							case "rmi_port":
								if(value != null) {
									webAppServer.setRmiPort(Integer.parseInt(value));
								}
								break;
							case "session_timeout":
								if(value != null) {
									webAppServer.setSessionTimeout(Integer.parseInt(value));
								}
								break;
							case "run_user":
								webAppServer.setRunUser(value);
								break;
							case "jvm_options":
								webAppServer.setJvmOptions(value);
								break;
							case "heap_critical":
								if(value != null) {
									webAppServerAlarm.setHeapCritical(Integer.parseInt(value));
								}
								break;
							case "heap_warning":
								if(value != null) {
									webAppServerAlarm.setHeapWarning(Integer.parseInt(value));
								}
								break;
							case "heap_alarm_yn":
								webAppServerAlarm.setHeapAlarmYn(value);
								break;
						}
					}
				}

				// Always attached, so batchRegister can set the back-link without a null check.
				webAppServer.setAlarm(webAppServerAlarm);

				if(host.getId() != null && host.getIpAddress() == null) {
					Host h = hostRepository.findById(host.getId()).orElse(null);

					if(h != null) {
						host.setIpAddress(h.getIpAddress());
					}
				}

				if(host.getIpAddress() != null) {
					if(webAppServerMap.get(host.getIpAddress()) == null) {
						webAppServerMap.put(host.getIpAddress(), new ArrayList<>());
					}

					webAppServerMap.get(host.getIpAddress()).add(webAppServer);
				}
			}
		}

		return webAppServerMap;
	}

	// Builds session server rows with an id-only Cluster and Engine and three port fields, grouped
	// by IP under the same parsing rules.
	private Map<String, List<SessionServer>> getSessionServerMap(XSSFSheet sheet) {
		Map<String, List<SessionServer>> sessionServerMap = new LinkedHashMap<>();
		List<String> columnNameList = new ArrayList<>();

		SessionServer sessionServer = null;
		Host host = null;

		int rowCnt = sheet.getPhysicalNumberOfRows();
		int columnCnt = 0;

		for (int rowIndex = 0 ; rowIndex < rowCnt ; rowIndex++) {
			XSSFRow row = sheet.getRow(rowIndex);

			if(rowIndex == 0) {
				columnCnt = row.getPhysicalNumberOfCells();
			}

			if (row != null) {
				host = new Host();
				sessionServer = new SessionServer();

				for (int columnIndex = 0 ; columnIndex < columnCnt ; columnIndex++) {
					XSSFCell cell = row.getCell(columnIndex);
					String value = null;

					if(columnIndex == 0 && cell == null) {
						break;
					}

					if (cell != null) {
						switch (cell.getCellType()) {
							case FORMULA:
								value = cell.getCellFormula();
								break;
							case NUMERIC:
								value = new DecimalFormat("#").format(cell.getNumericCellValue());
								break;
							case STRING:
								value = cell.getStringCellValue();
								break;
							case BOOLEAN:
								value = Boolean.toString(cell.getBooleanCellValue());
								break;
							case ERROR:
								value = cell.getErrorCellString();
								break;
							default:
								break;
						}
					}

					if(rowIndex == 0) {
						columnNameList.add(value);
					} else {
						switch (columnNameList.get(columnIndex)) {
							case "ip_address":
								host.setIpAddress(value);
								sessionServer.setHost(host);
								break;
							case "host_id":
								if(value != null) {
									host.setId(Long.parseLong(value));
									sessionServer.setHost(host);
								}
								break;
							case "cluster_id":
								if(value != null) {
									Cluster cluster = new Cluster();
									cluster.setId(Long.parseLong(value));
									sessionServer.setCluster(cluster);
								}
								break;
							case "engine_id":
								if(value != null) {
									Engine engine = new Engine();
									engine.setId(Long.parseLong(value));
									sessionServer.setEngine(engine);
								}
								break;
							case "name":
								sessionServer.setName(value);
								break;
							case "description":
								sessionServer.setDescription(value);
								break;
							case "java_home":
								sessionServer.setJavaHome(value);
								break;
							case "install_path":
								sessionServer.setInstallPath(value);
								break;
							case "hotrod_port":
								if(value != null) {
									sessionServer.setHotrodPort(Integer.parseInt(value));
								}
								break;
							case "jgroups_port":
								if(value != null) {
									sessionServer.setJgroupsPort(Integer.parseInt(value));
								}
								break;
							case "rmi_port":
								if(value != null) {
									sessionServer.setRmiPort(Integer.parseInt(value));
								}
								break;
							case "jvm_options":
								sessionServer.setJvmOptions(value);
								break;
						}
					}
				}

				if(host.getId() != null && host.getIpAddress() == null) {
					Host h = hostRepository.findById(host.getId()).orElse(null);

					if(h != null) {
						host.setIpAddress(h.getIpAddress());
					}
				}

				if(host.getIpAddress() != null) {
					if(sessionServerMap.get(host.getIpAddress()) == null) {
						sessionServerMap.put(host.getIpAddress(), new ArrayList<>());
					}

					sessionServerMap.get(host.getIpAddress()).add(sessionServer);
				}
			}
		}

		return sessionServerMap;
	}

	// Builds scouter server rows grouped by IP; batchRegister copies the IP onto each
	// ScouterServer only at save time.
	private Map<String, List<ScouterServer>> getScouterServerMap(XSSFSheet sheet) {
		Map<String, List<ScouterServer>> scouterServerMap = new LinkedHashMap<>();
		List<String> columnNameList = new ArrayList<>();

		ScouterServer scouterServer = null;
		Host host = null;

		int rowCnt = sheet.getPhysicalNumberOfRows();
		int columnCnt = 0;

		for (int rowIndex = 0 ; rowIndex < rowCnt ; rowIndex++) {
			XSSFRow row = sheet.getRow(rowIndex);

			if(rowIndex == 0) {
				columnCnt = row.getPhysicalNumberOfCells();
			}

			if (row != null) {
				host = new Host();
				scouterServer = new ScouterServer();

				for (int columnIndex = 0 ; columnIndex < columnCnt ; columnIndex++) {
					XSSFCell cell = row.getCell(columnIndex);
					String value = null;

					if(columnIndex == 0 && cell == null) {
						break;
					}

					if (cell != null) {
						switch (cell.getCellType()) {
							case FORMULA:
								value = cell.getCellFormula();
								break;
							case NUMERIC:
								value = new DecimalFormat("#").format(cell.getNumericCellValue());
								break;
							case STRING:
								value = cell.getStringCellValue();
								break;
							case BOOLEAN:
								value = Boolean.toString(cell.getBooleanCellValue());
								break;
							case ERROR:
								value = cell.getErrorCellString();
								break;
							default:
								break;
						}
					}

					if(rowIndex == 0) {
						columnNameList.add(value);
					} else {
						switch (columnNameList.get(columnIndex)) {
							case "ip_address":
								host.setIpAddress(value);
								scouterServer.setHost(host);
								break;
							case "host_id":
								if(value != null) {
									host.setId(Long.parseLong(value));
									scouterServer.setHost(host);
								}
								break;
							case "engine_id":
								if(value != null) {
									Engine engine = new Engine();
									engine.setId(Long.parseLong(value));
									scouterServer.setEngine(engine);
								}
								break;
							case "name":
								scouterServer.setName(value);
								break;
							case "description":
								scouterServer.setDescription(value);
								break;
							case "install_path":
								scouterServer.setInstallPath(value);
								break;
							case "tcp_port":
								if(value != null) {
									scouterServer.setTcpPort(Integer.parseInt(value));
								}
								break;
							case "udp_port":
								if(value != null) {
									scouterServer.setUdpPort(Integer.parseInt(value));
								}
								break;
							case "paper_embedded_yn":
								scouterServer.setPaperEmbeddedYn(value);
								break;
							case "paper_url":
								scouterServer.setPaperUrl(value);
								break;
						}
					}
				}

				if(host.getId() != null && host.getIpAddress() == null) {
					Host h = hostRepository.findById(host.getId()).orElse(null);

					if(h != null) {
						host.setIpAddress(h.getIpAddress());
					}
				}

				if(host.getIpAddress() != null) {
					if(scouterServerMap.get(host.getIpAddress()) == null) {
						scouterServerMap.put(host.getIpAddress(), new ArrayList<>());
					}

					scouterServerMap.get(host.getIpAddress()).add(scouterServer);
				}
			}
		}

		return scouterServerMap;
	}

	// Returns the host id for an IP from hostIdMap or, on a miss, from the repository, caching
	// what it finds. Zero matches and more than one match both throw WasupException, which
	// batchRegister turns into a rollback.
	private Long getHostId(String ipAddress) throws WasupException {
		Long hostId = hostIdMap.get(ipAddress);

		if(hostId == null) {
			List<Host> hostList = hostRepository.findByIpAddress(ipAddress);

			if(hostList.size() != 1) {
				throw new WasupException("Can not find host(" + ipAddress + ")");
			}

			hostId = hostList.get(0).getId();
			hostIdMap.put(ipAddress, hostId);
		}

		return hostId;
	}

	// Seeds version-1 ConfigFile rows holding a README placeholder for one saved server;
	// batchRegister passes exactly one non-null argument per call. Names and paths come from fixed
	// lists under the server's install path: 5 files for an Apache web server, 4 for any other web
	// server, 3 for a WAS or 11 when it references a scouter server, 2 for a session server and 8
	// for a scouter server.
	private void insertConfigFile(WebServer webServer, WebAppServer webAppServer, SessionServer sessionServer, ScouterServer scouterServer) throws WasupException {
		final String contents
				= "##############################\n"
				+ "##           README         ##\n"
				+ "##############################\n"
				+ "This contents created by batch register. If the server is running, the file can be synced by the following process:\n\n"
				+ "1. Select the 'Current on server' option in the 'Selected Version' select box below to recall the file contents.\n"
				+ "2. Click the 'Edit' button to modify the selected file contents.\n"
				+ "3. Click the 'Save' button to save when you finish making modifications.";

		List<String> nameList = new ArrayList<>();
		List<String> filePathList = new ArrayList<>();

		if(webServer != null) {
			// The web server's engine must exist and have a name, because the name picks the file
			// set.
			Engine engine = engineRepository.findById(webServer.getEngine().getId()).orElse(null);

			// The match is case-sensitive: any name containing Apache gets the Apache set, and
			// every other engine name gets the nginx set, whose extra files sit under conf.d.
			if(engine.getName().contains("Apache")) {
				nameList.add("httpd.conf");
				nameList.add("httpd-ssl.conf");
				nameList.add("mod_jk.conf");
				nameList.add("uriworkermap.properties");
				nameList.add("workers.properties");

				filePathList.add(webServer.getInstallPath() + "/conf/httpd.conf");
				filePathList.add(webServer.getInstallPath() + "/conf/httpd-ssl.conf");
				filePathList.add(webServer.getInstallPath() + "/conf/mod_jk.conf");
				filePathList.add(webServer.getInstallPath() + "/conf/uriworkermap.properties");
				filePathList.add(webServer.getInstallPath() + "/conf/workers.properties");
			} else {
				nameList.add("nginx.conf");
				nameList.add("default.conf");
				nameList.add("ssl.conf");
				nameList.add("upstream.conf");

				filePathList.add(webServer.getInstallPath() + "/conf/nginx.conf");
				filePathList.add(webServer.getInstallPath() + "/conf.d/default.conf");
				filePathList.add(webServer.getInstallPath() + "/conf.d/ssl.conf");
				filePathList.add(webServer.getInstallPath() + "/conf.d/upstream.conf");
			}
		}

		if(webAppServer != null) {
			nameList.add("env.sh");
			nameList.add("server.xml");
			nameList.add("context.xml");

			filePathList.add(webAppServer.getInstallPath() + "/bin/env.sh");
			filePathList.add(webAppServer.getInstallPath() + "/conf/server.xml");
			filePathList.add(webAppServer.getInstallPath() + "/conf/context.xml");

			// A WAS that referenced a scouter server in the sheet also gets the agent's
			// scouter.conf and plugin files under scouter/plugin.
			if(webAppServer.getScouterServer() != null) {
				nameList.add("scouter.conf");
				nameList.add("capture.plug");
				nameList.add("counter.plug");
				nameList.add("httpcall.plug");
				nameList.add("httpservice.plug");
				nameList.add("jdbcpool.plug");
				nameList.add("service.plug");
				nameList.add("springControllerCapture.plug");

				filePathList.add(webAppServer.getInstallPath() + "/scouter/plugin/scouter.conf");
				filePathList.add(webAppServer.getInstallPath() + "/scouter/plugin/capture.plug");
				filePathList.add(webAppServer.getInstallPath() + "/scouter/plugin/counter.plug");
				filePathList.add(webAppServer.getInstallPath() + "/scouter/plugin/httpcall.plug");
				filePathList.add(webAppServer.getInstallPath() + "/scouter/plugin/httpservice.plug");
				filePathList.add(webAppServer.getInstallPath() + "/scouter/plugin/jdbcpool.plug");
				filePathList.add(webAppServer.getInstallPath() + "/scouter/plugin/service.plug");
				filePathList.add(webAppServer.getInstallPath() + "/scouter/plugin/springControllerCapture.plug");
			}
		}

		if(sessionServer != null) {
			nameList.add("env.sh");
			nameList.add("dolly.properties");

			filePathList.add(sessionServer.getInstallPath() + "/bin/env.sh");
			filePathList.add(sessionServer.getInstallPath() + "/conf/dolly.properties");
		}

		if(scouterServer != null) {
			nameList.add("scouter.conf");
			nameList.add("alert.plug");
			nameList.add("counter.plug");
			nameList.add("object.plug");
			nameList.add("summary.plug");
			nameList.add("xlog.plug");
			nameList.add("xlogdb.plug");
			nameList.add("xlogprofile.plug");

			filePathList.add(scouterServer.getInstallPath() + "/conf/scouter.conf");
			filePathList.add(scouterServer.getInstallPath() + "/plugin/alert.plug");
			filePathList.add(scouterServer.getInstallPath() + "/plugin/counter.plug");
			filePathList.add(scouterServer.getInstallPath() + "/plugin/object.plug");
			filePathList.add(scouterServer.getInstallPath() + "/plugin/summary.plug");
			filePathList.add(scouterServer.getInstallPath() + "/plugin/xlog.plug");
			filePathList.add(scouterServer.getInstallPath() + "/plugin/xlogdb.plug");
			filePathList.add(scouterServer.getInstallPath() + "/plugin/xlogprofile.plug");
		}

		// Names and paths are added in pairs, so index i of each list describes the same file; a
		// name added without a path would throw IndexOutOfBoundsException here.
		for(int i=0 ; i<nameList.size() ; i++) {
			ConfigFile configFile = new ConfigFile();

			// All four owner fields are set, three of them null, so each row belongs only to the
			// server passed in.
			configFile.setWebServer(webServer);
			configFile.setWebAppServer(webAppServer);
			configFile.setSessionServer(sessionServer);
			configFile.setScouterServer(scouterServer);
			configFile.setCreateUser(WebUtil.getId());
			configFile.setCreateDate(new Date());
			configFile.setUpdateUser(WebUtil.getId());
			configFile.setUpdateDate(new Date());

			// Every seeded file starts at version 1 with the same README text.
			configFile.setVersion(1L);
			configFile.setName(nameList.get(i));
			configFile.setFilePath(filePathList.get(i));
			configFile.setContents(contents);

			configFileRepository.save(configFile);
		}
	}
}
