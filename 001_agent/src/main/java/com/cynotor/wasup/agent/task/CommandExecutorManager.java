package com.cynotor.wasup.agent.task;

import com.cynotor.wasup.agent.websocket.WasupWebSocketClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommandExecutorManager implements InitializingBean {

	private static final Logger logger = LoggerFactory.getLogger(CommandExecutorManager.class);

	@Autowired
	protected WasupWebSocketClient webSocketClient;

	private static final int PERIOD = 3;

	private static Map<String, CommandExecutor> executorMap = new HashMap<String, CommandExecutor>();

	private static ScheduledExecutorService executor;

	public void afterPropertiesSet() throws Exception {
		executor = Executors.newScheduledThreadPool(1);
		executor.scheduleAtFixedRate(new CommandExecutorControl(), 1, PERIOD, TimeUnit.SECONDS);
	}

	public void startExecutor(String destination) {
		CommandExecutor executor = new CommandExecutor(webSocketClient, destination);
		executorMap.put(destination, executor);
	}

	public void stopExecutor(String destination) {
		CommandExecutor executor = executorMap.get(destination);

		if(executor != null) {
			try {
				logger.debug("Command executor will be stopped for [{}].", destination);
				executorMap.remove(destination);
			} catch (Exception e) {
				logger.error("Unable to terminate a command executor thread.", e);
			}
		}
	}

	public void updateTimestamp(String destination) {
		CommandExecutor executor = executorMap.get(destination);
		if(executor != null) executor.updateTimestamp();
	}

	public static Map<String, CommandExecutor> getExecutorMap() {
		return executorMap;
	}

	public static void removeExecutor(String key) {
		executorMap.get(key).onTerminate();
		executorMap.remove(key);
	}

	public CommandExecutor getExecutor(String key){
		return executorMap.get(key);
	}
}
