package com.cynotor.wasup.agent.websocket;

import com.cynotor.wasup.agent.handler.CommandHandler;
import com.cynotor.wasup.agent.monitor.MonitoringRequest;
import com.cynotor.wasup.agent.task.LogViewManager;
import com.cynotor.wasup.agent.util.SigarUtil;
import com.cynotor.wasup.common.constant.WasupConstants;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.model.HostSummary;
import com.cynotor.wasup.common.model.JvmMonitoringTarget;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;
import com.cynotor.wasup.common.util.JsonUtil;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.websocket.ContainerProvider;
import javax.websocket.WebSocketContainer;

import org.hyperic.sigar.NetInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * STOMP connection to the WASup Manager at ws://{wasup.manager.url}/websocket.
 */
@Component
public class WasupWebSocketClient extends StompSessionHandlerAdapter {

	private static final Logger logger = LoggerFactory.getLogger(WasupWebSocketClient.class);

	private static final int CONNECT_TIMEOUT = 10;

	/** Config files travel whole in one message. */
	private static final int MESSAGE_SIZE_LIMIT = 10 * 1024 * 1024;

	// Lazy, because CommandHandler's services and LogViewManager depend on this client.
	@Lazy
	@Autowired
	private CommandHandler commandHandler;

	@Lazy
	@Autowired
	private LogViewManager logViewManager;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private final Object sendLock = new Object();

	private WebSocketStompClient stompClient;

	private volatile StompSession session;

	/**
	 * Connects, or reconnects, when there is no open session.
	 */
	public synchronized boolean isConnected() {
		if (!isConnectedWithoutReconnect()) {
			connect();
		}

		return isConnectedWithoutReconnect();
	}

	public boolean isConnectedWithoutReconnect() {
		return session != null && session.isConnected();
	}

	public void send(String destination, WasupMessage message) {
		send(destination, message, false);
	}

	/**
	 * The message is serialized before this returns, so callers may change and resend it.
	 * quiet leaves the message out of the debug log (log tail lines).
	 */
	public void send(String destination, WasupMessage message, boolean quiet) {
		if (!quiet) {
			logger.debug("Send - Destination : [{}], Message : [{}]", destination, message);
		}

		try {
			synchronized (sendLock) {
				session.send(destination, message);
			}
		} catch (Exception e) {
			logger.warn("Unable to send a message to [{}]. [Reason] : {}", destination, e.getMessage());
		}
	}

	private void connect() {
		String url = "ws://" + WasupConstants.getManagerUrl(true) + "/websocket";

		try {
			session = getStompClient().connect(url, this).get(CONNECT_TIMEOUT, TimeUnit.SECONDS);
		} catch (Exception e) {
			logger.warn("Unable to connect to WASup Manager [{}]. [Reason] : {}", url, e.getCause() == null ? e.toString() : e.getCause().toString());
		}
	}

	private WebSocketStompClient getStompClient() {
		if (stompClient == null) {
			WebSocketContainer container = ContainerProvider.getWebSocketContainer();
			container.setDefaultMaxTextMessageBufferSize(MESSAGE_SIZE_LIMIT);

			ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
			taskScheduler.setThreadNamePrefix("wasup-stomp-");
			taskScheduler.initialize();

			stompClient = new WebSocketStompClient(new StandardWebSocketClient(container));
			stompClient.setMessageConverter(new MappingJackson2MessageConverter());
			stompClient.setInboundMessageSizeLimit(MESSAGE_SIZE_LIMIT);
			stompClient.setTaskScheduler(taskScheduler);
		}

		return stompClient;
	}

	@Override
	public void afterConnected(StompSession session, StompHeaders connectedHeaders) {
		logger.info("Connected to WASup Manager. SessionID : [{}]", session.getSessionId());

		this.session = session;
		session.subscribe(WasupConstants.WS_QUEUE_USER + WasupConstants.WS_QUEUE_REPLY, handler(this::onReply));

		WasupMessage message = new WasupMessage(WasupConstants.WS_CODE_INIT);
		message.setData(getHostSummary());
		send(WasupConstants.WS_APP_INIT, message);
	}

	@Override
	public void handleException(StompSession session, StompCommand command, StompHeaders headers, byte[] payload, Throwable exception) {
		logger.error("Unhandled exception occurred while handle a STOMP frame.", exception);
	}

	@Override
	public void handleTransportError(StompSession session, Throwable exception) {
		// A failed connect is logged by connect().
		if (session == this.session) {
			logger.warn("WebSocket connection to WASup Manager lost. [Reason] : {}", exception.toString());
		}
	}

