/*
 * Installs or reinstalls an engine on a host by sending the command in an EngineInstallDto to the
 * host's web socket queue and polling for the reply for up to about an hour. When a ScouterServer
 * or AtlassianServer is given through the matching constructor, its settings are added to the
 * payload. The server entity is saved after the first successful reply, and later replies carrying
 * config files are stored until the announced number has arrived. On success the host-engine link
 * is created or refreshed. On each way out of the loop, the history from the dto receives the
 * final status and end date.
 */
package com.cynotor.wasup.api.threadpool.task;

import com.cynotor.wasup.api.context.AppContext;
import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.dto.EngineInstallDto;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.AtlassianServerRepository;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.HostsEnginesRepository;
import com.cynotor.wasup.api.repository.ScouterServerRepository;
import com.cynotor.wasup.api.service.ConfigFileService;
import com.cynotor.wasup.common.domain.AtlassianServer;
import com.cynotor.wasup.common.domain.ConfigFile;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.HostsEngines;
import com.cynotor.wasup.common.domain.ScouterServer;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.springframework.messaging.simp.SimpMessagingTemplate;

public class EngineInstallTask extends BaseTask {
    private EngineInstallDto dto;
    /**
     * At most one of these two is set, depending on which constructor built the task. Both null
     * means a plain engine install with no server record and no config files.
     */
    private ScouterServer scouterServer;
    private AtlassianServer atlassianServer;

    private HistoryRepository historyRepository;
    private HostsEnginesRepository hostsEnginesRepository;
    private ScouterServerRepository scouterServerRepository;
    private AtlassianServerRepository atlassianServerRepository;
    private ConfigFileService configFileService;
    private SimpMessagingTemplate simpMessagingTemplate;
    private WasupSessionListener sessionListener;

    /**
     * Stores the dto and looks up the beans. The other two constructors delegate here and then set
     * one server.
     */
    public EngineInstallTask(EngineInstallDto dto) {
        this.dto = dto;

        this.historyRepository = AppContext.getApplicationContext()
                .getBean(HistoryRepository.class);
        this.hostsEnginesRepository = AppContext.getApplicationContext()
                .getBean(HostsEnginesRepository.class);
        this.scouterServerRepository = AppContext.getApplicationContext()
                .getBean(ScouterServerRepository.class);
        this.atlassianServerRepository = AppContext.getApplicationContext()
                .getBean(AtlassianServerRepository.class);
        this.configFileService = AppContext.getApplicationContext()
                .getBean(ConfigFileService.class);
        this.simpMessagingTemplate = AppContext.getApplicationContext()
                .getBean(SimpMessagingTemplate.class);
        this.sessionListener = AppContext.getApplicationContext()
        		.getBean(WasupSessionListener.class);
    }

    public EngineInstallTask(EngineInstallDto dto, ScouterServer scouterServer) {
        this(dto);
        this.scouterServer = scouterServer;
    }

    public EngineInstallTask(EngineInstallDto dto, AtlassianServer atlassianServer) {
        this(dto);
        this.atlassianServer = atlassianServer;
    }

