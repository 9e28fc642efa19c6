/*
 * Carries out web server commands on the agent: installing, reinstalling and removing a server
 * engine, building, updating and deleting server instances, rewriting load-balancer config and
 * applying access-control rules. Every public method takes the request uuid and a data map, checks
 * the fields it needs, and reports through a WasupMessage whose status is success or fail and
 * whose data holds either a result or the exception's class and text. Engine and instance installs
 * download an archive to the JVM temp directory, unzip it there and run its install.sh through
 * commons-exec. Config changes go through TemplateService to write files and CommonServerService
 * to read them back, so each reply carries the contents as they now stand on disk. The two
 * instance install and update methods push their replies over the WebSocket client to /app/result
 * instead of returning them.
 */
package com.cynotor.wasup.agent.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cynotor.wasup.agent.monitor.MonitoringRequest;
import com.cynotor.wasup.agent.websocket.WasupWebSocketClient;
import com.cynotor.wasup.common.domain.AccessControl;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.LoadBalanceInfo;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;
import com.cynotor.wasup.common.util.DownloadUtil;
import com.cynotor.wasup.common.util.JsonUtil;
import com.cynotor.wasup.common.util.UnzipUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class WebServerService {
	private static final Logger logger = LogManager.getLogger(WebServerService.class);

	/**
	 * Carries the replies of the instance install and update commands to /app/result; every other
	 * command returns its reply to the caller instead.
	 */
	@Autowired
	private WasupWebSocketClient webSocketClient;

	/**
	 * Writes the Apache mod_jk, nginx conf.d and ACL files from the values passed to it.
	 */
	@Autowired
	private TemplateService templateService;

	/**
	 * Used here to delete directories, change ownership, and read or write config files by path.
	 */
	@Autowired
	private CommonServerService commonServerService;

	/**
	 * [CMD_WS_ENGINE_INSTALL] Install a web server 
	 *
	 * - description : Install a web server
	 * 
	 * @param uuid
	 * @param data
	 * @return
	 */
	public WasupMessage wsEngineInstall(String uuid, Map<String, String> data) {
		logger.debug("[CMD_WS_ENGINE_INSTALL] Message received - uuid : [{}], data : [{}]", uuid, data);

		// Each reply puts the request uuid in its message field, so the caller can match the reply
		// to its command.
		WasupMessage message = new WasupMessage(16);
		message.setMessage(uuid);

		ByteArrayOutputStream baos = null;
		int exitCode = 0;
		String result = null;
		String command = null;
		CommandLine cl = null;

		try {
			String downloadUrl = data.get("downloadUrl");
			String installPath = data.get("installPath");

			// Spring's isEmpty treats null and the empty string alike, so a missing or blank field
			// throws and ends up in the catch as a fail reply carrying the WasupException text.
			if (StringUtils.isEmpty(downloadUrl)) {
				throw new WasupException("downloadUrl must not be null.");
			}

			if (StringUtils.isEmpty(installPath)) {
				throw new WasupException("installPath must not be null.");
			}

			// The archive is downloaded and unpacked into java.io.tmpdir; the returned unzip
			// directory is where install.sh is looked up.
			String targetFile = DownloadUtil.download(downloadUrl, System.getProperty("java.io.tmpdir"));
			String unzipDir = UnzipUtil.unzip(targetFile, System.getProperty("java.io.tmpdir"), false);

			DefaultExecutor executor = new DefaultExecutor();
			// PumpStreamHandler sends both the script's standard output and its standard error
			// into baos, which keeps that output off the agent's own console.
			baos = new ByteArrayOutputStream();
			PumpStreamHandler streamHandler = new PumpStreamHandler(baos);
			executor.setStreamHandler(streamHandler);

			// The script path is unzipDir with install.sh appended directly; no separator is added
			// between the two.
			command = unzipDir + "install.sh";
			// When the agent is flagged as a sudoer with "Y", the script runs as sudo sh
			// install.sh installPath; any other value, null included, runs plain sh. addArguments
			// splits its string on whitespace, so an installPath containing spaces becomes several
			// arguments unless it is quoted.
			if ("Y".equals(MonitoringRequest.getSudoerYn())) {
				cl = new CommandLine("sudo")
					.addArguments("sh")
					.addArguments(command)
					.addArguments(installPath);
			} else {
				cl = new CommandLine("sh")
					.addArguments(command)
					.addArguments(installPath);
			}
			logger.debug("Command Line : {}", cl.toString());

			// execute blocks until the script ends; commons-exec raises ExecuteException when the
			// exit value is not the accepted one, which is 0 by default.
			exitCode = executor.execute(cl);
			if (exitCode == 0) {
				message.setStatus(Status.success);
				message.setData("Web server engine installed successfully.");
			} else {
				message.setStatus(Status.fail);
				message.setData("Web server engine install failed.");
			}

		} catch(Exception e) {
			logger.error("Unhandled exception occurred while install a server engine.", e);
			message.setStatus(Status.fail);

			// An ExecuteException gets a reply naming the full command line; every other
			// exception, the validation ones included, is reported as its class name and message.
			if (e instanceof ExecuteException) {
				message.setData("Command execution failed. Command : [" + cl.toString() + "]");
			} else {
				message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
			}
		} finally {
			// baos is still null when validation fails first; closeQuietly accepts a null stream.
			IOUtils.closeQuietly(baos);
		}

		return message;
	}

	/**
	 * [CMD_WS_ENGINE_REINSTALL] ReInstall a web server 
	 *
	 * - description : ReInstall a web server
	 * 
	 * @param uuid
	 * @param data
	 * @return
	 */
	public WasupMessage wsEngineReinstall(String uuid, Map<String, String> data) {
		logger.debug("[CMD_WS_ENGINE_REINSTALL] Message received - uuid : [{}], data : [{}]", uuid, data);

		String downloadUrl = null;
		String installPath = null;
		// Set only after the backup copy has finished. The catch restores only when it is true, so
		// a failure before that point never copies a missing or partial backup over installPath.
		boolean copied = false;

		WasupMessage message = new WasupMessage(16);
		message.setMessage(uuid);

		ByteArrayOutputStream baos = null;
		int exitCode = 0;
		String result = null;
		String command = null;
		CommandLine cl = null;

		try {
			downloadUrl = data.get("downloadUrl");
			installPath = data.get("installPath");

			if (StringUtils.isEmpty(downloadUrl)) {
				throw new WasupException("downloadUrl must not be null.");
			}

			if (StringUtils.isEmpty(installPath)) {
				throw new WasupException("installPath must not be null.");
			}

			// Backup installPath
			String targetFile = DownloadUtil.download(downloadUrl, System.getProperty("java.io.tmpdir"));
			// The download runs before anything is touched, so a bad URL fails with installPath
			// intact. The backup goes to the temp directory under the last path segment plus -org:
			// /opt/httpd is copied to <tmp>/httpd-org. With a trailing slash, getName returns an
			// empty string and the backup is named -org.
			FileUtils.copyDirectory(new File(installPath), new File(FileUtils.getTempDirectory() + File.separator + FilenameUtils.getName(installPath) + "-org"));
			copied = true;
			// cleanDirectory empties installPath but keeps the directory itself, so install.sh
			// then installs into an empty directory.
			FileUtils.cleanDirectory(new File(installPath));

			String unzipDir = UnzipUtil.unzip(targetFile, System.getProperty("java.io.tmpdir"), false);

			DefaultExecutor executor = new DefaultExecutor();
			baos = new ByteArrayOutputStream();
			PumpStreamHandler streamHandler = new PumpStreamHandler(baos);
			executor.setStreamHandler(streamHandler);

			// Same script path and sudo choice as in wsEngineInstall.
			command = unzipDir + "install.sh";
			if ("Y".equals(MonitoringRequest.getSudoerYn())) {
				cl = new CommandLine("sudo")
					.addArguments("sh")
					.addArguments(command)
					.addArguments(installPath);
			} else {
				cl = new CommandLine("sh")
					.addArguments(command)
					.addArguments(installPath);
			}

			logger.debug("Command Line : {}", cl.toString());

			exitCode = executor.execute(cl);
			if (exitCode == 0) {
				message.setStatus(Status.success);
				message.setData("Web server engine reinstalled successfully.");
			} else {
				message.setStatus(Status.fail);
				message.setData("Web server engine install failed.");
			}

		} catch(Exception e) {
			logger.error("Unhandled exception occurred while reinstall a server engine.", e);
			message.setStatus(Status.fail);

			if (e instanceof ExecuteException) {
				message.setData("Command execution failed. Command : [" + cl.toString() + "]");
			} else {
				message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
			}

			// Recover install path
			try {
				if (copied) {
					// The backup is copied back over installPath without first clearing what the
					// failed install left there. A failure during the restore is only logged, and
					// the reply keeps the original error.
					FileUtils.copyDirectory(new File(FileUtils.getTempDirectory() + File.separator + FilenameUtils.getName(installPath) + "-org"), new File(installPath));
				}
			} catch (Exception ex) {
				logger.error("Unable to restore a server engine.", ex);
			}

		} finally {
			IOUtils.closeQuietly(baos);
		}

		return message;
	}

	/**
	 * [CMD_WS_ENGINE_UNINSTALL] Uninstall web server  
	 *
	 * - description : Uninstall web server 
	 *
	 * @param uuid
	 * @param data
	 * @return
	 */
	public WasupMessage wsEngineUnInstall(String uuid, Map<String, String> data) {
		logger.debug("[CMD_WS_ENGINE_UNINSTALL] Message received - uuid : [{}], data : [{}]", uuid, data);

		WasupMessage message = new WasupMessage(16);
		message.setMessage(uuid);

		try {
			String installPath = data.get("installPath");

			if (StringUtils.isEmpty(installPath)) {
				throw new WasupException("install path must not be null.");
			}

			// replaceAll swaps every ~ in the path, not only a leading one, for user.home: with
			// user.home /home/app, ~/apache becomes /home/app/apache.
			installPath = installPath.replaceAll("~", System.getProperty("user.home"));
			// Any exception from deleteDirectory becomes the fail reply; reaching the next line
			// means the delete returned normally.
			commonServerService.deleteDirectory(installPath);

			message.setData("Web server engine uninstalled successfully.");
			message.setStatus(Status.success);

		} catch (Exception e) {
			logger.error("Unhandled exception occurred while uninstall a server engine.", e);
			message.setStatus(Status.fail);
			message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
		}

		return message;
	}

	/**
	 * [CMD_WS_INSTANCE_INSTALL] Install a web server instance.
	 *
	 * builds an instance of a web server installed on the agent.
	 *
	 * @param uuid
	 * @param data
	 */
	public void wsInstanceInstall(String uuid, Map<String, Object> data) {
		logger.debug("[CMD_WS_INSTANCE_INSTALL] Message received - uuid : [{}], data : [{}]", uuid, data);

		WasupMessage message = new WasupMessage(16);
		message.setMessage(uuid);

		try {
			String downloadUrl = (String)data.get("downloadUrl");
			String installPath = (String)data.get("installPath");
			String serverName = (String)data.get("serverName");
			String engineHome = (String)data.get("engineHome");
			String documentRoot = (String)data.get("documentRoot");
			// The ports are cast straight to Integer, so a port sent as a JSON string raises
			// ClassCastException and ends in the fail reply.
			Integer httpPort = (Integer)data.get("httpPort");
			Integer sslPort = (Integer)data.get("sslPort");
			String patterns = (String)data.get("patterns");
			List<LoadBalanceInfo> loadBalanceInfos = JsonUtil.convertValue(data.get("loadBalanceInfos"), new TypeReference<List<LoadBalanceInfo>>(){});

			if (StringUtils.isEmpty(downloadUrl)) {
				throw new WasupException("downloadUrl must not be null.");
			}

			if (StringUtils.isEmpty(installPath)) {
				throw new WasupException("installPath must not be null.");
			}

			if (StringUtils.isEmpty(serverName)) {
				throw new WasupException("serverName must not be null.");
			}

			if (StringUtils.isEmpty(engineHome)) {
				throw new WasupException("engineHome must not be null.");
			}

			if (StringUtils.isEmpty(documentRoot)) {
				throw new WasupException("documentRoot must not be null.");
			}

			// For an Integer, isEmpty is true only when it is null; any number passes, 0 included.
			if (StringUtils.isEmpty(httpPort)) {
				throw new WasupException("httpPort must not be null.");
			}

			if (StringUtils.isEmpty(sslPort)) {
				throw new WasupException("sslPort must not be null.");
			}

			// Web server instance configuration.
			String targetFile = DownloadUtil.download(downloadUrl, System.getProperty("java.io.tmpdir"));
			// Unpacked into java.io.tmpdir as in the engine install; unzipDir is handed to the
			// private wsInstanceInstall, which runs install.sh from it.
			String unzipDir = UnzipUtil.unzip(targetFile, System.getProperty("java.io.tmpdir"), false);

			// Install instance
			wsInstanceInstall(unzipDir, engineHome, installPath, documentRoot, httpPort, sslPort);

			// Change owner & group
			commonServerService.changeOwnerAndGroup(installPath, System.getProperty("user.name"));

			// Holds the paths that are read back and sent to the caller, in the order they are
			// added.
			List<String> configFileList = new ArrayList<>();

			// The server type comes from the download URL, matched case-insensitively, with apache
			// tested first. A URL containing both words, such as .../nginx-apache.zip, is treated
			// as Apache; one containing neither fails.
			if (downloadUrl.toLowerCase().contains("apache")) {
				// For Apache, the mod_jk URI mapping and the worker list are written from patterns
				// and loadBalanceInfos; httpd.conf, httpd-ssl.conf and mod_jk.conf are listed for
				// read-back but are not written here.
				templateService.setUriworkermapProperties(patterns, FilenameUtils.separatorsToSystem(installPath + "/conf/modjk/uriworkermap.properties"));
				templateService.setWorkersProperties(loadBalanceInfos, FilenameUtils.separatorsToSystem(installPath + "/conf/modjk/workers.properties"));

				configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/httpd.conf"));
				configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/httpd-ssl.conf"));
				configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/modjk/mod_jk.conf"));
				configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/modjk/uriworkermap.properties"));
				configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/modjk/workers.properties"));

			} else if (downloadUrl.toLowerCase().contains("nginx")) {
				// For nginx, default.conf gets the HTTP port and ssl.conf the SSL port, both with
				// documentRoot and patterns, and upstream.conf gets the backends; nginx.conf is
				// read back but not written here.
				templateService.setDefaultConf(httpPort, documentRoot, patterns, FilenameUtils.separatorsToSystem(installPath + "/conf.d/default.conf"));
				templateService.setSslConf(sslPort, documentRoot, patterns, FilenameUtils.separatorsToSystem(installPath + "/conf.d/ssl.conf"));
				templateService.setUpstreamConf(loadBalanceInfos, FilenameUtils.separatorsToSystem(installPath + "/conf.d/upstream.conf"));

				configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/nginx.conf"));
				configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf.d/default.conf"));
				configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf.d/ssl.conf"));
				configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf.d/upstream.conf"));
			} else {
				throw new WasupException("Can't verify the type of the web server is apache or nginx.");
			}

			// Set Message
			message.setStatus(Status.success);
			// First send: status success, with the list of paths as data.
			message.setData(configFileList);

			// Send the success message first, then each config file
			webSocketClient.send("/app/result", message);

			Map<String, String> configFileMap = null;
			// Then one send per file, reusing the same message with a fresh single-entry map of
			// path to contents, so the three nginx files plus nginx.conf make five sends in all. A
			// read failure here still sends a fail reply, so one uuid can see a success followed
			// by a fail.
			for (String configFile : configFileList) {
				configFileMap = new HashMap<>();
				configFileMap.put(configFile, commonServerService.readConfig(configFile));

				message.setData(configFileMap);

				webSocketClient.send("/app/result", message);
			}

		} catch (Exception e) {
			logger.error("Unhandled exception occurred while install a server engine.", e);
			message.setStatus(Status.fail);
			message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());

			// Failures are pushed over the socket as well, since the method returns nothing.
			webSocketClient.send("/app/result", message);
		}
	}

	/**
	 * [CMD_WS_INSTANCE_UPDATE] Update a web server instance.
	 *
	 * - description : Update a web server instance.
	 *
	 * @param uuid
	 */
	public void wsInstanceUpdate(String uuid, Map<String, Object> data) {
		logger.debug("[CMD_WS_INSTANCE_UPDATE] Message received - uuid : [{}], data : [{}]", uuid, data);

		WasupMessage message = new WasupMessage(16);
		message.setMessage(uuid);

		try {
			// Unlike install, the server type comes from engineName, and nothing is downloaded or
			// run; the existing installation at installPath is rewritten in place.
			String engineName = (String)data.get("engineName");
			String installPath = (String)data.get("installPath");
			String serverName = (String)data.get("serverName");
			String documentRoot = (String)data.get("documentRoot");
			Integer httpPort = (Integer)data.get("httpPort");
			Integer sslPort = (Integer)data.get("sslPort");
			String patterns = (String)data.get("patterns");
			List<LoadBalanceInfo> loadBalanceInfos = JsonUtil.convertValue(data.get("loadBalanceInfos"), new TypeReference<List<LoadBalanceInfo>>(){});

			if (StringUtils.isEmpty(engineName)) {
				throw new WasupException("engineName must not be null.");
			}

			if (StringUtils.isEmpty(installPath)) {
				throw new WasupException("installPath must not be null.");
			}

			if (StringUtils.isEmpty(serverName)) {
				throw new WasupException("serverName must not be null.");
			}

			if (StringUtils.isEmpty(documentRoot)) {
				throw new WasupException("documentRoot must not be null.");
			}

			if (StringUtils.isEmpty(httpPort)) {
				throw new WasupException("httpPort must not be null.");
			}

			if (StringUtils.isEmpty(sslPort)) {
				throw new WasupException("sslPort must not be null.");
			}

			List<String> configFileList = new ArrayList<>();

			// For Apache, setApacheConfig also rewrites the Listen ports in httpd.conf and
			// httpd-ssl.conf, and those two are read back along with the mod_jk property files;
			// mod_jk.conf is not in this list.
			if (engineName.toLowerCase().contains("apache")) {
				templateService.setUriworkermapProperties(patterns, FilenameUtils.separatorsToSystem(installPath + "/conf/modjk/uriworkermap.properties"));
				templateService.setWorkersProperties(loadBalanceInfos, FilenameUtils.separatorsToSystem(installPath + "/conf/modjk/workers.properties"));

				setApacheConfig(installPath, documentRoot, httpPort, sslPort);

				configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/httpd.conf"));
				configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/httpd-ssl.conf"));
				configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/modjk/uriworkermap.properties"));
				configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf/modjk/workers.properties"));

			} else if (engineName.toLowerCase().contains("nginx")) {
				// For nginx, the three conf.d files are rewritten and read back; unlike install,
				// nginx.conf is not listed.
				templateService.setDefaultConf(httpPort, documentRoot, patterns, FilenameUtils.separatorsToSystem(installPath + "/conf.d/default.conf"));
				templateService.setSslConf(sslPort, documentRoot, patterns, FilenameUtils.separatorsToSystem(installPath + "/conf.d/ssl.conf"));
				templateService.setUpstreamConf(loadBalanceInfos, FilenameUtils.separatorsToSystem(installPath + "/conf.d/upstream.conf"));

				configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf.d/default.conf"));
				configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf.d/ssl.conf"));
				configFileList.add(FilenameUtils.separatorsToSystem(installPath + "/conf.d/upstream.conf"));
			} else {
				throw new WasupException("Can't verify the type of the web server is apache or nginx.");
			}

			// Set Message
			message.setStatus(Status.success);
			// Same send order as install: the path list first, then one message per file.
			message.setData(configFileList);

			// Send the success message first, then each config file
			webSocketClient.send("/app/result", message);

			Map<String, String> configFileMap = null;
			for (String configFile : configFileList) {
				configFileMap = new HashMap<>();
				configFileMap.put(configFile, commonServerService.readConfig(configFile));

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
	 * [CMD_WS_INSTANCE_DELETE] Delete web server instance
	 *
	 * - description : Delete web server instance
	 *
	 * @param data
	 */
	public WasupMessage wsInstanceDelete(String uuid, Map<String, Object> data) {
		logger.debug("[CMD_WS_INSTANCE_DELETE] Message received - uuid : [{}], data : [{}]", uuid, data);

		WasupMessage message = new WasupMessage(16);
		message.setMessage(uuid);

		try {
			String installPath = (String)data.get("installPath");

			if (StringUtils.isEmpty(installPath)) {
				throw new WasupException("installPath must not be null.");
			}

			// Every ~ is swapped for user.home before the delete, as in the engine uninstall. On
			// success the reply carries a status only, with no data set.
			String filePath = installPath.replaceAll("~", System.getProperty("user.home"));
			commonServerService.deleteDirectory(filePath);

			message.setStatus(Status.success);
		} catch (Exception e) {
			logger.error("Unhandled exception occurred while delete a web server.", e);

			message.setStatus(Status.fail);
			message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
		}

		return message;
	}

	/**
	 * [CMD_WS_LB_CONFIG] Config web server worker
	 *
	 * - description : Config web server worker
	 *
	 * @param data
	 */
	public WasupMessage webServerConfig(String uuid, Map<String, Object> data) {
		logger.debug("[CMD_WS_LB_CONFIG] Message received - uuid : [{}], data : [{}]", uuid, data);

		WasupMessage message = new WasupMessage(16);
		message.setMessage(uuid);

		try {
			String patterns = (String)data.get("patterns");
			String installPath = (String)data.get("installPath");
			String engineName = (String)data.get("engineName");
			String documentRoot = (String)data.get("documentRoot");
			Integer httpPort = (Integer)data.get("httpPort");
			Integer sslPort = (Integer)data.get("sslPort");
			List<LoadBalanceInfo> loadBalanceInfos = JsonUtil.convertValue(data.get("loadBalanceInfos"), new TypeReference<List<LoadBalanceInfo>>(){});

			if (StringUtils.isEmpty(installPath)) {
				throw new WasupException("install path must not be null.");
			}

			if (StringUtils.isEmpty(engineName)) {
				throw new WasupException("engine path must not be null.");
			}

			// isEmpty(Object) is true only for null or the empty string, so an empty list passes
			// this check and goes on to the templates.
			if (StringUtils.isEmpty(loadBalanceInfos)) {
				throw new WasupException("loadBalanceInfos must not be null.");
			}

			// filePath, with ~ expanded, is the base for every file written and read below.
			String filePath = installPath.replaceAll("~", System.getProperty("user.home"));

			List<String> configFileList = new ArrayList<>();
			List<Map<String, String>> configMapList = new ArrayList<>();

			if (engineName.toLowerCase().contains("apache")) {
				templateService.setUriworkermapProperties(patterns == null ? "/*" : patterns, FilenameUtils.separatorsToSystem(filePath + "/conf/modjk/uriworkermap.properties"));
				templateService.setWorkersProperties(loadBalanceInfos, FilenameUtils.separatorsToSystem(filePath + "/conf/modjk/workers.properties"));

				configFileList.add(FilenameUtils.separatorsToSystem(filePath + "/conf/modjk/uriworkermap.properties"));
				configFileList.add(FilenameUtils.separatorsToSystem(filePath + "/conf/modjk/workers.properties"));

			} else if (engineName.toLowerCase().contains("nginx")) {
				// nginx defaults a null patterns to / instead. httpPort, sslPort and documentRoot
				// are not checked in this method and go to the templates as received.
				patterns = patterns == null ? "/" : patterns;

				templateService.setDefaultConf(httpPort, documentRoot, patterns, FilenameUtils.separatorsToSystem(filePath + "/conf.d/default.conf"));
				templateService.setSslConf(sslPort, documentRoot, patterns, FilenameUtils.separatorsToSystem(filePath + "/conf.d/ssl.conf"));
				templateService.setUpstreamConf(loadBalanceInfos, FilenameUtils.separatorsToSystem(filePath + "/conf.d/upstream.conf"));

				configFileList.add(FilenameUtils.separatorsToSystem(filePath + "/conf.d/default.conf"));
				configFileList.add(FilenameUtils.separatorsToSystem(filePath + "/conf.d/ssl.conf"));
				configFileList.add(FilenameUtils.separatorsToSystem(filePath + "/conf.d/upstream.conf"));
			} else {
				throw new WasupException("Can NOT verify the type of the web server is apache or nginx.");
			}

			Map<String, String> configFileMap = null;
			// Unlike the instance methods, the contents are gathered into a list of single-entry
			// maps, path to contents, and returned in one reply: Apache gives two maps, nginx
			// three.
			for (String configFile : configFileList) {
				configFileMap = new HashMap<>();
				configFileMap.put(configFile, commonServerService.readConfig(configFile));

				configMapList.add(configFileMap);
			}

			message.setStatus(Status.success);
			message.setData(configMapList);

			return message;

		} catch (Exception e) {
			logger.error("Unhandled exception occurred while config web server.", e);
			message.setStatus(Status.fail);
			message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
		}

		return message;
	}

	/**
	 * [CMD_ACCESS_CONTROL_APPLY] Apply access control rule(s)
	 *
	 * - description : Apply access control rule(s)
	 *
	 * @param data
	 */
	public WasupMessage accessControlApply(String uuid, Map<String, Object> data) {
		logger.debug("[CMD_ACCESS_CONTROL_APPLY] Message received - uuid : [{}], data : [{}]", uuid, data);

		WasupMessage message = new WasupMessage(16);
		message.setMessage(uuid);

		try {
			String installPath = (String)data.get("installPath");
			String engineName = (String) data.get("engineName");
			String engineVersion = (String) data.get("engineVersion");
			List<AccessControl> ruleList = JsonUtil.convertValue(data.get("ruleList"), new TypeReference<List<AccessControl>>(){});

			if (StringUtils.isEmpty(installPath)) {
				throw new WasupException("install path must not be null.");
			}

			if (StringUtils.isEmpty(engineName)) {
				throw new WasupException("engine path must not be null.");
			}

			// An empty ruleList passes this check; the loop then leaves order null, and the order
			// falls back to deny with both lists empty.
			if (StringUtils.isEmpty(ruleList)) {
				throw new WasupException("ruleList must not be null.");
			}

			String filePath = installPath.replaceAll("~", System.getProperty("user.home"));

			List<String> configFileList = new ArrayList<>();
			List<Map<String, String>> configMapList = new ArrayList<>();

			// Split rule list by order
			String order = null;
			List<String>ipList = new ArrayList<>();
			List<String>domainList = new ArrayList<>();

			// The first rule alone fixes the order: a position starting with allow, in any case,
			// gives allow, and anything else gives deny. Every rule, the first included, then adds
			// its allow value under allow order or its deny value under deny order, whatever its
			// own position says.
			for (AccessControl ac : ruleList) {
				// check ACL order
				if (order == null) {
					if (ac.getPosition().toLowerCase().startsWith("allow")) {
						order = "allow";
					} else {
						order = "deny";
					}
				}

				if (order.equals("allow")) {
					// Only a type of exactly IP, case-sensitive, goes to ipList; any other type,
					// such as DOMAIN or ip, goes to domainList. For example, a first rule with
					// position Allow,Deny, type IP and allow value a, followed by a DOMAIN rule
					// with allow value b, gives order allow, ipList [a] and domainList [b].
					if (ac.getType().equals("IP")) {
						ipList.add(ac.getAllow());
					} else {
						domainList.add(ac.getAllow());
					}
				} else {
					if (ac.getType().equals("IP")) {
						ipList.add(ac.getDeny());
					} else {
						domainList.add(ac.getDeny());
					}
				}
			}

			// Reached only when ruleList is empty, since the first loop pass always sets order;
			// deny is the default.
			if (order == null) {
				order = "deny";
			}

			// Apache gets three files: the IP list, the domain list, and a location file built
			// from the order and both lists. nginx gets only the IP and domain files, each of them
			// told the order.
			if (engineName.toLowerCase().contains("apache")) {
				templateService.setApacheIpConf(installPath, ipList);
				templateService.setApacheDomainConf(installPath, domainList);
				templateService.setApacheLocationConf(installPath, order, ipList, domainList);

				configFileList.add(FilenameUtils.separatorsToSystem(filePath + "/conf/acl/ip.conf"));
				configFileList.add(FilenameUtils.separatorsToSystem(filePath + "/conf/acl/domain.conf"));
				configFileList.add(FilenameUtils.separatorsToSystem(filePath + "/conf/acl/location.conf"));

			} else if (engineName.toLowerCase().contains("nginx")) {
				templateService.setNginxIpConf(installPath, order, ipList);
				templateService.setNginxDomainConf(installPath, order, domainList);

				configFileList.add(FilenameUtils.separatorsToSystem(filePath + "/conf.d/acl/ip.conf"));
				configFileList.add(FilenameUtils.separatorsToSystem(filePath + "/conf.d/acl/domain.conf"));
			} else {
				throw new WasupException("Can NOT verify the type of the web server is apache or nginx.");
			}

			// The contents are read back into a list of single-entry maps, path to contents, as in
			// webServerConfig.
			Map<String, String> configFileMap = null;
			for (String configFile : configFileList) {
				configFileMap = new HashMap<>();
				configFileMap.put(configFile, commonServerService.readConfig(configFile));

				configMapList.add(configFileMap);
			}

			message.setStatus(Status.success);
			message.setData(configMapList);

			return message;

		} catch (Exception e) {
			logger.error("Unhandled exception occurred while apply access control rule(s).", e);
			message.setStatus(Status.fail);
			message.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
		}

		return message;
	}

	/**
	 * Runs the instance install script with engineHome, installPath, documentRoot, httpPort and
	 * sslPort as its arguments, always as plain sh and never under sudo. Any failure is rethrown
	 * as WasupException, which the public wsInstanceInstall turns into a fail reply.
	 */
	private void wsInstanceInstall(String unzipDir, String engineHome, String installPath, String documentRoot, Integer httpPort, Integer sslPort) throws WasupException {
		ByteArrayOutputStream baos = null;
		int exitCode = 0;
		String result = null;
		String command = null;
		CommandLine cl = null;

		try {
			// When os.name contains win, nothing is run and the method returns normally, so the
			// caller goes on to write the config files with no script run.
			String os = System.getProperty("os.name").toLowerCase();
			if (!os.contains("win")) {
				DefaultExecutor executor = new DefaultExecutor();
				baos = new ByteArrayOutputStream();
				PumpStreamHandler streamHandler = new PumpStreamHandler(baos);
				executor.setStreamHandler(streamHandler);

				// sh ${DIR}/install.sh ${ENGINE_HOME} ${INSTALL_PATH} ${DOCUMENT_ROOT} ${HTTP_PORT} ${SSL_PORT}
				cl = new CommandLine("sh")
					.addArguments(unzipDir + "/install.sh")
					.addArguments(engineHome)
					.addArguments(installPath)
					.addArguments(documentRoot)
					.addArguments(Integer.toString(httpPort))
					.addArguments(Integer.toString(sslPort));

				// Unlike the engine commands, a / is inserted after unzipDir in the script path
				// above. The public caller has already checked both ports for null, so the
				// unboxing in Integer.toString cannot throw.
				exitCode = executor.execute(cl);
				if (exitCode != 0) {
					logger.warn("Unable to install a web server to [" + installPath + "].");
				}
			}
		} catch (Exception e) {
			// An ExecuteException becomes a message naming the command; any other exception is
			// wrapped whole.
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
	 * Reads both httpd.conf and httpd-ssl.conf before writing either one, so a failed read leaves
	 * both files unchanged.
	 */
	private void setApacheConfig(String installPath, String documentRoot, Integer httpPort, Integer sslPort) throws WasupException {
		String httpdStr = null;
		String httpdSslStr = null;

		try {
			httpdStr = commonServerService.readConfig(installPath + "/conf/httpd.conf");
			httpdSslStr = commonServerService.readConfig(installPath + "/conf/httpd-ssl.conf");

			// Replace http port (1. "Listen " + httpPort, 2. Listen .+)
			httpdStr = httpdStr.replaceAll("Listen ", "Listen " + httpPort);
			// After the two passes, each Listen line holds only the port. With httpPort 8080,
			// Listen 80 first becomes Listen 808080, then Listen .+ replaces the rest of the line,
			// giving Listen 8080. Because .+ stops at the end of a line, each line is handled on
			// its own, and a Listen line that carries an address is replaced whole.
			httpdStr = httpdStr.replaceAll("Listen .+", "Listen " + httpPort);

			// Replace ssl port (1. "Listen " + sslPort, 2. Listen .+)
			httpdSslStr = httpdSslStr.replaceAll("Listen ", "Listen " + sslPort);
			// The same two passes apply sslPort to the SSL file: with sslPort 8443, Listen 443
			// becomes Listen 8443.
			httpdSslStr = httpdSslStr.replaceAll("Listen .+", "Listen " + sslPort);

			commonServerService.writeConfig(installPath + "/conf/httpd.conf", httpdStr);
			commonServerService.writeConfig(installPath + "/conf/httpd-ssl.conf", httpdSslStr);
		} catch (Exception e) {
			throw new WasupException(e);
		}
	}
}
