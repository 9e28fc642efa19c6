/*
 * Runs server-lifecycle jobs on the agent's host for requests that arrive as a UUID plus a data
 * map. The jobs are downloading and unpacking engine and instance archives, rewriting env.sh,
 * dolly.properties and web-server configuration, running the start, shutdown and kill scripts, and
 * reading configuration files back. Every public method builds a WasupMessage tied to the request
 * UUID and turns handled exceptions into a fail status carrying the exception class and text.
 * Methods that return a message leave delivery to their caller, while the void install and update
 * methods send a summary and then one message per configuration file through the WebSocket client.
 * Commands run through Commons Exec with output captured in memory, and the static
 * MonitoringRequest state decides whether sudo is used and holds the RMI-port map that start,
 * shutdown and kill keep current.
 */
package com.cynotor.wasup.agent.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cynotor.wasup.agent.monitor.MonitoringRequest;
import com.cynotor.wasup.agent.websocket.WasupWebSocketClient;
import com.cynotor.wasup.common.domain.Application;
import com.cynotor.wasup.common.domain.Datasource;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.LoadBalanceInfo;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;
import com.cynotor.wasup.common.util.DownloadUtil;
import com.cynotor.wasup.common.util.JsonUtil;
import com.cynotor.wasup.common.util.UnzipUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/**
 * Each public method is an independent entry point and keeps no per-request state in fields. Calls
 * share only the two injected collaborators and the static MonitoringRequest values.
 */
@Deprecated
public class CommandExecuteService {
	
	/** logger */
    private static final Logger logger = LogManager.getLogger(CommandExecuteService.class);

    /**
     * Used only by the void install and update methods, which report results themselves. The
     * methods that return a WasupMessage never touch this field, so they work even when it was not
     * injected.
     */
    @Autowired
    private WasupWebSocketClient webSocketClient;

    /**
     * Writes the web-server, context.xml and server.xml files. Callers always read the written
     * file back from disk afterwards, so the reply shows exactly what ended up on disk.
     */
    @Autowired
    private TemplateService templateService;

    /**
     * Runs the instance's status script and returns its output, with line breaks removed, as the
     * message data. path is the instance home and may contain ~, and os is optional. Nothing is
     * thrown from here: every failure becomes a fail status in the returned message.
     */
    public WasupMessage checkStatus(String uuid, Map<String, String> data){
        logger.debug("uuid : [{}], data : [{}]", uuid, data);

        String path = data.get("path");
        String os = data.get("os");
        // An empty or missing os value makes the agent JVM's own os.name choose between the batch
        // and shell script.
        if (StringUtils.isEmpty(os)) {
            os = System.getProperty("os.name");
        }
        ByteArrayOutputStream baos = null;
        // PumpStreamHandler built with a single stream sends both stdout and stderr into this
        // buffer, so error text printed by the script ends up in the result as well.
        DefaultExecutor executor = new DefaultExecutor();
        baos = new ByteArrayOutputStream();
        PumpStreamHandler streamHandler = new PumpStreamHandler(baos);
        executor.setStreamHandler(streamHandler);

        int exitCode = 0;
        String result = null;
        String command = null;
        // The request UUID travels as the message text so the receiver can pair this reply with
        // its request.
        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        CommandLine cl = null;

        try {
            // The os string is lowercased before matching, so "Windows Server" and "WINDOWS" both
            // select the batch script.
            if (os.toLowerCase().contains("win")) {
                command = path + "/bin/status.bat";
                // Every ~ becomes the agent user's home directory. For example,
                // ~/servers/s1/bin/status.sh with home /home/was turns into
                // /home/was/servers/s1/bin/status.sh.
                command = command.replaceAll("~", System.getProperty("user.home"));
                cl = new CommandLine(command);
            } else {
                command = path + "/bin/status.sh";
                command = command.replaceAll("~", System.getProperty("user.home"));
                // On non-Windows hosts the script is passed to sh as an argument, so it does not
                // need the execute bit.
                cl = new CommandLine("sh").addArguments(command);
            }
            // execute blocks until the script exits, so the buffer holds the complete output once
            // it returns.
            exitCode = executor.execute(cl);

            if (exitCode == 0) {
                // Line breaks are removed everywhere, not only at the ends, so multi-line output
                // is joined into one line. For example, "RUNNING\r\n" becomes "RUNNING" and
                // "a\nb\n" becomes "ab".
                result = baos.toString().replaceAll("\\n", "").replaceAll("\\r", "");
                message.setStatus(Status.success);
                message.setData(result);
            } else {
                message.setStatus(Status.fail);
                message.setData("Server status check failed.");
            }

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while check server status.", e);
            message.setStatus(Status.fail);
            // DefaultExecutor raises ExecuteException when the process cannot be started or exits
            // with a value it does not accept. For that case the reply names the full command line
            // instead of the exception text.
            if (e instanceof ExecuteException) {
                message.setData("Command execution failed. Command : [" + cl.toString() + "]");
            } else {
                message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
            }
        } finally {
            // The buffer is released on every path, including failures that happen before execute
            // runs.
            IOUtils.closeQuietly(baos);
        }

        return message;
    }

    /**
     * WAS 엔진을 설치합니다.
     *
     * @param uuid message UUID
     * @param data data which downloadUrl, installPath.
     * @return Wasup message
     */
    public WasupMessage wasEngineInstall(String uuid, Map<String, String> data) {
        logger.debug("uuid : [{}], data : [{}]", uuid, data);
        
        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        // Validation throws inside the try. A missing downloadUrl or installPath therefore comes
        // back as a fail message instead of escaping the method.
        try {
            // get data.
            String downloadUrl = data.get("downloadUrl");
            String installPath = data.get("installPath");

            // Validate input parameters
            if (StringUtils.isEmpty(downloadUrl)) {
                // StringUtils.isEmpty treats null and "" the same way, so an absent key and an
                // empty value fail identically.
                throw new WasupException("downloadUrl must not be null.");
            }

            if (StringUtils.isEmpty(installPath)) {
                throw new WasupException("installPath must not be null.");
            }

            // 0. Download file
            String targetFile = DownloadUtil.download(downloadUrl, System.getProperty("java.io.tmpdir"));

            // 1. un compress file.
            UnzipUtil.unzip(targetFile, installPath, true);

            // The archive is fetched into the JVM temp directory and then unpacked straight into
            // installPath. Success carries only the status and no data.
            message.setStatus(Status.success);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while install a server engine.", e);
            message.setStatus(Status.fail);
            // Failure data is the canonical class name, a colon and the message. For example:
            // "com.cynotor.wasup.common.exception.WasupException: installPath must not be null."
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
        }

        return message;
    }
    
    /**
     * Web server 엔진을 설치합니다.
     *
     * @param uuid message UUID
     * @param data data which downloadUrl, installPath.
     * @return Wasup message
     */
    public WasupMessage wsEngineInstall(String uuid, Map<String, String> data) {
        // Unlike the engine installs that only unpack, this one unpacks into the temp directory
        // and then runs the bundled install.sh with installPath as its only argument. The script
        // therefore decides the final layout.
        logger.debug("uuid : [{}], data : [{}]", uuid, data);
        
        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        ByteArrayOutputStream baos = null;

        int exitCode = 0;
        String result = null;
        String command = null;

        CommandLine cl = null;
        try {
            // get data.
            String downloadUrl = data.get("downloadUrl");
            String installPath = data.get("installPath");

            // Validate input parameters
            if (StringUtils.isEmpty(downloadUrl)) {
                throw new WasupException("downloadUrl must not be null.");
            }

            if (StringUtils.isEmpty(installPath)) {
                throw new WasupException("installPath must not be null.");
            }

            // 0. Download file
            String targetFile = DownloadUtil.download(downloadUrl, System.getProperty("java.io.tmpdir"));

            // 1. un compress file.
            String unzipDir = UnzipUtil.unzip(targetFile, System.getProperty("java.io.tmpdir"), false);

            // 2. run installation script file
            DefaultExecutor executor = new DefaultExecutor();
            // This buffer only drains the installer's output. It is never put into the reply.
            baos = new ByteArrayOutputStream();
            PumpStreamHandler streamHandler = new PumpStreamHandler(baos);
            executor.setStreamHandler(streamHandler);
            // The script path is unzipDir followed directly by install.sh, so the directory
            // returned by unzip is expected to end with a separator.
            command = new StringBuilder().append(unzipDir).append("install.sh").toString();

            // Only the exact value "Y" of the shared sudoer flag runs the script under sudo. Any
            // other value, including null, runs it as the agent user.
            if ("Y".equals(MonitoringRequest.getSudoerYn())) {
                cl = new CommandLine("sudo").addArguments("sh").addArguments(command).addArguments(installPath);
            } else {
                cl = new CommandLine("sh").addArguments(command).addArguments(installPath);
            }
            // The command is logged before execution, so the exact argument list is visible even
            // if execute throws.
            logger.debug("Command Line : {}", cl.toString());

            exitCode = executor.execute(cl);

            // A zero exit is the only success. The reply then carries a fixed text, not the
            // installer output.
            if (exitCode == 0) {
                message.setStatus(Status.success);
                message.setData("Web server engine installed successfully.");
            } else {
                message.setStatus(Status.fail);
                message.setData("Web server engine install failed.");
            }

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while install a server engine.", e);
            message.setStatus(Status.fail);
            // A command that could not run or exited with an unaccepted value is reported by its
            // command line; any other exception is reported by its class and message.
            if (e instanceof ExecuteException) {
                message.setData("Command execution failed. Command : [" + cl.toString() + "]");
            } else {
                message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
            }
        } finally {
            IOUtils.closeQuietly(baos);
        }

        return message;
    }

    /**
     * Session server 엔진을 설치합니다.
     *
     * @param uuid message UUID
     * @param data data which downloadUrl, installPath.
     * @return Wasup message
     */
    public WasupMessage ssEngineInstall(String uuid, Map<String, String> data) {
        // Performs the same download-and-unpack steps as wasEngineInstall, but only WasupException
        // is caught. Validation failures become fail messages, while any other exception type
        // raised during download or unpack reaches the caller.
        logger.debug("uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            // get data.
            String downloadUrl = data.get("downloadUrl");
            String installPath = data.get("installPath");

            // Validate input parameters
            if (StringUtils.isEmpty(downloadUrl)) {
                throw new WasupException("downloadUrl must not be null.");
            }

            if (StringUtils.isEmpty(installPath)) {
                throw new WasupException("installPath must not be null.");
            }

            // 0. Download file
            String targetFile = DownloadUtil.download(downloadUrl, System.getProperty("java.io.tmpdir"));

            // 1. un compress file.
            UnzipUtil.unzip(targetFile, installPath, true);

            message.setStatus(Status.success);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while install a server engine.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
        }

        return message;
    }