    @Override
    protected void taskRun() {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("command", dto.getCommand());
        data.put("downloadUrl", dto.getDownloadUrl());
        data.put("installPath", dto.getInstallPath());
        if (scouterServer != null) {
            data.put("serverId", scouterServer.getName());
            // Ports and heap sizes are sent as decimal strings because the payload map holds only
            // strings.
            data.put("tcpPort", Long.toString(scouterServer.getTcpPort()));
            data.put("udpPort", Long.toString(scouterServer.getUdpPort()));
            data.put("paperEmbedded", scouterServer.getPaperEmbeddedYn());
        }
        if (atlassianServer != null) {
            data.put("type", atlassianServer.getType().name());
            data.put("applicationHome", atlassianServer.getApplicationHome());
            data.put("javaHome", atlassianServer.getJavaHome());
            data.put("runUser", atlassianServer.getRunUser());
            data.put("heapMin", Integer.toString(atlassianServer.getHeapMin()));
            data.put("heapMax", Integer.toString(atlassianServer.getHeapMax()));
            // Scouter connection details for the AtlassianServer are sent only when it is linked
            // to a ScouterServer, together with the host and server names.
            if (atlassianServer.getScouterServer() != null) {
                data.put("hostName", atlassianServer.getHost().getName());
                data.put("serverName", atlassianServer.getName());
                data.put("scouterServerIpAdddress", atlassianServer.getScouterServer().getIpAddress());
                data.put("scouterServerTcpPort", Integer.toString(atlassianServer.getScouterServer().getTcpPort()));
                data.put("scouterServerUdpPort", Integer.toString(atlassianServer.getScouterServer().getUdpPort()));
            }
        }

        WasupMessage message = new WasupMessage(8);
        String uuid = UUID.randomUUID().toString();
        message.setMessage(uuid);
        message.setData(data);
        // The session id comes from the dto, so unlike a lookup by host, the caller decides which
        // session receives the command.
        simpMessagingTemplate.convertAndSendToUser(dto.getSessionId(), "/queue/host/" + dto.getHost().getId(), message, sessionListener.createHeaders(dto.getSessionId()));

        // The history row comes from the dto rather than being created here, and it is saved only
        // once, after the loop.
        History history = dto.getHistory();
        WasupMessage result = null;
        int cnt = 0;
        // 3600 one-second sleeps: the loop makes up to 3601 polls without a reply, about one hour,
        // before recording a timeout. Only polls that return no reply count toward this limit.
        int maxCnt = 60 * 60;
        List<String> configFileList = null;
        int configFileCnt = 0;

        while (true) {
            result = CommandResultHelper.getResult(uuid);
            if (result != null) {
                // A failure reply, or any reply when neither server was given, ends the loop at
                // once. Only a successful install that has a server record continues the exchange
                // for config files.
                if (result.getStatus().equals(Status.success)
                        && (scouterServer != null || atlassianServer != null)) {
                    if (configFileList == null) {
                        // 이곳에서 처음으로 들어오면, config 파일 목록을 설정
                        configFileList = (List<String>) result.getData();
                        if (scouterServer != null) {
                            scouterServer.setDeleteYn("N");
                            scouterServer.setCreateUser(history.getTaskUser());
                            scouterServer.setUpdateUser(history.getTaskUser());
                            scouterServer.setCreateDate(new Date());
                            scouterServer.setUpdateDate(new Date());
                            // Saving here assigns the id that the config files and the history
                            // refer to later. The returned entity replaces the field so that this
                            // id is kept.
                            scouterServer = scouterServerRepository.save(scouterServer);
                        }
                        if (atlassianServer != null) {
                            atlassianServer.setDeleteYn("N");
                            atlassianServer.setCreateUser(history.getTaskUser());
                            atlassianServer.setUpdateUser(history.getTaskUser());
                            atlassianServer.setCreateDate(new Date());
                            atlassianServer.setUpdateDate(new Date());
                            atlassianServer = atlassianServerRepository.save(atlassianServer);
                        }
                        // config 파일 삽입을 위해서 다시 루프 진행
                        try {
                            // A short 50 ms pause before the next poll. The continue skips the
                            // timeout counter, so waiting for files does not use up the install
                            // timeout.
                            Thread.sleep(50);
                        } catch (InterruptedException ee) {
                        }
                        continue;
                    } else {
                        // config 파일 삽입
                        Map<String, String> configMap = (Map<String, String>) result.getData();
                        ConfigFile configFile = null;
                        for (String filePath : configMap.keySet()) {
                            configFile = new ConfigFile();
                            configFile.setScouterServer(scouterServer);
                            configFile.setAtlassianServer(atlassianServer);
                            configFile.setName(FilenameUtils.getName(filePath));
                            configFile.setFilePath(filePath);
                            configFile.setContents(configMap.get(filePath));
                            configFileService.saveConfigFile(configFile, history.getTaskUser());
                            configFileCnt++;
                        }
                        // config 파일이 다 받아졌는지 체크
                        if (configFileCnt == configFileList.size()) {
                            history.setStatusCode("Success");
                            if (scouterServer != null) {
                                history.setScouterServerId(scouterServer.getId());
                            }
                            if (atlassianServer != null) {
                                history.setAtlassianServerId(atlassianServer.getId());
                            }
                            break;
                        } else {
                            // config 파일이 아직 다 받아지지 않았다면, 루프 반복
                            continue;
                        }
                    }
                } else {
                    break;
                }
            }
            // Reached only when no reply was found. When the limit is hit, the failure is written
            // to the history here, because result stays null and the checks below leave it alone.
            if (cnt++ >= maxCnt) {
                history.setStatusCode("Failed");
                history.setMessage("Timeout for an engine install.");
                break;
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ee) {
                }
            }
        }

        // result is null only after a timeout. A success reply creates or updates the host-engine
        // link, and a failure reply stores its data text as the message.
        if (result != null && result.getStatus().equals(Status.success)) {
            HostsEngines hostsEngines = null;
            // An existing link is searched in the host's own collection by matching host and
            // engine ids. When one is found, only its update fields change, so its install path
            // stays as before.
            for (HostsEngines he : dto.getHost().getHostsEngines()) {
                if (he.getHost().getId().equals(dto.getHost().getId())
                        && he.getEngine().getId().equals(dto.getEngine().getId())) {
                    hostsEngines = he;
                    hostsEngines.setUpdateUser(history.getTaskUser());
                    hostsEngines.setUpdateDate(new Date());
                    break;
                }
            }
            // With no link for this host and engine, a new undeleted one is created with the dto's
            // install path.
            if (hostsEngines == null) {
                hostsEngines = new HostsEngines();
                hostsEngines.setHost(dto.getHost());
                hostsEngines.setEngine(dto.getEngine());
                hostsEngines.setInstallPath(dto.getInstallPath());
                hostsEngines.setDeleteYn("N");
                hostsEngines.setCreateUser(history.getTaskUser());
                hostsEngines.setUpdateUser(history.getTaskUser());
                hostsEngines.setCreateDate(new Date());
                hostsEngines.setUpdateDate(new Date());
            }
            hostsEnginesRepository.save(hostsEngines);

            history.setStatusCode("Success");
            // Commands containing REINSTALL get the reinstall message, and every other command
            // reports an install.
            if (dto.getCommand().indexOf("REINSTALL") < 0) {
                history.setMessage("Engine installed successfully.");
            } else {
                history.setMessage("Engine reinstalled successfully.");
            }
        } else if (result != null) {
            history.setStatusCode("Failed");
            history.setMessage(result.getData().toString());
        }
        // The end date is set and the history saved on every path out of the loop, including the
        // timeout.
        history.setEndDate(new Date());
        historyRepository.save(history);
    }
}
