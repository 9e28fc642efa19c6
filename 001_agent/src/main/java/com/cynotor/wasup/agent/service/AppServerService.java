/*
 * Carries out agent-side commands that install, reinstall, remove and configure application server
 * engines and instances, and that set up, deploy and test datasources and web applications under
 * an instance directory. Each command takes a request uuid and a map of parameters, checks the
 * required keys, and works on the local file system through DownloadUtil, UnzipUtil and
 * CommonServerService. It reports back in a WasupMessage whose message is the uuid and whose
 * status is success or fail. Most commands return that message, while instance install and update
 * push it, and then each rewritten file's contents, to the /app/result websocket destination.
 * Instance install and update share setWasupConfig, which rewrites env.sh, dolly.properties and
 * scouter.conf by regex key replacement. Update also edits the shared RMI-port map of
 * MonitoringRequest, and no command lets an exception escape: each is logged and turned into a
 * fail status.
 */
package com.cynotor.wasup.agent.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.osc.tomcat.secured.Encryptor;
import com.cynotor.wasup.agent.monitor.MonitoringRequest;
import com.cynotor.wasup.agent.websocket.WasupWebSocketClient;
import com.cynotor.wasup.common.domain.Application;
import com.cynotor.wasup.common.domain.Datasource;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.jcl.JarClassLoader;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;
import com.cynotor.wasup.common.util.DownloadUtil;
import com.cynotor.wasup.common.util.JsonUtil;
import com.cynotor.wasup.common.util.UnzipUtil;