    /**
     * Dolly Application Server 인스턴스를 설치하고 결과를 websocket으로 전송합니다.
     *
     * @param uuid message UUID
     * @param data data which downloadUrl, installPath, server name, engine home, java home, ports, runUser, jvmOptions, hotrodServerList.
     */
    public void wasInstanceInstall(String uuid, Map<String, Object> data) {
        // Installs one application-server instance and reports through the WebSocket instead of
        // returning a message. The steps are: download, unpack into installPath, rewrite env.sh
        // and dolly.properties, hand ownership to runUser, then send the list of files followed by
        // each file's contents. Any exception, including a failed cast of a data value, produces a
        // single fail message on the same channel.
        logger.debug("uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            // get data.
            String downloadUrl = (String) data.get("downloadUrl");
            String installPath = (String) data.get("installPath");//instance home
            String serverName = (String) data.get("serverName");
            String engineHome = (String) data.get("engineHome");
            String javaHome = (String) data.get("javaHome");
            // Ports and the timeout are cast directly to Integer, so the map must hold numbers,
            // not numeric strings. A string here throws ClassCastException, which ends in a fail
            // message.
            Integer portOffset = (Integer) data.get("portOffset");
            Integer httpPort = (Integer) data.get("httpPort");
            Integer ajpPort = (Integer) data.get("ajpPort");
            Integer rmiPort = (Integer) data.get("rmiPort");
            Integer shutdownPort = (Integer) data.get("shutdownPort");
            Integer sessionTimeout = (Integer) data.get("sessionTimeout");
            String runUser = (String) data.get("runUser");
            String jvmOptions = (String) data.get("jvmOptions");
            String hotrodServerList = (String) data.get("hotrodServerList");

            // Validate input parameters
            if (StringUtils.isEmpty(downloadUrl)) {
                throw new WasupException("downloadUrl must not be null.");
            }
            if (StringUtils.isEmpty(installPath)) {
                throw new WasupException("installPath must not be null.");
            }
            if (StringUtils.isEmpty(javaHome)) {
                throw new WasupException("javaHome must not be null.");
            }
            // For an Integer, StringUtils.isEmpty is only a null check, so a zero or negative
            // value passes.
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

            // 문자열 "null"은 JVM 옵션 없음으로 처리
            jvmOptions = "null".equals(jvmOptions) ? null : jvmOptions;

            // 0. Download file
            String targetFile = DownloadUtil.download(downloadUrl, System.getProperty("java.io.tmpdir"));

            // 1. un compress file.
            UnzipUtil.unzip(targetFile, installPath, true);

            // 2. change owner & write configuration
            changeOwnerAndGroup(installPath, System.getProperty("user.name"));
            // Ownership first goes to the agent's own user so this rewrite can write the files.
            // serverName is passed twice, as the server name and as jvmRoute, so JVM_ROUTE always
            // equals the server name for instances set up here.
            setWasupConfig(installPath, javaHome, serverName, engineHome, sessionTimeout, portOffset, runUser, serverName,
                    httpPort, ajpPort, rmiPort, shutdownPort, jvmOptions, hotrodServerList);
            // Ownership moves to runUser only after the rewrite, so the instance is left with the
            // account that runs it. Both ownership calls do nothing unless the agent is a sudoer
            // on a non-Windows host.
            changeOwnerAndGroup(installPath, runUser);

            // 3. send configuration file
            List<String> configFileList = new ArrayList<>();
            // The paths pass through separatorsToSystem so the same list names the files correctly
            // on Windows and Unix. The list is both the summary payload and the set of files read
            // back below.
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/bin/env.sh"));
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/server.xml"));
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/context.xml"));

            //설치 성공 메시지 결과
            message.setStatus(Status.success);
            // The first message lists only the file paths. The contents follow in the separate
            // messages sent below.
            message.setData(configFileList);
            // Success, per-file and failure messages all go to the same destination, and the uuid
            // in the message text ties them together.
            webSocketClient.send("/app/result", message);

            //설치된 conf파일들 읽어서 전송
            Map<String, String> configFileMap = null;
            // One message is sent per file, each holding a single-entry map from path to UTF-8
            // contents. The same message object is reused, with its data replaced before every
            // send. If a read fails partway, the messages already sent stay sent and a fail
            // message follows.
            for(String configFile : configFileList){
                configFileMap = new HashMap<>();
                configFileMap.put(configFile, IOUtils.toString(new File(configFile).toURI(), "UTF-8"));
                message.setData(configFileMap);
                webSocketClient.send("/app/result", message);
            }

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while install a server engine.", e);

            //실패 메시지 결과
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
            // Failures are also reported over the WebSocket, because this method returns nothing
            // to its caller.
            webSocketClient.send("/app/result", message);
        }

    }


    /**
     * Installs a web-server instance. The archive is unpacked into the temp directory and its
     * install.sh, run by the private overload, builds the instance at installPath. The mod_jk or
     * nginx files are then generated from patterns and loadBalanceInfos, and the file list and
     * contents are sent as in wasInstanceInstall.
     */
    public void wsInstanceInstall(String uuid, Map<String, Object> data) {
        logger.debug("uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            // get data.
            String downloadUrl = (String) data.get("downloadUrl");
            String installPath = (String) data.get("installPath");
            String serverName = (String) data.get("serverName");
            String engineHome = (String) data.get("engineHome");
            String documentRoot = (String) data.get("documentRoot");
            Integer httpPort = (Integer) data.get("httpPort");
            Integer sslPort = (Integer) data.get("sslPort");
            String patterns = (String) data.get("patterns");

            // loadBalanceInfos arrives as generic map data and is converted to typed objects
            // before validation. If the conversion throws, the request ends before anything is
            // downloaded.
            List<LoadBalanceInfo> loadBalanceInfos = JsonUtil.convertValue(data.get("loadBalanceInfos"), new TypeReference<List<LoadBalanceInfo>>() {
            });

            // Validate input parameters
            if (StringUtils.isEmpty(downloadUrl)) throw new WasupException("downloadUrl must not be null.");
            if (StringUtils.isEmpty(installPath)) throw new WasupException("installPath must not be null.");
            if (StringUtils.isEmpty(serverName)) throw new WasupException("serverName must not be null.");
            if (StringUtils.isEmpty(engineHome)) throw new WasupException("engineHome must not be null.");
            if (StringUtils.isEmpty(documentRoot)) throw new WasupException("documentRoot must not be null.");
            if (StringUtils.isEmpty(httpPort)) throw new WasupException("httpPort must not be null.");
            if (StringUtils.isEmpty(sslPort)) throw new WasupException("sslPort must not be null.");

            // 0. Download file
            String targetFile = DownloadUtil.download(downloadUrl, System.getProperty("java.io.tmpdir"));

            // 1. un compress file.
            String unzipDir = UnzipUtil.unzip(targetFile, System.getProperty("java.io.tmpdir"), false);

            // 2. run installation script file
            wsInstanceInstall(unzipDir, engineHome, installPath, documentRoot, httpPort, sslPort);

            // 3. change owner & group to user
            changeOwnerAndGroup(installPath, System.getProperty("user.name"));

            // 4. write and send configuration files
            List<String> configFileList = new ArrayList<>();

            // The engine type comes from the lowercased download URL, checked for "apache" before
            // "nginx". A URL containing both is treated as Apache. A URL containing neither fails
            // only after the instance has already been installed and re-owned.
            if(downloadUrl.toLowerCase().contains("apache")) {
                //uriworkermap.properties
                templateService.setUriworkermapProperties(
                        patterns,
                        FilenameUtils.separatorsToSystem(installPath + "/conf/modjk/uriworkermap.properties"));
                //workers.properties
                templateService.setWorkersProperties(
                        loadBalanceInfos,
                        FilenameUtils.separatorsToSystem(installPath + "/conf/modjk/workers.properties"));
                // Besides the two generated mod_jk files, the list also reports httpd.conf,
                // httpd-ssl.conf and mod_jk.conf. This method does not write those three; it only
                // reads them back.
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/httpd.conf"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/httpd-ssl.conf"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/modjk/mod_jk.conf"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/modjk/uriworkermap.properties"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/modjk/workers.properties"));

            }else if(downloadUrl.toLowerCase().contains("nginx")){
                //default.conf
                templateService.setDefaultConf(
                        httpPort,
                        documentRoot,
                        patterns,
                        FilenameUtils.separatorsToSystem(installPath + "/conf.d/default.conf"));
                //ssl.conf
                templateService.setSslConf(
                        sslPort,
                        documentRoot,
                        patterns,
                        FilenameUtils.separatorsToSystem(installPath + "/conf.d/ssl.conf"));
                //upstream.conf
                templateService.setUpstreamConf(
                        loadBalanceInfos,
                        FilenameUtils.separatorsToSystem(installPath + "/conf.d/upstream.conf"));
                // nginx.conf is reported but not written here. The three conf.d files are the
                // generated ones.
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/nginx.conf"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf.d/default.conf"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf.d/ssl.conf"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf.d/upstream.conf"));
            }else{
                throw new WasupException("Can't verify the type of the web server is apache or nginx.");
            }

            //설치 성공 메시지 결과
            message.setStatus(Status.success);
            message.setData(configFileList);
            webSocketClient.send("/app/result", message);

