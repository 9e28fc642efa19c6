package com.cynotor.wasup.agent.task;

import com.google.common.base.Splitter;
import com.cynotor.wasup.agent.task.support.RingBuffer;
import com.cynotor.wasup.agent.task.support.Tail;
import com.cynotor.wasup.agent.websocket.WasupWebSocketClient;
import com.cynotor.wasup.common.input.AbstractTailer;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogTailer extends AbstractTailer {

	private static final Long DEAD_LINE = 60 * 1000L;

	private WasupWebSocketClient webSocketClient;
	private List<String> destinationList = new CopyOnWriteArrayList<String>();
	private String filePath;
	private Map<String, Long> timerMap = new ConcurrentHashMap<String, Long>();
	private RingBuffer ringBuffer = new RingBuffer(50);

	public LogTailer(WasupWebSocketClient webSocketClient, String destination, String filePath) {

		super(new File(filePath));

		try {
			ringBuffer.collect(Tail.tailFile(new File(filePath), 50));
		} catch (Exception e) {
			// Start without history if the file can't be read.
		}

		this.webSocketClient = webSocketClient;
		this.filePath = filePath;
		addDestination(destination);
		timerMap.put(destination, System.currentTimeMillis());
	}

	public void closeStream() {

	}

	/**
	 * Destination List에 속해 있는 단말에 메시지를 전송한다.
	 * 파일에서 개행 또는 줄 단위로 라인을 읽었을 때 호출되는 메소드
	 * @param  line(java.lang.String)
	 */
	public void handle(String line) {

		if(line != null) {

			ringBuffer.collect(line);

			if( line.length() >  15360) {

				Iterable<String> parts = Splitter.fixedLength(15360).split(line);

				for(String part: parts) {

					WasupMessage message = new WasupMessage(132);
					message.setStatus(Status.success);
					message.setData(part);

					for(String destination : destinationList) {
						webSocketClient.send(destination, message, true);
					}
				}

			} else {

				WasupMessage message = new WasupMessage(132);
				message.setStatus(Status.success);
				message.setData(line);

				for(String destination : destinationList) {
					try {
						webSocketClient.send(destination, message, true);
					} catch (Exception e) {
						logger.warn("Unhandled exception occurred while send log message. [Reason] : {}", e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * 신규 사용자가 Log Tail 메뉴에 접근했을 경우 최초 50라인을 전송하기 위한 용도로 사용
	 * @param  line(java.lang.String)
	 */
	public void handle(String line, String destination) {

		if(line != null) {

			if( line.length() >  15360) {

				Iterable<String> parts = Splitter.fixedLength(15360).split(line);
				for(String part: parts) {
					WasupMessage message = new WasupMessage(132);
					message.setStatus(Status.success);
					message.setData(part);
					webSocketClient.send(destination, message, true);
				}

			} else {
				WasupMessage message = new WasupMessage(132);
				message.setStatus(Status.success);
				message.setData(line);
				webSocketClient.send(destination, message, true);
			}
		}
	}

	public int stop(String destination) {
		removeDestination(destination);

		if(destinationList.size() == 0) super.stop();

		return destinationList.size();
	}

	public String getFilePath() {
		return filePath;
	}

	public synchronized void updateTimestamp(String destination) {
		timerMap.put(destination, System.currentTimeMillis());
	}

	public synchronized void addDestination(String destination) {

		// 최초 50라인 전송
		if(ringBuffer.contents().size() == 0) {
			handle("[" + filePath + "] is empty.", destination);
		} else {
			ringBuffer.contents().forEach((line) -> {handle(line, destination);});
		}

		destinationList.add(destination);
		updateTimestamp(destination);
	}

	public synchronized void removeDestination(String destination) {
		try {
			destinationList.remove(destination);
			timerMap.remove(destination);

		} catch (Exception e) {
			logger.error("Unhandled exception occurred while remove webscoket destination.", e);
		}
	}

	public boolean containsDestination(String key) {
		return destinationList.contains(key);
	}

	public int checkTimestamp() {
		long currentTimestamp = System.currentTimeMillis();
		long timestamp = 0L;
		List<String> removeList = new ArrayList<String>();

		for(String key : timerMap.keySet()) {
			timestamp = timerMap.get(key);

			if((currentTimestamp - timestamp) > DEAD_LINE) {
				removeList.add(key);
			}
		}

		for(String key : removeList) {
			logger.debug("[{}] no more WS_CODE_LOG_TAIL_LISTENING events received for 1 minutes.", key);

			this.removeDestination(key);
		}

		return destinationList.size();
	}
}
