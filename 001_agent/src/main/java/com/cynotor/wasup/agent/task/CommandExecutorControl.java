package com.cynotor.wasup.agent.task;

import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandExecutorControl extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(CommandExecutorControl.class);

	@Override
	public void run() {
		CommandExecutor executor;
		Map<String, CommandExecutor> ce = CommandExecutorManager.getExecutorMap();
		Long diff = 0L;

		// Iterate over a copy because expired executors are removed from the map inside the loop.
		for(Object item : new ArrayList<>(ce.values())) {
			executor = (CommandExecutor) item;

			diff = executor.checkTimestamp();
			if(diff < 0 || !executor.isRunning()) {
				logger.debug("Command executor will be stopped for [{}].", executor.getDestination());
				try {
					CommandExecutorManager.removeExecutor(executor.getDestination());
				} catch (Exception e) {
					logger.error("Unable to terminate a command executor thread.", e);
				}
			}
		}
	}
}
