/*
 * Routes a named command from the server to the service that carries it out, and returns that
 * service's WasupMessage reply. Most names pass the raw message and the parsed JSON map straight
 * to one of six injected services. A few names are handled here instead: host monitoring flags are
 * written into MonitoringRequest's static settings, and the agent lifecycle commands run shell
 * scripts or start a second JVM. AGENT_STOP and AGENT_TERMINATE end this process through
 * System.exit after their helper returns. Unknown names produce a fail reply instead of an
 * exception.
 */
package com.cynotor.wasup.agent.handler;

import com.cynotor.wasup.agent.monitor.MonitoringRequest;
import com.cynotor.wasup.agent.service.AppServerService;
import com.cynotor.wasup.agent.service.AtlassianServerService;
import com.cynotor.wasup.agent.service.CommonServerService;
import com.cynotor.wasup.agent.service.ScouterServerService;
import com.cynotor.wasup.agent.service.SessionServerService;
import com.cynotor.wasup.agent.service.WebServerService;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommandHandler {
	private static final Logger logger = LogManager.getLogger(CommandHandler.class);

	@Autowired
	private CommonServerService commonServerService;

	@Autowired
	private AppServerService appServerService;

	@Autowired
	private WebServerService webServerService;

	@Autowired
	private SessionServerService sessionServerService;

	@Autowired
	private ScouterServerService scouterServerService;

	@Autowired
	private AtlassianServerService atlassianServerService;

	/**
	 * Dispatches one protocol name to its service with jsonMap cast to a raw Map. The result is
	 * null for the instance and Atlassian INSTALL/UPDATE commands, CHANGE_HOST_MONITORING,
	 * AGENT_RESTART and AGENT_REINSTALL, so callers must accept null. A null protocol throws
	 * NullPointerException from the String switch.
	 */
	public WasupMessage parseCommand(String protocol, String message, Map<?, ?> jsonMap) {
		// Stays null for every case that does not assign it, so the caller gets null rather than a
		// reply object for those commands.
		WasupMessage result = null;

		// Matching is exact and case-sensitive, so a name such as server_start falls through to
		// the default fail reply.
		switch (protocol) {
			//////////////////////////////////////////////////////////////
			// COMMON
			/////////-/////////////////////////////////////////////////////
			case "READ_CONFIG_FILE" :
				result = commonServerService.readConfig(message, (Map) jsonMap);
				break;

			case "SAVE_CONFIG_FILE" :
				result = commonServerService.saveConfigFile(message, (Map) jsonMap);
				break;

			case "DELETE_CONFIG_FILE" :
				result = commonServerService.deleteConfigFile(message, (Map) jsonMap);
				break;

			case "HOST_READ_CONFIG_FILES" :
				result = commonServerService.readConfigFiles(message, (Map) jsonMap);
				break;

			case "DIRECTORY_PERMISSION" :
				result = commonServerService.checkDirectory(message, (Map) jsonMap);
				break;

			case "CHECK_SERVER_STATUS" :
				result = commonServerService.checkStatus(message, (Map) jsonMap);
				break;

			case "CHECK_SERVER_STATUS_ALL" :
				result = commonServerService.checkStatusAll(message, (Map) jsonMap);
				break;

			case "SERVER_START" :
				result = commonServerService.serverStart(message, (Map) jsonMap);
				break;

			case "SERVER_SHUTDOWN" :
				result = commonServerService.serverShutdown(message, (Map) jsonMap);
				break;

			case "SERVER_KILL" :
				result = commonServerService.serverKill(message, (Map) jsonMap);
				break;

			case "SERVER_RELOAD" :
				result = commonServerService.serverReload(message, (Map) jsonMap);
				break;

			case "SERVER_CLUSTERING" :
				result = commonServerService.sessionClustering(message, (Map) jsonMap);
				break;
			///////////////////////////////////////////////////////////////////////////////



			//////////////////////////////////////////////////////////////
			// WAS
			/////////-/////////////////////////////////////////////////////
			//WAS Engine(Tomcat) Install 명령 처리
			case "WAS_ENGINE_INSTALL" :
				result = appServerService.wasEngineInstall(message, (Map) jsonMap);
				break;

			case "WAS_ENGINE_REINSTALL" :
				result = appServerService.wasEngineReinstall(message, (Map) jsonMap);
				break;

			case "WAS_ENGINE_UNINSTALL" :
				result = appServerService.wasEngineUnInstall(message, (Map) jsonMap);
				break;

			//WAS Instance(Application Service) Install 명령 처리
			case "WAS_INSTANCE_INSTALL" :
				// This call is made only for its side effects, and anything it returns is dropped.
				appServerService.wasInstanceInstall(message, (Map) jsonMap);
				break;

			case "WAS_INSTANCE_UPDATE" :
				appServerService.wasInstanceUpdate(message, (Map) jsonMap);
				break;

			case "WAS_INSTANCE_DELETE" :
				result = appServerService.wasInstanceDelete(message, (Map) jsonMap);
				break;

			case "APPLICATION_CONFIG" :
				result = appServerService.applicationConfig(message, (Map) jsonMap);
				break;

			case "APPLICATION_DEPLOY" :
				result = appServerService.applicationDeploy(message, (Map) jsonMap);
				break;

			case "DATASOURCE_CONFIG" :
				result = appServerService.datasourceConfig(message, (Map) jsonMap);
				break;

			case "DATASOURCE_DEPLOY" :
				result = appServerService.datasourceDeploy(message, (Map) jsonMap);
				break;

			case "DATASOURCE_TEST" :
				result = appServerService.datasourceTest(message, (Map) jsonMap);
				break;
			//////////////////////////////////////////////////////////////



			//////////////////////////////////////////////////////////////
			// WEB ENGINE
			/////////-/////////////////////////////////////////////////////
			//LB Engine(Apache HTTPD) Install 명령 처리
			case "WS_ENGINE_INSTALL" :
				result = webServerService.wsEngineInstall(message, (Map) jsonMap);
				break;

			case "WS_ENGINE_REINSTALL" :
				result = webServerService.wsEngineReinstall(message, (Map) jsonMap);
				break;

			case "WS_ENGINE_UNINSTALL" :
				result = webServerService.wsEngineUnInstall(message, (Map) jsonMap);
				break;

			//LB Instance(Virtual Host) Install 명령 처리
			case "WS_INSTANCE_INSTALL" :
				webServerService.wsInstanceInstall(message, (Map) jsonMap);
				break;

			case "WS_INSTANCE_UPDATE" :
				webServerService.wsInstanceUpdate(message, (Map) jsonMap);
				break;

			case "WS_INSTANCE_DELETE" :
				result = webServerService.wsInstanceDelete(message, (Map) jsonMap);
				break;

			//Configuration Reloading 명령 처리
			case "WS_LB_CONFIG" :
				result = webServerService.webServerConfig(message, (Map) jsonMap);
				break;

			case "ACCESS_CONTROL_APPLY" :
				result = webServerService.accessControlApply(message, (Map) jsonMap);
				break;
			//////////////////////////////////////////////////////////////



			//////////////////////////////////////////////////////////////
			// SESSION SERVER
			/////////-/////////////////////////////////////////////////////
			//Session Server(TERRACOTTA) Install 명령 처리
			case "SS_ENGINE_INSTALL" :
				result = sessionServerService.ssEngineInstall(message, (Map) jsonMap);
				break;

			case "SS_ENGINE_REINSTALL" :
				result = sessionServerService.ssEngineReinstall(message, (Map) jsonMap);
				break;

			case "SS_ENGINE_UNINSTALL" :
				result = sessionServerService.ssEngineUnInstall(message, (Map) jsonMap);
				break;

			//Session Server(TERRACOTTA) Cluster Member Add 명령 처리
			case "SS_INSTANCE_INSTALL" :
				sessionServerService.ssInstanceInstall(message, (Map) jsonMap);
				break;

			case "SS_INSTANCE_UPDATE" :
				sessionServerService.ssInstanceUpdate(message, (Map) jsonMap);
				break;

			case "SS_INSTANCE_DELETE" :
				result = sessionServerService.ssInstanceDelete(message, (Map) jsonMap);
				break;

			//Configuration Reloading 명령 처리
			case "SESSION_CONFIG" :
				result = sessionServerService.sessionServerConfig(message, (Map) jsonMap);
				break;
			//////////////////////////////////////////////////////////////



			//////////////////////////////////////////////////////////////
			// APM ENGINE
			/////////-/////////////////////////////////////////////////////
			case "APM_ENGINE_INSTALL" :
				result = scouterServerService.apmEngineInstall(message, (Map) jsonMap);
				break;

			case "APM_ENGINE_UNINSTALL" :
				result = scouterServerService.apmEngineUninstall(message, (Map) jsonMap);
				break;

			case "APM_ENGINE_UPDATE" :
				result = scouterServerService.apmEngineUpdate(message, (Map) jsonMap);
				break;

			//////////////////////////////////////////////////////////////
			// ATLASSIAN
			/////////-/////////////////////////////////////////////////////
			case "ATLASSIAN_ENGINE_INSTALL" :
				atlassianServerService.atlassianEngineInstall(message, (Map) jsonMap);
				break;

			case "ATLASSIAN_ENGINE_UPDATE" :
				atlassianServerService.atlassianEngineUpdate(message, (Map) jsonMap);
				break;

			case "ATLASSIAN_ENGINE_UNINSTALL" :
				result = atlassianServerService.atlassianEngineUninstall(message, (Map) jsonMap);
				break;


			//////////////////////////////////////////////////////////////
			// Host System Monitoring
			///////////////-/////////////////////////////////////////////////////
			case "CHANGE_HOST_MONITORING" :
				// A missing key yields null, which matches neither Y nor N, so that setting keeps
				// its previous value. A non-String value throws ClassCastException. Example:
				// {"monitoringYn":"Y"} turns system monitoring on and leaves the sudoer flag
				// unchanged.
				String monitoringYn = (String) jsonMap.get("monitoringYn");
				String sudoerYn = (String) jsonMap.get("sudoerYn");
				if ("Y".equals(monitoringYn)) {
					MonitoringRequest.setSystemMonitoring(true);
				} else if ("N".equals(monitoringYn)) {
					MonitoringRequest.setSystemMonitoring(false);
				}

				if ("Y".equals(sudoerYn)) {
					// Only the exact strings Y and N are passed on, so a lowercase y or any other
					// value leaves the stored flag unchanged.
					MonitoringRequest.setSudoerYn("Y");
				} else if ("N".equals(sudoerYn)) {
					MonitoringRequest.setSudoerYn("N");
				}

				break;

			//////////////////////////////////////////////////////////////
			// Agent 자체 명령 처리
			///////////////-/////////////////////////////////////////////////////
			case "AGENT_RESTART" :
				// Returns right after the child JVM is started, so this process keeps serving
				// until the restart script acts on it.
				agentRestart();
				break;

			// Agent Restart 아님
			case "AGENT_STOP" :
				// agentStop waits for kill.sh and swallows any failure, and the exit below then
				// ends this JVM whatever the script did. No reply is returned, so the break is
				// never reached.
				agentStop();

				System.exit(0);

				break;

			case "AGENT_TERMINATE" :
				// Removes the agent's cron entry before exiting, so that entry no longer runs the
				// start script later.
				removeCrontab();

				System.exit(0);

				break;

			case "AGENT_REINSTALL" :
				agentReinstall();
				break;

			default :
				// Example: protocol FOO gives a fail reply whose data is "FOO is not yet defined."
				// and whose message echoes the request.
				result = new WasupMessage(16);
				result.setStatus(Status.fail);
				result.setMessage(message);
				result.setData(new StringBuilder(protocol).append(" is not yet defined.").toString());
		}

		return result;
	}

	/**
	 * Rewrites the current user's crontab, keeping every line except those that match
	 * <home>/bin/start.sh. Any failure, including a missing crontab binary, is ignored.
	 */
	private void removeCrontab() {
		CommandLine cl = null;
		ByteArrayOutputStream baos = null;
		try {
			String os = System.getProperty("os.name").toLowerCase();
			//Windows 아닐 경우에만 걷어야할 crontab 설정
			if (!os.contains("win")) {
				DefaultExecutor executor = new DefaultExecutor();
				baos = new ByteArrayOutputStream();
				PumpStreamHandler psh = new PumpStreamHandler(baos);
				executor.setStreamHandler(psh);

				File wasupDir = new File(System.getProperty("user.dir"));
				// The agent may be launched from its home or from home/bin. One trailing bin level
				// is stripped so that paths below are built from the home, e.g. /opt/wasup/bin
				// becomes /opt/wasup.
				if (wasupDir.getAbsolutePath().endsWith("bin")) {
					wasupDir = wasupDir.getParentFile();
				}

				// 파이프 처리를 위해 shell을 통해 수행
				cl = new CommandLine("/bin/sh").addArgument("-c")
						.addArgument("crontab -l | grep -v '" + wasupDir.getAbsolutePath() + "/bin/start.sh' | crontab -", false);
				// Passing false to addArgument stops commons-exec from re-quoting the string, so
				// sh receives the single-quoted grep pattern intact. The path is used as a grep
				// pattern, so a dot in it matches any character.
				executor.execute(cl);
			}

		} catch (Exception e) {
			//실패해도 무시
		} finally {
			IOUtils.closeQuietly(baos);
		}
	}

	private void agentStop() {
		CommandLine cl = null;
		ByteArrayOutputStream baos = null;
		try {
			String os = System.getProperty("os.name").toLowerCase();
			//Windows 아닐 경우에만 kill.sh를 수행함
			if (!os.contains("win")) {
				DefaultExecutor executor = new DefaultExecutor();
				baos = new ByteArrayOutputStream();
				PumpStreamHandler psh = new PumpStreamHandler(baos);
				executor.setStreamHandler(psh);

				File wasupDir = new File(System.getProperty("user.dir"));
				if (wasupDir.getAbsolutePath().endsWith("bin")) {
					wasupDir = wasupDir.getParentFile();
				}

				// Runs <home>/bin/kill.sh through /bin/sh and blocks until it exits. Its output
				// goes to baos and is discarded.
				cl = new CommandLine("/bin/sh").addArgument(new StringBuilder(wasupDir.getAbsolutePath()).append("/bin/kill.sh").toString());
				executor.execute(cl);
			}

		} catch (Exception e) {
			//실패해도 무시
		} finally {
			IOUtils.closeQuietly(baos);
		}
	}

	private void agentRestart() {
		try {
			File wasupDir = new File(System.getProperty("user.dir"));
			if (wasupDir.getAbsolutePath().endsWith("bin")) {
				wasupDir = wasupDir.getParentFile();
			}

			// Uses the java binary of the running JVM, so the child process runs on the same Java
			// installation.
			String javaExecutable = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			ArrayList<String> command = new ArrayList<>();
			command.add(javaExecutable);
			command.add("-jar");
			// The child runs WasupAgentApplication.main with two arguments, which selects the
			// script branch. Example: home /opt/wasup runs java -jar
			// /opt/wasup/lib/wasup-agent.jar restart /opt/wasup, which in turn runs /bin/sh
			// /opt/wasup/bin/restart.sh.
			command.add(wasupDir.getAbsolutePath() + "/lib/wasup-agent.jar");
			command.add("restart");
			command.add(wasupDir.getAbsolutePath());

			logger.debug("Agent restart command : [{}]", command);

			ProcessBuilder builder = new ProcessBuilder(command);
			// start does not wait for the child, and its output is never read. Only an IOException
			// from launching is caught here.
			builder.start();

		} catch (IOException e) {
			logger.error("Unhandled exception occurred while agent restart.", e);
		}
	}

	private void agentReinstall() {
		try {
			File wasupDir = new File(System.getProperty("user.dir"));
			if (wasupDir.getAbsolutePath().endsWith("bin")) {
				wasupDir = wasupDir.getParentFile();
			}

			String javaExecutable = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			ArrayList<String> command = new ArrayList<>();
			command.add(javaExecutable);
			command.add("-jar");
			command.add(wasupDir.getAbsolutePath() + "/lib/wasup-agent.jar");
			// Same launch as agentRestart, except that the reinstall argument makes the child run
			// <home>/bin/reinstall.sh.
			command.add("reinstall");
			command.add(wasupDir.getAbsolutePath());

			logger.debug("Agent reinstall command : [{}]", command);

			ProcessBuilder builder = new ProcessBuilder(command);
			builder.start();

		} catch (IOException e) {
			logger.error("Unhandled exception occurred while agent restart.", e);
		}
	}
}
