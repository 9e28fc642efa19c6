package com.cynotor.wasup.api.service.impl;

import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.dto.EngineInstallDto;
import com.cynotor.wasup.api.initializer.SettingsInitializer;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.AppServerRepository;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.HostRepository;
import com.cynotor.wasup.api.repository.HostsEnginesRepository;
import com.cynotor.wasup.api.repository.ScouterServerRepository;
import com.cynotor.wasup.api.repository.SessionServerRepository;
import com.cynotor.wasup.api.repository.WebServerRepository;
import com.cynotor.wasup.api.service.HostService;
import com.cynotor.wasup.api.service.WizardService;
import com.cynotor.wasup.api.threadpool.executor.WasupThreadPoolExecutor;
import com.cynotor.wasup.api.threadpool.task.EngineUnInstallTask;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.constant.WasupConstants;
import com.cynotor.wasup.common.domain.AuditBaseDomain;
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
import com.cynotor.wasup.common.domain.Wizard;
import com.cynotor.wasup.common.domain.enums.EngineType;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.HostSummary;
import com.cynotor.wasup.common.model.JvmMonitoringTarget;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.UsageInfo;
import com.cynotor.wasup.common.model.UsageSummary;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Hosts register themselves through their agent (/app/init). Only the methods something in the
 * server calls are implemented; the others throw UnsupportedOperationException.
 */
@Service
@Transactional(rollbackFor = {WasupException.class, NoPermissionException.class})
public class HostServiceImpl implements HostService {

    @Autowired
    private WizardService wizardService;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private HostsEnginesRepository hostsEnginesRepository;

    @Autowired
    private AppServerRepository appServerRepository;

    @Autowired
    private WebServerRepository webServerRepository;

    @Autowired
    private SessionServerRepository sessionServerRepository;

    @Autowired
    private ScouterServerRepository scouterServerRepository;

    @Autowired
    private HistoryRepository historyRepository;

    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    @Autowired
    private WasupSessionListener sessionListener;

    @Autowired
    private WasupThreadPoolExecutor threadPoolExecutor;

    @Override
    public List<Host> getHostList() throws WasupException {
        return hostRepository.findAll();
    }

    @Override
    public List<Host> getHostListWithPermission() throws WasupException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Host> getHostListWithPermission(Long userId) throws WasupException {
        throw new UnsupportedOperationException();
    }

    // The current cpu, memory and disk usage and their alarm levels are copied onto the alarm of
    // the returned entity. Without a usage sample both stay null.
    @Override
    public Host getHost(Long id) throws WasupException {
        Host host = hostRepository.findById(id).orElse(null);

        if (host != null) {
            HostAlarm hostAlarm = host.getAlarm();

            UsageInfo cpuUsage = UsageSummary.getCpu(host.getId());
            hostAlarm.setCpuValue(cpuUsage == null ? null : cpuUsage.getValue());
            hostAlarm.setCpuAlarmLevel(cpuUsage == null ? null : calcAlarmLevel(hostAlarm.getCpuAlarmYn(), hostAlarm.getCpuValue(), hostAlarm.getCpuCritical(), hostAlarm.getCpuWarning()));

            UsageInfo memoryUsage = UsageSummary.getMemory(host.getId());
            hostAlarm.setMemValue(memoryUsage == null ? null : memoryUsage.getValue());
            hostAlarm.setMemAlarmLevel(memoryUsage == null ? null : calcAlarmLevel(hostAlarm.getMemAlarmYn(), hostAlarm.getMemValue(), hostAlarm.getMemCritical(), hostAlarm.getMemWarning()));

            UsageInfo diskUsage = UsageSummary.getDisk(host.getId());
            hostAlarm.setDiskValue(diskUsage == null ? null : diskUsage.getValue());
            hostAlarm.setDiskAlarmLevel(diskUsage == null ? null : calcAlarmLevel(hostAlarm.getDiskAlarmYn(), hostAlarm.getDiskValue(), hostAlarm.getDiskCritical(), hostAlarm.getDiskWarning()));
        }

        return host;
    }

    @Override
    public Host setHost(Host host) throws WasupException {
        return hostRepository.save(host);
    }

    @Override
    public Host getHostWithPermission(Long id) throws WasupException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Host getHost(String name) throws WasupException {
        throw new UnsupportedOperationException();
    }