import java.io.File;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class AppServerService {
    private static final Logger logger = LogManager.getLogger(AppServerService.class);

    /**
     * Used only by the instance install and update commands, which send their results to
     * /app/result instead of returning them.
     */
    @Autowired
    private WasupWebSocketClient webSocketClient;

    /**
     * Regenerates conf/context.xml for the datasource commands and conf/server.xml for the
     * application commands.
     */
    @Autowired
    private TemplateService templateService;

    /**
     * Does the directory deletion, ownership change, and config file reads and writes used
     * throughout; every regenerated file is read back through readConfig so the reply shows its
     * contents as written.
     */
    @Autowired
    private CommonServerService commonServerService;

    /**
     * WAS 엔진 설치
     */
    @SuppressWarnings("unchecked")
    public WasupMessage wasEngineInstall(final String uuid, final Map<String, String> data) {
        logger.debug("[CMD_WAS_ENGINE_INSTALL] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        // The uuid is echoed in the message field so the receiver can match this reply to its
        // request; every command here does the same.
        message.setMessage(uuid);

        // Any exception from validation, download or unzip is caught below, so the caller always
        // gets a message rather than an exception.
        try {
            String downloadUrl = data.get("downloadUrl");
            String installPath = data.get("installPath");

            // Spring's StringUtils.isEmpty(Object) is true for null or an empty String, so a
            // missing key and a blank value both fail here, before anything is downloaded.
            if (StringUtils.isEmpty(downloadUrl)) {
                throw new WasupException("downloadUrl must not be null.");
            }

            if (StringUtils.isEmpty(installPath)) {
                throw new WasupException("installPath must not be null.");
            }

            // The archive is saved in the JVM temp directory, and the returned local path is what
            // gets extracted into installPath.
            String targetFile = DownloadUtil.download(downloadUrl, System.getProperty("java.io.tmpdir"));
            UnzipUtil.unzip(targetFile, installPath, true);

            message.setData("Application server engine installed successfully.");
            message.setStatus(Status.success);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while install a server engine.", e);

            message.setStatus(Status.fail);
            // Failure data has the form "ClassName: message", e.g.
            // "com.cynotor.wasup.common.exception.WasupException: installPath must not be null.".
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
        }

        return message;
    }

    /**
     * WAS 엔진 재설치
     */
    @SuppressWarnings("unchecked")
    public WasupMessage wasEngineReinstall(final String uuid, final Map<String, String> data) {
        logger.debug("[CMD_WAS_ENGINE_REINSTALL] Message received - uuid : [{}], data : [{}]", uuid, data);

        // Declared outside the try so the catch block can rebuild the backup path from
        // installPath.
        String downloadUrl = null;
        String installPath = null;
        // Set only after the backup copy finishes, so a failure in validation, download or the
        // copy itself never triggers a restore.
        boolean copied = false;

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            downloadUrl = data.get("downloadUrl");
            installPath = data.get("installPath");

            if (StringUtils.isEmpty(downloadUrl)) {
                throw new WasupException("downloadUrl must not be null.");
            }

            if (StringUtils.isEmpty(installPath)) {
                throw new WasupException("installPath must not be null.");
            }

            // Downloading comes before the backup and cleanup, so an unreachable URL fails while
            // the current engine is still untouched.
            String targetFile = DownloadUtil.download(downloadUrl, System.getProperty("java.io.tmpdir"));

            // Backs up the current engine to <temp dir>/<last segment of installPath>-org; e.g.
            // installPath /opt/engine/tomcat gives <temp dir>/tomcat-org. The catch block rebuilds
            // the same expression to restore from, so the two must stay identical.
            FileUtils.copyDirectory(new File(installPath), new File(FileUtils.getTempDirectory() + File.separator + FilenameUtils.getName(installPath) + "-org"));
            copied = true;
            // Empties installPath but keeps the directory itself, so the new archive is extracted
            // into an empty target.
            FileUtils.cleanDirectory(new File(installPath));

            UnzipUtil.unzip(targetFile, installPath, true);

            message.setData("Application server engine reinstalled successfully.");
            message.setStatus(Status.success);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while reinstall a server engine.", e);

            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());

            // The restore copies the backup back over installPath, which may still hold what the
            // failed unzip left there; a failed restore is only logged, and the reply still
            // reports the first error.
            if (copied) {
                try {
                    FileUtils.copyDirectory(new File(FileUtils.getTempDirectory() + File.separator + FilenameUtils.getName(installPath) + "-org"), new File(installPath));
                } catch (Exception ex) {
                    logger.error("Unable to restore a server engine.", ex);
                }
            }
        }

        return message;
    }


    /**
     * WAS 엔진 삭제
     */
    @SuppressWarnings("unchecked")
    public WasupMessage wasEngineUnInstall(final String uuid, final Map<String, String> data) {
        logger.debug("[CMD_WAS_ENGINE_UNINSTALL] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            // Unlike install, only installPath is needed; nothing is downloaded.
            String installPath = data.get("installPath");

            if (StringUtils.isEmpty(installPath)) {
                throw new WasupException("install path must not be null.");
            }

            // Every "~" in the path, not only a leading one, is replaced by the user.home
            // property; e.g. with user.home /home/app, ~/engine becomes /home/app/engine.
            installPath = installPath.replaceAll("~", System.getProperty("user.home"));
            commonServerService.deleteDirectory(installPath);

            message.setData("Application server engine uninstalled successfully.");
            message.setStatus(Status.success);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while uninstall a server engine.", e);

            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
        }

        return message;
    }

    /**
     * WAS Instance 설치
     */
    @SuppressWarnings("unchecked")
    public void wasInstanceInstall(final String uuid, final Map<String, Object> data) {
        logger.debug("[CMD_WAS_INSTANCE_INSTALL] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        // Ports must arrive as Integer and text values as String; any other type throws
        // ClassCastException here, which ends in the catch and is reported as a fail message.
        try {
            String downloadUrl          = (String) data.get("downloadUrl");
            String installPath          = (String) data.get("installPath");
            String serverName           = (String) data.get("serverName");
            String engineHome           = (String) data.get("engineHome");
            String javaHome             = (String) data.get("javaHome");
            Integer portOffset          = (Integer) data.get("portOffset");
            Integer httpPort            = (Integer) data.get("httpPort");
            Integer ajpPort             = (Integer) data.get("ajpPort");
            Integer rmiPort             = (Integer) data.get("rmiPort");
            Integer shutdownPort        = (Integer) data.get("shutdownPort");
            Integer sessionTimeout      = (Integer) data.get("sessionTimeout");
            String runUser              = (String) data.get("runUser");
            String jvmOptions           = (String) data.get("jvmOptions");
            String hotrodServerList     = (String) data.get("hotrodServerList");
            String hostName             = (String) data.get("hostName");
            String scouterServerIpAdddress      = (String) data.get("scouterServerIpAdddress");
            Integer scouterServerTcpPort        = (Integer) data.get("scouterServerTcpPort");
            Integer scouterServerUdpPort        = (Integer) data.get("scouterServerUdpPort");

            // Only the keys checked below are required; engineHome, hotrodServerList, hostName and
            // the Scouter values may be absent and are passed on as they are.
            if (StringUtils.isEmpty(downloadUrl)) {
                throw new WasupException("downloadUrl must not be null.");
            }

            if (StringUtils.isEmpty(installPath)) {
                throw new WasupException("installPath must not be null.");
            }

            if (StringUtils.isEmpty(serverName)) {
                throw new WasupException("serverName must not be null.");
            }

            if (StringUtils.isEmpty(javaHome)) {
                throw new WasupException("javaHome must not be null.");
            }

            // For Integer values isEmpty only tests for null, which also guarantees that unboxing
            // them into setWasupConfig's int parameters cannot throw.
            if (StringUtils.isEmpty(portOffset)) {
                throw new WasupException("portOffset must not be null.");
            }

            if (StringUtils.isEmpty(httpPort)) {
                throw new WasupException("httpPort must not be null.");
            }

            if (StringUtils.isEmpty(ajpPort)) {
                throw new WasupException("ajpPort must not be null.");
            }

            if (StringUtils.isEmpty(rmiPort)) {
                throw new WasupException("rmiPort must not be null.");
            }

            if (StringUtils.isEmpty(shutdownPort)) {
                throw new WasupException("shutdownPort must not be null.");
            }

            if (StringUtils.isEmpty(sessionTimeout)) {
                throw new WasupException("sessionTimeout must not be null.");
            }

            if (StringUtils.isEmpty(runUser)) {
                throw new WasupException("runUser must not be null.");
            }

            // The literal text "null" is treated as no options, so setWasupConfig clears
            // CUSTOM_JVM_OPTIONS instead of writing CUSTOM_JVM_OPTIONS="null".
            if ("null".equals(jvmOptions)) {
                jvmOptions = null;
            }

            String targetFile = DownloadUtil.download(downloadUrl, System.getProperty("java.io.tmpdir"));

            // Unlike the engine reinstall there is no backup: the instance archive is extracted
            // straight into installPath.
            UnzipUtil.unzip(targetFile, installPath, true);

            // Ownership goes to runUser before the configuration is rewritten; setWasupConfig then
            // edits the extracted files in place.
            commonServerService.changeOwnerAndGroup(installPath, runUser);

            // serverName is passed twice, once as the server name, which setWasupConfig
            // lower-cases and hyphenates, and once unchanged as the JVM route.
            setWasupConfig(
                    installPath, javaHome, serverName, engineHome, sessionTimeout, portOffset, runUser, serverName,
                    httpPort, ajpPort, rmiPort, shutdownPort, jvmOptions, hotrodServerList, hostName,
                    scouterServerIpAdddress, scouterServerTcpPort, scouterServerUdpPort
            );

            // Lists the files whose contents are reported back; the Scouter files are added only
            // when the address and both ports are present, the same test setWasupConfig uses to
            // switch Scouter on.
            List<String> configFileList = new ArrayList<>();
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/bin/env.sh"));
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/server.xml"));
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/context.xml"));
            if (!StringUtils.isEmpty(scouterServerIpAdddress) && scouterServerTcpPort != null && scouterServerUdpPort != null) {
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/scouter/conf/scouter.conf"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/scouter/plugin/capture.plug"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/scouter/plugin/counter.plug"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/scouter/plugin/httpcall.plug"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/scouter/plugin/httpservice.plug"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/scouter/plugin/jdbcpool.plug"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/scouter/plugin/service.plug"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/scouter/plugin/springControllerCapture.plug"));
            }

            // The first message carries only the list of paths, so the receiver knows which file
            // messages will follow.
            message.setStatus(Status.success);
            message.setData(configFileList);

            webSocketClient.send("/app/result", message);

            Map<String, String> configFileMap = null;

            // 설정 파일 내용을 파일별로 하나씩 전송함
            for (String configFile : configFileList) {
                // A fresh one-entry map per file, so each later message holds exactly one path and
                // its contents; the same message object, still marked success, is reused for every
                // send.
                configFileMap = new HashMap<>();
                configFileMap.put(configFile, commonServerService.readConfig(configFile));

                message.setData(configFileMap);
                webSocketClient.send("/app/result", message);
            }

        } catch (Exception e) {
            // Any failure, including one while sending file contents after the path list went out,
            // produces one fail message on the same destination.
            logger.error("Unhandled exception occurred while install a server engine.", e);

            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());

            webSocketClient.send("/app/result", message);
        }
    }

    /**
     * WAS Instance 엔진 업데이트
     */
    @SuppressWarnings("unchecked")
    public void wasInstanceUpdate(final String uuid, final Map<String, Object> data) {
        logger.debug("[CMD_WAS_INSTANCE_UPDATE] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            // String.valueOf accepts the id as Integer, Long or String; a missing id becomes
            // "null", and parseLong then throws NumberFormatException, reported as a fail message.
            Long webAppServerId             = Long.parseLong(String.valueOf(data.get("webAppServerId")));
            String installPath              = (String) data.get("installPath");
            String serverName               = (String) data.get("serverName");
            String engineHome               = (String) data.get("engineHome");
            String javaHome                 = (String) data.get("javaHome");
            Integer portOffset              = (Integer) data.get("portOffset");
            Integer httpPort                = (Integer) data.get("httpPort");
            Integer ajpPort                 = (Integer) data.get("ajpPort");
            Integer beforeRmiPort           = (Integer) data.get("beforeRmiPort");
            Integer rmiPort                 = (Integer) data.get("rmiPort");
            Integer shutdownPort            = (Integer) data.get("shutdownPort");
            String monitoringYn             = (String) data.get("monitoringYn");
            Integer sessionTimeout          = (Integer) data.get("sessionTimeout");
            String runUser                  = (String) data.get("runUser");
            String jvmOptions               = (String) data.get("jvmOptions");
            String hotrodServerList         = (String) data.get("hotrodServerList");
            String hostName                 = (String) data.get("hostName");
            String scouterServerIpAdddress  = (String) data.get("scouterServerIpAdddress");
            Integer scouterServerTcpPort    = (Integer) data.get("scouterServerTcpPort");
            Integer scouterServerUdpPort    = (Integer) data.get("scouterServerUdpPort");

            // Unlike install, update requires engineHome and beforeRmiPort but not downloadUrl,
            // because nothing is downloaded or extracted; only configuration is rewritten.
            if (StringUtils.isEmpty(installPath)) {
                throw new WasupException("installPath must not be null.");
            }

            if (StringUtils.isEmpty(serverName)) {
                throw new WasupException("serverName must not be null.");
            }

            if (StringUtils.isEmpty(engineHome)) {
                throw new WasupException("engineHome must not be null.");
            }

            if (StringUtils.isEmpty(javaHome)) {
                throw new WasupException("javaHome must not be null.");
            }

            if (StringUtils.isEmpty(portOffset)) {
                throw new WasupException("portOffset must not be null.");
            }

            if (StringUtils.isEmpty(httpPort)) {
                throw new WasupException("httpPort must not be null.");
            }

            if (StringUtils.isEmpty(ajpPort)) {
                throw new WasupException("ajpPort must not be null.");
            }

            if (StringUtils.isEmpty(beforeRmiPort)) {
                throw new WasupException("beforeRmiPort must not be null.");
            }

            if (StringUtils.isEmpty(rmiPort)) {
                throw new WasupException("rmiPort must not be null.");
            }

            if (StringUtils.isEmpty(shutdownPort)) {
                throw new WasupException("shutdownPort must not be null.");
            }

            // monitoringYn is optional and defaults to "N", which takes this server's port out of
            // monitoring below.
            if (StringUtils.isEmpty(monitoringYn)) {
                monitoringYn = "N";
            }

            if (StringUtils.isEmpty(sessionTimeout)) {
                throw new WasupException("sessionTimeout must not be null.");
            }

            if (StringUtils.isEmpty(runUser)) {
                throw new WasupException("runUser must not be null.");
            }

            // Same "null" text rule as in install, so CUSTOM_JVM_OPTIONS is cleared rather than
            // set to the word.
            if ("null".equals(jvmOptions)) {
                jvmOptions = null;
            }

            // The configuration is rewritten before the monitoring map changes, so a failure here
            // leaves the map untouched.
            setWasupConfig(
                    installPath, javaHome, serverName, engineHome, sessionTimeout, portOffset, runUser, serverName,
                    httpPort, ajpPort, rmiPort, shutdownPort, jvmOptions, hotrodServerList, hostName,
                    scouterServerIpAdddress, scouterServerTcpPort, scouterServerUdpPort
            );

            // MonitoringRequest.getRmiPortMap() is shared state keyed by RMI port, with the server
            // id as value. When the port changes, the entry under the old port is dropped; e.g.
            // beforeRmiPort 9010 and rmiPort 9011 first remove key 9010.
            if (!rmiPort.equals(beforeRmiPort) && MonitoringRequest.getRmiPortMap().get(beforeRmiPort) != null) {
                MonitoringRequest.getRmiPortMap().remove(beforeRmiPort);
            }

            if ("Y".equals(monitoringYn)) {
                // An existing entry is left alone, so a port already mapped keeps its id;
                // continuing the example with monitoringYn "Y" and id 7, 9011 maps to 7 only if
                // 9011 had no entry.
                if (MonitoringRequest.getRmiPortMap().get(rmiPort) == null) {
                    MonitoringRequest.getRmiPortMap().put(rmiPort, webAppServerId);
                }
            } else {
                // With monitoring off, the entry for the current port is removed whichever id it
                // holds.
                if (MonitoringRequest.getRmiPortMap().get(rmiPort) != null) {
                    MonitoringRequest.getRmiPortMap().remove(rmiPort);
                }
            }


            // Only env.sh and, with Scouter on, the Scouter files are reported, since update does
            // not regenerate server.xml or context.xml.
            List<String> configFileList = new ArrayList<>();
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/bin/env.sh"));

            if (!StringUtils.isEmpty(scouterServerIpAdddress) && scouterServerTcpPort != null && scouterServerUdpPort != null) {
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/scouter/conf/scouter.conf"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/scouter/plugin/capture.plug"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/scouter/plugin/counter.plug"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/scouter/plugin/httpcall.plug"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/scouter/plugin/httpservice.plug"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/scouter/plugin/jdbcpool.plug"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/scouter/plugin/service.plug"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/scouter/plugin/springControllerCapture.plug"));
            }

            message.setStatus(Status.success);
            message.setData(configFileList);

            webSocketClient.send("/app/result", message);

            Map<String, String> configFileMap = null;

            // 설정 파일 내용을 파일별로 하나씩 전송함
            for (String configFile : configFileList) {
                // Same per-file reporting as install: one message with the paths, then one message
                // per file with its contents.
                configFileMap = new HashMap<>();
                configFileMap.put(configFile, commonServerService.readConfig(configFile));

                message.setData(configFileMap);
                webSocketClient.send("/app/result", message);
            }

        } catch (Exception e) {
            // As in install, a failure after the path list was sent still ends with a single fail
            // message.
            logger.error("Unhandled exception occurred while update a server engine.", e);

            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());

            webSocketClient.send("/app/result", message);
        }
    }

    /**
     * WAS Instance 삭제
     */
    @SuppressWarnings("unchecked")
    public WasupMessage wasInstanceDelete(final String uuid, final Map<String, Object> data) {
        logger.debug("[CMD_WAS_INSTANCE_DELETE] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            // Success carries no data; the whole instance directory, with "~" expanded, is removed
            // through CommonServerService.
            String installPath = (String) data.get("installPath");

            if (StringUtils.isEmpty(installPath)) {
                throw new WasupException("installPath must not be null.");
            }

            String filePath = installPath.replaceAll("~", System.getProperty("user.home"));
            commonServerService.deleteDirectory(filePath);

            message.setStatus(Status.success);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while delete an application server.", e);

            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
        }

        return message;
    }

    /**
     * Datasource 설정
     */
    @SuppressWarnings("unchecked")
    public WasupMessage datasourceConfig(final String uuid, final Map<String, Object> data) {
        logger.debug("[CMD_DATASOURCE_CONFIG] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            String path             = (String) data.get("path");
            String downloadUrl      = (String) data.get("downloadUrl");
            // The cast is unchecked, which is what the method's warning suppression covers.
            List<Datasource> dsList = (List<Datasource>) data.get("dsList");
            String version          = (String) data.get("version");

            if (StringUtils.isEmpty(path)) {
                throw new WasupException("path must not be null.");
            }

            if (StringUtils.isEmpty(downloadUrl)) {
                throw new WasupException("downloadUrl must not be null.");
            }

            // For a list, isEmpty(Object) only rejects null; an empty list passes and is handed to
            // setContextXml.
            if (StringUtils.isEmpty(dsList)) {
                throw new WasupException("datasource list must not be null.");
            }

            String filePath = path.replaceAll("~", System.getProperty("user.home"));
            // context.xml is regenerated first and then read back, so the reply shows the file
            // exactly as written.
            templateService.setContextXml(filePath, downloadUrl, dsList, version);

            String fileName = FilenameUtils.separatorsToSystem(filePath + "/conf/context.xml");
            Map<String, String> configFileMap = new HashMap<>();
            configFileMap.put(fileName, commonServerService.readConfig(fileName));

            message.setStatus(Status.success);
            message.setData(configFileMap);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while config datasource.", e);

            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
        }

        return message;
    }

    /**
     * Datasource 배포
     */
    @SuppressWarnings("unchecked")
    public WasupMessage datasourceDeploy(final String uuid, final Map<String, Object> data) {
        logger.debug("[CMD_DATASOURCE_DEPLOY] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            String path             = (String) data.get("path");
            // convertValue turns the decoded values into Datasource objects; deleteList is checked
            // for null before use, while addList is iterated without such a check.
            List<Datasource> addList = JsonUtil.convertValue(data.get("addList"), new TypeReference<List<Datasource>>() {} );
            List<Datasource> deleteList = JsonUtil.convertValue(data.get("deleteList"), new TypeReference<List<Datasource>>() {} );
            String downloadUrl      = (String) data.get("downloadUrl");
            String version          = (String) data.get("version");

            if (StringUtils.isEmpty(path)) {
                throw new WasupException("path must not be null.");
            }

            // The download URL is required here because setContextXml receives it along with
            // addList.
            if (StringUtils.isEmpty(downloadUrl)) {
                throw new WasupException("download url must not be null.");
            }

            String filePath = path.replaceAll("~", System.getProperty("user.home"));

            // delete library
            if(deleteList != null){
                // Only the driver jar's file name is kept: the text after the last "/" of
                // driverFilePath, e.g. drivers/db-driver.jar becomes db-driver.jar, which is
                // removed from <path>/lib if it exists.
                for (Datasource d : deleteList) {
                    String[] deleteFileArr = d.getDriverFilePath().split("/");
                    String deleteFileName = deleteFileArr[deleteFileArr.length - 1];

                    String deleteFilePath = FilenameUtils.separatorsToSystem(filePath + "/lib/" + deleteFileName);
                    if (new File(deleteFilePath).exists()) {
                        commonServerService.deleteConfig(deleteFilePath);
                    }
                }
            }

            // encrypt datasource passwords
            Encryptor aes = new Encryptor();
            for(Datasource d : addList){
                // Each datasource to add gets its password set to the encrypted form of its plain
                // password before the template is written, so context.xml never receives the plain
                // value from this list.
                d.setPassword(aes.encrypt(d.getPlainPassword()));
            }

            // Jars of removed datasources are already gone by now; context.xml is then regenerated
            // from addList alone.
            templateService.setContextXml(filePath, downloadUrl, addList, version);

            String fileName = FilenameUtils.separatorsToSystem(filePath + "/conf/context.xml");
            Map<String, String> configFileMap = new HashMap<>();
            // The reply maps the context.xml path to its new contents, the same shape
            // datasourceConfig returns.
            configFileMap.put(fileName, commonServerService.readConfig(fileName));

            message.setStatus(Status.success);
            message.setData(configFileMap);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while (un)deploy datasource.", e);

            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
        }

        return message;
    }

    /**
     * Datasource 연결 테스트
     */
    @SuppressWarnings("unchecked")
    public WasupMessage datasourceTest(final String uuid, final Map<String, Object> data) {
        logger.debug("[CMD_DATASOURCE_TEST] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            String path         = (String) data.get("path");
            String datasourcePassword = (String) data.get("datasourcePassword");
            // The password to test with comes from its own key, not from the datasource object,
            // and is required.
            Datasource datasource   = JsonUtil.convertValue(data.get("datasource"), new TypeReference<Datasource>() {} );

            if (StringUtils.isEmpty(path)) {
                throw new WasupException("path must not be null.");
            }

            if (StringUtils.isEmpty(datasourcePassword)) {
                throw new WasupException("datasource password must not be null.");
            }

            if (datasource == null) {
                throw new WasupException("datasource must not be null.");
            }

            String filePath = path.replaceAll("~", System.getProperty("user.home"));

            // Stays null when no registered driver accepts the URL; getDriver signals that with
            // SQLException, which is swallowed so the driver jar can be loaded from the instance's
            // lib directory.
            Driver driver = null;

            try {
                driver = DriverManager.getDriver(datasource.getJdbcUrl().replaceAll("&amp;", "&"));
            } catch (SQLException e) {
                // 등록된 드라이버가 없으면 아래에서 라이브러리를 로드함
            }

            if (driver == null) {
                logger.debug("JDBC driver for \"{}\" was not be found.", datasource.getDriverClassName());

                // The jar is looked up by file name in <path>/lib, the same directory
                // datasourceDeploy deletes driver jars from.
                File driverFile = new File(filePath + "/lib/" + FilenameUtils.getName(datasource.getDriverFilePath()));

                // The jar is added to the class loader before Class.forName, because the driver
                // class can only be found once its jar is on the path; loading a JDBC driver class
                // lets it register with DriverManager, which getConnection below then uses.
                if (driverFile.exists()) {
                    // JAR library 파일 추가
                    JarClassLoader.addJar(driverFile);
                    logger.debug("Added JDBC driver library \"{}\" to SystemClassLoader.", driverFile.getName());

                    // JDBC 드라이버를 로드함
                    Class.forName(datasource.getDriverClassName());
                    logger.debug("[{}] JDBC driver loaded.", datasource.getDriverClassName());
                } else {
                    // A missing jar fails with its absolute path, so the operator can see where it
                    // was expected.
                    throw new WasupException("[" + driverFile.getAbsolutePath() + "] library file does not exists.");
                }
            }

            logger.debug("JDBC connection test will be start. URL : [{}], Username : [{}], Password : [{}]", datasource.getJdbcUrl(), datasource.getUsername(), "******");

            // JDBC URL 변환 후 연결
            DriverManager.getConnection(datasource.getJdbcUrl().replaceAll("&amp;", "&"), datasource.getUsername(), datasourcePassword).close();

            // Reaching here means a connection opened with the URL, username and
            // datasourcePassword; it was closed at once because only reachability is tested.
            message.setStatus(Status.success);
            message.setData("JDBC Connection is OK.");

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while test the datasource.", e);

            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
        }

        return message;
    }

    /**
     * Application 설정
     */
    @SuppressWarnings("unchecked")
    public WasupMessage applicationConfig(final String uuid, final Map<String, Object> data) {
        logger.debug("[CMD_APPLICATION_CONFIG] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            String path         = (String) data.get("path");
            // Unchecked cast, as in datasourceConfig; the elements are not converted.
            List<Application> appList = (List<Application>) data.get("appList");

            if (StringUtils.isEmpty(path)) {
                throw new WasupException("path must not be null.");
            }

            // As with dsList, only null is rejected; an empty list reaches setServerXml.
            if (StringUtils.isEmpty(appList)) {
                throw new WasupException("application list must not be null.");
            }

            String filePath = path.replaceAll("~", System.getProperty("user.home"));
            // No download URL is involved here, so setServerXml gets null, unlike in
            // applicationDeploy.
            templateService.setServerXml(filePath, null, appList);

            String fileName = FilenameUtils.separatorsToSystem(filePath + "/conf/server.xml");
            Map<String, String> configFileMap = new HashMap<>();
            configFileMap.put(fileName, commonServerService.readConfig(fileName));

            message.setStatus(Status.success);
            message.setData(configFileMap);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while config application.", e);

            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
        }

        return message;
    }

    /**
     * Application 배포
     */
    @SuppressWarnings("unchecked")
    public WasupMessage applicationDeploy(final String uuid, final Map<String, Object> data) {
        logger.debug("[CMD_APPLICATION_DEPLOY] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            String path             = (String) data.get("path");
            // Converted like the datasource lists; deleteList is checked for null before use.
            List<Application> addList = JsonUtil.convertValue(data.get("addList"), new TypeReference<List<Application>>() {} );
            List<Application> deleteList = JsonUtil.convertValue(data.get("deleteList"), new TypeReference<List<Application>>() {} );
            String downloadUrl      = (String) data.get("downloadUrl");

            // Only path is validated; downloadUrl is passed to setServerXml as received.
            if (StringUtils.isEmpty(path)) {
                throw new WasupException("path must not be null.");
            }

            String filePath = path.replaceAll("~", System.getProperty("user.home"));

            // delete application files
            if(deleteList != null){
                for (Application app : deleteList) {
                    // The file name is the text after the last "/" of filePath and is appended to
                    // docBase with no separator, so docBase must end with one; e.g. docBase
                    // /srv/webapps/ and filePath builds/demo.war give /srv/webapps/demo.war.
                    String[] deleteFileArr = app.getFilePath().split("/");
                    String deleteFileName = deleteFileArr[deleteFileArr.length - 1];

                    String deleteFilePath = FilenameUtils.separatorsToSystem(app.getDocBase() + deleteFileName);
                    if (new File(deleteFilePath).exists()) {
                        commonServerService.deleteConfig(deleteFilePath);
                    }
                }
            }

            // server.xml is regenerated from addList after the removed files are deleted.
            templateService.setServerXml(filePath, downloadUrl, addList);

            String fileName = FilenameUtils.separatorsToSystem(filePath + "/conf/server.xml");
            Map<String, String> configFileMap = new HashMap<>();
            configFileMap.put(fileName, commonServerService.readConfig(fileName));

            message.setStatus(Status.success);
            message.setData(configFileMap);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while (un)deploy application.", e);

            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
        }

        return message;
    }

    /**
     * Rewrites an instance's env.sh and dolly.properties, and scouter.conf when Scouter is on, by
     * replacing key lines in their text. Ports and the session timeout are int, so callers must
     * rule out null Integers first. Every exception is wrapped in WasupException for the calling
     * command to report.
     */
    private void setWasupConfig(
            String installPath, String javaHome, String serverName, String catalinaHome,
            int sessionTimeout, int portOffset, String runUser, String jvmRoute, int httpPort,
            int ajpPort, int rmiPort, int shutdownPort, String jvmOptions,
            String hotrodServerList, String hostName, String scouterServerIpAdddress, Integer scouterServerTcpPort,
            Integer scouterServerUdpPort
    ) throws WasupException {
        try {
            // The name is lower-cased and spaces become hyphens, e.g. "My Server" becomes
            // "my-server"; jvmRoute, given the same raw name by the callers, keeps its original
            // form.
            serverName = serverName.toLowerCase().replaceAll(" ", "-");

            String envStr = commonServerService.readConfig(installPath + "/bin/env.sh");
            String dollyStr = commonServerService.readConfig(installPath + "/conf/dolly.properties");
            // All three files are read before any change, including scouter.conf when Scouter ends
            // up switched off.
            String scouterStr = commonServerService.readConfig(installPath + "/scouter/conf/scouter.conf");

            // Each key is set by a pair of replacements: the first appends the value after the
            // bare key, and the second, whose .+ stops at the line end, replaces the rest of the
            // line. E.g. export JAVA_HOME=/old with /jdk becomes export JAVA_HOME=/jdk/old, then
            // export JAVA_HOME=/jdk; an empty JAVA_HOME= line is not matched by .+ alone, hence
            // the first step.
            envStr = envStr.replaceAll("export JAVA_HOME=", Matcher.quoteReplacement("export JAVA_HOME=" + javaHome));
            envStr = envStr.replaceAll("export JAVA_HOME=.+", Matcher.quoteReplacement("export JAVA_HOME=" + javaHome));
            envStr = envStr.replaceAll("export SERVER_NAME=", "export SERVER_NAME=" + serverName);
            envStr = envStr.replaceAll("export SERVER_NAME=.+", "export SERVER_NAME=" + serverName);
            envStr = envStr.replaceAll("export SERVER=", "export SERVER=" + serverName);
            envStr = envStr.replaceAll("export SERVER=.+", "export SERVER=" + serverName);
            // Matcher.quoteReplacement makes $ and \ in a path literal; unquoted, a replacement
            // string treats them as group references and escapes, so a Windows path's backslashes
            // would be lost.
            envStr = envStr.replaceAll("export CATALINA_HOME=", Matcher.quoteReplacement("export CATALINA_HOME=" + catalinaHome));
            envStr = envStr.replaceAll("export CATALINA_HOME=.+", Matcher.quoteReplacement("export CATALINA_HOME=" + catalinaHome));
            envStr = envStr.replaceAll("export CATALINA_BASE=", Matcher.quoteReplacement("export CATALINA_BASE=" + installPath));
            envStr = envStr.replaceAll("export CATALINA_BASE=.+", Matcher.quoteReplacement("export CATALINA_BASE=" + installPath));
            // The int values contain only digits and an optional minus sign, so they are safe to
            // use unquoted in the replacement.
            envStr = envStr.replaceAll("export PORT_OFFSET=", "export PORT_OFFSET=" + portOffset);
            envStr = envStr.replaceAll("export PORT_OFFSET=.+", "export PORT_OFFSET=" + portOffset);
            envStr = envStr.replaceAll("export COMP_USER=", "export COMP_USER=" + runUser);
            envStr = envStr.replaceAll("export COMP_USER=.+", "export COMP_USER=" + runUser);
            envStr = envStr.replaceAll("export JVM_ROUTE=", "export JVM_ROUTE=" + jvmRoute);
            envStr = envStr.replaceAll("export JVM_ROUTE=.+", "export JVM_ROUTE=" + jvmRoute);
            // The CUSTOM_ port keys are matched without an export prefix, so any line containing
            // them is rewritten, not only an export line.
            envStr = envStr.replaceAll("CUSTOM_HTTP_PORT=", "CUSTOM_HTTP_PORT=" + httpPort);
            envStr = envStr.replaceAll("CUSTOM_HTTP_PORT=.+", "CUSTOM_HTTP_PORT=" + httpPort);
            envStr = envStr.replaceAll("CUSTOM_AJP_PORT=", "CUSTOM_AJP_PORT=" + ajpPort);
            envStr = envStr.replaceAll("CUSTOM_AJP_PORT=.+", "CUSTOM_AJP_PORT=" + ajpPort);
            envStr = envStr.replaceAll("CUSTOM_SHUTDOWN_PORT=", "CUSTOM_SHUTDOWN_PORT=" + shutdownPort);
            envStr = envStr.replaceAll("CUSTOM_SHUTDOWN_PORT=.+", "CUSTOM_SHUTDOWN_PORT=" + shutdownPort);
            envStr = envStr.replaceAll("CUSTOM_RMI_PORT=", "CUSTOM_RMI_PORT=" + rmiPort);
            envStr = envStr.replaceAll("CUSTOM_RMI_PORT=.+", "CUSTOM_RMI_PORT=" + rmiPort);

            // Empty options clear the value; an already empty CUSTOM_JVM_OPTIONS= line is not
            // matched by .+ and stays as it is.
            if (StringUtils.isEmpty(jvmOptions)) {
                envStr = envStr.replaceAll("CUSTOM_JVM_OPTIONS=.+", "CUSTOM_JVM_OPTIONS=");
            } else {
                // Options are wrapped in double quotes so the shell keeps them as one value; e.g.
                // -Xms512m -Xmx1g gives CUSTOM_JVM_OPTIONS="-Xms512m -Xmx1g".
                envStr = envStr.replaceAll("CUSTOM_JVM_OPTIONS=", Matcher.quoteReplacement("CUSTOM_JVM_OPTIONS=\"" + jvmOptions + "\""));
                envStr = envStr.replaceAll("CUSTOM_JVM_OPTIONS=.+", Matcher.quoteReplacement("CUSTOM_JVM_OPTIONS=\"" + jvmOptions + "\""));
            }

            // Scouter is switched on only when the collector address and both ports are present;
            // the same test decides which files install and update report, and scouter.conf is
            // only written back in this branch.
            if ( !StringUtils.isEmpty(scouterServerIpAdddress) && scouterServerTcpPort != null && scouterServerUdpPort != null ) {
                // Active Scouter Config
                envStr = envStr.replaceAll("[(#export)|(export)].+(scouter.agent.jar\")", "export JAVA_OPTS=\"\\$JAVA_OPTS -javaagent:\\${CATALINA_HOME}/scouter/scouter.agent.jar\"");
                // This and the previous replacement rewrite the Scouter JAVA_OPTS lines, found by
                // how they end, as uncommented exports; \\$ in the Java literal writes a plain $,
                // so $JAVA_OPTS, ${CATALINA_HOME} and ${CATALINA_BASE} stay shell variables in
                // env.sh.
                envStr = envStr.replaceAll("[(#export)|(export)].+(scouter.conf\")", "export JAVA_OPTS=\"\\$JAVA_OPTS -Dscouter.config=\\${CATALINA_BASE}/scouter/conf/scouter.conf\"");

                // Same two-step pattern as env.sh; obj_name receives the normalized server name,
                // not the raw one.
                scouterStr = scouterStr.replaceAll("obj_host_name=" , "obj_host_name=" + hostName);
                scouterStr = scouterStr.replaceAll("obj_host_name=.+" , "obj_host_name=" + hostName);
                scouterStr = scouterStr.replaceAll("obj_name=" , "obj_name=" + serverName);
                scouterStr = scouterStr.replaceAll("obj_name=.+" , "obj_name=" + serverName);
                scouterStr = scouterStr.replaceAll("net_collector_ip=" , "net_collector_ip=" + scouterServerIpAdddress);
                scouterStr = scouterStr.replaceAll("net_collector_ip=.+" , "net_collector_ip=" + scouterServerIpAdddress);
                // The port keys may start commented out, and replacing "#key=" first uncomments
                // them. E.g. #net_collector_tcp_port=6100 with port 6101 becomes
                // net_collector_tcp_port=61016100, the next bare-key step makes it 610161016100,
                // and the last .+ step leaves net_collector_tcp_port=6101.
                scouterStr = scouterStr.replaceAll("#net_collector_tcp_port=" , "net_collector_tcp_port=" + scouterServerTcpPort);
                scouterStr = scouterStr.replaceAll("#net_collector_tcp_port=.+" , "net_collector_tcp_port=" + scouterServerTcpPort);
                scouterStr = scouterStr.replaceAll("net_collector_tcp_port=" , "net_collector_tcp_port=" + scouterServerTcpPort);
                scouterStr = scouterStr.replaceAll("net_collector_tcp_port=.+" , "net_collector_tcp_port=" + scouterServerTcpPort);
                scouterStr = scouterStr.replaceAll("#net_collector_udp_port=" , "net_collector_udp_port=" + scouterServerUdpPort);
                scouterStr = scouterStr.replaceAll("#net_collector_udp_port=.+" , "net_collector_udp_port=" + scouterServerUdpPort);
                scouterStr = scouterStr.replaceAll("net_collector_udp_port=" , "net_collector_udp_port=" + scouterServerUdpPort);
                scouterStr = scouterStr.replaceAll("net_collector_udp_port=.+" , "net_collector_udp_port=" + scouterServerUdpPort);

                // Set Scouter Config
                commonServerService.writeConfig(installPath + "/scouter/conf/scouter.conf", scouterStr);
            } else {
                // Deactive Scouter Config
                envStr = envStr.replaceAll("[(#export)|(export)].+(scouter.agent.jar\")", "#export JAVA_OPTS=\"\\$JAVA_OPTS -javaagent:\\${CATALINA_HOME}/scouter/scouter.agent.jar\"");
                // With Scouter off, this and the previous line write the two agent lines commented
                // out, so the agent is not loaded while the line text stays in place for the next
                // activation.
                envStr = envStr.replaceAll("[(#export)|(export)].+(scouter.conf\")", "#export JAVA_OPTS=\"\\$JAVA_OPTS -Dscouter.config=\\${CATALINA_BASE}/scouter/conf/scouter.conf\"");
            }

            // The session timeout is set in dolly.properties whichever branch follows.
            dollyStr = dollyStr.replaceAll("dolly.session.timeout=", "dolly.session.timeout=" + sessionTimeout);
            dollyStr = dollyStr.replaceAll("dolly.session.timeout=.+", "dolly.session.timeout=" + sessionTimeout);

            // A non-empty hotrodServerList turns the Dolly agent line on and writes the list;
            // otherwise the agent line is commented out and the server list is set to a fixed
            // default.
            if (!StringUtils.isEmpty(hotrodServerList)) {
                // Active Dolly Config
                envStr = envStr.replaceAll("[(#export)|(export)].+(core-1.0.0-SNAPSHOT.jar\")", "export JAVA_OPTS=\"\\$JAVA_OPTS -javaagent:\\$CATALINA_HOME/dolly/core-1.0.0-SNAPSHOT.jar\"");
                dollyStr = dollyStr.replaceAll("infinispan.client.hotrod.server_list=", "infinispan.client.hotrod.server_list=" + hotrodServerList);
                dollyStr = dollyStr.replaceAll("infinispan.client.hotrod.server_list=.+", "infinispan.client.hotrod.server_list=" + hotrodServerList);
            } else {
                // Deactive Dolly Config
                envStr = envStr.replaceAll("[(#export)|(export)].+(core-1.0.0-SNAPSHOT.jar\")", "#export JAVA_OPTS=\"\\$JAVA_OPTS -javaagent:\\$CATALINA_HOME/dolly/core-1.0.0-SNAPSHOT.jar\"");
                // The default uses the same two-step pattern, so it replaces any earlier list as
                // well as an empty key.
                dollyStr = dollyStr.replaceAll("infinispan.client.hotrod.server_list=", "infinispan.client.hotrod.server_list=127.0.0.1:11222;");
                dollyStr = dollyStr.replaceAll("infinispan.client.hotrod.server_list=.+", "infinispan.client.hotrod.server_list=127.0.0.1:11222;");
            }

            // Set Env Config
            commonServerService.writeConfig(installPath + "/bin/env.sh", envStr);

            // Set Dolly Config
            commonServerService.writeConfig(installPath + "/conf/dolly.properties", dollyStr);

        } catch (Exception e) {
            // Any exception from reading, replacing or writing is wrapped here; files already
            // written stay changed, and env.sh and dolly.properties are written only after
            // scouter.conf.
            throw new WasupException(e);
        }
    }

}
