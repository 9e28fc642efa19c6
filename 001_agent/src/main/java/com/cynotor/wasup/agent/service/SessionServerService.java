/*
 * Installs, reinstalls and removes a session server engine, and installs, reconfigures, deletes
 * and inspects session server instances on the local host. Each public method takes a request uuid
 * and a string-keyed data map and checks the required keys in a fixed order, so only the first
 * missing key is reported. The result is a WasupMessage that carries the uuid, a success or fail
 * status, and either a result or the exception class and message. Engine methods, delete and
 * config return that message, while instance install and update push it over the WebSocket client.
 * Both of those rely on setDollyConfig to rewrite env.sh and dolly.properties through
 * CommonServerService.
 */
package com.cynotor.wasup.agent.service;

import com.cynotor.wasup.agent.websocket.WasupWebSocketClient;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;
import com.cynotor.wasup.common.util.DownloadUtil;
import com.cynotor.wasup.common.util.UnzipUtil;

import java.io.File;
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
public class SessionServerService {

    /**
     * One logger is shared by all instances; the debug lines log the whole data map on entry.
     */
    private static final Logger logger = LogManager.getLogger(SessionServerService.class);

    /**
     * Used only by ssInstanceInstall and ssInstanceUpdate, which send their results to
     * "/app/result" instead of returning them.
     */
    @Autowired
    private WasupWebSocketClient webSocketClient;

    /**
     * Carries out the file work: deleting directories, changing the owner, and reading and writing
     * config text.
     */
    @Autowired
    private CommonServerService commonServerService;

    /**
     * Session Server 엔진 설치하는 메서드
     * 전달받은 URL의 파일을 다운로드 후 설치 경로에 압축을 해제한다.
     */
    public WasupMessage ssEngineInstall(String uuid, Map<String, String> data) {
        // Logs the request tag and the raw map before any validation, so even rejected requests
        // are logged.
        logger.debug("[CMD_SS_ENGINE_INSTALL] Message received - uuid : [{}], data : [{}]", uuid, data);
        // The uuid goes into the message field so the reply can be matched to its request; the
        // constructor argument is passed as is.
        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            // A missing key and an empty value are treated the same, because StringUtils.isEmpty
            // is true for both null and "".
            String downloadUrl = data.get("downloadUrl");
            String installPath = data.get("installPath");

            if(StringUtils.isEmpty(downloadUrl)) {
                throw new WasupException("downloadUrl must not be null.");
            } else if(StringUtils.isEmpty(installPath)) {
                throw new WasupException("installPath must not be null.");
            }

            // The archive is saved under the JVM temp directory, and the path that download
            // returns is what unzip extracts into installPath.
            String targetFile = DownloadUtil.download(downloadUrl, System.getProperty("java.io.tmpdir"));
            UnzipUtil.unzip(targetFile, installPath, true);

            message.setData("Session server engine installed successfully.");
            message.setStatus(Status.success);

        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while install a server engine.", e);
            message.setStatus(Status.fail);
            // The failure text is the exception's canonical class name, a colon, then its message,
            // e.g. "com.cynotor.wasup.common.exception.WasupException: installPath must not be
            // null.".
            message.setData(e.getClass().getCanonicalName()+": "+e.getMessage());
        }

