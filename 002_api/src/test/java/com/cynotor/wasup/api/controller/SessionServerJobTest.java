package com.cynotor.wasup.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.api.EngineFixtures;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.model.WasupMessage;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.messaging.simp.stomp.StompSession;

/**
 * One session server on the dolly stand-in, in the default cluster: installed, listed and read,
 * started, checked, its log tailed, stopped, changed alone and in bulk, and removed.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SessionServerJobTest extends ClusterJobSupport {

    private Path installPath;
    private long hostId;
    private Engine dolly;
    private long id;

    @BeforeAll
    void dollyOnTheAgentsHost() throws IOException {
        hostId = startAgent();
        installPath = dir.resolve("ss-one");
        dolly = EngineFixtures.dolly(context);
        engineHome(dolly, hostId, "dolly");
    }

    @AfterAll
    void killServers() throws Exception {
        runKillScript(installPath);
    }

    @Test
    @Order(1)
    void installWritesTheInstanceFiles() {
        id = installSessionServer(hostId, 1, dolly, "Session SS One", installPath, 22222, 22800, 22099);

        Path properties = installPath.resolve("conf/dolly.properties");
        awaitFile(properties, "dolly.hotrod.port=22222", "dolly.jgroups.tcp.bind.port=22800", "dolly.jgroups.tcp.initial.hosts=127.0.0.1[22800]");
        awaitFile(installPath.resolve("bin/env.sh"), "CLUSTER_NODE_NAME=session-ss-one", "RMI_PORT=22099", "DOLLY_HOME=");
    }

    @Test
    @Order(2)
    void listAndRead() {
        List<?> list = (List<?>) get("/api/servers/session?hostId=" + hostId + "&clusterId=1").get("data");
        assertTrue(list.stream().anyMatch(s -> ((Number) ((Map<?, ?>) s).get("id")).longValue() == id));

        Map<String, Object> server = data(get("/api/servers/session/" + id));
        assertEquals("Session SS One", server.get("name"));
        assertEquals("Default", server.get("clusterName"));
        assertEquals("dolly", server.get("engineName"));
    }

    @Test
    @Order(3)
    void startStatusLogViewShutdownRestartKill() throws Exception {
        assertEquals("Stopped", status());

        assertEquals("success", put("/api/servers/session/" + id + "/start", null).get("status"));
        await(() -> "Running".equals(status()), "the session server running");
        await(this::hotrodAnswers, "the Hot Rod port open");

        Map<String, Object> logview = get("/api/servers/session/" + id + "/logview");
        assertEquals("success", logview.get("status"));
        Map<String, Object> paramMap = data(logview);
        assertEquals(installPath + "/logs/session-ss-one.out", paramMap.get("fileName"));

        StompSession browser = connectStomp();
        try {
            BlockingQueue<WasupMessage> lines = subscribe(browser, (String) paramMap.get("destination"));

            assertEquals("success", put("/api/servers/session/" + id + "/shutdown", null).get("status"));
            assertEquals("Stopped", status());

            // The restart writes the log anew, and the tailer sends its line.
            assertEquals("success", put("/api/servers/session/" + id + "/restart", null).get("status"));
            await(() -> "Running".equals(status()), "the session server running again");
            WasupMessage line = lines.poll(30, TimeUnit.SECONDS);
            assertEquals(132, line.getCode());
            assertTrue(line.getData().toString().contains("listening"), line.getData().toString());
        } finally {
            browser.disconnect();
        }

        assertEquals("success", put("/api/servers/session/" + id + "/kill", null).get("status"));
        assertEquals("Stopped", status());
        assertTrue(historyRepository.findAll().stream().filter(h -> Long.valueOf(id).equals(h.getSessionServerId()))
                .map(History::getCode).collect(Collectors.toList()).containsAll(List.of(445, 444, 443, 446)));
    }

    @Test
    @Order(4)
    void changeAloneAndInBulk() {
        History history = finished(put("/api/servers/session/" + id + "?hostId=" + hostId + "&clusterId=1&engineId=" + dolly.getId()
                + "&javaHome=" + System.getProperty("java.home") + "&installPath=" + installPath + "&name=Session SS One"
                + "&hotrodPort=22223&jgroupsPort=22801&rmiPort=22098", null));
        assertSuccess(history);
        assertEquals(447, history.getCode());
        awaitFile(installPath.resolve("conf/dolly.properties"), "dolly.hotrod.port=22223", "dolly.jgroups.tcp.initial.hosts=127.0.0.1[22801]");
        assertEquals(22223, ((Number) data(get("/api/servers/session/" + id)).get("hotrodPort")).intValue());

        Map<String, Object> bulk = put("/api/servers/session/bulk/edit?sessionServerIds=" + id + "&hotrodPort=22224&jgroupsPort=22802&rmiPort=22097&description=bulk", null);
        assertEquals("success", bulk.get("status"));
        long historyId = ((Number) ((Map<?, ?>) ((List<?>) bulk.get("data")).get(0)).get("id")).longValue();
        await(() -> "Success".equals(historyRepository.findById(historyId).get().getStatusCode()), "the bulk change");
        awaitFile(installPath.resolve("conf/dolly.properties"), "dolly.hotrod.port=22224", "dolly.jgroups.tcp.bind.port=22802");
        awaitFile(installPath.resolve("bin/env.sh"), "RMI_PORT=22097");
        assertEquals("bulk", data(get("/api/servers/session/" + id)).get("description"));
    }

    @Test
    @Order(5)
    void bulkEditWithoutAJgroupsPortKeepsTheServersPortInTheMemberList() {
        Map<String, Object> bulk = put("/api/servers/session/bulk/edit?sessionServerIds=" + id + "&hotrodPort=22224&rmiPort=22097", null);
        assertEquals("success", bulk.get("status"));
        long historyId = ((Number) ((Map<?, ?>) ((List<?>) bulk.get("data")).get(0)).get("id")).longValue();
        await(() -> "Success".equals(historyRepository.findById(historyId).get().getStatusCode()), "the bulk change");
        awaitFile(installPath.resolve("conf/dolly.properties"), "dolly.jgroups.tcp.bind.port=22802", "dolly.jgroups.tcp.initial.hosts=127.0.0.1[22802]");
    }

    @Test
    @Order(6)
    void removeDeletesTheFolderAndTheRow() {
        History history = finished(delete("/api/servers/session/" + id));
        assertSuccess(history);
        assertEquals(442, history.getCode());

        assertFalse(Files.exists(installPath));
        List<?> list = (List<?>) get("/api/servers/session?hostId=" + hostId).get("data");
        assertTrue(list.stream().noneMatch(s -> ((Number) ((Map<?, ?>) s).get("id")).longValue() == id));
    }

    private String status() {
        return (String) get("/api/servers/session/" + id + "/status").get("data");
    }

    private boolean hotrodAnswers() {
        try (Socket socket = new Socket("127.0.0.1", 22222)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
