/*
 * Keeps versioned records of configuration files for several kinds of managed servers and sends
 * file writes, reads and deletes to a remote agent over STOMP messaging. The read methods choose a
 * repository query by EngineType. getMaxVersion works out the next version number, which both save
 * paths and restore stamp on a record before storing it. Every agent-facing method follows one
 * pattern: build a command map, send it to the host's user queue under a random UUID, then poll
 * CommandResultHelper for the reply filed under that UUID. Save, restore and delete also build a
 * History row describing the task, always persist it in a finally block, and return it to the
 * caller.
 */
package com.cynotor.wasup.api.service.impl;

import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.AtlassianServerRepository;
import com.cynotor.wasup.api.repository.ConfigFileRepository;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.service.AppServerService;
import com.cynotor.wasup.api.service.ConfigFileService;
import com.cynotor.wasup.api.service.SessionServerService;
import com.cynotor.wasup.api.service.WebServerService;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.domain.AtlassianServer;
import com.cynotor.wasup.common.domain.ConfigFile;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.enums.EngineType;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose public methods run in transactions. rollbackFor adds these two checked
 * exception types to the default rollback on unchecked ones. The agent-facing save, restore and
 * delete methods catch every exception themselves and report failure through the returned History,
 * so their failures never reach this rollback rule.
 */
@Service
@Transactional(rollbackFor = {WasupException.class, NoPermissionException.class})
public class ConfigFileServiceImpl implements ConfigFileService {

    @Autowired
    private AppServerService appServerService;

    @Autowired
    private WebServerService webServerService;

    @Autowired
    private SessionServerService sessionServerService;

    @Autowired
    private ConfigFileRepository configFileRepository;

    @Autowired
    private AtlassianServerRepository atlassianServerRepository;

    @Autowired
    private HistoryRepository historyRepository;

    // Sends command messages to an agent's session; the agent's replies arrive separately and are
    // looked up by UUID through CommandResultHelper.
    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    // Finds the WebSocket session id for a host and builds the message headers that target that
    // one session.
    @Autowired
    private WasupSessionListener sessionListener;

    // Returns the config files of one server by picking the repository query that matches the
    // engine type. For the Atlassian types the server is loaded first, and its stored type must
    // equal the requested one. So asking for JIRA files of a server stored as CONFLUENCE returns
    // an empty list rather than the other product's files. A type that matches no branch leaves
    // the list null, and null is returned.
    @Override
    public List<ConfigFile> getConfigFileList(long serverId, EngineType type) throws WasupException {
        List<ConfigFile> configFileList = null;

        if(type.equals(EngineType.WAS)) {
            configFileList = configFileRepository.getWebAppServerConfigList(serverId);
        } else if(type.equals(EngineType.WS)) {
            configFileList = configFileRepository.getWebServerConfigList(serverId);
        } else if(type.equals(EngineType.SS)) {
            configFileList = configFileRepository.getSessionServerConfigList(serverId);
        } else if(type.equals(EngineType.APM)) {
            configFileList = configFileRepository.getScouterServerConfigList(serverId);
        } else if(type.equals(EngineType.HOST)) {
            configFileList = configFileRepository.getHostConfigList(serverId);
        } else if ((type.equals(EngineType.JIRA) || type.equals(EngineType.CONFLUENCE) || type.equals(EngineType.CROWD)  || type.equals(EngineType.BITBUCKET) || type.equals(EngineType.BAMBOO))) {
            AtlassianServer atlassianServer = atlassianServerRepository.findById(serverId).orElse(null);

            if(atlassianServer == null || !atlassianServer.getType().equals(type)) {
                configFileList = new ArrayList<>();
            } else {
                configFileList = configFileRepository.getAtlassianServerConfigList(serverId);
            }
        }

        return configFileList;
    }

