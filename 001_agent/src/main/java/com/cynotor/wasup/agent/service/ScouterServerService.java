/*
 * Handles manager commands that install, reconfigure and remove a Scouter server on this host.
 * Install and update both check their request map, then have setScouterConfig rewrite
 * conf/scouter.conf through CommonServerService, which does all file reading, writing, ownership
 * and deletion. Install also downloads and unzips the engine before that step. After the rewrite,
 * both push progress to "/app/result" over the WebSocket client, first the list of config paths
 * and then one message per file with its content, and finally return the same message object.
 * Uninstall only deletes the install directory. Every command reports failure in the returned
 * message instead of throwing.
 */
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

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class ScouterServerService {
    //**********************************************************************************
    // Variable Definition Section
    //**********************************************************************************
    private static final Logger logger = LogManager.getLogger(ScouterServerService.class);

    /**
     * Used to push results to "/app/result" while a command is still running, before the final
     * message is returned.
     */
    @Autowired
    private WasupWebSocketClient webSocketClient;

    @Autowired
    private CommonServerService commonServerService;

    /**
     * Install Scouter Server Engine method.
     *
     * @param uuid
     * @param data
     *
     * @return WasupMessage
     */
    public WasupMessage apmEngineInstall(String uuid, Map<String, String> data) {
        // Install order matters: validate, download, unzip, change ownership, rewrite
        // scouter.conf, then report. The config rewrite reads files the unzip step produced.
        logger.debug("[CMD_APM_ENGINE_INSTALL] Message received - uuid : [{}], data : [{}]", uuid, data);

        // One message per call, tagged with the request uuid, is reused for every push and for the
        // return value; the constructor argument is passed through unchanged.
        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            String downloadUrl = data.get("downloadUrl");
            String installPath = data.get("installPath");
            String serverId = data.get("serverId");
            String tcpPort = data.get("tcpPort");
            String udpPort = data.get("udpPort");
            String paperEmbedded = data.get("paperEmbedded");

            // isEmpty treats null and "" alike, and the first missing key in this order is the one
            // reported. Nothing is downloaded or written until all six keys are present.
            if (StringUtils.isEmpty(downloadUrl)) {
                throw new WasupException("downloadUrl must not be null.");
            } else if (StringUtils.isEmpty(installPath)) {
                throw new WasupException("installPath must not be null.");
            } else if (StringUtils.isEmpty(serverId)) {
                throw new WasupException("serverId must not be null.");
            } else if (StringUtils.isEmpty(tcpPort)) {
                throw new WasupException("tcpPort must not be null.");
            } else if (StringUtils.isEmpty(udpPort)) {
                throw new WasupException("udpPort must not be null.");
            } else if (StringUtils.isEmpty(paperEmbedded)) {
                throw new WasupException("paperEmbedded must not be null.");
            }

            // The archive is downloaded into the JVM temp directory and the returned path is
            // unzipped into installPath. Unlike uninstall, a "~" in installPath is not expanded
            // here.
            String targetFile = DownloadUtil.download(downloadUrl, System.getProperty("java.io.tmpdir"));

            UnzipUtil.unzip(targetFile, installPath, true);

            // 아래 실행되서 만들어진 모든 파일 Owner 수정
            commonServerService.changeOwnerAndGroup(installPath, System.getProperty("user.name"));

            // 프로파일 조합
            setScouterConfig(installPath, serverId, tcpPort, udpPort, paperEmbedded);

            // These paths are reported back to the caller. Only scouter.conf is rewritten; the
            // plug files are listed as they came from the archive. The paths are built with "/"
            // and then converted to the OS separator, so on Windows "C:/scouter" gives
            // "C:\scouter\conf\scouter.conf".
            List<String> configFileList = new ArrayList<>();
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/scouter.conf"));
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/plugin/alert.plug"));
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/plugin/counter.plug"));
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/plugin/object.plug"));
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/plugin/summary.plug"));
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/plugin/xlog.plug"));
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/plugin/xlogdb.plug"));
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/plugin/xlogprofile.plug"));

            // Status is set to success before the first push. That push carries the path list, and
            // each later push replaces the data with one file's content.
            message.setStatus(Status.success);
            message.setData(configFileList);

            webSocketClient.send("/app/result", message);

            Map<String, String> configFileMap = null;
            // Each pass builds a fresh one-entry map of path to file content and pushes it. After
            // the loop, the returned message still holds the last entry, for xlogprofile.plug. If
            // a read or send fails partway, the earlier pushes stay sent and the returned message
            // switches to fail.
            for (String configFile : configFileList) {
                configFileMap = new HashMap<>();
                configFileMap.put(configFile, commonServerService.readConfig(configFile));
                message.setData(configFileMap);

                webSocketClient.send("/app/result", message);

                // Spaces the pushes 100 ms apart, which adds about 0.8 s for the eight files. An
                // interrupt here lands in the catch below as a failure.
                Thread.sleep(100);
            }
        } catch (Exception e) {
            // Validation errors, wrapped config errors and I/O errors all end here. The data
            // becomes the class name and message, for example
            // "com.cynotor.wasup.common.exception.WasupException: serverId must not be null.".
            logger.error("Unhandled exception occurred while install a scouter server engine.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
        }

        return message;
    }

    /**
     * Uninstall Scouter Server Engine method.
     *
     * @param uuid
     * @param data
     *
     * @return WasupMessage
     */
    public WasupMessage apmEngineUninstall(String uuid, Map<String, String> data) {
        logger.debug("[CMD_APM_ENGINE_UNINSTALL] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            String installPath = data.get("installPath");

            if (StringUtils.isEmpty(installPath)) {
                throw new WasupException("install path must not be null.");
            }

            // Every "~" is replaced, not only a leading one. With user.home "/home/app",
            // "~/scouter" becomes "/home/app/scouter".
            installPath = installPath.replace("~", System.getProperty("user.home"));

            // The whole directory is removed as given, with no check of what it contains.
            commonServerService.deleteDirectory(installPath);

            message.setData("Scouter server engine uninstalled successfully.");
            message.setStatus(Status.success);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while uninstall a scouter server engine.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
        }

        return message;
    }

    /**
     * Update Scouter Server Engine method.
     *
     * @param uuid
     * @param data
     * @return
     */
    public WasupMessage apmEngineUpdate(String uuid, Map<String, String> data) {
        // Update needs the same keys as install except downloadUrl. It only rewrites scouter.conf:
        // no download, unzip or ownership change, and no "~" expansion.
        logger.debug("[CMD_APM_ENGINE_UPDATE] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            String installPath = data.get("installPath");
            String serverId = data.get("serverId");
            String tcpPort = data.get("tcpPort");
            String udpPort = data.get("udpPort");
            String paperEmbedded = data.get("paperEmbedded");

            if (StringUtils.isEmpty(installPath)) {
                throw new WasupException("installPath must not be null.");
            } else if (StringUtils.isEmpty(serverId)) {
                throw new WasupException("serverId must not be null.");
            } else if (StringUtils.isEmpty(tcpPort)) {
                throw new WasupException("tcpPort must not be null.");
            } else if (StringUtils.isEmpty(udpPort)) {
                throw new WasupException("udpPort must not be null.");
            } else if (StringUtils.isEmpty(paperEmbedded)) {
                throw new WasupException("paperEmbedded must not be null.");
            }

            // 프로파일 조합
            setScouterConfig(installPath, serverId, tcpPort, udpPort, paperEmbedded);

            // Only scouter.conf is reported, because it is the only file this command changes, so
            // exactly two pushes follow with no pause between them.
            List<String> configFileList = new ArrayList<>();
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/scouter.conf"));

            message.setStatus(Status.success);
            message.setData(configFileList);

            webSocketClient.send("/app/result", message);

            Map<String, String> configFileMap = null;
            for (String configFile : configFileList) {
                configFileMap = new HashMap<>();
                configFileMap.put(configFile, commonServerService.readConfig(configFile));
                message.setData(configFileMap);

                webSocketClient.send("/app/result", message);
            }

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while update a scouter server engine.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
        }

        return message;
    }

    /**
     * Reads scouter.conf, rewrites each managed key with successive regex passes, then writes the
     * whole text back. Any failure is wrapped in WasupException so the caller's catch reports it.
     */
    private void setScouterConfig(String installPath, String serverId, String tcpPort, String udpPort, String paperEmbedded) throws WasupException {
        try {
            String scouterStr = commonServerService.readConfig(installPath + "/conf/scouter.conf");

            // The four passes per key collapse any line holding the key to "key=value", whether
            // the line was commented out or not. For example, "#server_id=old" with serverId "S1"
            // goes through "server_id=S1old" and "server_id=S1S1old" to "server_id=S1", because
            // the last pass replaces everything after "=" up to the end of the line. The values go
            // in as regex replacement strings.
            scouterStr = scouterStr.replaceAll("#server_id=", "server_id=" + serverId);
            scouterStr = scouterStr.replaceAll("#server_id=.+", "server_id=" + serverId);
            scouterStr = scouterStr.replaceAll("server_id=", "server_id=" + serverId);
            scouterStr = scouterStr.replaceAll("server_id=.+", "server_id=" + serverId);

            scouterStr = scouterStr.replaceAll("#net_tcp_listen_port=", "net_tcp_listen_port=" + tcpPort);
            scouterStr = scouterStr.replaceAll("#net_tcp_listen_port=.+", "net_tcp_listen_port=" + tcpPort);
            scouterStr = scouterStr.replaceAll("net_tcp_listen_port=", "net_tcp_listen_port=" + tcpPort);
            scouterStr = scouterStr.replaceAll("net_tcp_listen_port=.+", "net_tcp_listen_port=" + tcpPort);

            scouterStr = scouterStr.replaceAll("#net_udp_listen_port=", "net_udp_listen_port=" + udpPort);
            scouterStr = scouterStr.replaceAll("#net_udp_listen_port=.+", "net_udp_listen_port=" + udpPort);
            scouterStr = scouterStr.replaceAll("net_udp_listen_port=", "net_udp_listen_port=" + udpPort);
            scouterStr = scouterStr.replaceAll("net_udp_listen_port=.+", "net_udp_listen_port=" + udpPort);

            // Only the exact string "Y" turns on the HTTP server, API and bearer-token keys. "y",
            // "N" or any other value takes the else branch.
            if ("Y".equals(paperEmbedded)) {
                //Paper Embedded면 HTTP 서버 활성화
                scouterStr = scouterStr.replaceAll("#net_http_server_enabled=", "net_http_server_enabled=true");
                scouterStr = scouterStr.replaceAll("#net_http_server_enabled=.+", "net_http_server_enabled=true");
                scouterStr = scouterStr.replaceAll("net_http_server_enabled=", "net_http_server_enabled=true");
                scouterStr = scouterStr.replaceAll("net_http_server_enabled=.+", "net_http_server_enabled=true");

                //HTTP API 활성화
                scouterStr = scouterStr.replaceAll("#net_http_api_enabled=", "net_http_api_enabled=true");
                scouterStr = scouterStr.replaceAll("#net_http_api_enabled=.+", "net_http_api_enabled=true");
                scouterStr = scouterStr.replaceAll("net_http_api_enabled=", "net_http_api_enabled=true");
                scouterStr = scouterStr.replaceAll("net_http_api_enabled=.+", "net_http_api_enabled=true");

                //bearer token 인증 활성화
                scouterStr = scouterStr.replaceAll("#net_http_api_auth_bearer_token_enabled=", "net_http_api_auth_bearer_token_enabled=true");
                scouterStr = scouterStr.replaceAll("#net_http_api_auth_bearer_token_enabled=.+", "net_http_api_auth_bearer_token_enabled=true");
                scouterStr = scouterStr.replaceAll("net_http_api_auth_bearer_token_enabled=", "net_http_api_auth_bearer_token_enabled=true");
                scouterStr = scouterStr.replaceAll("net_http_api_auth_bearer_token_enabled=.+", "net_http_api_auth_bearer_token_enabled=true");

            } else {
                //Scouter만 설치 시에는 비활성화
                scouterStr = scouterStr.replaceAll("#net_http_server_enabled=.+", "net_http_server_enabled=true");
                scouterStr = scouterStr.replaceAll("net_http_server_enabled=.+", "#net_http_server_enabled=true");

                scouterStr = scouterStr.replaceAll("#net_http_api_enabled=.+", "net_http_api_enabled=true");
                scouterStr = scouterStr.replaceAll("net_http_api_enabled=.+", "#net_http_api_enabled=true");

                //bearer token 설정 주석 처리
                scouterStr = scouterStr.replaceAll("#net_http_api_auth_bearer_token_enabled=.+", "net_http_api_auth_bearer_token_enabled=true");
                scouterStr = scouterStr.replaceAll("net_http_api_auth_bearer_token_enabled=.+", "#net_http_api_auth_bearer_token_enabled=true");
            }

            // Overwrites the file with the rewritten text. A key that never appeared in the file
            // is not added by any of the passes.
            commonServerService.writeConfig(installPath + "/conf/scouter.conf", scouterStr);
        } catch (Exception e) {
            // The cause is kept, so the caller's message shows the WasupException name and the
            // original error text.
            throw new WasupException(e);
        }
    }
}
