package com.cynotor.wasup.api.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.agent.monitor.MonitoringRequest;
import com.cynotor.wasup.agent.task.HeartbeatTask;
import com.cynotor.wasup.api.JobTestSupport;
import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.repository.HostRepository;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.annotation.Transactional;

class AgentRegistrationJobTest extends JobTestSupport {

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    @Test
    @Transactional
    void agentRegistersItsHostFromItsSummary() {
        long hostId = startAgent();

        Host host = hostRepository.findById(hostId).get();
        assertEquals("127.0.0.1", host.getIpAddress());
        assertEquals("Y", host.getMonitoringYn());
        assertEquals(System.getProperty("os.name"), host.getDetail().getOs());
        assertEquals(System.getProperty("os.arch"), host.getDetail().getArchitecture());
        assertTrue(host.getDetail().getCores() > 0);

        // The agent took its identity from the code 2 reply.
        assertEquals("127.0.0.1", MonitoringRequest.getIpAddress());
        assertTrue(MonitoringRequest.getSystemMonitoring());
        assertNotNull(sessionListener.findSessionId(hostId));
    }

    @Test
    void reconnectingAgentKeepsItsHost() {
        long hostId = startAgent();
        String sessionId = sessionListener.findSessionId(hostId);
        long hosts = hostRepository.count();

        stopAgent();
        long again = startAgent();

        assertEquals(hostId, again);
        assertEquals(hosts, hostRepository.count());
        assertNotEquals(sessionId, sessionListener.findSessionId(hostId));
    }

    @Test
    void heartbeatRegistersTheHostAgain() {
        long hostId = startAgent();
        String sessionId = sessionListener.findSessionId(hostId);
        sessionListener.getSessionMap().remove(hostId);

        ReflectionTestUtils.invokeMethod(agentContext().getBean(HeartbeatTask.class), "hearbeat");

        await(() -> sessionId.equals(sessionListener.findSessionId(hostId)), "the heartbeat");
    }

    @Test
    void agentTakesCommandsOnItsHostQueue() {
        long hostId = startAgent();
        String sessionId = sessionListener.findSessionId(hostId);

        String uuid = UUID.randomUUID().toString();
        WasupMessage command = new WasupMessage(8);
        command.setMessage(uuid);
        command.setData(Collections.singletonMap("command", "NO_SUCH_COMMAND"));
        simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + hostId, command, sessionListener.createHeaders(sessionId));

        WasupMessage[] result = new WasupMessage[1];
        await(() -> (result[0] = CommandResultHelper.getResult(uuid)) != null, "the command result");
        assertEquals(Status.fail, result[0].getStatus());
    }

    @Test
    void hostIsStoppedAfterTheAgentDisconnects() {
        long hostId = startAgent();
        String name = hostRepository.findById(hostId).get().getName();
        assertTrue(hostStatus("running").contains(name));

        stopAgent();
        await(() -> sessionListener.findSessionId(hostId) == null, "the disconnect");

        assertTrue(hostStatus("stopped").contains(name));
        assertFalse(hostStatus("running").contains(name));
    }

    private List<?> hostStatus(String status) {
        Map<?, ?> data = (Map<?, ?>) get("/api/dashboard/summary").get("data");

        return (List<?>) ((Map<?, ?>) ((Map<?, ?>) data.get("status")).get("host")).get(status);
    }
}