    @Override
    public List<ConfigFile> getConfigFileVersionList(long serverId, String name, String filePath, EngineType type) throws WasupException {
        List<ConfigFile> configFileList = null;
        // A single page that holds up to Integer.MAX_VALUE rows, sorted newest version first, so
        // the whole history of a file comes back in one list.
        Pageable pageable = PageRequest.of(0, Integer.MAX_VALUE, Sort.by("version").descending());

        if(type.equals(EngineType.WAS)) {
            // The looked-up server is not kept; the call only runs before the version query.
            appServerService.getAppServer(serverId, false);

            // An empty or null filePath selects the lookup by file name; otherwise the path alone
            // decides and name is ignored.
            if(StringUtils.isEmpty(filePath)) {
                configFileList = configFileRepository.findByWebAppServerIdAndName(serverId, name, pageable);
            } else {
                configFileList = configFileRepository.findByWebAppServerIdAndFilePath(serverId, filePath, pageable);
            }
        } else if(type.equals(EngineType.WS)) {
            webServerService.getWebServer(serverId, false);

            if(StringUtils.isEmpty(filePath)) {
                configFileList = configFileRepository.findByWebServerIdAndName(serverId, name, pageable);
            } else {
                configFileList = configFileRepository.findByWebServerIdAndFilePath(serverId, filePath, pageable);
            }
        } else if(type.equals(EngineType.SS)) {
            sessionServerService.getSessionServer(serverId, false);

            if(StringUtils.isEmpty(filePath)) {
                configFileList = configFileRepository.findBySessionServerIdAndName(serverId, name, pageable);
            } else {
                configFileList = configFileRepository.findBySessionServerIdAndFilePath(serverId, filePath, pageable);

            }
        } else if(type.equals(EngineType.APM)) {
            // APM and HOST query the repository directly, with no server lookup beforehand.
            if(StringUtils.isEmpty(filePath)) {
                configFileList = configFileRepository.findByScouterServerIdAndName(serverId, name, pageable);
            } else {
                configFileList = configFileRepository.findByScouterServerIdAndFilePath(serverId, filePath, pageable);

            }
        } else if(type.equals(EngineType.HOST)) {
            if(StringUtils.isEmpty(filePath)) {
                configFileList = configFileRepository.findByHostIdAndName(serverId, name, pageable);
            } else {
                configFileList = configFileRepository.findByHostIdAndFilePath(serverId, filePath, pageable);

            }
        } else if ((type.equals(EngineType.JIRA) || type.equals(EngineType.CONFLUENCE) || type.equals(EngineType.CROWD) || type.equals(EngineType.BITBUCKET) || type.equals(EngineType.BAMBOO))) {
            AtlassianServer atlassianServer = atlassianServerRepository.findById(serverId).orElse(null);

            // Same type guard as getConfigFileList: a missing server, or one of another Atlassian
            // type, gives an empty list.
            if (atlassianServer == null || !atlassianServer.getType().equals(type)) {
                configFileList = new ArrayList<>();
            } else {
                if(StringUtils.isEmpty(filePath)) {
                    configFileList = configFileRepository.findByAtlassianServerIdAndName(serverId, name, pageable);
                } else {
                    configFileList = configFileRepository.findByAtlassianServerIdAndFilePath(serverId, filePath, pageable);
                }
            }
        }

        return configFileList;
    }

    @Override
    public ConfigFile getConfigFile(long id) throws WasupException {
        // Returns null, not an exception, when no row has this id.
        return configFileRepository.findById(id).orElse(null);
    }

    // Returns the next free version for the file at filePath on one server. The query fetches a
    // single row sorted by version descending, which reads the current maximum, and then adds one.
    // With stored versions 1, 2 and 3, the top row holds 3 and the result is 4. With no rows, an
    // Atlassian type mismatch or an unhandled type, the list stays null or empty and the result is
    // 1.
    @Override
    public long getMaxVersion(long serverId, String filePath, EngineType type) {
        List<ConfigFile> configFileList = null;
        Pageable pageable = PageRequest.of(0, 1, Sort.by("version").descending());

        if(type.equals(EngineType.WAS)) {
            configFileList = configFileRepository.findByWebAppServerIdAndFilePath(serverId, filePath, pageable);
        } else if(type.equals(EngineType.WS)) {
            configFileList = configFileRepository.findByWebServerIdAndFilePath(serverId, filePath, pageable);
        } else if(type.equals(EngineType.SS)) {
            configFileList = configFileRepository.findBySessionServerIdAndFilePath(serverId, filePath, pageable);
        } else if(type.equals(EngineType.APM)) {
            configFileList = configFileRepository.findByScouterServerIdAndFilePath(serverId, filePath, pageable);
        } else if(type.equals(EngineType.HOST)) {
            configFileList = configFileRepository.findByHostIdAndFilePath(serverId, filePath, pageable);
        } else if (type.equals(EngineType.JIRA) || type.equals(EngineType.CONFLUENCE) || type.equals(EngineType.CROWD)  || type.equals(EngineType.BITBUCKET) || type.equals(EngineType.BAMBOO)) {
            AtlassianServer atlassianServer = atlassianServerRepository.findById(serverId).orElse(null);

            if(atlassianServer != null && atlassianServer.getType().equals(type)) {
                configFileList = configFileRepository.findByAtlassianServerIdAndFilePath(serverId, filePath, pageable);
            }
        }

        long maxVersion = 0;
        if(configFileList != null && configFileList.size() > 0) {
            ConfigFile configFile = configFileList.get(0);
            maxVersion = configFile.getVersion();
        }

        // The pre-increment returns the stored maximum plus one, so a path with no rows starts at
        // 1.
        return ++maxVersion;
    }