	/**
	 * Code 2 registers this agent: the host id, IP address, flags and JMX ports come from the
	 * Manager, then the host's command queue and topic are subscribed.
	 */
	private void onReply(WasupMessage message) {
		if (message.getCode() != WasupConstants.WS_CODE_INIT_RESPONSE) {
			return;
		}

		if (!Status.success.equals(message.getStatus())) {
			logger.error("Agent initialization failed. [Reason] : {}", message.getMessage());
			return;
		}

		Host host = JsonUtil.convertValue(message.getData(), Host.class);

		MonitoringRequest.setHostId(host.getId());
		MonitoringRequest.setIpAddress(host.getIpAddress());
		MonitoringRequest.setSystemMonitoring("Y".equals(host.getMonitoringYn()));
		MonitoringRequest.setSudoerYn(host.getSudoerYn());

		if (host.getJvmMonitoringTargetList() != null) {
			for (JvmMonitoringTarget target : host.getJvmMonitoringTargetList()) {
				MonitoringRequest.getRmiPortMap().put(target.getRmiPort(), target.getWebAppServerId());
			}
		}

		session.subscribe(WasupConstants.WS_QUEUE_USER + WasupConstants.WS_QUEUE_HOST + "/" + host.getId(), handler(this::onHostMessage));
		session.subscribe(WasupConstants.WS_TOPIC_HOST + "/" + host.getId(), handler(this::onHostMessage));

		logger.info("Agent initialized. Host ID : [{}], IP Address : [{}]", host.getId(), host.getIpAddress());
	}

	/**
	 * Commands may run for a long time, so they leave the STOMP thread.
	 * Log view codes carry {destination, fileName} in data.
	 */
	private void onHostMessage(WasupMessage message) {
		executor.execute(() -> {
			try {
				Map<?, ?> data = (Map<?, ?>) message.getData();

				switch (message.getCode()) {
					case WasupConstants.WS_CODE_COMMAND_REQUEST:
						runCommand(message.getMessage(), data);
						break;

					case WasupConstants.WS_CODE_LOG_TAIL_INIT:
						logViewManager.startLogView((String) data.get("destination"), (String) data.get("fileName"));

						WasupMessage result = new WasupMessage(WasupConstants.WS_CODE_COMMAND_RESPONSE);
						result.setStatus(Status.success);
						result.setMessage(message.getMessage());
						send(WasupConstants.WS_APP_RESULT, result);
						break;

					case WasupConstants.WS_CODE_LOG_TAIL_LISTENING:
						logViewManager.updateTimestamp((String) data.get("destination"));
						break;

					case WasupConstants.WS_CODE_LOG_TAIL_STOP:
						logViewManager.stopLogView((String) data.get("destination"));
						break;

					default:
						break;
				}
			} catch (Exception e) {
				logger.error("Unhandled exception occurred while handle a message. Message : [" + message + "]", e);
			}
		});
	}

	private void runCommand(String uuid, Map<?, ?> data) {
		WasupMessage result;

		try {
			result = commandHandler.parseCommand((String) data.get("command"), uuid, data);
		} catch (Exception e) {
			logger.error("Unhandled exception occurred while execute a command.", e);

			result = new WasupMessage(WasupConstants.WS_CODE_COMMAND_RESPONSE);
			result.setStatus(Status.fail);
			result.setMessage(uuid);
			result.setData(e.getClass().getCanonicalName() + ": " + e.getMessage());
		}

		if (result != null) {
			send(WasupConstants.WS_APP_RESULT, result);
		}
	}

	private HostSummary getHostSummary() {
		HostSummary summary = new HostSummary();
		summary.setOs(System.getProperty("os.name"));
		summary.setArchitecture(System.getProperty("os.arch"));
		summary.setKernel(SigarUtil.getKernel());

		try {
			NetInfo netInfo = SigarUtil.getNetInfo();
			summary.setHostname(netInfo.getHostName());
			summary.setDns(netInfo.getPrimaryDns());
			summary.setGateway(netInfo.getDefaultGateway());

			List<String> ipList = SigarUtil.getIpList();
			summary.setIpAddress(ipList.isEmpty() ? null : ipList.get(0));

			summary.setVendor(SigarUtil.getCpuVendor());
			summary.setCpu(SigarUtil.getCpuClock());
			summary.setCores(SigarUtil.getCpuNum());
			summary.setMemory(SigarUtil.getMemSize());
			summary.setSwap(SigarUtil.getSwapSize());
			summary.setDisk(SigarUtil.getTotalDiskSize());
		} catch (Exception e) {
			logger.warn("Unable to collect the host summary. [Reason] : {}", e.getMessage());
		}

		return summary;
	}

	private StompFrameHandler handler(Consumer<WasupMessage> consumer) {
		return new StompFrameHandler() {
			@Override
			public Type getPayloadType(StompHeaders headers) {
				return WasupMessage.class;
			}

			@Override
			public void handleFrame(StompHeaders headers, Object payload) {
				consumer.accept((WasupMessage) payload);
			}
		};
	}
}