    @Override
    public HostDetail getHostDetail(Long id) throws WasupException {
        throw new UnsupportedOperationException();
    }

    @Override
    public History createHost(Host host, MultipartFile uploadKeyFile) throws WasupException {
        throw new UnsupportedOperationException();
    }

    // Called at /app/init with the agent's address as seen by this server. A known address keeps
    // its host, and a new one gets a host with default alarms. Either way the detail is refreshed
    // from the summary, and the JVM monitoring targets of the host are handed back.
    @Override
    public Host createHost(String clientIp, HostSummary hostSummary) throws WasupException {
        List<Host> hostList = hostRepository.findByIpAddress(clientIp);
        Host host = null;

        if (hostList.size() > 0) {
            host = hostList.get(0);
        } else {
            host = new Host();
            host.setName(hostSummary.getHostname() == null ? clientIp : hostSummary.getHostname());
            host.setIpAddress(clientIp);
            host.setPort(NumberUtils.toInt(SettingsInitializer.getSettingsValue(SettingsInitializer.HOST_SSH_PORT), 22));
            host.setMonitoringYn("Y");

            HostAlarm hostAlarm = new HostAlarm();
            hostAlarm.setHost(host);
            host.setAlarm(hostAlarm);

            host.setCreateUser(WebUtil.getId());
            host.setCreateDate(new Date());
        }

        HostDetail hostDetail = host.getDetail();
        if (hostDetail == null) {
            hostDetail = new HostDetail();
            hostDetail.setHost(host);
            host.setDetail(hostDetail);
        }
        hostDetail.setHostname(hostSummary.getHostname());
        hostDetail.setIpAddress(hostSummary.getIpAddress());
        hostDetail.setOs(hostSummary.getOs());
        hostDetail.setKernel(hostSummary.getKernel());
        hostDetail.setArchitecture(hostSummary.getArchitecture());
        hostDetail.setVendor(hostSummary.getVendor());
        hostDetail.setCpu(hostSummary.getCpu());
        hostDetail.setCores(hostSummary.getCores());
        hostDetail.setMemory(hostSummary.getMemory());
        hostDetail.setSwap(hostSummary.getSwap());
        hostDetail.setDisk(hostSummary.getDisk());
        hostDetail.setDns(hostSummary.getDns());
        hostDetail.setGateway(hostSummary.getGateway());

        host.setUpdateUser(WebUtil.getId());
        host.setUpdateDate(new Date());
        host = hostRepository.save(host);

        List<JvmMonitoringTarget> jvmMonitoringTargetList = new ArrayList<>();
        for (WebAppServer webAppServer : host.getWebAppServers()) {
            if ("Y".equals(webAppServer.getMonitoringYn())) {
                JvmMonitoringTarget target = new JvmMonitoringTarget();
                target.setWebAppServerId(webAppServer.getId());
                target.setRmiPort(webAppServer.getRmiPort());
                jvmMonitoringTargetList.add(target);
            }
        }
        host.setJvmMonitoringTargetList(jvmMonitoringTargetList);

        return host;
    }

    @Override
    public History updateHost(Host host, MultipartFile uploadKeyFile) throws WasupException {
        throw new UnsupportedOperationException();
    }

    @Override
    public History updateHost(Host host, MultipartFile uploadKeyFile, String password) throws WasupException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void agentInstall(Host host, boolean isUpdate) throws WasupException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isSudoer(Host host) throws WasupException {
        throw new UnsupportedOperationException();
    }

    @Override
    public History engineInstall(EngineType engineType, Host host, String version, Engine engine, String remotePath) throws WasupException {
        throw new UnsupportedOperationException();
    }

    @Override
    public History engineReinstall(EngineType engineType, Host host, String version, Engine engine, String remotePath) throws WasupException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Integer> getServerPortList(Long hostId) throws WasupException {
        throw new UnsupportedOperationException();
    }

    @Override
    public History deleteHost(Long id) throws WasupException {
        throw new UnsupportedOperationException();
    }