    // Applies the same next-version rule, but finds the server through whichever owner reference
    // on the entity is non-null. The references are checked in a fixed order: web application
    // server, web server, session server, scouter server, host, Atlassian server. Only the first
    // non-null one is used. If all of them are null, the result is 1.
    @Override
    public long getMaxVersion(ConfigFile configFile) {
        List<ConfigFile> configFileList = null;
        Pageable pageable = PageRequest.of(0, 1, Sort.by("version").descending());

        if(configFile.getWebAppServer() != null) {
            configFileList = configFileRepository.findByWebAppServerIdAndFilePath(configFile.getWebAppServer().getId(), configFile.getFilePath(), pageable);
        } else if(configFile.getWebServer() != null) {
            configFileList = configFileRepository.findByWebServerIdAndFilePath(configFile.getWebServer().getId(), configFile.getFilePath(), pageable);
        } else if(configFile.getSessionServer() != null) {
            configFileList = configFileRepository.findBySessionServerIdAndFilePath(configFile.getSessionServer().getId(), configFile.getFilePath(), pageable);
        } else if(configFile.getScouterServer() != null) {
            configFileList = configFileRepository.findByScouterServerIdAndFilePath(configFile.getScouterServer().getId(), configFile.getFilePath(), pageable);
        } else if(configFile.getHost() != null) {
            configFileList = configFileRepository.findByHostIdAndFilePath(configFile.getHost().getId(), configFile.getFilePath(), pageable);
        } else if (configFile.getAtlassianServer() != null) {
            configFileList = configFileRepository.findByAtlassianServerIdAndFilePath(configFile.getAtlassianServer().getId(), configFile.getFilePath(), pageable);
        }

        long maxVersion = 0;
        if(configFileList != null && configFileList.size() > 0) {
            ConfigFile cfgFile = configFileList.get(0);
            maxVersion = cfgFile.getVersion();
        }

        return ++maxVersion;
    }

    // Stores a new version directly, without contacting any agent. A null userId falls back to
    // WebUtil.getId(). The version is computed from the rows already stored, so two saves of the
    // same path get consecutive versions, such as 1 and then 2.
    @Override
    public ConfigFile saveConfigFile(ConfigFile configFile, Long userId) {
        if(userId == null) {
            userId = WebUtil.getId();
        }

        configFile.setVersion(getMaxVersion(configFile));
        configFile.setDeleteYn("N");
        configFile.setCreateDate(new Date());
        configFile.setUpdateDate(new Date());
        configFile.setCreateUser(userId);
        configFile.setUpdateUser(userId);

        return configFileRepository.save(configFile);
    }

