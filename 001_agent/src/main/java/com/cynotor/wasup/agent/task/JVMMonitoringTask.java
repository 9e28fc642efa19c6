package com.cynotor.wasup.agent.task;

import com.cynotor.wasup.agent.monitor.MonitoringRequest;
import com.cynotor.wasup.agent.util.JMXUtil;
import com.cynotor.wasup.common.model.WasupMessage;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class JVMMonitoringTask extends AbstractMonitoringTask {

    @Override
    public void monitorInternal() throws Exception {
        for(Integer rmiPort : MonitoringRequest.getRmiPortMap().keySet()) {
            if (webSocketClient.isConnectedWithoutReconnect()) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            WasupMessage message = new WasupMessage(64);
                            Long webAppServerId = MonitoringRequest.getRmiPortMap().get(rmiPort);
                            message.setData(JMXUtil.getStatus(webAppServerId, rmiPort));

                            webSocketClient.send("/app/monitor", message);

                        } catch (Exception e) {
                            if(e instanceof IOException && "Connection closed".equals(e.getMessage())) JMXUtil.close(rmiPort);
                        }
                    }
                }.start();
            }
        }
    }
}