    // The last argument is the agent's sessionId. Saves a Running history and queues the
    // uninstall; for APM the task also deletes the scouter server of this host and engine.
    @Override
    public History engineUninstall(EngineType engineType, Host host, Engine engine, String sessionId) throws WasupException {
        int code;
        String command;
        Long serverId = null;

        switch (engineType) {
            case WAS:
                code = WasupConstants.HISTORY_CODE_WAS_ENGINE_UNINSTALL;
                command = WasupConstants.CMD_WAS_ENGINE_UNINSTALL;
                break;
            case WS:
                code = WasupConstants.HISTORY_CODE_WS_ENGINE_UNINSTALL;
                command = WasupConstants.CMD_WS_ENGINE_UNINSTALL;
                break;
            case SS:
                code = WasupConstants.HISTORY_CODE_SS_ENGINE_UNINSTALL;
                command = WasupConstants.CMD_SS_ENGINE_UNINSTALL;
                break;
            case APM:
                code = WasupConstants.HISTORY_CODE_APM_DELETE;
                command = WasupConstants.CMD_APM_ENGINE_UNINSTALL;
                for (ScouterServer scouterServer : scouterServerRepository.findByHostId(host.getId())) {
                    if (scouterServer.getEngine() != null && scouterServer.getEngine().getId().equals(engine.getId())) {
                        serverId = scouterServer.getId();
                    }
                }
                break;
            default:
                throw new WasupException("'" + engineType + "' is unsupported engine type.");
        }

        History history = new History();
        history.setCode(code);
        history.setTitle("Uninstall an engine(" + engine.getName() + ")");
        history.setHostId(host.getId());
        history.setEngineId(engine.getId());
        history.setScouterServerId(serverId);
        history.setProcessUUID(UUID.randomUUID().toString());
        history.setCreateDate(new Date());
        history.setTaskUser(WebUtil.getId());
        history.setStatusCode("Running");

        history = historyRepository.save(history);

        EngineInstallDto dto = new EngineInstallDto();
        dto.setHistory(history);
        dto.setHost(host);
        dto.setEngine(engine);
        dto.setCommand(command);
        dto.setSessionId(sessionId);
        dto.setServerId(serverId);

        threadPoolExecutor.execute(new EngineUnInstallTask(dto));

        return history;
    }

