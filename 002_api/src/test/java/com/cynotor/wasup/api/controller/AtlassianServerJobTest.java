package com.cynotor.wasup.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.api.EngineFixtures;
import com.cynotor.wasup.api.JobTestSupport;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.enums.EngineType;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * A Jira stand-in installed on the agent's host from its bundle, then run, watched, changed and
 * removed through REST.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AtlassianServerJobTest extends JobTestSupport {

    private static final int PORT = 23200;

    @TempDir
    static Path tmp;

    private static long serverId;

    @Autowired
    private ApplicationContext context;

    private long hostId;
    private Engine engine;

    @BeforeEach
    void agent() {
        hostId = startAgent();
        engine = EngineFixtures.atlassian(context, EngineType.JIRA);
    }

    @AfterAll
    static void killServer() throws Exception {
        runKillScript(tmp.resolve("jira"));
    }

    private String params(int heapMax) {
        return "hostId=" + hostId + "&engineId=" + engine.getId() + "&name=atlassian-jira&javaHome=" + System.getProperty("java.home")
                + "&installPath=" + tmp.resolve("jira") + "&applicationHome=" + tmp.resolve("jira-home")
                + "&runUser=" + System.getProperty("user.name") + "&serverUrl=http://127.0.0.1:" + PORT + "&heapMin=64&heapMax=" + heapMax;
    }

    private String setenv() throws IOException {
        return Files.readString(tmp.resolve("jira/bin/setenv.sh"));
    }

    private Object status() {
        return get("/api/servers/atlassian/" + serverId + "/status").get("data");
    }

    private static boolean answers() {
        try {
            return new String(new URL("http://127.0.0.1:" + PORT + "/").openStream().readAllBytes(), StandardCharsets.UTF_8).contains("jira stand-in");
        } catch (IOException e) {
            return false;
        }
    }

    private static Map<?, ?> data(Map<String, Object> response) {
        assertEquals("success", response.get("status"), String.valueOf(response.get("message")));
        return (Map<?, ?>) response.get("data");
    }

    @Test
    @Order(1)
    void installsAJiraStandIn() throws IOException {
        Map<?, ?> history = data(post("/api/servers/atlassian?" + params(128), null));

        assertEquals("Success", history.get("statusCode"), String.valueOf(history.get("message")));
        serverId = ((Number) history.get("atlassianServerId")).longValue();
        assertTrue(setenv().contains("\nJAVA_HOME=" + System.getProperty("java.home") + "\n"), setenv());
        assertTrue(setenv().contains("\nJVM_MAXIMUM_MEMORY=128m\n"), setenv());
        assertTrue(Files.isDirectory(tmp.resolve("jira-home")));
        assertEquals(2, ((List<?>) get("/api/servers/config/server/" + serverId + "?type=JIRA").get("data")).size());
    }

    @Test
    @Order(2)
    void listsAndReadsIt() {
        List<?> servers = (List<?>) get("/api/servers/atlassian?hostId=" + hostId).get("data");
        assertTrue(servers.stream().anyMatch(s -> "atlassian-jira".equals(((Map<?, ?>) s).get("name"))));

        assertEquals(tmp.resolve("jira").toString(), data(get("/api/servers/atlassian/" + serverId)).get("installPath"));
    }

    @Test
    @Order(3)
    void movesToAFreePortThroughItsConfigFile() throws IOException {
        Path serverXml = tmp.resolve("jira/conf/server.xml");
        Map<String, Object> body = new HashMap<>();
        body.put("atlassianServer", Map.of("id", serverId));
        body.put("name", "server.xml");
        body.put("filePath", serverXml.toString());
        body.put("contents", Files.readString(serverXml).replace("port=\"8080\"", "port=\"" + PORT + "\""));

        data(post("/api/servers/config", body));

        assertTrue(Files.readString(serverXml).contains("port=\"" + PORT + "\""));
    }

    @Test
    @Order(4)
    void startsAndReportsRunning() {
        data(put("/api/servers/atlassian/" + serverId + "/start", null));

        await(() -> "Running".equals(status()), "the server running");
        await(AtlassianServerJobTest::answers, "the server answering on " + PORT);
    }

    @Test
    @Order(5)
    void streamsItsServerLog() throws Exception {
        try (LogViewLines lines = new LogViewLines(port, hostId)) {
            await(lines::subscribed, "the log view subscription");

            Map<?, ?> view = data(get("/api/servers/atlassian/" + serverId + "/logview?logType=server"));

            assertEquals(tmp.resolve("jira/logs/catalina.out").toString(), view.get("fileName"));
            await(() -> lines.received("jira stand-in listening on port " + PORT), "the log lines");
        }
    }

    @Test
    @Order(6)
    void sweepOfTheHostIncludesIt() {
        Map<Long, String> statuses = (Map<Long, String>) ReflectionTestUtils.getField(WasupSessionListener.class, "atlassianStatusMap");
        statuses.remove(serverId);

        await(() -> "Running".equals(statuses.get(serverId)), "the sweep to record the server");
    }

    @Test
    @Order(7)
    void changesItsHeapAndRestarts() throws IOException {
        assertEquals("Success", data(put("/api/servers/atlassian/" + serverId + "?" + params(192), null)).get("statusCode"));

        assertTrue(setenv().contains("\nJVM_MAXIMUM_MEMORY=192m\n"), setenv());
        List<?> versions = (List<?>) get("/api/servers/config?type=JIRA&id=" + serverId + "&name=setenv.sh").get("data");
        assertTrue(((String) ((Map<?, ?>) versions.get(0)).get("contents")).contains("\nJVM_MAXIMUM_MEMORY=192m\n"));

        data(put("/api/servers/atlassian/" + serverId + "/restart", null));

        await(() -> "Running".equals(status()), "the server running");
        await(AtlassianServerJobTest::answers, "the server answering again");
    }

    @Test
    @Order(8)
    void shutsDownAndIsKilled() {
        data(put("/api/servers/atlassian/" + serverId + "/shutdown", null));
        assertEquals("Stopped", status());

        data(put("/api/servers/atlassian/" + serverId + "/start", null));
        await(() -> "Running".equals(status()), "the server running again");

        data(put("/api/servers/atlassian/" + serverId + "/kill", null));
        assertEquals("Stopped", status());
        assertFalse(answers());
    }

    @Test
    @Order(9)
    void removesItsFilesAndRow() {
        data(delete("/api/servers/atlassian/" + serverId));

        await(() -> "fail".equals(get("/api/servers/atlassian/" + serverId).get("status")), "the row marked deleted");
        assertFalse(Files.exists(tmp.resolve("jira")));
        assertFalse(Files.exists(tmp.resolve("jira-home")));
    }
}
