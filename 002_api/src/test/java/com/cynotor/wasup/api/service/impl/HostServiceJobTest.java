package com.cynotor.wasup.api.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.agent.monitor.MonitoringRequest;
import com.cynotor.wasup.api.EngineFixtures;
import com.cynotor.wasup.api.JobTestSupport;
import com.cynotor.wasup.api.repository.HostRepository;
import com.cynotor.wasup.api.service.HostService;
import com.cynotor.wasup.common.constant.WasupConstants;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.WasupMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;

/**
 * The host's agent: the directory check, the monitoring switch, and the agent restarting and
 * reinstalling itself through its helper mode and its bin scripts.
 */
class HostServiceJobTest extends JobTestSupport {

    @Autowired
    private HostService hostService;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    @TempDir
    Path tmp;

    private long hostId;

    @BeforeEach
    void agent() {
        hostId = startAgent();
    }

    @Test
    void checkDirectoryMakesANewOneAndRefusesOneNotEmpty() throws Exception {
        Host host = hostRepository.findById(hostId).get();
        Path dir = tmp.resolve("servers/app1");

        assertTrue(hostService.checkDirectory(host, dir.toString()));
        assertTrue(Files.isDirectory(dir));

        Files.createFile(dir.resolve("server.xml"));
        WasupException refused = assertThrows(WasupException.class, () -> hostService.checkDirectory(host, dir.toString()));
        assertTrue(refused.getMessage().endsWith(dir + " is already exists and directory is not empty."), refused.getMessage());
    }

    @Test
    void monitoringIsSwitchedOffAndOn() {
        boolean before = MonitoringRequest.getSystemMonitoring();
        try {
            send(WasupConstants.CMD_CHANGE_HOST_MONITORING, "monitoringYn", "N");
            await(() -> !MonitoringRequest.getSystemMonitoring(), "monitoring off");

            send(WasupConstants.CMD_CHANGE_HOST_MONITORING, "monitoringYn", "Y");
            await(MonitoringRequest::getSystemMonitoring, "monitoring on");
        } finally {
            MonitoringRequest.setSystemMonitoring(before);
        }
    }

    @Test
    void agentRestartsAndReinstallsThroughItsHelperMode() throws IOException {
        // The agent's home is its working folder; here one whose scripts leave a mark.
        Path home = tmp.resolve("agent");
        Files.createDirectories(home.resolve("lib"));
        Files.copy(agentJar(), home.resolve("lib/wasup-agent.jar"));
        Files.createDirectories(home.resolve("bin"));
        Files.write(home.resolve("bin/restart.sh"), ("echo restarted > '" + home + "/restarted'\n").getBytes(StandardCharsets.UTF_8));
        Files.write(home.resolve("bin/reinstall.sh"), ("echo reinstalled > '" + home + "/reinstalled'\n").getBytes(StandardCharsets.UTF_8));

        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", home.toString());
        try {
            send(WasupConstants.CMD_AGENT_RESTART);
            await(() -> Files.exists(home.resolve("restarted")), "restart.sh run by the agent's helper");

            send(WasupConstants.CMD_AGENT_REINSTALL);
            await(() -> Files.exists(home.resolve("reinstalled")), "reinstall.sh run by the agent's helper");
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }

    @Test
    void shippedScriptsStartRestartAndKillTheAgent() throws Exception {
        Path home = tmp.resolve("agent");
        Path bin = Files.createDirectories(home.resolve("bin"));
        Files.createDirectories(home.resolve("lib"));
        Files.copy(agentJar(), home.resolve("lib/wasup-agent.jar"));
        for (String script : new String[] {"start.sh", "kill.sh", "restart.sh"}) {
            Files.copy(root().resolve("001_agent/src/main/dist/bin").resolve(script), bin.resolve(script));
        }
        // No API server answers there, so this agent only keeps trying to connect.
        Files.write(bin.resolve("env.sh"), ("WASUP_MANAGER_URL=127.0.0.1:1\nJAVA_HOME=" + System.getProperty("java.home") + "\nJAVA_OPTS=-Xmx128m\n").getBytes(StandardCharsets.UTF_8));

        run(bin.resolve("start.sh"));
        long first = pid(bin);
        assertTrue(alive(first));

        run(bin.resolve("restart.sh"));
        long second = pid(bin);
        assertNotEquals(first, second);
        assertTrue(alive(second));
        await(() -> !alive(first), "the first agent killed");

        run(bin.resolve("kill.sh"));
        await(() -> !alive(second), "the second agent killed");
        assertFalse(Files.exists(bin.resolve("agent.pid")));
    }

    private void send(String command, String... keyValues) {
        Map<String, String> data = new HashMap<>();
        data.put("command", command);
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }

        WasupMessage message = new WasupMessage(8);
        message.setMessage(UUID.randomUUID().toString());
        message.setData(data);

        String sessionId = sessionListener.findSessionId(hostId);
        simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + hostId, message, sessionListener.createHeaders(sessionId));
    }

    private static Path root() {
        return EngineFixtures.bundles().getParent().getParent().getParent().getParent();
    }

    /** The runnable agent jar the build made beside these test classes' build folder. */
    private static Path agentJar() {
        return root().resolve("001_agent").resolve(EngineFixtures.bundles().getParent().getFileName()).resolve("wasup-agent.jar");
    }

    private static void run(Path script) throws Exception {
        assertEquals(0, new ProcessBuilder("sh", script.toString()).inheritIO().start().waitFor());
    }

    private static long pid(Path bin) throws IOException {
        return Long.parseLong(new String(Files.readAllBytes(bin.resolve("agent.pid")), StandardCharsets.UTF_8).trim());
    }

    private static boolean alive(long pid) {
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }
}