    // An auto-scaled host is a copy of its origin host, with the same engines and servers on
    // disk. They are registered for the new host, and one wizard per domain is returned that
    // joins the copies to their domain.
    @Override
    public List<Wizard> autoScaleConfig(Host host) throws WasupException {
        Host originHost = hostRepository.findById(host.getOriginHostId()).orElse(null);

        if (originHost == null) {
            throw new WasupException("Origin host does not exists.");
        }

        host = hostRepository.findById(host.getId()).orElse(null);
        host.setOriginHostId(originHost.getId());

        for (HostsEngines he : originHost.getHostsEngines()) {
            if (hostsEnginesRepository.findByHostIdAndEngineId(host.getId(), he.getEngine().getId()) == null) {
                HostsEngines hostsEngines = new HostsEngines();
                hostsEngines.setHost(host);
                hostsEngines.setEngine(he.getEngine());
                hostsEngines.setInstallPath(he.getInstallPath());
                setAudit(hostsEngines);
                hostsEnginesRepository.save(hostsEngines);
            }
        }

        List<WebAppServer> appServerCopyList = new ArrayList<>();
        for (WebAppServer was : originHost.getWebAppServers()) {
            WebAppServer copy = new WebAppServer();
            copy.setHost(host);
            copy.setDomain(was.getDomain());
            copy.setEngine(was.getEngine());
            copy.setScouterServer(was.getScouterServer());
            copy.setDatasources(new ArrayList<>(was.getDatasources()));
            copy.setApplications(new ArrayList<>(was.getApplications()));
            copy.setName(was.getName());
            copy.setJavaHome(was.getJavaHome());
            copy.setDescription(was.getDescription());
            copy.setPortOffset(was.getPortOffset());
            copy.setHttpPort(was.getHttpPort());
            copy.setAjpPort(was.getAjpPort());
            copy.setShutdownPort(was.getShutdownPort());
            copy.setRmiPort(was.getRmiPort());
            copy.setSessionTimeout(was.getSessionTimeout());
            copy.setRunUser(was.getRunUser());
            copy.setInstallPath(was.getInstallPath());
            copy.setJvmOptions(was.getJvmOptions());
            copy.setMonitoringYn(was.getMonitoringYn());

            WebAppServerAlarm alarm = new WebAppServerAlarm();
            alarm.setWebAppServer(copy);
            if (was.getAlarm() != null) {
                alarm.setHeapCritical(was.getAlarm().getHeapCritical());
                alarm.setHeapWarning(was.getAlarm().getHeapWarning());
                alarm.setHeapAlarmYn(was.getAlarm().getHeapAlarmYn());
            }
            copy.setAlarm(alarm);

            setAudit(copy);
            copy = appServerRepository.save(copy);

            // The web servers that balance the origin server balance its copy too.
            for (WebServer ws : was.getWebServers()) {
                ws.getWebAppServers().add(copy);
            }

            appServerCopyList.add(copy);
        }

        List<WebServer> webServerCopyList = new ArrayList<>();
        for (WebServer ws : originHost.getWebServers()) {
            // Its list already holds the copies of its app servers (added above).
            List<WebAppServer> webAppServers = new ArrayList<>(ws.getWebAppServers());

            WebServer copy = new WebServer();
            copy.setHost(host);
            copy.setDomain(ws.getDomain());
            copy.setEngine(ws.getEngine());
            copy.setWebAppServers(webAppServers);
            copy.setAccessControls(new ArrayList<>(ws.getAccessControls()));
            copy.setName(ws.getName());
            copy.setDescription(ws.getDescription());
            copy.setHttpPort(ws.getHttpPort());
            copy.setSslPort(ws.getSslPort());
            copy.setInstallPath(ws.getInstallPath());
            copy.setDocumentRoot(ws.getDocumentRoot());
            copy.setPatterns(ws.getPatterns());

            setAudit(copy);
            webServerCopyList.add(webServerRepository.save(copy));
        }

        List<SessionServer> sessionServerCopyList = new ArrayList<>();
        for (SessionServer ss : originHost.getSessionServers()) {
            SessionServer copy = new SessionServer();
            copy.setHost(host);
            copy.setCluster(ss.getCluster());
            copy.setEngine(ss.getEngine());
            copy.setName(ss.getName());
            copy.setDescription(ss.getDescription());
            copy.setInstallPath(ss.getInstallPath());
            copy.setJavaHome(ss.getJavaHome());
            copy.setJvmOptions(ss.getJvmOptions());
            copy.setHotrodPort(ss.getHotrodPort());
            copy.setJgroupsPort(ss.getJgroupsPort());
            copy.setRmiPort(ss.getRmiPort());

            setAudit(copy);
            sessionServerCopyList.add(sessionServerRepository.save(copy));
        }

        // One wizard per domain of the copies. A session server joins through a domain of its
        // cluster. Every web server of the domain is listed, so its balancer list is rebuilt.
        String processUUID = UUID.randomUUID().toString();
        Map<Long, Wizard> wizardMap = new LinkedHashMap<>();

        for (WebAppServer was : appServerCopyList) {
            getWizard(wizardMap, was.getDomain(), processUUID).getWas().add(was.getId());
        }

        for (WebServer ws : webServerCopyList) {
            getWizard(wizardMap, ws.getDomain(), processUUID);
        }

        for (SessionServer ss : sessionServerCopyList) {
            Wizard wizard = null;
            for (Domain domain : ss.getCluster().getDomain()) {
                if (wizardMap.containsKey(domain.getId())) {
                    wizard = wizardMap.get(domain.getId());
                    break;
                }
            }

            if (wizard == null && ss.getCluster().getDomain().size() > 0) {
                wizard = getWizard(wizardMap, ss.getCluster().getDomain().get(0), processUUID);
            }

            if (wizard != null) {
                wizard.getSs().add(ss.getId());
            }
        }

        for (Wizard wizard : wizardMap.values()) {
            for (WebServer ws : webServerRepository.findByDomainId(wizard.getDomainId())) {
                wizard.getWs().add(ws.getId());
            }
        }

        return new ArrayList<>(wizardMap.values());
    }

    @Override
    public void autoScaleConfig(List<Wizard> wizards) throws WasupException {
        for (Wizard wizard : wizards) {
            wizardService.createWizard(wizard, WasupConstants.HISTORY_CODE_AUTO_SCALE);
        }
    }

    @Override
    public int getTotalCores() throws WasupException {
        int totalCores = 0;

        for (Host host : hostRepository.findAll()) {
            if (host.getDetail() != null && host.getDetail().getCores() != null) {
                totalCores += host.getDetail().getCores();
            }
        }

        return totalCores;
    }

