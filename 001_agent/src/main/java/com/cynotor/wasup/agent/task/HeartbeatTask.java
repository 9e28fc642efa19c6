package com.cynotor.wasup.agent.task;

import com.cynotor.wasup.agent.monitor.MonitoringRequest;
import com.cynotor.wasup.agent.websocket.WasupWebSocketClient;
import com.cynotor.wasup.common.model.WasupMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class HeartbeatTask {

    @Autowired
    private WasupWebSocketClient webSocketClient;

    @Scheduled(initialDelay = 5000, fixedRate = 60000)
    private void hearbeat() {
        if(webSocketClient.isConnectedWithoutReconnect()) {
            final WasupMessage message = new WasupMessage(4);
            message.setData(MonitoringRequest.getHostId());

            webSocketClient.send("/app/heartbeat", message);
        }
    }
}