    // Writes the file on the agent's host and stores a new version row only after the agent
    // reports success. The version is set before sending, so a first save gets version 1 and
    // History code 281, while later saves get 283. The returned History is persisted in every
    // outcome reached inside the try: success, agent failure or timeout.
    @Override
    public History saveConfigFile(ConfigFile configFile, Host host, String sessionId, Long userId) {
        // Links this request to its reply: the UUID goes out as the message text and is the key
        // used when polling CommandResultHelper.
        String uuid = UUID.randomUUID().toString();

        if(userId == null) {
            userId = WebUtil.getId();
        }

        configFile.setVersion(getMaxVersion(configFile));
        configFile.setDeleteYn("N");
        configFile.setCreateDate(new Date());
        configFile.setUpdateDate(new Date());
        configFile.setCreateUser(userId);
        configFile.setUpdateUser(userId);

        String serverName = null;
        // The History carries the same UUID, so the task record can be matched to the agent
        // exchange.
        History history = new History();
        history.setProcessUUID(uuid);

        // The owner checks follow the same order as getMaxVersion(ConfigFile). serverName gets
        // only an opening parenthesis here, and the title adds the closing one. For example, "Web
        // Server(web01" becomes "Web Server(web01) config file (httpd.conf) has been saved.". If
        // no owner is set, serverName stays null and is joined as the text null.
        if(configFile.getWebAppServer() != null) {
            history.setHostId(host.getId());
            // These branches run before the try block, so an exception here, such as from a
            // missing domain, goes straight to the caller and no History is saved.
            history.setDomainId(configFile.getWebAppServer().getDomain().getId());
            history.setWebAppServerId(configFile.getWebAppServer().getId());
            serverName = "Web Application Server("+configFile.getWebAppServer().getName();

        } else if(configFile.getWebServer() != null) {
            history.setHostId(host.getId());
            history.setDomainId(configFile.getWebServer().getDomain().getId());
            history.setWebServerId(configFile.getWebServer().getId());
            serverName = "Web Server("+configFile.getWebServer().getName();

        } else if(configFile.getSessionServer() != null) {
            history.setHostId(host.getId());
            history.setClusterId(configFile.getSessionServer().getCluster().getId());
            history.setSessionServerId(configFile.getSessionServer().getId());
            serverName = "Session Server("+configFile.getSessionServer().getName();

        } else if(configFile.getScouterServer() != null) {
            history.setHostId(host.getId());
            history.setScouterServerId(configFile.getScouterServer().getId());
            serverName = "Scouter Server("+configFile.getScouterServer().getName();

        } else if(configFile.getHost() != null) {
            history.setHostId(host.getId());
            serverName = "Scouter Host Agent("+configFile.getHost().getName();

        } else if(configFile.getAtlassianServer() != null) {
            history.setHostId(host.getId());
            history.setAtlassianServerId(configFile.getAtlassianServer().getId());
            serverName = "Atlassian Server("+configFile.getAtlassianServer().getName();
        }


        // Version 1 means no earlier row exists for this path, so the History code tells a first
        // save apart from an update.
        if(configFile.getVersion() == 1) {
            history.setCode(281);
        } else {
            history.setCode(283);
        }

        history.setConfigFile(configFile.getFilePath());
        history.setStatusCode("Running");
        history.setTaskUser(userId);
        history.setCreateDate(new Date());

        try {
            // Command payload for the agent: the command name plus the target path, the file name
            // and the full contents, all as strings.
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("command", "SAVE_CONFIG_FILE");
            dataMap.put("filePath", configFile.getFilePath());
            dataMap.put("fileName", configFile.getName());
            dataMap.put("contents", configFile.getContents());

            // The constructor argument 8 is the message code; getCurrentConfigFile sets the same
            // value through setCode.
            WasupMessage message = new WasupMessage(8);
            message.setMessage(uuid);
            message.setData(dataMap);
            // Delivered to the user destination of the given session, on the queue named after the
            // host id, with headers from the session listener.
            simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + host.getId(), message, sessionListener.createHeaders(sessionId));

            WasupMessage result = null;

            // poll for the agent's reply
            int cnt = 0;
            int maxCnt = 20;
            // Checks for a reply up to 21 times. cnt starts at 0, and each miss while cnt++ is
            // still below 20 sleeps 200 ms. The 21st miss, after about 4 seconds of sleeping,
            // takes the timeout branch.
            while (true) {
                result = CommandResultHelper.getResult(uuid);

                if (result != null) {
                    // A non-success reply becomes a WasupException carrying the agent's data as
                    // text; the catch below turns it into a Failed History.
                    if (!result.getStatus().equals(Status.success)) {
                        throw new WasupException(result.getData().toString());
                    } else {
                        history.setStatusCode("Success");
                        history.setMessage("config file update successfully.");

                        // The database row is written only after the agent confirms the file
                        // write, so a failed or timed-out save adds no new version.
                        configFileRepository.save(configFile);

                        break;
                    }
                }

                if (cnt++ < maxCnt) {
                    try {
                        // An interrupt is swallowed and polling goes on, so the loop still ends
                        // after at most 21 checks.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {

                    }
                } else {
                    // time out
                    history.setStatusCode("Failed");
                    // On timeout the row is left unsaved, and break leaves the loop so the title
                    // below is still set.
                    history.setMessage("Timeout for a config file save.");
                    break;
                }
            }

            // Reached after success or timeout. The title wording is the same in both cases;
            // statusCode and message tell them apart.
            history.setTitle(serverName+") config file ("+configFile.getName()+") has been saved.");

            return history;

        } catch (Exception e) {
            // Any exception thrown inside the try lands here, including the WasupException built
            // from the agent's error reply.
            history.setTitle(serverName+") config file ("+configFile.getName()+") has NOT been saved.");
            history.setStatusCode("Failed");
            history.setMessage(e.getMessage());

            return history;
        } finally {
            // Runs after the return value has been picked. Both paths return this same History
            // object, so the caller still sees readYn and endDate set here. Saving in finally
            // writes a task record for every outcome that is reached inside the try.
            history.setReadYn("Y");
            history.setEndDate(new Date());
            historyRepository.save(history);
        }

    }

    // Restores an older version by sending its contents to the agent and, on success, storing them
    // as a new row with the next version. The chosen row itself is left untouched. For a path with
    // versions 1 to 5, restoring version 2 writes version 6 holding version 2's contents. The
    // History code is always 283 here.
    @Override
    public History restore(ConfigFile configFile, Host host, String sessionId, Long userId) throws WasupException {
        String uuid = UUID.randomUUID().toString();
        if(userId == null) {
            userId = WebUtil.getId();
        }

        // The new entity copies the owner references, name, path and contents from the source. No
        // id is copied, and the audit fields are set fresh.
        ConfigFile newConfigFile = new ConfigFile();
        newConfigFile.setWebAppServer(configFile.getWebAppServer());
        newConfigFile.setWebServer(configFile.getWebServer());
        newConfigFile.setSessionServer(configFile.getSessionServer());
        newConfigFile.setScouterServer(configFile.getScouterServer());
        newConfigFile.setHost(configFile.getHost());
        newConfigFile.setAtlassianServer(configFile.getAtlassianServer());
        newConfigFile.setName(configFile.getName());
        newConfigFile.setFilePath(configFile.getFilePath());
        newConfigFile.setContents(configFile.getContents());
        // getMaxVersion reads the owner from the source row, which has the same owner references
        // that were just copied.
        newConfigFile.setVersion(getMaxVersion(configFile));
        newConfigFile.setDeleteYn("N");
        newConfigFile.setCreateUser(userId);
        newConfigFile.setCreateDate(new Date());
        newConfigFile.setUpdateUser(userId);
        newConfigFile.setUpdateDate(new Date());

        String serverName = null;
        History history = new History();
        history.setProcessUUID(uuid);

        if(newConfigFile.getWebAppServer() != null) {
            history.setHostId(host.getId());
            history.setDomainId(newConfigFile.getWebAppServer().getDomain().getId());
            history.setWebAppServerId(newConfigFile.getWebAppServer().getId());
            serverName = "Web Application Server("+newConfigFile.getWebAppServer().getName();

        } else if(newConfigFile.getWebServer() != null) {
            history.setHostId(host.getId());
            history.setDomainId(newConfigFile.getWebServer().getDomain().getId());
            history.setWebServerId(newConfigFile.getWebServer().getId());
            serverName = "Web Server("+newConfigFile.getWebServer().getName();

        } else if(newConfigFile.getSessionServer() != null) {
            history.setHostId(host.getId());
            history.setClusterId(newConfigFile.getSessionServer().getCluster().getId());
            history.setSessionServerId(newConfigFile.getSessionServer().getId());
            serverName = "Session Server("+newConfigFile.getSessionServer().getName();

        } else if(configFile.getScouterServer() != null) {
            history.setHostId(host.getId());
            history.setScouterServerId(configFile.getScouterServer().getId());
            serverName = "Scouter Server("+configFile.getScouterServer().getName();

        } else if(configFile.getHost() != null) {
            history.setHostId(host.getId());
            serverName = "Scouter Host Agent("+configFile.getHost().getName();

        } else if(configFile.getAtlassianServer() != null) {
            history.setHostId(host.getId());
            history.setAtlassianServerId(configFile.getAtlassianServer().getId());
            serverName = "Atlassian Server("+configFile.getAtlassianServer().getName();
        }

        history.setCode(283);
        history.setConfigFile(newConfigFile.getFilePath());
        history.setStatusCode("Running");
        history.setTaskUser(userId);
        history.setCreateDate(new Date());

        // The title is fixed before sending; the outcome is carried only by statusCode and
        // message.
        history.setTitle(serverName+") config file ("+newConfigFile.getName()+") has been restored.");
        try {
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("command", "SAVE_CONFIG_FILE");
            dataMap.put("filePath", newConfigFile.getFilePath());
            dataMap.put("fileName", newConfigFile.getName());
            dataMap.put("contents", newConfigFile.getContents());

            WasupMessage message = new WasupMessage(8);
            message.setMessage(uuid);
            message.setData(dataMap);
            simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + host.getId(), message, sessionListener.createHeaders(sessionId));

            WasupMessage result = null;

            // Uses the same polling as saveConfigFile (21 checks, about 4 seconds of sleeps), but
            // the success and timeout branches return straight from inside the loop.
            int cnt = 0;
            int maxCnt = 20;
            while (true) {
                result = CommandResultHelper.getResult(uuid);

                if (result != null) {
                    if (!result.getStatus().equals(Status.success)) {
                        throw new WasupException(result.getData().toString());
                    } else {
                        history.setStatusCode("Success");
                        history.setMessage("config file update successfully.");

                        // The new version is stored only once the agent has confirmed the write.
                        configFileRepository.save(newConfigFile);

                        return history;
                    }
                }

                if (cnt++ < maxCnt) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {

                    }
                } else {
                    // time out
                    history.setStatusCode("Failed");
                    history.setMessage("Time for a config file restore.");
                    return history;
                }
            }

        } catch (Exception e) {
            history.setStatusCode("Failed");
            history.setMessage(e.getMessage());

            return history;
        } finally {
            history.setReadYn("Y");
            history.setEndDate(new Date());
            historyRepository.save(history);
        }
    }

    // Reads the file currently on the host through the agent and returns the reply data as a map.
    // Unlike the other agent methods, it finds the session itself, writes no History, and reports
    // every failure by throwing.
    @Override
    public Map<String, String> getCurrentConfigFile(Host host, String fileName) throws WasupException {
        String sessionId = sessionListener.findSessionId(host.getId());

        // Without a registered WebSocket session for the host there is no agent to ask, so the
        // call fails at once.
        if(sessionId == null) {
            throw new WasupException("(" + host.getIpAddress() + ") WebSocket session does not exists. Please check the agent is running.");
        }

        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("command", "READ_CONFIG_FILE");
        dataMap.put("fileName", fileName);

        String uuid = UUID.randomUUID().toString();

        // Same message code 8 as the other commands, set here through setCode instead of the
        // constructor.
        WasupMessage message = new WasupMessage();
        message.setCode(8);
        message.setMessage(uuid);
        message.setData(dataMap);

        simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + host.getId(), message, sessionListener.createHeaders(sessionId));

        WasupMessage result = null;

        int cnt = 0;
        int maxCnt = 20;
        // Polls the same way: 21 checks with 200 ms sleeps, then a WasupException on timeout. Any
        // exception from sleep simply moves on to the next check.
        while(true) {
            result = CommandResultHelper.getResult(uuid);

            if(result != null) {
                break;
            }

            if(cnt++ < maxCnt) {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    continue;
                }
            } else {
                throw new WasupException("Timeout while connecting to agent.");
            }
        }

        // On success the data is cast, unchecked, to a string map; on failure it is cast to String
        // and used as the exception message.
        if(result.getStatus().equals(Status.success)) {
            return (Map<String, String>) result.getData();
        } else {
            throw new WasupException((String) result.getData());
        }
    }

    // Records the deletion of a config file. When fileDeleteYn is "Y", it first removes the file
    // on the host through the agent. The version rows are soft-deleted by setting deleteYn to "Y",
    // not removed. The History code is 282 whether or not the physical file is touched.
    @Override
    public History deleteConfigFile(Long id, ConfigFile configFile, EngineType engineType, String fileDeleteYn, Host host, String sessionId, Long userId) {
        String uuid = UUID.randomUUID().toString();

        if(userId == null) {
            userId = WebUtil.getId();
        }

        String serverName = null;
        History history = new History();
        history.setProcessUUID(uuid);

        if(configFile.getWebAppServer() != null) {
            history.setHostId(host.getId());
            history.setDomainId(configFile.getWebAppServer().getDomain().getId());
            history.setWebAppServerId(configFile.getWebAppServer().getId());
            serverName = "Web Application Server("+configFile.getWebAppServer().getName();

        } else if(configFile.getWebServer() != null) {
            history.setHostId(host.getId());
            history.setDomainId(configFile.getWebServer().getDomain().getId());
            history.setWebServerId(configFile.getWebServer().getId());
            serverName = "Web Server("+configFile.getWebServer().getName();

        } else if(configFile.getSessionServer() != null) {
            history.setHostId(host.getId());
            history.setClusterId(configFile.getSessionServer().getCluster().getId());
            history.setSessionServerId(configFile.getSessionServer().getId());
            serverName = "Session Server("+configFile.getSessionServer().getName();

        } else if(configFile.getScouterServer() != null) {
            history.setHostId(host.getId());
            history.setScouterServerId(configFile.getScouterServer().getId());
            serverName = "Scouter Server("+configFile.getScouterServer().getName();

        } else if(configFile.getHost() != null) {
            history.setHostId(host.getId());
            serverName = "Scouter Host Agent("+configFile.getHost().getName();

        } else if(configFile.getAtlassianServer() != null) {
            history.setHostId(host.getId());
            history.setAtlassianServerId(configFile.getAtlassianServer().getId());
            serverName = "Atlassian Server("+configFile.getAtlassianServer().getName();
        }

        history.setCode(282);
        history.setConfigFile(configFile.getFilePath());
        history.setStatusCode("Running");
        history.setTaskUser(userId);
        history.setCreateDate(new Date());

        try {
            // Only the exact value "Y" triggers the agent call; null or any other value goes
            // straight to the database update.
            if("Y".equals(fileDeleteYn)) {
                HashMap<String, String> dataMap = new HashMap<>();
                dataMap.put("command", "DELETE_CONFIG_FILE");
                dataMap.put("filePath", configFile.getFilePath());

                WasupMessage message = new WasupMessage(8);
                message.setMessage(uuid);
                message.setData(dataMap);
                simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + host.getId(), message, sessionListener.createHeaders(sessionId));

                WasupMessage result = null;

                int cnt = 0;
                int maxCnt = 20;
                while (true) {
                    result = CommandResultHelper.getResult(uuid);

                    if (result != null) {
                        // A success reply breaks out of the loop to the soft delete; any other
                        // status throws, which skips it.
                        if (!result.getStatus().equals(Status.success)) {
                            throw new WasupException(result.getData().toString());
                        } else {
                            break;
                        }
                    }

                    if (cnt++ < maxCnt) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {

                        }
                    } else {
                        // time out
                        history.setStatusCode("Failed");
                        // The timeout is raised as an exception so the soft delete below is
                        // skipped; the catch then records the same text as the message.
                        history.setMessage("Timeout for a config file delete.");
                        throw new WasupException(history.getMessage());
                    }
                }
            }

            // id is passed as the server id and name as null, so the lookup goes by file path and
            // returns every version of that file on that server. For an Atlassian server whose
            // type does not match, the list is empty: nothing is marked, but the History still
            // ends as Success.
            List<ConfigFile> configFileList = getConfigFileVersionList(id, null, configFile.getFilePath(), engineType);

            // Each version row is marked deleted and stamped with the acting user and time, then
            // saved on its own.
            for(ConfigFile cf : configFileList) {
                cf.setDeleteYn("Y");
                cf.setUpdateDate(new Date());
                cf.setUpdateUser(userId);

                configFileRepository.save(cf);
            }

            history.setStatusCode("Success");
            history.setMessage("config file deleted successfully.");

            history.setTitle(serverName+") config file ("+configFile.getName()+") has been deleted.");

        } catch (Exception e) {
            history.setTitle(serverName+") config file ("+configFile.getName()+") has NOT been deleted.");
            history.setStatusCode("Failed");
            history.setMessage(e.getMessage());

            return history;
        } finally {
            history.setReadYn("Y");
            history.setEndDate(new Date());
            historyRepository.save(history);
        }

        // The catch returns early; the success path falls through to here. In both cases the
        // finally block has already saved the History before the caller gets it.
        return history;
    }
}
