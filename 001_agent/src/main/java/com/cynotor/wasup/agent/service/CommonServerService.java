/*
 * Carries out host-side commands for managed servers: runs their bin status, start, shutdown, kill
 * and reload scripts, rewrites clustering settings, and reads, writes and deletes config files.
 * Each public handler takes a request uuid and a data map, builds a commons-exec CommandLine
 * chosen by OS, server type, runuser and the sudoer flag from MonitoringRequest, runs it with
 * output captured in memory, and returns a WasupMessage holding the uuid, a status and a payload.
 * The file helpers use sudo-able shell tools off Windows and java.io on Windows, and throw
 * WasupException, which the handlers turn into fail replies. Start, shutdown and kill also update
 * the static RMI port map in MonitoringRequest.
 */
package com.cynotor.wasup.agent.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cynotor.wasup.agent.enums.FileType;
import com.cynotor.wasup.agent.monitor.MonitoringRequest;
import com.cynotor.wasup.agent.util.FileCheckUtil;
import com.cynotor.wasup.common.dto.ServerStatusAllDto;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;
import com.cynotor.wasup.common.util.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Spring creates this as a singleton bean with no instance state, so everything that lasts between
 * calls sits behind MonitoringRequest's static methods.
 */
@Component
public class CommonServerService {

    private static final Logger logger = LogManager.getLogger(CommonServerService.class);

    /**
     * Runs the server's status script and, on a zero exit, returns its whole output with every CR
     * and LF removed as the data. Only the path and os keys are read; os decides between running
     * the .bat directly and passing the .sh to sh.
     */
    public WasupMessage checkStatus(String uuid, Map<String, String> data) {
        String path = data.get("path");
        String os = data.get("os");

        // Falls back to the system's os.name when no OS is given.
        if (StringUtils.isEmpty(os)) {
            os = System.getProperty("os.name");
        }

        ByteArrayOutputStream baos = null;
        DefaultExecutor executor = new DefaultExecutor();

        // A PumpStreamHandler built over a single stream pumps both stdout and stderr of the child
        // into this buffer, so anything the script prints to stderr is mixed into the returned
        // status text.
        baos = new ByteArrayOutputStream();
        PumpStreamHandler streamHandler = new PumpStreamHandler(baos);
        executor.setStreamHandler(streamHandler);

        int exitCode = 0;
        String result = null;
        String command = null;
        // The message field carries the request uuid rather than readable text; every handler sets
        // it before any step that can fail, so a fail reply still carries the uuid.
        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);
        CommandLine cl = null;

        try {
            // Matching is a case-insensitive substring test, so any os value containing "win",
            // such as "Windows Server", takes the .bat branch; all others hand the .sh to sh,
            // which does not need the script's execute bit.
            if (os.toLowerCase().contains("win")) {
                command = path + "/bin/status.bat";

                // Convert ~ to User Home.
                command = command.replaceAll("~", System.getProperty("user.home"));

                // The .bat path itself is the executable here, with no cmd /c wrapper, unlike the
                // start and stop handlers.
                cl = new CommandLine(command);
            } else {
                command = path + "/bin/status.sh";

                // Convert ~ to User Home.
                command = command.replaceAll("~", System.getProperty("user.home"));

                // The tilde replacement above swaps every "~" in the string, not only a leading
                // one, before sh receives it as its script argument.
                cl = new CommandLine("sh").addArguments(command);
            }

            // DefaultExecutor treats only exit value 0 as success by default and throws
            // ExecuteException otherwise, so a failing script normally reaches the catch block,
            // which names the command, rather than the else branch.
            exitCode = executor.execute(cl);

            if (exitCode == 0) {
                // Example: output "line1\r\nline2\n" becomes "line1line2"; the characters are
                // removed, not turned into spaces.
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
            // ExecuteException can only come from execute, after cl was assigned, so cl.toString()
            // has a value here; any other exception is reported as its class name and message.
            if (e instanceof ExecuteException) {
                message.setData("Command execution failed. Command : [" + cl.toString() + "]");
            } else {
                message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
            }
        } finally {
            // Runs on every path; closing a ByteArrayOutputStream has no effect, and closeQuietly
            // swallows any error regardless.
            IOUtils.closeQuietly(baos);
        }

        return message;
    }