        return message;
    }

    /**
     * Session Server 엔진 재설치하는 메서드
     * 전달받은 URL의 파일을 다운로드 후 기존 엔진을 백업하고 설치 경로를 비운 뒤 압축을 해제한다.
     * 실패 시 백업본으로 복원한다.
     */
    public WasupMessage ssEngineReinstall(String uuid, Map<String, String> data) {
        logger.debug("[CMD_SS_ENGINE_REINSTALL] Message received - uuid : [{}], data : [{}]", uuid, data);
        String downloadUrl = null;
        String installPath = null;
        // Becomes true only once the backup copy has finished, so the catch block restores only
        // when a backup exists; if validation or the download fails, installPath is never touched.
        boolean copied = false;

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            downloadUrl = data.get("downloadUrl");
            installPath = data.get("installPath");

            if(StringUtils.isEmpty(downloadUrl)) {
                throw new WasupException("downloadUrl must not be null.");
            } else if(StringUtils.isEmpty(installPath)) {
                throw new WasupException("installPath must not be null.");
            }

            // The download happens before anything is backed up or cleaned, so a bad URL leaves
            // the existing engine as it was.
            String targetFile = DownloadUtil.download(downloadUrl, System.getProperty("java.io.tmpdir"));

            // Backup session server engine file.
            FileUtils.copyDirectory(new File(installPath), new File(FileUtils.getTempDirectory() + File.separator + FilenameUtils.getName(installPath) + "-org"));
            // The backup lives at temp dir plus the last segment of installPath plus "-org"; e.g.
            // "/opt/ss/engine" is copied to "<tmp>/engine-org". The restore step rebuilds the same
            // path.
            copied = true;

            // Clean directory
            FileUtils.cleanDirectory(new File(installPath));

            // Unzip engine seesion server zip file.
            UnzipUtil.unzip(targetFile, installPath, true);

            message.setData("Session server engine reinstalled successfully.");
            message.setStatus(Status.success);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while reinstall a server engine.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName()+": "+e.getMessage());

            // Restore copies the backup back over installPath after the status is already set to
            // fail, so the caller still sees the original error even when the restore succeeds.
            if(copied){
                // A failed restore is only logged and never changes the reply, so the reply
                // describes the reinstall error, not the restore.
                try{
                    FileUtils.copyDirectory(new File(FileUtils.getTempDirectory() + File.separator + FilenameUtils.getName(installPath) + "-org"), new File(installPath));
                }catch (Exception ex) {
                    logger.error("Unable to restore a server engine.", e);
                }
            }
        }

        return message;
    }

    /**
     * Session Server 엔진 삭제하는 메서드
     */
    public WasupMessage ssEngineUnInstall(String uuid, Map<String, String> data) {
        logger.debug("[CMD_SS_ENGINE_UNINSTALL] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            String installPath = data.get("installPath");

            if(StringUtils.isEmpty(installPath)) {
                throw new WasupException("install path must not be null.");
            }

            // replaceAll swaps every "~" in the path, not just a leading one; e.g. "~/ss/engine"
            // with user.home "/home/app" becomes "/home/app/ss/engine".
            installPath = installPath.replaceAll("~", System.getProperty("user.home"));

            // Delete directory.
            commonServerService.deleteDirectory(installPath);

            message.setData("Session server engine uninstalled successfully.");
            message.setStatus(Status.success);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while uninstall a server engine.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName()+": "+e.getMessage());
        }

        return message;
    }

    /**
     * Session Server 설치하는 메서드
     */
    public void ssInstanceInstall(String uuid, Map<String, Object> data) {
        // Returns nothing. On success it sends one message listing the two config paths, then one
        // message per config file mapping its path to its contents. On failure it sends a single
        // fail message.
        logger.debug("[CMD_SS_INSTANCE_INSTALL] Message received - uuid : [{}], data : [{}]", uuid, data);
        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            String downloadUrl = (String) data.get("downloadUrl");
            String installPath = (String) data.get("installPath");
            String serverName = (String) data.get("serverName");
            String engineHome = (String) data.get("engineHome");
            String javaHome = (String) data.get("javaHome");
            // The casts expect the map to hold Integer for the ports; a value of another type
            // throws ClassCastException, which the catch turns into a fail message.
            Integer hotrodPort = (Integer) data.get("hotrodPort");
            String bindAddress = (String) data.get("bindAddress");
            Integer jgroupsPort = (Integer) data.get("jgroupsPort");
            Integer rmiPort = (Integer) data.get("rmiPort");
            String jvmOptions = (String) data.get("jvmOptions");
            String jgroupsServerList = (String) data.get("jgroupsServerList");

            if(StringUtils.isEmpty(downloadUrl)) {
                throw new WasupException("downloadUrl must not be null.");
            } else if(StringUtils.isEmpty(installPath)) {
                throw new WasupException("installPath must not be null.");
            } else if(StringUtils.isEmpty(serverName)) {
                throw new WasupException("serverName must not be null.");
            } else if(StringUtils.isEmpty(engineHome)) {
                throw new WasupException("engineHome must not be null.");
            } else if(StringUtils.isEmpty(javaHome)) {
                throw new WasupException("javaHome must not be null.");
            } else if(hotrodPort == null) {
                throw new WasupException("hotrodPort must not be null.");
            } else if(StringUtils.isEmpty(bindAddress)) {
                throw new WasupException("bindAddress must not be null.");
            } else if(jgroupsPort == null) {
                throw new WasupException("jgroupsPort must not be null.");
            } else if(rmiPort == null) {
                throw new WasupException("rmiPort must not be null.");
            }

            // The literal text "null" in jvmOptions is treated as no options, so setDollyConfig
            // empties CUSTOM_JVM_OPTIONS.
            if("null".equals(jvmOptions)) {
                jvmOptions = null;
            }

            String targetFile = DownloadUtil.download(downloadUrl, System.getProperty("java.io.tmpdir"));
            UnzipUtil.unzip(targetFile, installPath, true);

            // The extracted files are handed to the user the agent runs as, before setDollyConfig
            // rewrites them.
            commonServerService.changeOwnerAndGroup(installPath, System.getProperty("user.name"));

            // jgroupsServerList is not checked above; when null it is written as the text "null"
            // after the initial.hosts key.
            setDollyConfig(
                    installPath,
                    javaHome,
                    serverName,
                    engineHome,
                    hotrodPort,
                    bindAddress,
                    jgroupsPort,
                    rmiPort,
                    jvmOptions,
                    jgroupsServerList
            );

            List<String> configFileList = new ArrayList<>();
            // These paths use the platform separator and are the same two files setDollyConfig
            // just rewrote, so the contents sent below reflect the new values.
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/bin/env.sh"));
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/dolly.properties"));

            message.setStatus(Status.success);
            message.setData(configFileList);

            // The first send carries only the list of paths; the loop then reuses the same message
            // object and replaces its data for each file.
            webSocketClient.send("/app/result", message);

            Map<String, String> configFileMap = null;
            // A fresh single-entry map is made for each file, so each message holds exactly one
            // path-to-contents pair, in the order env.sh then dolly.properties.
            for(String configFile : configFileList) {
                configFileMap = new HashMap<>();
                configFileMap.put(configFile, commonServerService.readConfig(configFile));
                message.setData(configFileMap);
                webSocketClient.send("/app/result", message);
            }


        } catch (Exception e) {
            logger.error("Unhandled exception occurred while install a server engine.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName()+": "+e.getMessage());
            // If the failure comes after the first send, the receiver sees a success message
            // followed by this fail message for the same uuid.
            webSocketClient.send("/app/result", message);
        }
    }

    /**
     * Session Server 설정을 변경하는 메서드
     */
    public void ssInstanceUpdate(String uuid, Map<String, Object> data) {
        // Same flow as ssInstanceInstall without download, unzip or the ownership change: only the
        // existing config files are rewritten and then sent back.
        logger.debug("[CMD_SS_INSTANCE_UPDATE] Message received - uuid : [{}], data : [{}]", uuid, data);
        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            String installPath = (String) data.get("installPath");
            String serverName = (String) data.get("serverName");
            String engineHome = (String) data.get("engineHome");
            String javaHome = (String) data.get("javaHome");
            Integer hotrodPort = (Integer) data.get("hotrodPort");
            String bindAddress = (String) data.get("bindAddress");
            Integer jgroupsPort = (Integer) data.get("jgroupsPort");
            Integer rmiPort = (Integer) data.get("rmiPort");
            String jvmOptions = (String) data.get("jvmOptions");
            String jgroupsServerList = (String) data.get("jgroupsServerList");

            if(StringUtils.isEmpty(installPath)) {
                throw new WasupException("installPath must not be null.");
            } else if(StringUtils.isEmpty(serverName)) {
                throw new WasupException("serverName must not be null.");
            } else if(StringUtils.isEmpty(engineHome)) {
                throw new WasupException("engineHome must not be null.");
            } else if(StringUtils.isEmpty(javaHome)) {
                throw new WasupException("javaHome must not be null.");
            } else if(hotrodPort == null) {
                throw new WasupException("hotrodPort must not be null.");
            } else if(StringUtils.isEmpty(bindAddress)) {
                throw new WasupException("bindAddress must not be null.");
            } else if(jgroupsPort == null) {
                throw new WasupException("jgroupsPort must not be null.");
            } else if(rmiPort == null) {
                throw new WasupException("rmiPort must not be null.");
            }

            // Treats the text "null" as absent, the same as in install, so CUSTOM_JVM_OPTIONS is
            // emptied.
            if("null".equals(jvmOptions)) {
                jvmOptions = null;
            }

            setDollyConfig(
                    installPath,
                    javaHome,
                    serverName,
                    engineHome,
                    hotrodPort,
                    bindAddress,
                    jgroupsPort,
                    rmiPort,
                    jvmOptions,
                    jgroupsServerList
            );

            List<String> configFileList = new ArrayList<>();
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/bin/env.sh"));
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/dolly.properties"));
            message.setStatus(Status.success);
            message.setData(configFileList);

            webSocketClient.send("/app/result", message);

            Map<String, String> configFileMap = null;
            for(String configFile : configFileList) {
                configFileMap = new HashMap<>();
                configFileMap.put(configFile, commonServerService.readConfig(configFile));
                message.setData(configFileMap);
                webSocketClient.send("/app/result", message);
            }


        } catch (Exception e) {
            logger.error("Unhandled exception occurred while update a server engine.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName()+": "+e.getMessage());
            webSocketClient.send("/app/result", message);
        }
    }

    /**
     * Removes the instance directory and returns a message whose data is set only on failure.
     */
    public WasupMessage ssInstanceDelete(String uuid, Map<String, Object> data) {
        logger.debug("[CMD_SS_INSTANCE_DELETE] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            String installPath = (String) data.get("installPath");

            if(StringUtils.isEmpty(installPath)) {
                throw new WasupException("installPath must not be null.");
            }

            // Change '~' to system path.
            String filePath = installPath.replaceAll("~", System.getProperty("user.home"));
            commonServerService.deleteDirectory(filePath);

            message.setStatus(Status.success);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while delete a session server.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName()+": "+e.getMessage());
        }

        return message;
    }

    /**
     * Session Server 설정 파일(dolly.properties)을 조회하는 메서드
     */
    public WasupMessage sessionServerConfig(String uuid, Map<String, Object> data) {
        logger.debug("[CMD_SESSION_CONFIG] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            String installPath = (String) data.get("installPath");
            String ip = (String) data.get("ip");
            Integer jgroupsPort = (Integer) data.get("jgroupsPort");
            // Unboxing into a primitive throws NullPointerException when isDefault is missing; the
            // catch reports it as a fail message.
            boolean isDefault = (Boolean) data.get("isDefault");
            String initialHosts = (String) data.get("initialHosts");

            if(StringUtils.isEmpty(installPath)) {
                throw new WasupException("install path must not be null.");
            } else if(StringUtils.isEmpty(ip)) {
                throw new WasupException("ip must not be null.");
            } else if(StringUtils.isEmpty(jgroupsPort)) {
                throw new WasupException("jgoups port must not be null.");
            } else if(StringUtils.isEmpty(isDefault)) {
                throw new WasupException("isDefault value must not be null.");
            }

            installPath = installPath.replaceAll("~", System.getProperty("user.home"));

            // Unlike the instance methods, this path has "~" expanded first, so a home-relative
            // installPath resolves to the real file.
            String fileName = FilenameUtils.separatorsToSystem(installPath + "/conf/dolly.properties");
            Map<String, String> configFileMap = new HashMap<>();
            // The data is a single-entry map from the properties file path to its full text, the
            // same shape as the per-file messages from install and update.
            configFileMap.put(fileName, commonServerService.readConfig(fileName));

            message.setStatus(Status.success);
            message.setData(configFileMap);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while config session server.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName()+": "+e.getMessage());
        }

        return message;
    }

    /**
     * dolly.properties, env.sh 파일을 업데이트한다.
     */
    private void setDollyConfig(
            String installPath,
            String javaHome,
            String serverName,
            String engineHome,
            Integer hotrodPort,
            String bindAddress,
            Integer jgroupsPort,
            Integer rmiPort,
            String jvmOptions,
            String jgroupsServerList
    ) throws WasupException {
        // Any failure is wrapped in WasupException, so callers see a single checked type whether
        // reading, replacing or writing failed.
        try {
            // The node name is lowercased with spaces made hyphens; e.g. "Session Server 1"
            // becomes "session-server-1".
            serverName = serverName.toLowerCase().replaceAll(" ", "-");

            // JAVA_HOME, CLUSTER_NODE_NAME, DOLLY_HOME, RMI_PORT, CUSTOM_JVM_OPTIONS 변경
            String envStr = commonServerService.readConfig(installPath+"/bin/env.sh");
            // Each key is rewritten by a pair of replacements. The first inserts the value right
            // after "KEY=", and the second replaces everything from "KEY=" to the end of the line,
            // because "." does not match a newline. With javaHome "/usr/jdk", an empty
            // "JAVA_HOME=" becomes "JAVA_HOME=/usr/jdk". "JAVA_HOME=/old" first becomes
            // "JAVA_HOME=/usr/jdk/old" and then "JAVA_HOME=/usr/jdk".
            envStr = envStr.replaceAll("JAVA_HOME=", Matcher.quoteReplacement("JAVA_HOME="+javaHome));
            // Matcher.quoteReplacement keeps any "$" or "\" in the path from being read as group
            // references or escapes.
            envStr = envStr.replaceAll("JAVA_HOME=.+", Matcher.quoteReplacement("JAVA_HOME="+javaHome));
            envStr = envStr.replaceAll("DOLLY_HOME=", Matcher.quoteReplacement("DOLLY_HOME="+engineHome));
            envStr = envStr.replaceAll("DOLLY_HOME=.+", Matcher.quoteReplacement("DOLLY_HOME="+engineHome));
            envStr = envStr.replaceAll("CLUSTER_NODE_NAME=", "CLUSTER_NODE_NAME="+serverName);
            envStr = envStr.replaceAll("CLUSTER_NODE_NAME=.+", "CLUSTER_NODE_NAME="+serverName);
            envStr = envStr.replaceAll("RMI_PORT=", "RMI_PORT="+rmiPort);
            envStr = envStr.replaceAll("RMI_PORT=.+", "RMI_PORT="+rmiPort);

            if(StringUtils.isEmpty(jvmOptions)) {
                // ".+" needs at least one character, so only a line that has a value is cleared;
                // an already empty "CUSTOM_JVM_OPTIONS=" line is left as is.
                envStr = envStr.replaceAll("CUSTOM_JVM_OPTIONS=.+", "CUSTOM_JVM_OPTIONS=");

            } else {
                // The options are wrapped in double quotes so a value with spaces stays one
                // assignment; e.g. "-Xms512m -Xmx1g" is written as CUSTOM_JVM_OPTIONS="-Xms512m
                // -Xmx1g".
                envStr = envStr.replaceAll("CUSTOM_JVM_OPTIONS=", Matcher.quoteReplacement("CUSTOM_JVM_OPTIONS=\""+jvmOptions+"\""));
                envStr = envStr.replaceAll("CUSTOM_JVM_OPTIONS=.+", Matcher.quoteReplacement("CUSTOM_JVM_OPTIONS=\""+jvmOptions+"\""));
            }

            // env.sh is written before dolly.properties is read, so a failure in the properties
            // step leaves env.sh already updated.
            commonServerService.writeConfig(installPath+"/bin/env.sh", envStr);

            // dolly.hotrod.host, dolly.hotrod.port, dolly.jgroups.tcp.bind.address, dolly.jgroups.tcp.bind.port, dolly.jgroups.tcp.initial.hosts 변경
            String dollyStr = commonServerService.readConfig(installPath+"/conf/dolly.properties");
            // bindAddress is used for both the hotrod host and the jgroups bind address, so the
            // two always end up the same.
            dollyStr = dollyStr.replaceAll("dolly.hotrod.host=", "dolly.hotrod.host="+bindAddress);
            dollyStr = dollyStr.replaceAll("dolly.hotrod.host=.+", "dolly.hotrod.host="+bindAddress);

            dollyStr = dollyStr.replaceAll("dolly.hotrod.port=", "dolly.hotrod.port="+hotrodPort);
            dollyStr = dollyStr.replaceAll("dolly.hotrod.port=.+", "dolly.hotrod.port="+hotrodPort);

            dollyStr = dollyStr.replaceAll("dolly.jgroups.tcp.bind.address=", "dolly.jgroups.tcp.bind.address="+bindAddress);
            dollyStr = dollyStr.replaceAll("dolly.jgroups.tcp.bind.address=.+", "dolly.jgroups.tcp.bind.address="+bindAddress);

            dollyStr = dollyStr.replaceAll("dolly.jgroups.tcp.bind.port=", "dolly.jgroups.tcp.bind.port="+jgroupsPort);
            dollyStr = dollyStr.replaceAll("dolly.jgroups.tcp.bind.port=.+", "dolly.jgroups.tcp.bind.port="+jgroupsPort);

            // With no value in the map, jgroupsServerList is null and string concatenation writes
            // "null" as the hosts value.
            dollyStr = dollyStr.replaceAll("dolly.jgroups.tcp.initial.hosts=", "dolly.jgroups.tcp.initial.hosts="+jgroupsServerList);
            dollyStr = dollyStr.replaceAll("dolly.jgroups.tcp.initial.hosts=.+", "dolly.jgroups.tcp.initial.hosts="+jgroupsServerList);
            
            // Written with the unconverted "/" path, the same string read above, so read and write
            // always refer to the same file.
            commonServerService.writeConfig(installPath+"/conf/dolly.properties", dollyStr);
        } catch (Exception e) {
            throw new WasupException(e);
        }
    }
}
