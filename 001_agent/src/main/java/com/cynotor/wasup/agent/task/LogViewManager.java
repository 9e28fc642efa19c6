package com.cynotor.wasup.agent.task;

import com.cynotor.wasup.agent.monitor.MonitoringRequest;
import com.cynotor.wasup.agent.websocket.WasupWebSocketClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LogViewManager implements InitializingBean {

	private static final Logger logger = LoggerFactory.getLogger(LogViewManager.class);

	@Autowired
	protected WasupWebSocketClient webSocketClient;

	private static final int PERIOD = 3;

	private static Map<String, LogTailer> tailerMap = new ConcurrentHashMap<String, LogTailer>();

	private static ScheduledExecutorService executor;

	public void afterPropertiesSet() throws Exception {
		executor = Executors.newScheduledThreadPool(1);
		executor.scheduleAtFixedRate(new LogViewControl(), 1, PERIOD, TimeUnit.SECONDS);
	}

	public void startLogView(String destination, String filePath) {

		logger.debug("LogTailer will be start. Destination : [{}], Log File : [{}]", destination, filePath);

		// 파일에 접근권한이 없고 sudoer가능 계정이면  tailer 실행 전에 그룹에 대한 권한을 줌.
		File file = new File(filePath);
		if((!file.exists() || !file.canRead()) && ("Y".equals(MonitoringRequest.getSudoerYn()))) {
			addPermission(filePath);
		}

		synchronized (tailerMap) {
			LogTailer tailer = tailerMap.get(filePath);

			if(tailer == null) {
				tailer = new LogTailer(webSocketClient, destination, filePath);
				tailerMap.put(filePath, tailer);
			} else {
				tailer.addDestination(destination);
			}
		}
	}

	public void stopLogView(String destination) {
		synchronized (tailerMap) {
			LogTailer tailer = getTailerFromDestination(destination);
			if(tailer != null) {

				int size = tailer.stop(destination);

				if(size == 0) {
					logger.debug("No more destination remained for [{}].", tailer.getFilePath());
					tailerMap.remove(tailer.getFilePath());
				}
			}
		}
	}

	public void updateTimestamp(String destination) {
		LogTailer tailer = getTailerFromDestination(destination);
		if(tailer != null) {
			tailer.updateTimestamp(destination);
		}
	}

	private LogTailer getTailerFromDestination(String destination) {
		for(LogTailer tailer : tailerMap.values()) {
			if(tailer.containsDestination(destination)) {
				return tailer;
			}
		}

		return null;
	}

	private void addPermission(String filePath) {

		if("Y".equals(MonitoringRequest.getSudoerYn())) {
			String user = System.getProperty("user.name");
			ByteArrayOutputStream baos = null;
			int exitCode = 0;
			CommandLine cl = null;
			try {

				String os = System.getProperty("os.name").toLowerCase();

				// 윈도즈는 그룹을 변경하는 방식으로는 처리가 불가능함.
				if(!os.contains("win")) {
					DefaultExecutor executor = new DefaultExecutor();
					baos = new ByteArrayOutputStream();
					PumpStreamHandler streamHandler = new PumpStreamHandler(baos);
					executor.setStreamHandler(streamHandler);

					// 그룹조회
					cl = new CommandLine("id").addArguments("-g -n " + user);
					exitCode = executor.execute(cl);

					// 오류발생시 user 이름으로 그룹을 이용함.
					String group = user;
					if(exitCode == 0) {
						group = baos.toString().replaceAll("\\n", "").replaceAll("\\r", "");
					}

					// 그룹에 권한 추가
					cl = new CommandLine("sudo").addArguments("chgrp").addArguments("-f").addArgument(group, false).addArgument("--").addArgument(filePath, false);
					exitCode = executor.execute(cl);
					if(exitCode != 0) logger.warn("Unable to change [" + filePath + "]'s group to [" + group + "].");

				}

			} catch (Exception e) {
				//Do nothing.
			} finally {
				IOUtils.closeQuietly(baos);
			}
		}
	}

    public static Map<String, LogTailer> getTailerMap() {
        return tailerMap;
    }

    public static void removeTailer(String key) {
        synchronized (tailerMap) {
            tailerMap.remove(key);
        }
    }
}