            //설치된 conf파일들 읽어서 전송
            Map<String, String> configFileMap = null;
            // Each file is sent in its own message, as in wasInstanceInstall.
            for(String configFile : configFileList){
                configFileMap = new HashMap<>();
                configFileMap.put(configFile, IOUtils.toString(new File(configFile).toURI(), "UTF-8"));
                message.setData(configFileMap);
                webSocketClient.send("/app/result", message);
            }

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while install a server engine.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
            webSocketClient.send("/app/result", message);

        }

    }

    /**
     * Installs a session-server instance: download, unpack into installPath, rewrite env.sh and
     * dolly.properties through setDollyConfig, then send the file list and each file's contents
     * over the WebSocket. Unlike the application-server install, ownership is set only to the
     * agent user and no runUser is involved.
     */
    public void ssInstanceInstall(String uuid, Map<String, Object> data) {
        logger.debug("uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            // get data.
            String downloadUrl = (String) data.get("downloadUrl");
            String installPath = (String) data.get("installPath");
            String serverName = (String) data.get("serverName");
            String engineHome = (String) data.get("engineHome");
            String javaHome = (String) data.get("javaHome");
            Integer hotrodPort = (Integer) data.get("hotrodPort");
            Integer jgroupsPort = (Integer) data.get("jgroupsPort");
            Integer rmiPort = (Integer) data.get("rmiPort");
            String jvmOptions = (String) data.get("jvmOptions");
            String jgroupsServerList = (String) data.get("jgroupsServerList");

            // Validate input parameters
            if (StringUtils.isEmpty(downloadUrl)) throw new WasupException("downloadUrl must not be null.");
            if (StringUtils.isEmpty(installPath)) throw new WasupException("installPath must not be null.");
            if (StringUtils.isEmpty(serverName)) throw new WasupException("serverName must not be null.");
            if (StringUtils.isEmpty(engineHome)) throw new WasupException("engineHome must not be null.");
            if (StringUtils.isEmpty(javaHome)) throw new WasupException("javaHome must not be null.");
            if (StringUtils.isEmpty(hotrodPort)) throw new WasupException("hotrodPort must not be null.");
            if (StringUtils.isEmpty(jgroupsPort)) throw new WasupException("jgroupsPort must not be null.");
            if (StringUtils.isEmpty(rmiPort)) throw new WasupException("rmiPort must not be null.");

            // 문자열 "null"은 JVM 옵션 없음으로 처리
            jvmOptions = "null".equals(jvmOptions) ? null : jvmOptions;

            // 0. Download file
            String targetFile = DownloadUtil.download(downloadUrl, System.getProperty("java.io.tmpdir"));

            // 1. un compress file.
            UnzipUtil.unzip(targetFile, installPath, true);

            // 2. change owner & write configuration
            changeOwnerAndGroup(installPath, System.getProperty("user.name"));
            // jgroupsServerList is not validated. setDollyConfig writes an empty initial-hosts
            // value when it is missing.
            setDollyConfig(installPath, javaHome, serverName, engineHome,
                    hotrodPort, jgroupsPort, rmiPort, jvmOptions, jgroupsServerList);

            // 3. send configuration file
            List<String> configFileList = new ArrayList<>();

            // Only env.sh and dolly.properties are reported, matching the two files setDollyConfig
            // edits.
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/bin/env.sh"));
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/dolly.properties"));

            message.setStatus(Status.success);
            message.setData(configFileList);
            webSocketClient.send("/app/result", message);

            //설치된 conf파일들 읽어서 전송
            Map<String, String> configFileMap = null;
            for(String configFile : configFileList){
                configFileMap = new HashMap<>();
                configFileMap.put(configFile, IOUtils.toString(new File(configFile).toURI(), "UTF-8"));
                message.setData(configFileMap);
                webSocketClient.send("/app/result", message);
            }

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while install a server engine.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
            webSocketClient.send("/app/result", message);
        }

    }


    /**
     * Re-applies application-server settings to an existing instance. It runs the same ownership
     * and rewrite steps as wasInstanceInstall, but downloads nothing.
     */
    public void wasInstanceUpdate(String uuid, Map<String, Object> data) {
        logger.debug("uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            // get data.
            String installPath = (String) data.get("installPath");//instance home
            String serverName = (String) data.get("serverName");
            String engineHome = (String) data.get("engineHome");
            String javaHome = (String) data.get("javaHome");
            Integer portOffset = (Integer) data.get("portOffset");
            Integer httpPort = (Integer) data.get("httpPort");
            Integer ajpPort = (Integer) data.get("ajpPort");
            Integer rmiPort = (Integer) data.get("rmiPort");
            Integer shutdownPort = (Integer) data.get("shutdownPort");
            Integer sessionTimeout = (Integer) data.get("sessionTimeout");
            String runUser = (String) data.get("runUser");
            String jvmOptions = (String) data.get("jvmOptions");
            String hotrodServerList = (String) data.get("hotrodServerList");


            // Validate input parameters
            if (StringUtils.isEmpty(installPath)) throw new WasupException("installPath must not be null.");
            if (StringUtils.isEmpty(javaHome)) throw new WasupException("javaHome must not be null.");
            if (StringUtils.isEmpty(portOffset)) throw new WasupException("portOffset must not be null.");
            if (StringUtils.isEmpty(httpPort)) throw new WasupException("httpPort must not be null.");
            if (StringUtils.isEmpty(ajpPort)) throw new WasupException("ajpPort must not be null.");
            if (StringUtils.isEmpty(rmiPort)) throw new WasupException("rmiPort must not be null.");
            if (StringUtils.isEmpty(shutdownPort)) throw new WasupException("shutdownPort must not be null.");
            if (StringUtils.isEmpty(sessionTimeout)) throw new WasupException("sessionTimeout must not be null.");
            if (StringUtils.isEmpty(runUser)) throw new WasupException("runUser must not be null.");

            // 문자열 "null"은 JVM 옵션 없음으로 처리
            jvmOptions = "null".equals(jvmOptions) ? null : jvmOptions;

            // change owner & group to user
            changeOwnerAndGroup(installPath, System.getProperty("user.name"));

            // write configuration
            setWasupConfig(installPath, javaHome, serverName, engineHome, sessionTimeout, portOffset, runUser, serverName,
                    httpPort, ajpPort, rmiPort, shutdownPort, jvmOptions, hotrodServerList);

            // change owner & group to runUser
            changeOwnerAndGroup(installPath, runUser);

            // send configuration file
            List<String> configFileList = new ArrayList<>();

            // Only env.sh is reported, although setWasupConfig rewrites conf/dolly.properties as
            // well.
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/bin/env.sh"));

            message.setStatus(Status.success);
            message.setData(configFileList);
            webSocketClient.send("/app/result", message);

            //설치된 conf파일들 읽어서 전송
            Map<String, String> configFileMap = null;
            for(String configFile : configFileList){
                configFileMap = new HashMap<>();
                configFileMap.put(configFile, IOUtils.toString(new File(configFile).toURI(), "UTF-8"));
                message.setData(configFileMap);
                webSocketClient.send("/app/result", message);
            }

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while update a server engine.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
            webSocketClient.send("/app/result", message);
        }
    }


    /**
     * Regenerates the configuration of an existing web server. The engine type comes from
     * engineName instead of a download URL, and nothing is installed or re-owned.
     */
    public void wsInstanceUpdate(String uuid, Map<String, Object> data) {
        logger.debug("uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            // get data.
            String engineName = (String) data.get("engineName");
            String installPath = (String) data.get("installPath");
            String serverName = (String) data.get("serverName");
            String documentRoot = (String) data.get("documentRoot");
            Integer httpPort = (Integer) data.get("httpPort");
            Integer sslPort = (Integer) data.get("sslPort");
            String patterns = (String) data.get("patterns");

            List<LoadBalanceInfo> loadBalanceInfos = JsonUtil.convertValue(data.get("loadBalanceInfos"), new TypeReference<List<LoadBalanceInfo>>() {
            });

            // Validate input parameters
            if (StringUtils.isEmpty(engineName)) throw new WasupException("engineHome must not be null.");
            if (StringUtils.isEmpty(installPath)) throw new WasupException("installPath must not be null.");
            if (StringUtils.isEmpty(serverName)) throw new WasupException("serverName must not be null.");
            if (StringUtils.isEmpty(documentRoot)) throw new WasupException("documentRoot must not be null.");
            if (StringUtils.isEmpty(httpPort)) throw new WasupException("httpPort must not be null.");
            if (StringUtils.isEmpty(sslPort)) throw new WasupException("sslPort must not be null.");

            // write and send configuration files
            List<String> configFileList = new ArrayList<>();


            // The branch rules match the install: "apache" is checked first. A name matching
            // neither throws before any file is written, and a fail message is sent.
            if(engineName.toLowerCase().contains("apache")) {
                //uriworkermap.properties
                templateService.setUriworkermapProperties(
                        patterns,
                        FilenameUtils.separatorsToSystem(installPath + "/conf/modjk/uriworkermap.properties"));
                //workers.properties
                templateService.setWorkersProperties(
                        loadBalanceInfos,
                        FilenameUtils.separatorsToSystem(installPath + "/conf/modjk/workers.properties"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/httpd.conf"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/httpd-ssl.conf"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/modjk/mod_jk.conf"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/modjk/uriworkermap.properties"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/modjk/workers.properties"));

            }else if(engineName.toLowerCase().contains("nginx")){
                //default.conf
                templateService.setDefaultConf(
                        httpPort,
                        documentRoot,
                        patterns,
                        FilenameUtils.separatorsToSystem(installPath + "/conf.d/default.conf"));
                //ssl.conf
                templateService.setSslConf(
                        sslPort,
                        documentRoot,
                        patterns,
                        FilenameUtils.separatorsToSystem(installPath + "/conf.d/ssl.conf"));
                //upstream.conf
                templateService.setUpstreamConf(
                        loadBalanceInfos,
                        FilenameUtils.separatorsToSystem(installPath + "/conf.d/upstream.conf"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/nginx.conf"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf.d/default.conf"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf.d/ssl.conf"));
                configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf.d/upstream.conf"));
            }else{
                throw new WasupException("Can't verify the type of the web server is apache or nginx.");
            }

            //설치 성공 메시지 결과
            message.setStatus(Status.success);
            message.setData(configFileList);
            webSocketClient.send("/app/result", message);


            //설치된 conf파일들 읽어서 전송
            Map<String, String> configFileMap = null;
            for(String configFile : configFileList){
                configFileMap = new HashMap<>();
                configFileMap.put(configFile, IOUtils.toString(new File(configFile).toURI(), "UTF-8"));
                message.setData(configFileMap);
                webSocketClient.send("/app/result", message);
            }

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while update a server engine.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
            webSocketClient.send("/app/result", message);
        }

    }

    /**
     * Re-applies session-server settings through setDollyConfig without downloading, leaves
     * ownership with the agent user, and sends both edited files back.
     */
    public void ssInstanceUpdate(String uuid, Map<String, Object> data) {
        logger.debug("uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            // get data.
            String installPath = (String) data.get("installPath");
            String serverName = (String) data.get("serverName");
            String engineHome = (String) data.get("engineHome");
            String javaHome = (String) data.get("javaHome");
            Integer hotrodPort = (Integer) data.get("hotrodPort");
            Integer jgroupsPort = (Integer) data.get("jgroupsPort");
            Integer rmiPort = (Integer) data.get("rmiPort");
            String jvmOptions = (String) data.get("jvmOptions");
            String jgroupsServerList = (String) data.get("jgroupsServerList");

            // Validate input parameters
            if (StringUtils.isEmpty(installPath)) throw new WasupException("installPath must not be null.");
            if (StringUtils.isEmpty(serverName)) throw new WasupException("serverName must not be null.");
            if (StringUtils.isEmpty(engineHome)) throw new WasupException("engineHome must not be null.");
            if (StringUtils.isEmpty(javaHome)) throw new WasupException("javaHome must not be null.");
            if (StringUtils.isEmpty(hotrodPort)) throw new WasupException("hotrodPort must not be null.");
            if (StringUtils.isEmpty(jgroupsPort)) throw new WasupException("jgroupsPort must not be null.");
            if (StringUtils.isEmpty(rmiPort)) throw new WasupException("rmiPort must not be null.");

            // 문자열 "null"은 JVM 옵션 없음으로 처리
            jvmOptions = "null".equals(jvmOptions) ? null : jvmOptions;

            // change owner & group to user
            changeOwnerAndGroup(installPath, System.getProperty("user.name"));
            setDollyConfig(installPath, javaHome, serverName, engineHome,
                    hotrodPort, jgroupsPort, rmiPort, jvmOptions, jgroupsServerList);

            // send configuration file
            List<String> configFileList = new ArrayList<>();

            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/bin/env.sh"));
            configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/dolly.properties"));

            message.setStatus(Status.success);
            message.setData(configFileList);
            webSocketClient.send("/app/result", message);

            //설치된 conf파일들 읽어서 전송
            Map<String, String> configFileMap = null;
            for(String configFile : configFileList){
                configFileMap = new HashMap<>();
                configFileMap.put(configFile, IOUtils.toString(new File(configFile).toURI(), "UTF-8"));
                message.setData(configFileMap);
                webSocketClient.send("/app/result", message);
            }

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while update a server engine.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
            // As with the install methods, the failure goes out on the WebSocket because nothing
            // is returned.
            webSocketClient.send("/app/result", message);
        }

    }


    /**
     * Dolly Application Server를 구동합니다.
     *
     * @param uuid message UUID
     * @param data data which server id, path, type, runuser, monitoringYn, rmiPort, os.
     * @return Wasup message
     */
    public WasupMessage serverStart(String uuid, Map<String, String> data) {
        // Runs the instance start script. After a successful start of type "app", it keeps the
        // shared RMI-port map in line with monitoringYn. path may contain ~, and os defaults to
        // the agent's own os.name. The reply carries fixed text, never script output.
        logger.debug("uuid : [{}], data : [{}]", uuid, data);

        // get data.
        String webAppServerId = data.get("webAppServerId");
        String path = data.get("path");
        String type = data.get("type");
        String runuser = data.get("runuser");
        String monitoringYn = data.get("monitoringYn");
        String rmiPort = data.get("rmiPort");
        String os = data.get("os");
        if (StringUtils.isEmpty(os)) {
            os = System.getProperty("os.name");
        }
        ByteArrayOutputStream baos = null;
        DefaultExecutor executor = new DefaultExecutor();
        baos = new ByteArrayOutputStream();
        PumpStreamHandler streamHandler = new PumpStreamHandler(baos);
        executor.setStreamHandler(streamHandler);

        int exitCode = 0;
        String command = null;
        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        CommandLine cl = null;

        try {
            // Every ~ becomes the agent user's home. For example, ~/srv/was1 with home /home/ops
            // gives /home/ops/srv/was1.
            path = path.replaceAll("~", System.getProperty("user.home"));
            // The runuser-aware branch applies only to type "app" with a non-empty runuser. Any
            // other combination runs the plain start script without the notail argument.
            if (!StringUtils.isEmpty(runuser) && "app".equals(type)) {
                if (os.toLowerCase().contains("win")) {
                    // addArguments splits its string on whitespace, so ".../start.bat notail"
                    // reaches cmd as two arguments: the script path and notail.
                    cl = new CommandLine("cmd").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/start.bat notail"));
                } else {
                    if ("Y".equals(MonitoringRequest.getSudoerYn())) {
                        // With sudo rights the script runs as runuser in a login shell. runuser -c
                        // takes one command string, so the script path is single-quoted by
                        // quoteForShell. The string is added with handleQuoting false so Commons
                        // Exec does not wrap it in quotes of its own.
                        cl = new CommandLine("sudo").addArguments("runuser").addArguments("-l").addArgument(runuser, false).addArguments("-c").
                                addArgument("sh " + quoteForShell(FilenameUtils.separatorsToSystem(path + "/bin/start.sh")) + " notail", false);
                    } else {
                        // Without sudo the script runs as the agent user. runuser then only
                        // decides that notail is passed.
                        cl = new CommandLine("sh").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/start.sh")).
                                addArguments("notail");
                    }
                }
            } else {
                if (os.toLowerCase().contains("win")) {
                    cl = new CommandLine("cmd").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/start.bat"));
                } else {
                    cl = new CommandLine("sh").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/start.sh"));
                }
            }

            exitCode = executor.execute(cl);

            if (exitCode == 0) {
                message.setStatus(Status.success);
                // The RMI-port map is touched only after a zero exit, so a failed start leaves the
                // map unchanged.
                message.setData("Server started.");
                // rmi port에 따른 was id 맵핑
                if ("app".equals(type) && !StringUtils.isEmpty(rmiPort)) {
                    // The values are parsed only after the script succeeded. A non-numeric id or
                    // port throws here, and the reply turns to fail even though the server was
                    // started.
                    Long wasId = Long.parseLong(webAppServerId);
                    Integer port = Integer.parseInt(rmiPort);

                    // "Y" registers the port only when it is absent, so an existing mapping to
                    // another id is kept. Any other value removes the port. Example: rmiPort
                    // "9001" with id "7" stores 9001 → 7.
                    if ("Y".equals(monitoringYn)) {
                        if (MonitoringRequest.getRmiPortMap().get(port) == null) {
                            MonitoringRequest.getRmiPortMap().put(port, wasId);
                        }
                    } else {
                        if (MonitoringRequest.getRmiPortMap().get(port) != null) {
                            MonitoringRequest.getRmiPortMap().remove(port);
                        }
                    }
                }
            } else {
                message.setStatus(Status.fail);
                message.setData("Server start failed.");
            }

        } catch (Exception e) {
            // The command line is logged with the exception so the failing invocation shows up in
            // the log.
            logger.error("Unhandled exception occurred while server start. Command : {}", cl.toString(), e);
            message.setStatus(Status.fail);
            if (e instanceof ExecuteException) {
                message.setData("Command execution failed. Command : [" + cl.toString() + "]");
            } else {
                message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
            }
        } finally {
            IOUtils.closeQuietly(baos);
        }

        return message;
    }

    /**
     * Dolly Application Server를 종료합니다.
     *
     * @param uuid message UUID
     * @param data data which path, type, runuser, rmi port, os.
     * @return Wasup message
     */
    public WasupMessage serverShutdown(String uuid, Map<String, String> data) {
        // Runs the instance shutdown script. For type "app" with an rmiPort, it drops that port
        // from the shared RMI-port map once the script exits with zero. The command is built as in
        // serverStart, but without the notail argument.
        logger.debug("uuid : [{}], data : [{}]", uuid, data);

        // get data.
        String path = data.get("path");
        String type = data.get("type");
        String runuser = data.get("runuser");
        String rmiPort = data.get("rmiPort");
        String os = data.get("os");
        if (StringUtils.isEmpty(os)) {
            os = System.getProperty("os.name");
        }
        ByteArrayOutputStream baos = null;
        DefaultExecutor executor = new DefaultExecutor();
        baos = new ByteArrayOutputStream();
        PumpStreamHandler streamHandler = new PumpStreamHandler(baos);
        executor.setStreamHandler(streamHandler);

        int exitCode = 0;
        String command = null;
        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);
        CommandLine cl = null;

        try {
            path = path.replaceAll("~", System.getProperty("user.home"));
            if (!StringUtils.isEmpty(runuser) && "app".equals(type)) {
                if (os.toLowerCase().contains("win")) {
                    // On Windows runuser has no effect, and the batch file runs through cmd either
                    // way.
                    cl = new CommandLine("cmd").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/shutdown.bat"));
                } else {
                    if ("Y".equals(MonitoringRequest.getSudoerYn())) {
                        // This uses the same login-shell form as serverStart: the quoted script
                        // path is the single command string after -c.
                        cl = new CommandLine("sudo").addArguments("runuser").addArguments("-l").addArgument(runuser, false).addArguments("-c").
                                addArgument("sh " + quoteForShell(FilenameUtils.separatorsToSystem(path + "/bin/shutdown.sh")), false);
                    } else {
                        cl = new CommandLine("sh").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/shutdown.sh"));
                    }
                }
            } else {
                if (os.toLowerCase().contains("win")) {
                    cl = new CommandLine("cmd").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/shutdown.bat"));
                } else {
                    cl = new CommandLine("sh").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/shutdown.sh"));
                }
            }

            exitCode = executor.execute(cl);

            if (exitCode == 0) {
                message.setStatus(Status.success);
                message.setData("Server shutdown.");

                // The mapping is removed whatever monitoringYn was, so a stopped instance is no
                // longer tied to its RMI port.
                if ("app".equals(type) && !StringUtils.isEmpty(rmiPort)) {
                    Integer port = Integer.parseInt(rmiPort);
                    // rmi port에 따른 was id 맵핑 삭제
                    if (MonitoringRequest.getRmiPortMap().get(port) != null) {
                        MonitoringRequest.getRmiPortMap().remove(port);
                    }
                }
            } else {
                message.setStatus(Status.fail);
                message.setData("Server shutdown fail.");
            }

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while server shutdown. Command : {}", cl.toString(), e);
            message.setStatus(Status.fail);
            if (e instanceof ExecuteException) {
                message.setData("Command execution failed. Command : [" + cl.toString() + "]");
            } else {
                message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
            }
        } finally {
            IOUtils.closeQuietly(baos);
        }

        return message;
    }

    /**
     * Dolly Application Server를 Kill합니다.
     *
     * @param uuid message UUID
     * @param data data which path, type, runuser, rmi port, os.
     * @return Wasup message
     */
    public WasupMessage serverKill(String uuid, Map<String, String> data) {
        // Runs the instance kill script. Apart from the script name and the reply texts, it
        // follows serverShutdown exactly, including removal of the RMI-port mapping after a zero
        // exit.
        logger.debug("uuid : [{}], data : [{}]", uuid, data);

        // get data.
        String path = data.get("path");
        String type = data.get("type");
        String runuser = data.get("runuser");
        String rmiPort = data.get("rmiPort");
        String os = data.get("os");
        if (StringUtils.isEmpty(os)) os = System.getProperty("os.name");

        ByteArrayOutputStream baos = null;
        DefaultExecutor executor = new DefaultExecutor();
        baos = new ByteArrayOutputStream();
        PumpStreamHandler streamHandler = new PumpStreamHandler(baos);
        executor.setStreamHandler(streamHandler);

        int exitCode = 0;
        String command = null;
        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);
        CommandLine cl = null;

        try {
            path = path.replaceAll("~", System.getProperty("user.home"));
            if (!StringUtils.isEmpty(runuser) && "app".equals(type)) {
                if (os.toLowerCase().contains("win")) {
                    cl = new CommandLine("cmd").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/kill.bat"));
                } else {
                    if ("Y".equals(MonitoringRequest.getSudoerYn())) {
                        cl = new CommandLine("sudo").addArguments("runuser").addArguments("-l").addArgument(runuser, false).addArguments("-c").
                                addArgument("sh " + quoteForShell(FilenameUtils.separatorsToSystem(path + "/bin/kill.sh")), false);
                    } else {
                        cl = new CommandLine("sh").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/kill.sh"));
                    }
                }
            } else {
                if (os.toLowerCase().contains("win")) {
                    cl = new CommandLine("cmd").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/kill.bat"));
                } else {
                    cl = new CommandLine("sh").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/kill.sh"));
                }
            }

            exitCode = executor.execute(cl);

            if (exitCode == 0) {
                message.setStatus(Status.success);
                message.setData("Server killed.");

                // Only type "app" with a non-empty rmiPort touches the shared map. A non-numeric
                // port throws and turns the reply to fail after the kill already ran.
                if ("app".equals(type) && !StringUtils.isEmpty(rmiPort)) {
                    Integer port = Integer.parseInt(rmiPort);
                    // rmi port에 따른 was id 맵핑 삭제
                    if (MonitoringRequest.getRmiPortMap().get(port) != null) {
                        MonitoringRequest.getRmiPortMap().remove(port);
                    }
                }
            } else {
                message.setStatus(Status.fail);
                message.setData("Server kill fail.");
            }

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while server kill. Command : {}", cl.toString(), e);
            message.setStatus(Status.fail);
            if (e instanceof ExecuteException) {
                message.setData("Command execution failed. Command : [" + cl.toString() + "]");
            } else {
                message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
            }
        } finally {
            IOUtils.closeQuietly(baos);
        }

        return message;
    }


    /**
     * Regenerates the mod_jk or nginx files of an installed web server and returns their contents
     * as a list of single-entry maps, one per generated file in list order. Unlike
     * wsInstanceUpdate it sends nothing over the WebSocket and reports only the files it writes.
     */
    public WasupMessage webServerConfig(String uuid, Map<String, Object> data) {
        logger.debug("uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            String patterns = (String) data.get("patterns");
            String installPath = (String) data.get("installPath");
            String engineName = (String) data.get("engineName");
            String documentRoot = (String) data.get("documentRoot");
            Integer httpPort = (Integer) data.get("httpPort");
            Integer sslPort = (Integer) data.get("sslPort");
            List<LoadBalanceInfo> loadBalanceInfos = JsonUtil.convertValue(data.get("loadBalanceInfos"), new TypeReference<List<LoadBalanceInfo>>() {
            });

            if (StringUtils.isEmpty(installPath)) throw new WasupException("install path must not be null.");
            if (StringUtils.isEmpty(engineName)) throw new WasupException("engine path must not be null.");
            // For a list, isEmpty rejects only null, so an empty loadBalanceInfos list is accepted
            // and passed to the template service.
            if (StringUtils.isEmpty(loadBalanceInfos)) throw new WasupException("loadBalanceInfos must not be null.");

            // Every ~ in installPath is expanded here before any file path is built.
            String filePath = installPath.replaceAll("~", System.getProperty("user.home"));

            List<String> configFileList = new ArrayList<>();
            List<Map<String, String>> configMapList = new ArrayList<>();

            if (engineName.toLowerCase().contains("apache")) {
                //uriworkermap.properties
                templateService.setUriworkermapProperties(
                        patterns == null ? "/*" : patterns,
                        FilenameUtils.separatorsToSystem(filePath + "/conf/modjk/uriworkermap.properties"));
                //workers.properties
                templateService.setWorkersProperties(
                        loadBalanceInfos,
                        FilenameUtils.separatorsToSystem(filePath + "/conf/modjk/workers.properties"));
                configFileList.add(FilenameUtils.separatorsToSystem(filePath + "/conf/modjk/uriworkermap.properties"));
                configFileList.add(FilenameUtils.separatorsToSystem(filePath + "/conf/modjk/workers.properties"));
            } else if (engineName.toLowerCase().contains("nginx")) {
                //default.conf
                patterns = patterns == null ? "/" : patterns;
                // httpPort, sslPort and documentRoot are not validated and may reach the template
                // service as null.
                templateService.setDefaultConf(
                        httpPort,
                        documentRoot,
                        patterns,
                        FilenameUtils.separatorsToSystem(filePath + "/conf.d/default.conf"));
                //ssl.conf
                templateService.setSslConf(
                        sslPort,
                        documentRoot,
                        patterns,
                        FilenameUtils.separatorsToSystem(filePath + "/conf.d/ssl.conf"));
                //upstream.conf
                templateService.setUpstreamConf(
                        loadBalanceInfos,
                        FilenameUtils.separatorsToSystem(filePath + "/conf.d/upstream.conf"));
                configFileList.add(FilenameUtils.separatorsToSystem(filePath + "/conf.d/default.conf"));
                configFileList.add(FilenameUtils.separatorsToSystem(filePath + "/conf.d/ssl.conf"));
                configFileList.add(FilenameUtils.separatorsToSystem(filePath + "/conf.d/upstream.conf"));
            } else {
                throw new WasupException("Can NOT verify the type of the web server is apache or nginx.");
            }

            // Files are read back only after all of them are written, so every reported content
            // reflects this request's output.
            Map<String, String> configFileMap = null;
            for (String configFile : configFileList) {
                configFileMap = new HashMap<>();
                configFileMap.put(configFile, IOUtils.toString(new File(configFile).toURI(), "UTF-8"));
                configMapList.add(configFileMap);
            }

            message.setStatus(Status.success);
            // The data is a list of maps rather than one map, so the order from configFileList is
            // kept.
            message.setData(configMapList);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while config web server.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
        }

        return message;
    }

    /**
     * Validates installPath, ip and jgroupsPort, then only reads conf/dolly.properties back. None
     * of the validated values are written, so the reply shows the file as it currently is.
     */
    public WasupMessage sessionServerConfig(String uuid, Map<String, Object> data) {
        logger.debug("uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            // get data.
            String installPath = (String) data.get("installPath");
            String ip = (String) data.get("ip");
            Integer jgroupsPort = (Integer) data.get("jgroupsPort");
            // isDefault is unboxed directly from the map. A missing value throws
            // NullPointerException, which is caught and reported as a fail message.
            boolean isDefault = (Boolean) data.get("isDefault");
            String initialHosts = (String) data.get("initialHosts");

            // Validate input parameters
            if (StringUtils.isEmpty(installPath)) throw new WasupException("install path must not be null.");
            if (StringUtils.isEmpty(ip)) throw new WasupException("ip must not be null.");
            if (StringUtils.isEmpty(jgroupsPort)) throw new WasupException("jgoups port must not be null.");
            if (StringUtils.isEmpty(isDefault)) throw new WasupException("isDefault value must not be null.");

            String filePath = installPath.replaceAll("~", System.getProperty("user.home"));
            String fileName = FilenameUtils.separatorsToSystem(filePath + "/conf/dolly.properties");


            Map<String, String> configFileMap = new HashMap<>();
            // The single-entry map keys the contents by the full converted path.
            configFileMap.put(fileName, IOUtils.toString(new File(fileName).toURI(), "UTF-8"));

            // sending result
            message.setStatus(Status.success);
            message.setData(configFileMap);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while config session server.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
        }

        return message;
    }

    /**
     * Rewrites the member list on one side of a session cluster. typeCode 461 updates the hotrod
     * server list of an application server through setWasupConfig. 361 updates a session server's
     * jgroups initial hosts through setDollyConfig. Any other code skips both branches and replies
     * success with null data.
     */
    public WasupMessage sessionClustering(String uuid, Map<String, Object> data) {
        logger.debug("uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            // get data.
            String webAppServerPath = (String) data.get("webAppServerPath");
            String sessionServerPath = (String) data.get("sessionServerPath");
            // The new member list comes from afterServerList and is used for whichever side
            // typeCode selects.
            String serverList = (String) data.get("afterServerList");
            // typeCode is unboxed into an int, so a missing code throws NullPointerException and
            // ends in a fail message.
            int typeCode = (Integer) data.get("typeCode");

            HashMap<String, String> configFileMap = null;
            String fileName = null;

            // Validate input parameters
            if (StringUtils.isEmpty(typeCode)) throw new WasupException("type code must not be null.");

            if (typeCode == 461) {
                // 1. validate
                if (StringUtils.isEmpty(webAppServerPath))
                    throw new WasupException("web application server install path must not be null.");

                // Only the path of the side being changed is checked and tilde-expanded; the other
                // path is ignored.
                webAppServerPath = webAppServerPath.replaceAll("~", System.getProperty("user.home"));

                // 2. contents write
                setWasupConfig(webAppServerPath, serverList);

                // env.sh is reported for this side even though dolly.properties is rewritten as
                // well.
                fileName = FilenameUtils.separatorsToSystem(webAppServerPath + "/bin/env.sh");
                configFileMap = new HashMap<>();
                configFileMap.put(fileName, IOUtils.toString(new File(fileName).toURI(), "UTF-8"));

            } else if (typeCode == 361) {
                // 1. validate
                if (StringUtils.isEmpty(sessionServerPath))
                    throw new WasupException("session server install path must not be null.");

                sessionServerPath = sessionServerPath.replaceAll("~", System.getProperty("user.home"));

                // 2. contents write
                setDollyConfig(sessionServerPath, serverList);

                // For the session-server side, dolly.properties is the only edited file and the
                // only one reported.
                fileName = FilenameUtils.separatorsToSystem(sessionServerPath + "/conf/dolly.properties");
                configFileMap = new HashMap<>();
                configFileMap.put(fileName, IOUtils.toString(new File(fileName).toURI(), "UTF-8"));
            }

            // 3. send result
            message.setStatus(Status.success);
            message.setData(configFileMap);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while session clustering.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
        }

        return message;
    }

    /**
     * Writes context.xml for the given datasources through the template service, with null as its
     * last argument, and returns the file's contents. dsList is cast as it stands, whereas
     * datasourceDeploy converts its lists through JsonUtil.
     */
    public WasupMessage datasourceConfig(String uuid, Map<String, Object> data) {
        logger.debug("uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            // get data.
            String path = (String) data.get("path");
            String downloadUrl = (String) data.get("downloadUrl");
            List<Datasource> dsList = (List<Datasource>) data.get("dsList");

            // Validate input parameters
            if (StringUtils.isEmpty(path)) throw new WasupException("path must not be null.");
            if (StringUtils.isEmpty(downloadUrl)) throw new WasupException("downloadUrl must not be null.");
            if (StringUtils.isEmpty(dsList)) throw new WasupException("datasource list must not be null.");

            // Every ~ becomes the agent user's home before the instance path is used.
            String filePath = path.replaceAll("~", System.getProperty("user.home"));

            // 1. context.xml contents write
            templateService.setContextXml(filePath, downloadUrl, dsList, null);

            // 2. send result
            String fileName = FilenameUtils.separatorsToSystem(filePath + "/conf/context.xml");

            // The file is read back after writing, so the reply shows what is now on disk.
            Map<String, String> configFileMap = new HashMap<>();
            configFileMap.put(fileName, IOUtils.toString(new File(fileName).toURI(), "UTF-8"));

            // sending result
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
     * Removes the driver jars of deleted datasources from the instance's lib directory, writes
     * context.xml for the added ones, and returns its contents. deleteList may be null and is then
     * skipped.
     */
    public WasupMessage datasourceDeploy(String uuid, Map<String, Object> data) {
        logger.debug("uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            String path = (String) data.get("path");
            List<Datasource> addList = JsonUtil.convertValue(data.get("addList"), new TypeReference<List<Datasource>>() {
            });
            List<Datasource> deleteList = JsonUtil.convertValue(data.get("deleteList"), new TypeReference<List<Datasource>>() {
            });
            String downloadUrl = (String) data.get("downloadUrl");

            if (StringUtils.isEmpty(path)) throw new WasupException("path must not be null.");
            if (StringUtils.isEmpty(downloadUrl)) throw new WasupException("download url must not be null.");

            String filePath = path.replaceAll("~", System.getProperty("user.home"));


            // 1. delete jar file
            if (deleteList != null) {
                String[] deleteFileArr;
                String deleteFileName;
                String deleteFilePath;
                for (Datasource d : deleteList) {
                    // The jar name is element 2 after splitting the stored driver path on '/'. For
                    // "/drivers/driver-a.jar" the split gives ["", "drivers", "driver-a.jar"], so
                    // the name is driver-a.jar. A path with fewer segments throws
                    // ArrayIndexOutOfBoundsException and fails the whole request.
                    deleteFileArr = d.getDriverFilePath().split("/");
                    deleteFileName = deleteFileArr[2];

                    deleteFilePath = FilenameUtils.separatorsToSystem(filePath + "/lib/" + deleteFileName);
                    // Only the file name is reused, so the jar is removed from this instance's lib
                    // directory. A jar that is already gone is skipped rather than treated as an
                    // error.
                    if (new File(deleteFilePath).exists()) {
                        FileUtils.forceDelete(new File(deleteFilePath));
                    }
                }
            }

            // 2. context.xml contents write
            templateService.setContextXml(filePath, downloadUrl, addList, null);

            // 3. send result
            String fileName = FilenameUtils.separatorsToSystem(filePath + "/conf/context.xml");

            Map<String, String> configFileMap = new HashMap<>();
            configFileMap.put(fileName, IOUtils.toString(new File(fileName).toURI(), "UTF-8"));

            // sending result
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
     * Writes server.xml for the given applications with no download URL and returns the file's
     * contents. appList is cast as it stands, with no conversion.
     */
    public WasupMessage applicationConfig(String uuid, Map<String, Object> data) {
        logger.debug("uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            // get data.
            String path = (String) data.get("path");
            List<Application> appList = (List<Application>) data.get("appList");

            // Validate input parameters
            if (StringUtils.isEmpty(path)) throw new WasupException("path must not be null.");
            if (StringUtils.isEmpty(appList)) throw new WasupException("application list must not be null.");

            String filePath = path.replaceAll("~", System.getProperty("user.home"));

            // 1. server.xml contents write
            templateService.setServerXml(filePath, null, appList);

            // 2. send result
            String fileName = FilenameUtils.separatorsToSystem(filePath + "/conf/server.xml");

            Map<String, String> configFileMap = new HashMap<>();
            configFileMap.put(fileName, IOUtils.toString(new File(fileName).toURI(), "UTF-8"));

            // sending result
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
     * Deletes the files of removed applications from their docBase, writes server.xml for the
     * added ones with the download URL, and returns server.xml's contents. Unlike
     * datasourceDeploy, downloadUrl is not validated here.
     */
    public WasupMessage applicationDeploy(String uuid, Map<String, Object> data) {
        logger.debug("uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            String path = (String) data.get("path");
            List<Application> addList = JsonUtil.convertValue(data.get("addList"), new TypeReference<List<Application>>() {
            });
            List<Application> deleteList = JsonUtil.convertValue(data.get("deleteList"), new TypeReference<List<Application>>() {
            });
            String downloadUrl = (String) data.get("downloadUrl");

            if (StringUtils.isEmpty(path)) throw new WasupException("path must not be null.");

            String filePath = path.replaceAll("~", System.getProperty("user.home"));

            // 1. delete application file under docBase
            if (deleteList != null) {
                String[] deleteFileArr;
                String deleteFileName;
                String deleteFilePath;
                for (Application app : deleteList) {
                    deleteFileArr = app.getFilePath().split("/");
                    // The same split rule as datasourceDeploy applies: element 2 of the '/'-split
                    // file path is the name. For example, "/apps/shop.war" gives shop.war.
                    deleteFileName = deleteFileArr[2];

                    // docBase is joined to the name with no separator, so it must end with one.
                    // docBase "/srv/app/" with shop.war gives /srv/app/shop.war. docBase is used
                    // as stored, without tilde expansion.
                    deleteFilePath = FilenameUtils.separatorsToSystem(app.getDocBase() + deleteFileName);
                    if (new File(deleteFilePath).exists()) {
                        FileUtils.forceDelete(new File(deleteFilePath));
                    }
                }
            }

            // 2. server.xml contents write
            templateService.setServerXml(filePath, downloadUrl, addList);

            // 3. send result
            String fileName = FilenameUtils.separatorsToSystem(filePath + "/conf/server.xml");

            Map<String, String> configFileMap = new HashMap<>();
            configFileMap.put(fileName, IOUtils.toString(new File(fileName).toURI(), "UTF-8"));

            // sending result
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
     * Returns the UTF-8 text of the named file as the message data. The name is used as given
     * after separator conversion, with no tilde expansion.
     */
    public WasupMessage readConfig(String uuid, Map<String, Object> data) {
        logger.debug("uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            String fileName = (String) data.get("fileName");

            if (StringUtils.isEmpty(fileName)) throw new WasupException("fileName must not be null.");

            String contents = IOUtils.toString(new File(FilenameUtils.separatorsToSystem(fileName)).toURI(), "UTF-8");

            message.setStatus(Status.success);
            message.setData(contents);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while read config file.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
        }

        return message;
    }

    /***********************************************************************************************
     *   Private Methods
     **********************************************************************************************/

    private static String quoteForShell(String value) {
        // Wraps value in single quotes for a POSIX shell and turns each embedded single quote into
        // '\'' (close quote, escaped quote, reopen). For example, /opt/a'b becomes '/opt/a'\''b'.
        // Inside single quotes the shell expands nothing, so spaces or $ in a path stay literal.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Recursively gives filePath to user and that user's primary group through sudo chown, but
     * only when the agent is a sudoer and the host is not Windows; otherwise it does nothing. A
     * non-zero chown exit is only logged, while a command that cannot run becomes a WasupException
     * naming the command line.
     */
    private void changeOwnerAndGroup(String filePath, String user) throws WasupException {
        // sudoer인 경우에만 sudo chown으로 소유주를 변경한다.
        if ("Y".equals(MonitoringRequest.getSudoerYn())) {
            ByteArrayOutputStream baos = null;
            int exitCode = 0;
            String result = null;
            String command = null;
            CommandLine cl = null;

            try {
                String os = System.getProperty("os.name").toLowerCase();
                if (!os.contains("win")) {
                    DefaultExecutor executor = new DefaultExecutor();
                    baos = new ByteArrayOutputStream();
                    PumpStreamHandler streamHandler = new PumpStreamHandler(baos);
                    executor.setStreamHandler(streamHandler);
                    // addArguments splits "-g -n" into two arguments, so this runs id -g -n user,
                    // which prints the user's primary group name. The user name is added as one
                    // argument without extra quoting.
                    cl = new CommandLine("id").addArguments("-g -n").addArgument(user, false);
                    exitCode = executor.execute(cl);
                    // The user name doubles as the group whenever id does not exit with zero.
                    String group = user;
                    if (exitCode == 0) {
                        // The group name is printed with a trailing line break. Stripping \n and
                        // \r leaves the bare name, so "staff\n" becomes "staff".
                        group = baos.toString().replaceAll("\\n", "").replaceAll("\\r", "");
                    }

                    // The executor and buffer are reused. The group was already read, so chown's
                    // output lands in the buffer unused. -R walks the whole tree and -f suppresses
                    // most error messages.
                    cl = new CommandLine("sudo").addArguments("chown").addArguments("-Rf").
                            addArgument(user + ":" + group, false).addArgument(filePath, false);
                    exitCode = executor.execute(cl);

                    if (exitCode != 0) {
                        logger.warn("Unable to change [{}]'s owner to [{}].", filePath, user);
                    }
                }
            } catch (Exception e) {
                if (e instanceof ExecuteException) {
                    throw new WasupException("Command execution failed. Command : [" + cl.toString() + "]");
                } else {
                    throw new WasupException(e);
                }
            } finally {
                IOUtils.closeQuietly(baos);
            }
        }
    }

    /**
     * Edits an application-server instance's bin/env.sh and conf/dolly.properties in memory and
     * writes both back. It sets the Java and engine homes, names, ports, JVM options, session
     * timeout and hotrod server list. Both files are read before either is written, so a missing
     * file fails the call before anything changes. Keys absent from the files are never added.
     */
    private void setWasupConfig(String installPath, String javaHome, String serverName, String catalinaHome, int sessionTimeout,
                                int portOffset, String runUser, String jvmRoute, int httpPort, int ajpPort, int rmiPort,
                                int shutdownPort, String jvmOptions, String hotrodServerList) throws WasupException {
        try {
            String envStr = IOUtils.toString(
                    new File(FilenameUtils.separatorsToSystem(installPath + "/bin/env.sh")).toURI(),
                    "UTF-8");
            String dollyStr = IOUtils.toString(
                    new File(FilenameUtils.separatorsToSystem(installPath + "/conf/dolly.properties")).toURI(),
                    "UTF-8");

            // env.sh 설정
            envStr = envStr.replaceAll("export JAVA_HOME=", Matcher.quoteReplacement("export JAVA_HOME=" + javaHome));
            // Each key gets two passes. The first inserts the value after every "KEY=". The second
            // replaces everything from "KEY=" to the end of the line, since . does not match a
            // line break. For "export JAVA_HOME=/old" the passes give /new/old and then /new. For
            // an empty "export JAVA_HOME=" the first pass already yields /new and the second
            // leaves it.
            envStr = envStr.replaceAll("export JAVA_HOME=.+", Matcher.quoteReplacement("export JAVA_HOME=" + javaHome));
            // quoteReplacement keeps $ and \ in paths and names literal. Without it, replaceAll
            // would read them as group references or escapes.
            envStr = envStr.replaceAll("export SERVER_NAME=", Matcher.quoteReplacement("export SERVER_NAME=" + serverName));
            envStr = envStr.replaceAll("export SERVER_NAME=.+", Matcher.quoteReplacement("export SERVER_NAME=" + serverName));
            // The trailing = keeps this pattern off SERVER_NAME lines, where SERVER is followed by
            // an underscore.
            envStr = envStr.replaceAll("export SERVER=", Matcher.quoteReplacement("export SERVER=" + serverName));
            envStr = envStr.replaceAll("export SERVER=.+", Matcher.quoteReplacement("export SERVER=" + serverName));
            envStr = envStr.replaceAll("export CATALINA_HOME=", Matcher.quoteReplacement("export CATALINA_HOME=" + catalinaHome));
            envStr = envStr.replaceAll("export CATALINA_HOME=.+", Matcher.quoteReplacement("export CATALINA_HOME=" + catalinaHome));
            // CATALINA_BASE is set to the instance's own installPath, while CATALINA_HOME receives
            // the engine home passed in.
            envStr = envStr.replaceAll("export CATALINA_BASE=", Matcher.quoteReplacement("export CATALINA_BASE=" + installPath));
            envStr = envStr.replaceAll("export CATALINA_BASE=.+", Matcher.quoteReplacement("export CATALINA_BASE=" + installPath));
            // Integer values need no quoteReplacement because their decimal text never contains $
            // or \.
            envStr = envStr.replaceAll("export PORT_OFFSET=", "export PORT_OFFSET=" + portOffset);
            envStr = envStr.replaceAll("export PORT_OFFSET=.+", "export PORT_OFFSET=" + portOffset);
            envStr = envStr.replaceAll("export COMP_USER=", Matcher.quoteReplacement("export COMP_USER=" + runUser));
            envStr = envStr.replaceAll("export COMP_USER=.+", Matcher.quoteReplacement("export COMP_USER=" + runUser));
            envStr = envStr.replaceAll("export JVM_ROUTE=", Matcher.quoteReplacement("export JVM_ROUTE=" + jvmRoute));
            envStr = envStr.replaceAll("export JVM_ROUTE=.+", Matcher.quoteReplacement("export JVM_ROUTE=" + jvmRoute));
            // The CUSTOM_* patterns have no export prefix, so they match the key wherever it
            // appears in env.sh.
            envStr = envStr.replaceAll("CUSTOM_HTTP_PORT=", "CUSTOM_HTTP_PORT=" + httpPort);
            envStr = envStr.replaceAll("CUSTOM_HTTP_PORT=.+", "CUSTOM_HTTP_PORT=" + httpPort);
            envStr = envStr.replaceAll("CUSTOM_AJP_PORT=", "CUSTOM_AJP_PORT=" + ajpPort);
            envStr = envStr.replaceAll("CUSTOM_AJP_PORT=.+", "CUSTOM_AJP_PORT=" + ajpPort);
            envStr = envStr.replaceAll("CUSTOM_SHUTDOWN_PORT=", "CUSTOM_SHUTDOWN_PORT=" + shutdownPort);
            envStr = envStr.replaceAll("CUSTOM_SHUTDOWN_PORT=.+", "CUSTOM_SHUTDOWN_PORT=" + shutdownPort);
            envStr = envStr.replaceAll("CUSTOM_RMI_PORT=", "CUSTOM_RMI_PORT=" + rmiPort);
            envStr = envStr.replaceAll("CUSTOM_RMI_PORT=.+", "CUSTOM_RMI_PORT=" + rmiPort);
            // With no options, only the line-end pass runs and clears any old value. A line that
            // already ends right after the = stays as it is.
            if (StringUtils.isEmpty(jvmOptions)) {
                envStr = envStr.replaceAll("CUSTOM_JVM_OPTIONS=.+", "CUSTOM_JVM_OPTIONS=");
            } else {
                // The options are double-quoted so a value with spaces stays one shell assignment.
                // For example, -Xms512m -Xmx512m is written as CUSTOM_JVM_OPTIONS="-Xms512m
                // -Xmx512m".
                envStr = envStr.replaceAll("CUSTOM_JVM_OPTIONS=", Matcher.quoteReplacement("CUSTOM_JVM_OPTIONS=\"" + jvmOptions + "\""));
                envStr = envStr.replaceAll("CUSTOM_JVM_OPTIONS=.+", Matcher.quoteReplacement("CUSTOM_JVM_OPTIONS=\"" + jvmOptions + "\""));
            }
            // dolly.properties 설정
            dollyStr = dollyStr.replaceAll("dolly.session.timeout=", "dolly.session.timeout=" + sessionTimeout);
            // Apart from the hotrod list below, the session timeout is the only value this method
            // writes to dolly.properties.
            dollyStr = dollyStr.replaceAll("dolly.session.timeout=.+", "dolly.session.timeout=" + sessionTimeout);

            if (!StringUtils.isEmpty(hotrodServerList)) {
                // A non-empty hotrod list enables the agent-jar JAVA_OPTS line and sets the server
                // list. The escaped \$ in the replacement writes a literal $JAVA_OPTS and
                // $CATALINA_HOME instead of being read as group references.
                envStr = envStr.replaceAll("[(#export)|(export)].+(core-1.0.0-SNAPSHOT.jar\")",
                        "export JAVA_OPTS=\"\\$JAVA_OPTS -javaagent:\\$CATALINA_HOME/dolly/core-1.0.0-SNAPSHOT.jar\"");
                dollyStr = dollyStr.replaceAll("infinispan.client.hotrod.server_list=", "infinispan.client.hotrod.server_list=" + hotrodServerList);
                dollyStr = dollyStr.replaceAll("infinispan.client.hotrod.server_list=.+", "infinispan.client.hotrod.server_list=" + hotrodServerList);
            } else {
                // With no list, the agent-jar line is written with a leading # so the agent stays
                // disabled, and the server list falls back to a fixed local default.
                envStr = envStr.replaceAll("[(#export)|(export)].+(core-1.0.0-SNAPSHOT.jar\")",
                        "#export JAVA_OPTS=\"\\$JAVA_OPTS -javaagent:\\$CATALINA_HOME/dolly/core-1.0.0-SNAPSHOT.jar\"");
                dollyStr = dollyStr.replaceAll("infinispan.client.hotrod.server_list=", "infinispan.client.hotrod.server_list=127.0.0.1:11222;");
                dollyStr = dollyStr.replaceAll("infinispan.client.hotrod.server_list=.+", "infinispan.client.hotrod.server_list=127.0.0.1:11222;");
            }

            // Both files are overwritten in place with the edited text, encoded as UTF-8.
            IOUtils.write(envStr, new FileOutputStream(FilenameUtils.separatorsToSystem(installPath + "/bin/env.sh")), "UTF-8");
            IOUtils.write(dollyStr, new FileOutputStream(FilenameUtils.separatorsToSystem(installPath + "/conf/dolly.properties")), "UTF-8");

        } catch (IOException e) {
            // IO failures are wrapped so callers handle a single exception type.
            throw new WasupException(e);
        }
    }

    /**
     * Rewrites only the hotrod-related parts of an existing instance: the agent-jar line in env.sh
     * and the server list in dolly.properties. The enable-or-disable rules are the same as in the
     * full overload, and every other setting is left untouched.
     */
    private void setWasupConfig(String installPath, String hotrodServerList) throws WasupException {
        try {
            String envStr = IOUtils.toString(
                    new File(FilenameUtils.separatorsToSystem(installPath + "/bin/env.sh")).toURI(),
                    "UTF-8");
            String dollyStr = IOUtils.toString(
                    new File(FilenameUtils.separatorsToSystem(installPath + "/conf/dolly.properties")).toURI(),
                    "UTF-8");


            if (!StringUtils.isEmpty(hotrodServerList)) {
                envStr = envStr.replaceAll("[(#export)|(export)].+(core-1.0.0-SNAPSHOT.jar\")",
                        "export JAVA_OPTS=\"\\$JAVA_OPTS -javaagent:\\$CATALINA_HOME/dolly/core-1.0.0-SNAPSHOT.jar\"");
                dollyStr = dollyStr.replaceAll("infinispan.client.hotrod.server_list=", "infinispan.client.hotrod.server_list=" + hotrodServerList);
                dollyStr = dollyStr.replaceAll("infinispan.client.hotrod.server_list=.+", "infinispan.client.hotrod.server_list=" + hotrodServerList);
            } else {
                envStr = envStr.replaceAll("[(#export)|(export)].+(core-1.0.0-SNAPSHOT.jar\")",
                        "#export JAVA_OPTS=\"\\$JAVA_OPTS -javaagent:\\$CATALINA_HOME/dolly/core-1.0.0-SNAPSHOT.jar\"");
                dollyStr = dollyStr.replaceAll("infinispan.client.hotrod.server_list=", "infinispan.client.hotrod.server_list=127.0.0.1:11222;");
                dollyStr = dollyStr.replaceAll("infinispan.client.hotrod.server_list=.+", "infinispan.client.hotrod.server_list=127.0.0.1:11222;");
            }

            IOUtils.write(envStr, new FileOutputStream(FilenameUtils.separatorsToSystem(installPath + "/bin/env.sh")), "UTF-8");
            IOUtils.write(dollyStr, new FileOutputStream(FilenameUtils.separatorsToSystem(installPath + "/conf/dolly.properties")), "UTF-8");

        } catch (IOException e) {
            throw new WasupException(e);
        }
    }

    /**
     * Edits a session server's bin/env.sh and conf/dolly.properties with the same two-pass replace
     * as setWasupConfig. env.sh is written before dolly.properties is read, so a missing
     * dolly.properties fails after env.sh has already changed. Paths are used without separator
     * conversion.
     */
    private void setDollyConfig(String installPath, String javaHome, String serverName, String engineHome,
                                Integer hotrodPort, Integer jgroupsPort, Integer rmiPort,
                                String jvmOptions, String jgroupsServerList) throws WasupException {
        try {
            String envStr = IOUtils.toString(
                    new File(installPath + "/bin/env.sh").toURI(),
                    "UTF-8");
            // These patterns have no export prefix, so they match the key wherever it appears in
            // env.sh.
            envStr = envStr.replaceAll("JAVA_HOME=", "JAVA_HOME=" + javaHome);
            envStr = envStr.replaceAll("JAVA_HOME=.+", "JAVA_HOME=" + javaHome);
            envStr = envStr.replaceAll("DOLLY_HOME=", "DOLLY_HOME=" + engineHome);
            envStr = envStr.replaceAll("DOLLY_HOME=.+", "DOLLY_HOME=" + engineHome);
            envStr = envStr.replaceAll("CLUSTER_NODE_NAME=", "CLUSTER_NODE_NAME=" + serverName);
            envStr = envStr.replaceAll("CLUSTER_NODE_NAME=.+", "CLUSTER_NODE_NAME=" + serverName);
            // Integer values are written as their decimal text. Every caller validates the ports
            // first, so null is never written here.
            envStr = envStr.replaceAll("RMI_PORT=", "RMI_PORT=" + rmiPort);
            envStr = envStr.replaceAll("RMI_PORT=.+", "RMI_PORT=" + rmiPort);

            // Empty options clear the value with only the line-end pass, as in setWasupConfig.
            if (StringUtils.isEmpty(jvmOptions)) {
                envStr = envStr.replaceAll("CUSTOM_JVM_OPTIONS=.+", "CUSTOM_JVM_OPTIONS=");
            } else {
                // Non-empty options are written double-quoted, e.g. CUSTOM_JVM_OPTIONS="-Xmx1g".
                envStr = envStr.replaceAll("CUSTOM_JVM_OPTIONS=", "CUSTOM_JVM_OPTIONS=\"" + jvmOptions + "\"");
                envStr = envStr.replaceAll("CUSTOM_JVM_OPTIONS=.+", "CUSTOM_JVM_OPTIONS=\"" + jvmOptions + "\"");
            }

            IOUtils.write(envStr, new FileOutputStream(installPath + "/bin/env.sh"), "UTF-8");

            String dollyStr = IOUtils.toString(
                    new File(installPath + "/conf/dolly.properties").toURI(),
                    "UTF-8");
            dollyStr = dollyStr.replaceAll("dolly.hotrod.port=", "dolly.hotrod.port=" + hotrodPort);
            dollyStr = dollyStr.replaceAll("dolly.hotrod.port=.+", "dolly.hotrod.port=" + hotrodPort);
            dollyStr = dollyStr.replaceAll("dolly.jgroups.tcp.bind.port=", "dolly.jgroups.tcp.bind.port=" + jgroupsPort);
            dollyStr = dollyStr.replaceAll("dolly.jgroups.tcp.bind.port=.+", "dolly.jgroups.tcp.bind.port=" + jgroupsPort);
            // A missing list becomes "", so the key is written with an empty value rather than the
            // word null.
            jgroupsServerList = StringUtils.isEmpty(jgroupsServerList) ? "" : jgroupsServerList;

            dollyStr = dollyStr.replaceAll("dolly.jgroups.tcp.initial.hosts=", "dolly.jgroups.tcp.initial.hosts=" + jgroupsServerList);
            dollyStr = dollyStr.replaceAll("dolly.jgroups.tcp.initial.hosts=.+", "dolly.jgroups.tcp.initial.hosts=" + jgroupsServerList);

            IOUtils.write(dollyStr, new FileOutputStream(installPath + "/conf/dolly.properties"), "UTF-8");
        } catch (IOException e) {
            throw new WasupException(e);
        }

    }

    /**
     * Replaces only dolly.jgroups.tcp.initial.hosts in dolly.properties, using the given list or
     * an empty value when the list is null or empty.
     */
    private void setDollyConfig(String installPath, String jgroupsServerList) throws WasupException {
        try {

            String dollyStr = IOUtils.toString(
                    new File(FilenameUtils.separatorsToSystem(installPath + "/conf/dolly.properties")).toURI(),
                    "UTF-8");

            if (!StringUtils.isEmpty(jgroupsServerList)) {
                dollyStr = dollyStr.replaceAll("dolly.jgroups.tcp.initial.hosts=", "dolly.jgroups.tcp.initial.hosts=" + jgroupsServerList);
                dollyStr = dollyStr.replaceAll("dolly.jgroups.tcp.initial.hosts=.+", "dolly.jgroups.tcp.initial.hosts=" + jgroupsServerList);
            } else {
                // With no list, the two passes leave the key with nothing after the =, clearing
                // any earlier hosts.
                dollyStr = dollyStr.replaceAll("dolly.jgroups.tcp.initial.hosts=", "dolly.jgroups.tcp.initial.hosts=");
                dollyStr = dollyStr.replaceAll("dolly.jgroups.tcp.initial.hosts=.+", "dolly.jgroups.tcp.initial.hosts=");

            }

            IOUtils.write(dollyStr, new FileOutputStream(FilenameUtils.separatorsToSystem(installPath + "/conf/dolly.properties")), "UTF-8");
        } catch (IOException e) {
            throw new WasupException(e);
        }

    }

    /**
     * Runs the bundled install.sh from the unpacked archive. Its positional arguments are engine
     * home, install path, document root, HTTP port and SSL port, in that order. On Windows it does
     * nothing. A non-zero exit is only logged, while a command that cannot run becomes a
     * WasupException naming the command line.
     */
    private void wsInstanceInstall(String unzipDir, String engineHome, String installPath, String documentRoot, Integer httpPort, Integer sslPort) throws WasupException {

        ByteArrayOutputStream baos = null;
        int exitCode = 0;
        String result = null;
        String command = null;
        CommandLine cl = null;

        try {
            String os = System.getProperty("os.name").toLowerCase();

            if (!os.contains("win")) {
                DefaultExecutor executor = new DefaultExecutor();
                baos = new ByteArrayOutputStream();
                PumpStreamHandler streamHandler = new PumpStreamHandler(baos);
                executor.setStreamHandler(streamHandler);

                // addArguments splits each string on whitespace, so each value must be free of
                // spaces to reach the script as one positional argument.
                cl = new CommandLine("sh")
                        .addArguments(unzipDir + "/install.sh")
                        .addArguments(engineHome)
                        .addArguments(installPath)
                        .addArguments(documentRoot)
                        .addArguments(Integer.toString(httpPort))
                        .addArguments(Integer.toString(sslPort));


                exitCode = executor.execute(cl);
                // A non-zero exit does not stop the caller, which still goes on to change
                // ownership and write the configuration files.
                if (exitCode != 0) {
                    logger.warn("Unable to install a web server to [{}].", installPath);
                }

            }
        } catch (Exception e) {
            if (e instanceof ExecuteException) {
                throw new WasupException("Command execution failed. Command : [" + cl.toString() + "]");
            } else {
                throw new WasupException(e);
            }
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }


    /**
     * Runs the ownership change and the full env.sh and dolly.properties rewrite against a fixed
     * instance directory. The injected fields stay null, which these two private methods do not
     * need.
     */
    public static void main(String[] args) throws Exception {
        CommandExecuteService service = new CommandExecuteService();
        service.changeOwnerAndGroup("/Users/appuser/Desktop/temp.nosync/servers/wasup-svr-11", System.getProperty("user.name"));
        // The empty last argument takes the no-hotrod branch, so the agent-jar line is written
        // commented out.
        service.setWasupConfig("/Users/appuser/Desktop/temp.nosync/servers/wasup-svr-11",
                "/Library/Java/JavaVirtualMachines/jdk1.8.0_131.jdk/Contents/Home2",
                "wasup-svr-11",
                "/opt/WASup/engines/wasup-9.0", 60, 100, "appuser", "wasup-svr-11",
                8180, 8109, 10099, 8105, "-Xms2048m -Xmx2048m -XX:MetaspaceSize=256m -XX:MaxMetaspaceSize=256m", "");
    }
}
