package com.cynotor.wasup.agent.service;

import com.cynotor.wasup.agent.websocket.WasupWebSocketClient;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;
import com.cynotor.wasup.common.util.DownloadUtil;
import com.cynotor.wasup.common.util.UnzipUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Atlassian products (Jira, Confluence, Bitbucket, Crowd, Bamboo). Install and update answer as
 * the other engine commands do: first the list of config files, then one {path: contents} map
 * per file.
 */
@Component
public class AtlassianServerService {
    private static final Logger logger = LogManager.getLogger(AtlassianServerService.class);

    @Autowired
    private WasupWebSocketClient webSocketClient;

    @Autowired
    private CommonServerService commonServerService;

    public void atlassianEngineInstall(String uuid, Map<String, String> data) {
        logger.debug("[CMD_ATLASSIAN_ENGINE_INSTALL] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            String downloadUrl = data.get("downloadUrl");
            String installPath = data.get("installPath");

            if (StringUtils.isEmpty(downloadUrl)) {
                throw new WasupException("downloadUrl must not be null.");
            } else if (StringUtils.isEmpty(installPath)) {
                throw new WasupException("installPath must not be null.");
            }

            String targetFile = DownloadUtil.download(downloadUrl, System.getProperty("java.io.tmpdir"));

            UnzipUtil.unzip(targetFile, installPath, true);

            commonServerService.changeOwnerAndGroup(installPath, data.get("runUser"));
            commonServerService.changeOwnerAndGroup(data.get("applicationHome"), data.get("runUser"));

            sendConfigFiles(message, setAtlassianConfig(data));
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while install an atlassian server.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());

            webSocketClient.send("/app/result", message);
        }
    }

    public void atlassianEngineUpdate(String uuid, Map<String, String> data) {
        logger.debug("[CMD_ATLASSIAN_ENGINE_UPDATE] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            sendConfigFiles(message, setAtlassianConfig(data));
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while update an atlassian server.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());

            webSocketClient.send("/app/result", message);
        }
    }

    public WasupMessage atlassianEngineUninstall(String uuid, Map<String, String> data) {
        logger.debug("[CMD_ATLASSIAN_ENGINE_UNINSTALL] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            String installPath = data.get("installPath");
            String applicationHome = data.get("applicationHome");

            if (StringUtils.isEmpty(installPath)) {
                throw new WasupException("install path must not be null.");
            }

            commonServerService.deleteDirectory(installPath);

            if (!StringUtils.isEmpty(applicationHome)) {
                commonServerService.deleteDirectory(applicationHome);
            }

            message.setData("Atlassian server uninstalled successfully.");
            message.setStatus(Status.success);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while uninstall an atlassian server.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
        }

        return message;
    }

    /**
     * Writes Java home and heap into bin/setenv.sh and returns the server's config files.
     */
    private List<String> setAtlassianConfig(Map<String, String> data) throws WasupException {
        String installPath = data.get("installPath");

        if (StringUtils.isEmpty(installPath)) {
            throw new WasupException("installPath must not be null.");
        }

        String envStr = commonServerService.readConfig(installPath + "/bin/setenv.sh");

        envStr = envStr.replaceAll("JAVA_HOME=.*", Matcher.quoteReplacement("JAVA_HOME=" + data.get("javaHome")));
        envStr = envStr.replaceAll("JVM_MINIMUM_MEMORY=.*", "JVM_MINIMUM_MEMORY=" + data.get("heapMin") + "m");
        envStr = envStr.replaceAll("JVM_MAXIMUM_MEMORY=.*", "JVM_MAXIMUM_MEMORY=" + data.get("heapMax") + "m");

        commonServerService.writeConfig(installPath + "/bin/setenv.sh", envStr);

        List<String> configFileList = new ArrayList<>();
        configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/bin/setenv.sh"));
        configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/server.xml"));

        return configFileList;
    }

    /**
     * The API takes the replies in the order they arrive, which two replies sent at once may not
     * keep; hence the pause after each, as in the Scouter install.
     */
    private void sendConfigFiles(WasupMessage message, List<String> configFileList) throws Exception {
        message.setStatus(Status.success);
        message.setData(configFileList);

        webSocketClient.send("/app/result", message);
        Thread.sleep(100);

        for (String configFile : configFileList) {
            Map<String, String> configFileMap = new HashMap<>();
            configFileMap.put(configFile, commonServerService.readConfig(configFile));
            message.setData(configFileMap);

            webSocketClient.send("/app/result", message);
            Thread.sleep(100);
        }
    }
}