    /**
     * Runs the server's start script, choosing among cmd /c, sh, sudo sh and sudo runuser by OS,
     * type, runuser and the sudoer flag, then on success adds or drops the server's RMI port in
     * the shared map according to monitoringYn. The reply data is a fixed text, not script output.
     */
    public WasupMessage serverStart(String uuid, Map<String, String> data) {
        logger.debug("[CMD_SERVER_START] Message received - uuid : [{}], data : [{}]", uuid, data);

        String webAppServerId = data.get("webAppServerId");
        String path = data.get("path");
        String type = data.get("type");
        String runuser = data.get("runuser");
        String monitoringYn = data.get("monitoringYn");
        String rmiPort = data.get("rmiPort");
        String os = data.get("os");

        // Falls back to the system's os.name when no OS is given.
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
            // An "app" request without runuser is rejected before any command is built; the
            // WasupException becomes a fail reply carrying its class name and message.
            if ("app".equals(type) && StringUtils.isEmpty(runuser)) {
                throw new WasupException("runuser must not be null.");
            }

            // Convert ~ to User Home.
            path = path.replaceAll("~", System.getProperty("user.home"));

            // runuser가 지정된 WAS는 notail 파라미터를 추가해서 실행
            if (!StringUtils.isEmpty(runuser) && "app".equals(type)) {
                // Branch order matters: an os containing "win" comes first, then one containing
                // "mac", and only other systems consult the sudoer flag, so runuser takes effect
                // only on the sudo branch and is ignored elsewhere.
                if (os.toLowerCase().contains("win")) {
                    // addArguments splits "...start.bat notail" on the space, so cmd receives the
                    // script path and notail as separate arguments after /c.
                    cl = new CommandLine("cmd").addArgument("/c").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/start.bat") + " notail");
                } else if (os.toLowerCase().contains("mac")) {
                    cl = new CommandLine("sh").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/start.sh") + " notail");
                } else if ("Y".equals(MonitoringRequest.getSudoerYn())) {
                    // Builds sudo runuser -l <runuser> -c "sh '<path>/bin/start.sh' notail".
                    // Passing false to addArgument stops commons-exec adding its own quotes, so
                    // runuser and the -c script each arrive as one argument, while shellQuote
                    // keeps the path one word for the login shell; a path of /opt/a b gives sh
                    // '/opt/a b/bin/start.sh' notail.
                    cl = new CommandLine("sudo").addArguments("runuser").addArguments("-l").addArgument(runuser, false).addArguments("-c").addArgument("sh " + shellQuote(FilenameUtils.separatorsToSystem(path + "/bin/start.sh")) + " notail", false);
                } else {
                    // Without the sudoer flag the script runs as the agent's own user with notail,
                    // and the runuser value has no effect.
                    cl = new CommandLine("sh").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/start.sh")).addArguments("notail");
                }

            } else {
                // Since an "app" request with no runuser has already thrown, this branch serves
                // every non-"app" type; only "web" with the sudoer flag gets sudo, and the script
                // runs without notail.
                if (os.toLowerCase().contains("win")) {
                    cl = new CommandLine("cmd").addArgument("/c").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/start.bat"));
                } else if ("web".equals(type) && "Y".equals(MonitoringRequest.getSudoerYn())) {    // MODE : web server start
                    cl = new CommandLine("sudo").addArguments("sh").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/start.sh"));
                } else {
                    cl = new CommandLine("sh").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/start.sh"));
                }
            }

            exitCode = executor.execute(cl);

            if (exitCode == 0) {
                message.setStatus(Status.success);
                message.setData("Server started.");

                /**
                 * monitoringYn에 따라 RMI Port 정보를 등록하거나 제거
                 */
                if ("app".equals(type) && !StringUtils.isEmpty(rmiPort)) {
                    // A missing or non-numeric webAppServerId or rmiPort throws
                    // NumberFormatException here, after the script has already run, so the reply
                    // turns to fail even though the start command exited 0.
                    Long wasId = Long.parseLong(webAppServerId);
                    Integer port = Integer.parseInt(rmiPort);

                    // With "Y" the port is added only if absent, so an existing mapping keeps its
                    // id: port 9010 held by 5 stays 5 when server 7 starts on it. Any other
                    // monitoringYn, including null, removes the port.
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
            // cl is passed as a log parameter and is null when the exception came before a command
            // was built, as with the runuser check.
            logger.error("Unhandled exception occurred while server start. Command : {}", cl, e);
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
     * Runs the shutdown script with the same command choices as start minus notail, and on success
     * drops the server's RMI port from the shared map whatever monitoringYn says. Unlike start, an
     * "app" request without runuser is not rejected; it falls through to the general branch.
     */
    public WasupMessage serverShutdown(String uuid, Map<String, String> data) {
        logger.debug("[CMD_SERVER_SHUTDOWN] Message received - uuid : [{}], data : [{}]", uuid, data);

        String path = data.get("path");
        String type = data.get("type");
        String runuser = data.get("runuser");
        String rmiPort = data.get("rmiPort");
        String os = data.get("os");

        // Falls back to the system's os.name when no OS is given.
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
            // Convert ~ to User Home.
            path = path.replaceAll("~", System.getProperty("user.home"));

            if (!StringUtils.isEmpty(runuser) && "app".equals(type)) {
                if (os.toLowerCase().contains("win")) {
                    cl = new CommandLine("cmd").addArgument("/c").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/shutdown.bat"));
                } else if (os.toLowerCase().contains("mac")) {
                    cl = new CommandLine("sh").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/shutdown.sh"));
                } else if ("Y".equals(MonitoringRequest.getSudoerYn())) {
                    // Same sudo runuser form as start, without notail: the -c string is sh
                    // '<path>/bin/shutdown.sh', passed by commons-exec as one unquoted argument.
                    cl = new CommandLine("sudo").addArguments("runuser").addArguments("-l").addArgument(runuser, false).addArguments("-c").addArgument("sh " + shellQuote(FilenameUtils.separatorsToSystem(path + "/bin/shutdown.sh")), false);
                } else {
                    cl = new CommandLine("sh").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/shutdown.sh"));
                }
            } else {
                if (os.toLowerCase().contains("win")) {
                    cl = new CommandLine("cmd").addArgument("/c").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/shutdown.bat"));
                } else if ("web".equals(type) && "Y".equals(MonitoringRequest.getSudoerYn())) {    // MODE : web server shutdown
                    cl = new CommandLine("sudo").addArguments("sh").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/shutdown.sh"));
                } else {
                    cl = new CommandLine("sh").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/shutdown.sh"));
                }
            }

            exitCode = executor.execute(cl);

            if (exitCode == 0) {
                message.setStatus(Status.success);
                message.setData("Server shutdown.");

                /** 모니터링 포함된 상태에서 Shutdown 하는 경우의 처리 */
                if ("app".equals(type) && !StringUtils.isEmpty(rmiPort)) {
                    // The port is removed only after a zero exit, so a failed shutdown leaves the
                    // mapping in place; a non-numeric rmiPort throws here and turns the reply to
                    // fail after the script has run.
                    Integer port = Integer.parseInt(rmiPort);

                    if (MonitoringRequest.getRmiPortMap().get(port) != null) {
                        MonitoringRequest.getRmiPortMap().remove(port);
                    }
                }
            } else {
                message.setStatus(Status.fail);
                message.setData("Server shutdown failed.");
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while server shutdown. Command : {}", cl, e);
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
     * Runs the kill script with the same command choices and RMI port cleanup as shutdown; only
     * the script name and reply texts differ.
     */
    public WasupMessage serverKill(String uuid, Map<String, String> data) {
        logger.debug("[CMD_SERVER_KILL] Message received - uuid : [{}], data : [{}]", uuid, data);

        String path = data.get("path");
        String type = data.get("type");
        String runuser = data.get("runuser");
        String rmiPort = data.get("rmiPort");
        String os = data.get("os");

        // Falls back to the system's os.name when no OS is given.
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
            // Convert ~ to User Home.
            path = path.replaceAll("~", System.getProperty("user.home"));

            if (!StringUtils.isEmpty(runuser) && "app".equals(type)) {
                if (os.toLowerCase().contains("win")) {
                    cl = new CommandLine("cmd").addArgument("/c").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/kill.bat"));
                } else if (os.toLowerCase().contains("mac")) {
                    cl = new CommandLine("sh").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/kill.sh"));
                } else if ("Y".equals(MonitoringRequest.getSudoerYn())) {
                    // sudo runuser -l <runuser> -c "sh '<path>/bin/kill.sh'", with shellQuote
                    // doing the shell quoting and commons-exec's own quoting turned off.
                    cl = new CommandLine("sudo").addArguments("runuser").addArguments("-l").addArgument(runuser, false).addArguments("-c").addArgument("sh " + shellQuote(FilenameUtils.separatorsToSystem(path + "/bin/kill.sh")), false);
                } else {
                    cl = new CommandLine("sh").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/kill.sh"));
                }
            } else {
                if (os.toLowerCase().contains("win")) {
                    cl = new CommandLine("cmd").addArgument("/c").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/kill.bat"));
                } else if ("web".equals(type) && "Y".equals(MonitoringRequest.getSudoerYn())) {    // MODE : web server kill
                    cl = new CommandLine("sudo").addArguments("sh").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/kill.sh"));
                } else {
                    cl = new CommandLine("sh").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/kill.sh"));
                }
            }

            exitCode = executor.execute(cl);

            if (exitCode == 0) {
                message.setStatus(Status.success);
                message.setData("Server killed.");

                /** 모니터링 포함된 상태에서 Kill 하는 경우의 처리 */
                if ("app".equals(type) && !StringUtils.isEmpty(rmiPort)) {
                    // Same removal rule as shutdown: only on a zero exit, only for "app" with an
                    // rmiPort, regardless of monitoringYn.
                    Integer port = Integer.parseInt(rmiPort);

                    if (MonitoringRequest.getRmiPortMap().get(port) != null) {
                        MonitoringRequest.getRmiPortMap().remove(port);
                    }
                }
            } else {
                message.setStatus(Status.fail);
                message.setData("Server kill failed.");
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while server kill. Command : {}", cl, e);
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
     * Runs the reload script with no runuser or notail handling and no RMI port change: Windows
     * runs reload.bat through cmd /c, a "web" server with the sudoer flag runs sudo sh, and
     * everything else runs plain sh.
     */
    public WasupMessage serverReload(String uuid, Map<String, String> data) {
        logger.debug("[CMD_SERVER_RELOAD] Message received - uuid : [{}], data : [{}]", uuid, data);

        String path = data.get("path");
        String type = data.get("type");
        String os = data.get("os");

        // Falls back to the system's os.name when no OS is given.
        if (StringUtils.isEmpty(os)) {
            os = System.getProperty("os.name");
        }

        ByteArrayOutputStream baos = null;
        DefaultExecutor executor = new DefaultExecutor();

        baos = new ByteArrayOutputStream();
        PumpStreamHandler streamHandler = new PumpStreamHandler(baos);
        executor.setStreamHandler(streamHandler);

        int exitCode = 0;
        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);
        CommandLine cl = null;

        try {
            // Convert ~ to User Home.
            path = path.replaceAll("~", System.getProperty("user.home"));

            if (os.toLowerCase().contains("win")) {
                cl = new CommandLine("cmd").addArgument("/c").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/reload.bat"));
            } else if ("web".equals(type) && "Y".equals(MonitoringRequest.getSudoerYn())) {    // MODE : web server reload
                cl = new CommandLine("sudo").addArguments("sh").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/reload.sh"));
            } else {
                cl = new CommandLine("sh").addArguments(FilenameUtils.separatorsToSystem(path + "/bin/reload.sh"));
            }

            exitCode = executor.execute(cl);

            if (exitCode == 0) {
                message.setStatus(Status.success);
                message.setData("Server reloaded.");
            } else {
                message.setStatus(Status.fail);
                message.setData("Server reload failed.");
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while server reload. Command : {}", cl, e);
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
     * Applies clustering settings for one server, chosen by typeCode, and replies with a map from
     * a config file path to its new contents. Code 461 edits a web application server's env.sh and
     * dolly.properties, code 361 edits a session server's dolly.properties, and any other code
     * writes nothing and replies success with null data.
     */
    public WasupMessage sessionClustering(String uuid, Map<String, Object> data) {
        logger.debug("[CMD_SESSION_CLUSTERING] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            String webAppServerPath = (String) data.get("webAppServerPath");
            String sessionServerPath = (String) data.get("sessionServerPath");
            String serverList = (String) data.get("afterServerList");
            // A missing typeCode unboxes null and throws NullPointerException, and a value that is
            // not an Integer throws ClassCastException; both become a fail reply through the
            // catch.
            int typeCode = (Integer) data.get("typeCode");
            HashMap<String, String> configFileMap = null;
            String fileName = null;

            if (StringUtils.isEmpty(typeCode)) {
                throw new WasupException("type code must not be null.");
            }

            if (typeCode == 461) {
                if (StringUtils.isEmpty(webAppServerPath)) {
                    throw new WasupException("web application server install path must not be null.");
                }

                // Convert ~ to User Home.
                webAppServerPath = webAppServerPath.replaceAll("~", System.getProperty("user.home"));

                // setWasupConfig always rewrites both files; its result only decides whether
                // env.sh is read back for the reply, and when it is false the reply is success
                // with null data.
                boolean configChanged = setWasupConfig(webAppServerPath, serverList);

                if (configChanged) {

                    // 다시 설정 정보를 읽어와서 설정을 내려줌
                    fileName = FilenameUtils.separatorsToSystem(webAppServerPath + "/bin/env.sh");
                    configFileMap = new HashMap<>();
                    // The file is read back from disk after writing, through sudo cat when the
                    // flag is set, so the reply shows what was stored.
                    configFileMap.put(fileName, readConfig(fileName));
                }
            } else if (typeCode == 361) {
                if (StringUtils.isEmpty(sessionServerPath)) {
                    throw new WasupException("session server install path must not be null.");
                }

                // Convert ~ to User Home.
                sessionServerPath = sessionServerPath.replaceAll("~", System.getProperty("user.home"));
                // Unlike the 461 branch, dolly.properties is always read back and returned, as
                // setDollyConfig reports no change flag.
                setDollyConfig(sessionServerPath, serverList);

                fileName = FilenameUtils.separatorsToSystem(sessionServerPath + "/conf/dolly.properties");
                configFileMap = new HashMap<>();
                configFileMap.put(fileName, readConfig(fileName));
            }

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
     * Reports a file's absolute path and detected type, and its contents only when
     * FileCheckUtil.isText returns FileType.TEXT; other types still succeed with contents null.
     */
    public WasupMessage readConfig(String uuid, Map<String, Object> data) {
        logger.debug("[CMD_READ_CONFIG_FILE] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            String fileName = (String) data.get("fileName");

            if (StringUtils.isEmpty(fileName)) {
                throw new WasupException("fileName must not be null.");
            }

            // The name is only converted to the system's separators; no tilde expansion happens
            // here, unlike saveConfigFile.
            File file = new File(FilenameUtils.separatorsToSystem(fileName));

            FileType fileType = FileCheckUtil.isText(file);
            String contents = null;

            if (FileType.TEXT.equals(fileType)) {
                contents = readConfig(file.getAbsolutePath());
            }

            // LinkedHashMap keeps the keys in insertion order: filePath, fileType, contents.
            Map<String, Object> result = new LinkedHashMap<>();

            result.put("filePath", file.getAbsolutePath());
            result.put("fileType", fileType);
            result.put("contents", contents);

            message.setStatus(Status.success);
            message.setData(result);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while read config file.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
        }

        return message;
    }

    /**
     * Reads several files in one request and returns those entries of configFileList that are
     * text, each with a contents key added.
     */
    public WasupMessage readConfigFiles(String uuid, Map<String, Object> data) {
        logger.debug("[CMD_HOST_READ_CONFIG_FILES] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            List<Map<String, Object>> configFileList = new ArrayList<>();

            // Each file goes back as it came, with its contents; a missing or non-text file is left out.
            for (Map<String, Object> configFile : (List<Map<String, Object>>) data.get("configFileList")) {
                // The filePath key is required: a missing one yields a null path, and new
                // File(null) throws NullPointerException.
                File file = new File(FilenameUtils.separatorsToSystem((String) configFile.get("filePath")));

                if (FileType.TEXT.equals(FileCheckUtil.isText(file))) {
                    configFile.put("contents", readConfig(file.getAbsolutePath()));
                    configFileList.add(configFile);
                }
            }

            message.setStatus(Status.success);
            message.setData(configFileList);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while read config files.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
        }

        return message;
    }

    /**
     * Writes contents to filePath after creating its parent directory, and echoes the contents
     * back as the data.
     */
    public WasupMessage saveConfigFile(String uuid, Map<String, String> data) {
        logger.debug("[CMD_SAVE_CONFIG_FILE] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            String fileName = data.get("fileName");
            String filePath = data.get("filePath");
            String contents = data.get("contents");

            // fileName must be non-empty, but only filePath decides where the file is written.
            if (StringUtils.isEmpty(fileName)) {
                throw new WasupException("fileName must not be null.");
            }

            if (StringUtils.isEmpty(filePath)) {
                throw new WasupException("filePath must not be null.");
            }

            // Convert ~ to User Home.
            filePath = filePath.replaceAll("~", System.getProperty("user.home"));

            File file = new File(filePath);

            // The parent is created first, with mkdir -p (through sudo when flagged), so the copy
            // in writeConfig has a directory to land in; mkdir -p also succeeds when the directory
            // already exists.
            createDirectory(file.getParent());
            writeConfig(filePath, contents);

            // Return할 때는 File Path는 Return하지 않는다.
            message.setStatus(Status.success);
            message.setData(contents);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while save config file.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
        }

        return message;
    }

    /**
     * Deletes the file at filePath after tilde expansion; a success reply carries no data, and a
     * missing file is not an error because deleteConfig uses rm -f or checks existence first.
     */
    public WasupMessage deleteConfigFile(String uuid, Map<String, String> data) {
        logger.debug("[CMD_DELETE_CONFIG_FILE] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        try {
            String filePath = data.get("filePath");

            if (StringUtils.isEmpty(filePath)) {
                throw new WasupException("filePath must not be null.");
            }

            // Convert ~ to User Home.
            filePath = filePath.replaceAll("~", System.getProperty("user.home"));
            deleteConfig(filePath);

            message.setStatus(Status.success);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while delete config file.", e);
            message.setStatus(Status.fail);
            message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
        }

        return message;
    }

    /**
     * Makes sure a target directory either does not exist, in which case it is created and handed
     * to the agent's user, or exists and is empty, in which case only the ownership change runs. A
     * path that is a file or a non-empty directory gives a fail reply; success data is true.
     */
    public WasupMessage checkDirectory(String uuid, Map<String, String> data) {
        logger.debug("[CMD_DIRECTORY_PERMISSION] Message received - uuid : [{}], data : [{}]", uuid, data);

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);

        File file = null;

        try {
            String directory = data.get("directory");

            if (StringUtils.isEmpty(directory)) {
                throw new WasupException("directory must not be null.");
            }

            file = new File(directory);

            // Example: /opt/app holding one file fails as not empty, while an empty /opt/app goes
            // straight to changeOwnerAndGroup.
            if (file.exists()) {
                if (file.isFile()) {
                    throw new Exception(file.getAbsolutePath() + " is already exists and it is a file.");
                } else if (file.list().length > 0) {
                    throw new Exception(file.getAbsolutePath() + " is already exists and directory is not empty.");
                } else {
                    changeOwnerAndGroup(directory, System.getProperty("user.name"));
                }
            } else {
                ByteArrayOutputStream baos = null;
                CommandLine cl = null;
                // This branch reads the local os.name, not a value from the request.
                String os = System.getProperty("os.name").toLowerCase();
                String homeDir = System.getProperty("user.home");

                if (!os.contains("win")) {
                    DefaultExecutor executor = new DefaultExecutor();

                    baos = new ByteArrayOutputStream();
                    PumpStreamHandler streamHandler = new PumpStreamHandler(baos);
                    executor.setStreamHandler(streamHandler);

                    // sudo is used only for paths outside the agent's home: with home /home/agent,
                    // /opt/x gets sudo mkdir when flagged, while /home/agent/x always uses plain
                    // mkdir. The test is a plain string prefix.
                    if (!directory.startsWith(homeDir) && "Y".equals(MonitoringRequest.getSudoerYn())) {
                        // addArguments splits "mkdir -p <dir>" on spaces, so sudo receives mkdir,
                        // -p and the directory as separate arguments.
                        cl = new CommandLine("sudo").addArguments("mkdir -p " + directory);
                    } else {
                        cl = new CommandLine("mkdir").addArguments("-p " + directory);
                    }

                    int exitCode = executor.execute(cl);

                    if (exitCode != 0) {
                        throw new Exception(file.getAbsolutePath() + " can't make a directory. Please check a permission.");
                    }

                    // changeOwnerAndGroup acts only when the sudoer flag is "Y", so without it the
                    // new directory keeps the owner mkdir gave it.
                    changeOwnerAndGroup(directory, System.getProperty("user.name"));
                }
            }

            message.setStatus(Status.success);
            message.setData(true);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while check directory.", e);
            message.setStatus(Status.fail);

            // file was assigned before any command ran, so it is set whenever an ExecuteException
            // arrives here.
            if (e instanceof ExecuteException) {
                message.setData(file.getAbsolutePath() + " can't make a directory. Please check a permission.");
            } else {
                message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
            }
        }

        return message;
    }

    /**
     * With the sudoer flag "Y" on a non-Windows host, looks up the user's primary group with id -g
     * -n and runs sudo chown -Rf user:group over the path; with any other flag or on Windows it
     * returns without doing anything. Failures to run a command become WasupException.
     */
    public void changeOwnerAndGroup(String filePath, String user) throws WasupException {
        if ("Y".equals(MonitoringRequest.getSudoerYn())) {
            ByteArrayOutputStream baos = null;
            int exitCode = 0;
            CommandLine cl = null;

            try {
                String os = System.getProperty("os.name").toLowerCase();

                if (!os.contains("win")) {
                    DefaultExecutor executor = new DefaultExecutor();

                    baos = new ByteArrayOutputStream();
                    PumpStreamHandler streamHandler = new PumpStreamHandler(baos);
                    executor.setStreamHandler(streamHandler);

                    // The same executor and buffer serve both commands, so the group must be taken
                    // from the buffer before chown runs and appends its own output.
                    cl = new CommandLine("id").addArguments("-g -n " + user);
                    exitCode = executor.execute(cl);

                    // The group starts as the user name and is replaced by id's output with CR and
                    // LF removed, so "staff\n" becomes "staff".
                    String group = user;

                    if (exitCode == 0) {
                        group = baos.toString().replaceAll("\\n", "").replaceAll("\\r", "");
                    }

                    // -R applies the new owner to everything under the path and -f suppresses most
                    // error messages; user:group goes in as one argument.
                    cl = new CommandLine("sudo").addArguments("chown").addArguments("-Rf").addArgument(user + ":" + group).addArguments(filePath);

                    exitCode = executor.execute(cl);

                    // A non-zero chown exit that does not raise an exception is only logged, so
                    // the caller still sees success.
                    if (exitCode != 0) {
                        logger.warn("Unable to change [" + filePath + "]'s owner to [" + user + "].");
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
     * Wraps the value in single quotes and turns each embedded ' into '\'' (close, escaped quote,
     * reopen), so sh reads it back as one word; a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Switches the agent line in env.sh on or off depending on whether a server list is given,
     * writes that list or a fixed local default into the infinispan.client.hotrod.server_list key
     * of dolly.properties, and writes both files back. Returns true when the env.sh line changes
     * state.
     */
    private boolean setWasupConfig(String installPath, String hotrodServerList) throws WasupException {
        boolean configChanged = false;
        String envStr = readConfig(installPath + "/bin/env.sh");
        String dollyStr = readConfig(installPath + "/conf/dolly.properties");

        // Matches a commented-out export line ending in core-1.0.0-SNAPSHOT.jar; find() below
        // tells whether the agent line is currently disabled.
        Pattern pattern = Pattern.compile(".*#export.*core-1.0.0-SNAPSHOT.jar");
        Matcher matcher = pattern.matcher(envStr);

        // Example: with a non-empty list and a commented line present, the line is enabled and the
        // result is true; if it was already active the result stays false. With an empty list the
        // result is true only when no commented line exists, as the line is then being disabled.
        if (!StringUtils.isEmpty(hotrodServerList)) {
            if (matcher.find()) {
                configChanged = true;
            }

            // In the replacement, \\$ yields a literal $, so the written line keeps $JAVA_OPTS and
            // $CATALINA_HOME for the shell to expand later.
            envStr = envStr.replaceAll("[(#export)|(export)].+(core-1.0.0-SNAPSHOT.jar\")", "export JAVA_OPTS=\"\\$JAVA_OPTS -javaagent:\\$CATALINA_HOME/dolly/core-1.0.0-SNAPSHOT.jar\"");
            // Two passes leave exactly one copy of the list: "server_list=a:1" becomes
            // "server_list=b:2a:1" after the first pass and "server_list=b:2" after the second,
            // while an empty "server_list=" is filled by the first and left as is by the second.
            dollyStr = dollyStr.replaceAll("infinispan.client.hotrod.server_list=", "infinispan.client.hotrod.server_list=" + hotrodServerList);
            dollyStr = dollyStr.replaceAll("infinispan.client.hotrod.server_list=.+", "infinispan.client.hotrod.server_list=" + hotrodServerList);
        } else {
            if (!matcher.find()) {
                configChanged = true;
            }

            // The same replacement writes the line with a leading # so the agent option is
            // disabled.
            envStr = envStr.replaceAll("[(#export)|(export)].+(core-1.0.0-SNAPSHOT.jar\")", "#export JAVA_OPTS=\"\\$JAVA_OPTS -javaagent:\\$CATALINA_HOME/dolly/core-1.0.0-SNAPSHOT.jar\"");
            dollyStr = dollyStr.replaceAll("infinispan.client.hotrod.server_list=", "infinispan.client.hotrod.server_list=127.0.0.1:11222;");
            dollyStr = dollyStr.replaceAll("infinispan.client.hotrod.server_list=.+", "infinispan.client.hotrod.server_list=127.0.0.1:11222;");
        }

        // Both files are written even when nothing changed, each through writeConfig's temp file
        // and cp on non-Windows hosts.
        writeConfig(installPath + "/bin/env.sh", envStr);
        writeConfig(installPath + "/conf/dolly.properties", dollyStr);

        return configChanged;
    }

    /**
     * Points dolly.hotrod.host and dolly.jgroups.tcp.bind.address at
     * MonitoringRequest.getIpAddress(), sets dolly.jgroups.tcp.initial.hosts to the given list or
     * clears it, and writes dolly.properties back. Each key uses the same two-pass replace as
     * setWasupConfig so its value ends up set exactly once.
     */
    private void setDollyConfig(String installPath, String jgroupsServerList) throws WasupException {
        String dollyStr = readConfig(installPath + "/conf/dolly.properties");

        dollyStr = dollyStr.replaceAll("dolly.hotrod.host=", "dolly.hotrod.host=" + MonitoringRequest.getIpAddress());
        dollyStr = dollyStr.replaceAll("dolly.hotrod.host=.+", "dolly.hotrod.host=" + MonitoringRequest.getIpAddress());
        dollyStr = dollyStr.replaceAll("dolly.jgroups.tcp.bind.address=", "dolly.jgroups.tcp.bind.address=" + MonitoringRequest.getIpAddress());
        dollyStr = dollyStr.replaceAll("dolly.jgroups.tcp.bind.address=.+", "dolly.jgroups.tcp.bind.address=" + MonitoringRequest.getIpAddress());

        if (!StringUtils.isEmpty(jgroupsServerList)) {
            dollyStr = dollyStr.replaceAll("dolly.jgroups.tcp.initial.hosts=", "dolly.jgroups.tcp.initial.hosts=" + jgroupsServerList);
            dollyStr = dollyStr.replaceAll("dolly.jgroups.tcp.initial.hosts=.+", "dolly.jgroups.tcp.initial.hosts=" + jgroupsServerList);
        } else {
            // With no list the first pass changes nothing and the second strips any value, so
            // "dolly.jgroups.tcp.initial.hosts=a:1" becomes "dolly.jgroups.tcp.initial.hosts=".
            dollyStr = dollyStr.replaceAll("dolly.jgroups.tcp.initial.hosts=", "dolly.jgroups.tcp.initial.hosts=");
            dollyStr = dollyStr.replaceAll("dolly.jgroups.tcp.initial.hosts=.+", "dolly.jgroups.tcp.initial.hosts=");
        }

        writeConfig(installPath + "/conf/dolly.properties", dollyStr);
    }

    /**
     * Creates the directory and any missing parents: mkdir -p, through sudo when the flag is "Y",
     * on non-Windows hosts, and File.mkdirs on Windows. Non-zero exits and execution errors become
     * WasupException.
     */
    public void createDirectory(String directory) throws WasupException {
        ByteArrayOutputStream baos = null;
        int exitCode = 0;
        CommandLine cl = null;

        try {
            String os = System.getProperty("os.name").toLowerCase();

            if (!os.contains("win")) {
                DefaultExecutor executor = new DefaultExecutor();

                baos = new ByteArrayOutputStream();
                PumpStreamHandler streamHandler = new PumpStreamHandler(baos);
                executor.setStreamHandler(streamHandler);

                if ("Y".equals(MonitoringRequest.getSudoerYn())) {
                    cl = new CommandLine("sudo").addArguments("mkdir").addArguments("-p").addArguments(directory);
                } else {
                    cl = new CommandLine("mkdir").addArguments("-p").addArguments(directory);
                }

                exitCode = executor.execute(cl);

                if (exitCode != 0) {
                    throw new Exception("Unable to create a directory [" + directory + "].");
                }
            } else {
                File file = new File(directory);

                if (!file.exists()) {
                    file.mkdirs();
                }
            }
        } catch (Exception e) {
            // Command failures are rethrown with the command text and others wrap the original
            // exception; callers such as saveConfigFile catch it and reply fail.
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
     * Removes a directory tree with rm -rf, through sudo when flagged, or with
     * FileUtils.deleteDirectory on Windows; errors become WasupException as in createDirectory.
     */
    public void deleteDirectory(String directory) throws WasupException {
        ByteArrayOutputStream baos = null;
        int exitCode = 0;
        CommandLine cl = null;

        try {
            String os = System.getProperty("os.name").toLowerCase();

            if (!os.contains("win")) {
                // The guard is an exact string comparison against "/" and runs before any command
                // is built.
                if ("/".equals(directory)) {
                    throw new Exception("[/] directory can not delete.");
                }

                DefaultExecutor executor = new DefaultExecutor();

                baos = new ByteArrayOutputStream();
                PumpStreamHandler streamHandler = new PumpStreamHandler(baos);
                executor.setStreamHandler(streamHandler);

                if ("Y".equals(MonitoringRequest.getSudoerYn())) {
                    cl = new CommandLine("sudo").addArguments("rm").addArguments("-rf").addArguments(directory);
                } else {
                    cl = new CommandLine("rm").addArguments("-rf").addArguments(directory);
                }

                exitCode = executor.execute(cl);

                if (exitCode != 0) {
                    throw new Exception("Unable to delete a directory [" + directory + "].");
                }
            } else {
                FileUtils.deleteDirectory(new File(directory));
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
     * Returns a file's full text: on Windows it is read directly as UTF-8, elsewhere it is the
     * captured output of cat, run through sudo when the flag is "Y". A non-zero exit or execution
     * error becomes WasupException instead of a result.
     */
    public String readConfig(String fileName) throws WasupException {
        ByteArrayOutputStream baos = null;
        int exitCode = 0;
        CommandLine cl = null;
        String config = null;

        try {
            String os = System.getProperty("os.name").toLowerCase();

            if (os.contains("win")) {
                config = IOUtils.toString(new File(FilenameUtils.separatorsToSystem(fileName)).toURI(), "UTF-8");
            } else {
                DefaultExecutor executor = new DefaultExecutor();

                baos = new ByteArrayOutputStream();
                PumpStreamHandler streamHandler = new PumpStreamHandler(baos);
                executor.setStreamHandler(streamHandler);

                if ("Y".equals(MonitoringRequest.getSudoerYn())) {
                    cl = new CommandLine("sudo").addArguments("cat").addArguments(fileName);
                } else {
                    cl = new CommandLine("cat").addArguments(fileName);
                }

                exitCode = executor.execute(cl);

                if (exitCode != 0) {
                    throw new Exception("Unable to load a config file [" + fileName + "].");
                }

                // ByteArrayOutputStream.toString() decodes with the platform default charset,
                // whereas the Windows branch names UTF-8.
                config = baos.toString();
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

        return config;
    }

    /**
     * Replaces a file's contents. On Windows it writes straight to the target as UTF-8; elsewhere
     * it writes a temp file first, copies it over the target with cp, through sudo when flagged,
     * then removes the temp file.
     */
    public void writeConfig(String fileName, String contents) throws WasupException {
        ByteArrayOutputStream baos = null;
        int exitCode = 0;
        CommandLine cl = null;
        File tempFile = null;

        try {
            String os = System.getProperty("os.name").toLowerCase();

            // Windows OS는 바로 Write.
            if (os.contains("win")) {
                try (FileOutputStream out = new FileOutputStream(FilenameUtils.separatorsToSystem(fileName))) {
                    IOUtils.write(contents, out, "UTF-8");
                }
            } else {
                // The temp file is named wasup_*.tmp in the JVM's temp directory and is created by
                // the agent process, so it belongs to the agent's user.
                tempFile = File.createTempFile("wasup_", ".tmp", FileUtils.getTempDirectory());

                IOUtils.write(contents, new FileOutputStream(tempFile), "UTF-8");

                DefaultExecutor executor = new DefaultExecutor();

                baos = new ByteArrayOutputStream();
                PumpStreamHandler streamHandler = new PumpStreamHandler(baos);
                executor.setStreamHandler(streamHandler);

                if ("Y".equals(MonitoringRequest.getSudoerYn())) {
                    cl = new CommandLine("sudo").addArguments("cp").addArguments(tempFile.getAbsolutePath()).addArguments(fileName);
                } else {
                    cl = new CommandLine("cp").addArguments(tempFile.getAbsolutePath()).addArguments(fileName);
                }

                exitCode = executor.execute(cl);

                if (exitCode != 0) {
                    throw new Exception("Unable to write a config file [" + fileName + "].");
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

            // The temp file is removed on every path, through deleteConfig, so this runs rm -f as
            // well, with sudo when flagged.
            if (tempFile != null) {
                deleteConfig(tempFile.getAbsolutePath());
            }
        }
    }

    /**
     * Deletes a single file; a missing file is not an error, since the Windows branch checks
     * existence first and rm -f exits 0 for a missing path.
     */
    public void deleteConfig(String fileName) throws WasupException {
        ByteArrayOutputStream baos = null;
        int exitCode = 0;
        CommandLine cl = null;

        try {
            String os = System.getProperty("os.name").toLowerCase();

            if (os.contains("win")) {
                File file = new File(fileName);

                if (file.exists()) {
                    FileUtils.forceDelete(file);
                }
            } else {
                DefaultExecutor executor = new DefaultExecutor();

                baos = new ByteArrayOutputStream();
                PumpStreamHandler streamHandler = new PumpStreamHandler(baos);
                executor.setStreamHandler(streamHandler);

                if ("Y".equals(MonitoringRequest.getSudoerYn())) {
                    cl = new CommandLine("sudo").addArguments("rm").addArguments("-f").addArguments(fileName);
                } else {
                    cl = new CommandLine("rm").addArguments("-f").addArguments(fileName);
                }

                exitCode = executor.execute(cl);

                if (exitCode != 0) {
                    throw new Exception("Unable to delete a config file [" + fileName + "].");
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
     * Checks every server in serverList one after another and replies with one entry per server,
     * copying its id, name, type and host fields and setting its status to the script output or
     * "Unknown". The reply status is set to success up front, so one server's failure shows only
     * in its own entry.
     */
    public WasupMessage checkStatusAll(String uuid, Map<String, Object> data) {
        List<ServerStatusAllDto> serverList = JsonUtil.convertValue(data.get("serverList"), new TypeReference<List<ServerStatusAllDto>>() {});
        List<ServerStatusAllDto> serverStatusAllDtoList = new ArrayList<>();

        WasupMessage message = new WasupMessage(16);
        message.setMessage(uuid);
        message.setStatus(Status.success);

        for (ServerStatusAllDto server : serverList) {
            // Every type alike: WAS, WS, SS, APM, and the Atlassian products under their own types.
            ServerStatusAllDto serverStatusAllDto = new ServerStatusAllDto();

            serverStatusAllDto.setServerId(server.getServerId());
            serverStatusAllDto.setServerName(server.getServerName());
            serverStatusAllDto.setType(server.getType());
            // Runs synchronously, so the call takes as long as all the status scripts together.
            serverStatusAllDto.setStatus(executeServerStatusAllCommandLine(server.getPath()));
            serverStatusAllDto.setHostId(server.getHostId());
            serverStatusAllDto.setHostName(server.getHostName());

            serverStatusAllDtoList.add(serverStatusAllDto);
        }

        message.setData(serverStatusAllDtoList);

        return message;
    }

    /**
     * Gives one server's status as text: the script output with CR and LF removed on a zero exit,
     * otherwise "Unknown", and it never throws for command failures. It reads the local os.name,
     * not a request value.
     */
    private String executeServerStatusAllCommandLine(String path) {
        String os = System.getProperty("os.name");

        // /bin is appended before tilde expansion, so "~/srv" becomes
        // "<user.home>/srv/bin/status.sh" on non-Windows hosts.
        path = path + "/bin";

        ByteArrayOutputStream baos = null;
        DefaultExecutor executor = new DefaultExecutor();

        baos = new ByteArrayOutputStream();
        PumpStreamHandler streamHandler = new PumpStreamHandler(baos);
        executor.setStreamHandler(streamHandler);

        int exitCode = 0;
        String result = "Unknown";
        String command = null;
        CommandLine cl = null;

        try {
            if (os.toLowerCase().contains("win")) {
                command = path + "/status.bat";

                // Convert ~ to User Home.
                command = command.replaceAll("~", System.getProperty("user.home"));

                // On Windows the .bat is the executable itself, as in checkStatus.
                cl = new CommandLine(command);
            } else {
                command = path + "/status.sh";

                // Convert ~ to User Home.
                command = command.replaceAll("~", System.getProperty("user.home"));

                cl = new CommandLine("sh").addArguments(command);
            }

            exitCode = executor.execute(cl);

            if (exitCode == 0) {
                result = baos.toString().replaceAll("\\n", "").replaceAll("\\r", "");
            } else {
                result = "Unknown";
            }
        } catch (Exception e) {
            // An exception leaves result at its initial "Unknown"; the failure is only logged.
            logger.error("Unhandled exception occurred while check server status.", e);
            if (e instanceof ExecuteException) {
                logger.error("Command execution failed. Command : [" + cl.toString() + "]", e);
            } else {
                logger.error(e.getClass().getCanonicalName() + ": " + e.getMessage());
            }
        } finally {
            IOUtils.closeQuietly(baos);
        }

        return result;
    }
}