    // Asks the agent to create the directory, or to check that it is empty and writable. A failure
    // is thrown with the agent's message.
    @Override
    public boolean checkDirectory(Host host, String engineDirectory) throws WasupException {
        String sessionId = sessionListener.findSessionId(host.getId());
        if (sessionId == null) {
            throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
        }

        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("command", WasupConstants.CMD_DIRECTORY_PERMISSION);
        dataMap.put("directory", engineDirectory);

        String uuid = UUID.randomUUID().toString();

        WasupMessage message = new WasupMessage(8);
        message.setStatus(Status.success);
        message.setMessage(uuid);
        message.setData(dataMap);
        simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + host.getId(), message, sessionListener.createHeaders(sessionId));

        WasupMessage result = null;
        int cnt = 0;
        int maxCnt = 20;
        try {
            while ((result = CommandResultHelper.getResult(uuid)) == null) {
                if (cnt++ >= maxCnt) {
                    throw new WasupException("Timeout while connecting to agent.");
                }

                Thread.sleep(200);
            }
        } catch (InterruptedException e) {
            throw new WasupException(e.getMessage(), e);
        }

        if (!Status.success.equals(result.getStatus())) {
            throw new WasupException(result.getData() + "");
        }

        return true;
    }

    @Override
    public HostsEngines getHostsEngines(Long hostId) throws WasupException {
        throw new UnsupportedOperationException();
    }

    @Override
    public WasupMessage hostAgentStart(Host host, String password, String username) throws WasupException {
        throw new UnsupportedOperationException();
    }

    @Override
    public WasupMessage hostAgentKill(Host host, String password, String username) throws WasupException {
        throw new UnsupportedOperationException();
    }

    @Override
    public WasupMessage hostAgentRestart(Host host, String password, String username) throws WasupException {
        throw new UnsupportedOperationException();
    }

    @Override
    public WasupMessage hostAgentShutdown(Host host, String password, String username) throws WasupException {
        throw new UnsupportedOperationException();
    }

    @Override
    public WasupMessage wasupAgentStart(Host host) throws WasupException {
        throw new UnsupportedOperationException();
    }

    @Override
    public WasupMessage wasupAgentStart(Host host, String password) throws WasupException {
        throw new UnsupportedOperationException();
    }

    @Override
    public WasupMessage wasupAgentKill(Host host) throws WasupException {
        throw new UnsupportedOperationException();
    }

    @Override
    public WasupMessage wasupAgentKill(Host host, String password) throws WasupException {
        throw new UnsupportedOperationException();
    }

    @Override
    public WasupMessage wasupAgentRestart(Host host) throws WasupException {
        throw new UnsupportedOperationException();
    }

    @Override
    public WasupMessage wasupAgentShutdown(Host host) throws WasupException {
        throw new UnsupportedOperationException();
    }

    @Override
    public WasupMessage syncAllConfigFiles(Host host, String apiHost) {
        throw new UnsupportedOperationException();
    }

    private Wizard getWizard(Map<Long, Wizard> wizardMap, Domain domain, String processUUID) {
        Wizard wizard = wizardMap.get(domain.getId());

        if (wizard == null) {
            wizard = new Wizard();
            wizard.setDomainId(domain.getId());
            wizard.setWas(new ArrayList<>());
            wizard.setWs(new ArrayList<>());
            wizard.setSs(new ArrayList<>());
            wizard.setDatasources(new HashMap<>());
            wizard.setApplications(new HashMap<>());
            wizard.setRestartYn("Y");
            wizard.setProcessUUID(processUUID);
            wizard.setAutoscaled(true);

            wizardMap.put(domain.getId(), wizard);
        }

        return wizard;
    }

    private void setAudit(AuditBaseDomain domain) {
        domain.setCreateUser(WebUtil.getId());
        domain.setCreateDate(new Date());
        domain.setUpdateUser(WebUtil.getId());
        domain.setUpdateDate(new Date());
    }

    // Null unless the alarm is on. At or above critical is Critical, at or above warning is
    // Warning, below it OK.
    private String calcAlarmLevel(String alarmYn, Double value, int critical, int warning) {
        String level = null;

        if ("Y".equals(alarmYn)) {
            if (value >= critical) {
                level = "Critical";
            } else if (value >= warning) {
                level = "Warning";
            } else {
                level = "OK";
            }
        }

        return level;
    }
}
