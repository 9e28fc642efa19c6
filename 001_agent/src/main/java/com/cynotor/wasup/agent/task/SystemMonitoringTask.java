package com.cynotor.wasup.agent.task;

import com.cynotor.wasup.agent.monitor.MonitoringRequest;
import com.cynotor.wasup.agent.util.SigarUtil;
import com.cynotor.wasup.common.model.WasupMessage;

import org.springframework.stereotype.Component;

@Component
public class SystemMonitoringTask extends AbstractMonitoringTask {

    @Override
    public void monitorInternal() throws Exception {

        if(webSocketClient.isConnected() && MonitoringRequest.getSystemMonitoring()) {
            try {
                WasupMessage message = new WasupMessage(32);
                message.setData(SigarUtil.getSystemStatus(MonitoringRequest.getHostId()));

                webSocketClient.send("/app/monitor", message);

            } catch (Exception e) {
                logger.warn("Unhandled exception occurred while collect System status. [Reason] : {}", e.getMessage());
            }
        }
    }
}
