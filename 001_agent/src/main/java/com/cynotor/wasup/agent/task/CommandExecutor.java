package com.cynotor.wasup.agent.task;

import com.cynotor.wasup.agent.websocket.WasupWebSocketClient;
import com.cynotor.wasup.common.constant.WasupConstants;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one shell for a terminal destination and sends its output there as WS_CODE_TERMINAL_RESPONSE.
 */
public class CommandExecutor {

	private static final Logger logger = LoggerFactory.getLogger(CommandExecutor.class);

	private static final long DEAD_LINE = 60 * 1000L;

	private WasupWebSocketClient webSocketClient;
	private String destination;
	private Process process;
	private long timestamp;

	public CommandExecutor(WasupWebSocketClient webSocketClient, String destination) {
		this.webSocketClient = webSocketClient;
		this.destination = destination;
		updateTimestamp();

		try {
			process = new ProcessBuilder("/bin/sh", "-i").redirectErrorStream(true).start();

			Thread reader = new Thread(this::sendOutput);
			reader.setDaemon(true);
			reader.start();
		} catch (IOException e) {
			logger.error("Unable to start a shell for [" + destination + "].", e);
		}
	}

	private void sendOutput() {
		char[] buffer = new char[4096];
		int len;

		try (Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
			while ((len = reader.read(buffer)) != -1) {
				WasupMessage message = new WasupMessage(WasupConstants.WS_CODE_TERMINAL_RESPONSE);
				message.setStatus(Status.success);
				message.setData(new String(buffer, 0, len));
				webSocketClient.send(destination, message, true);
			}
		} catch (IOException e) {
			logger.debug("Shell output closed for [{}].", destination);
		}
	}

	public void updateTimestamp() {
		timestamp = System.currentTimeMillis();
	}

	/**
	 * Milliseconds left before the destination expires; negative once it has.
	 */
	public long checkTimestamp() {
		return DEAD_LINE - (System.currentTimeMillis() - timestamp);
	}

	public boolean isRunning() {
		return process != null && process.isAlive();
	}

	public String getDestination() {
		return destination;
	}

	public void onTerminate() {
		if (process != null) {
			process.destroy();
		}
	}
}
