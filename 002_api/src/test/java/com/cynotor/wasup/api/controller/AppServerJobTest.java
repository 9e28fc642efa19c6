package com.cynotor.wasup.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.agent.task.LogTailer;
import com.cynotor.wasup.agent.task.LogViewManager;
import com.cynotor.wasup.api.EngineFixtures;
import com.cynotor.wasup.api.JobTestSupport;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.model.WasupMessage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * App servers, one lifecycle through the REST API, the real agent and a real Tomcat from the
 * stand-in bundle: install, the refusals, start, a page, status, JVM metrics, log view, change,
 * restart, kill, shutdown, a bulk edit of the second server and remove. The steps run in order
 * and share the instance.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppServerJobTest extends JobTestSupport {

    private static final int HTTP_PORT = 20180;

    @TempDir
    static Path tmp;

    @Autowired
    private ApplicationContext context;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private long hostId;

    private Engine engine;

    private long serverId;

    private long secondId;

    private StompSession logSession;

    private BlockingQueue<WasupMessage> logLines;

    private String logDestination;

    @BeforeAll
    void engineOnHost() {
        hostId = startAgent();
        engine = EngineFixtures.wasup(context);

        // A link another test left would point to its own, maybe deleted, engine home.
        EngineFixtures.unlink(context, engine, hostId);
        History installed = EngineFixtures.install(context, engine, hostId, tmp.resolve("engine").toString());
        assertEquals("Success", installed.getStatusCode(), installed.getMessage());

        // Ids above 127, outside the cache of boxed Longs, as in an inventory that has grown.
        Long maxId = jdbcTemplate.queryForObject("SELECT COALESCE(MAX(id), 0) FROM web_app_server", Long.class);
        jdbcTemplate.execute("ALTER TABLE web_app_server ALTER COLUMN id RESTART WITH " + (maxId + 1000));
    }

    @AfterAll
    void killTomcats() throws Exception {
        if (logSession != null && logSession.isConnected()) {
            logSession.disconnect();
        }
        for (String name : new String[] {"app-1", "app-2"}) {
            runKillScript(tmp.resolve(name));
        }
        if (engine != null) {
            EngineFixtures.unlink(context, engine, hostId);
        }
    }

    @Test
    @Order(1)
    void installWritesTheInstanceAndItsConfigFileVersions() throws IOException {
        History history = finished(data(post("/api/servers/app", server("Job-App-1", "app-1", 20100))));
        assertEquals(201, history.getCode());
        assertEquals("Success", history.getStatusCode(), history.getMessage());
        assertEquals("Server installed successfully.", history.getMessage());
        serverId = history.getWebAppServerId();
        assertTrue(serverId > 127);

        Map<String, Object> server = data(get("/api/servers/app/" + serverId));
        assertEquals("Job-App-1", server.get("name"));
        assertEquals(HTTP_PORT, server.get("httpPort"));
        assertEquals("wasup", server.get("engineName"));
        assertTrue(listed(get("/api/servers/app?hostId=" + hostId)).contains(serverId));

        String envSh = Files.readString(tmp.resolve("app-1/bin/env.sh"));
        assertTrue(envSh.contains("CUSTOM_HTTP_PORT=" + HTTP_PORT));
        assertTrue(envSh.contains("CUSTOM_JVM_OPTIONS=\"-Xmx256m -Dwasup.job=installed\""));
        assertTrue(envSh.contains("export CATALINA_HOME=" + tmp.resolve("engine")));
        for (String name : new String[] {"env.sh", "server.xml", "context.xml"}) {
            List<Map<String, Object>> versions = versions(serverId, name);
            assertEquals(1, versions.size(), name);
            assertEquals(1, versions.get(0).get("version"));
        }
        assertEquals(envSh, versions(serverId, "env.sh").get(0).get("contents"));
    }

    @Test
    @Order(2)
    void aDirectoryNotEmptyAndAPortInUseAreRefused() {
        Map<String, Object> refused = post("/api/servers/app", server("Job-App-3", "app-1", 20300));
        assertEquals("fail", refused.get("status"));
        assertEquals("Can NOT install an application server. [Reason] : java.lang.Exception: " + tmp.resolve("app-1")
                + " is already exists and directory is not empty.", refused.get("message"));

        History second = finished(data(post("/api/servers/app", server("Job-App-2", "app-2", 20200))));
        assertEquals("Success", second.getStatusCode(), second.getMessage());
        secondId = second.getWebAppServerId();

        MultiValueMap<String, String> bulk = new LinkedMultiValueMap<>();
        bulk.add("appServerIds", Long.toString(secondId));
        bulk.add("httpPort", Integer.toString(HTTP_PORT));
        refused = put("/api/servers/app/bulk/edit", bulk);
        assertEquals("fail", refused.get("status"));
        assertEquals("Can NOT update bulk application server's. [Reason] : Ports of the web application server are already in use.", refused.get("message"));
    }

    @Test
    @Order(3)
    void startRunsTheInstance() {
        Map<String, Object> started = put("/api/servers/app/" + serverId + "/start", null);
        assertEquals("success", started.get("status"), String.valueOf(started.get("message")));
        assertEquals("Server started.", started.get("message"));
        assertEquals("Success", last(205).getStatusCode());
    }

    @Test
    @Order(4)
    void theStartedTomcatServesAPage() {
        String[] page = new String[1];
        await(() -> (page[0] = page("http://127.0.0.1:" + HTTP_PORT + "/")) != null, "Tomcat's HTTP port");
        assertTrue(page[0].contains("Apache Tomcat/" + EngineFixtures.TOMCAT_VERSION), page[0]);
    }

    @Test
    @Order(5)
    void statusReadsRunning() {
        Map<String, Object> status = get("/api/servers/app/" + serverId + "/status");
        assertEquals("success", status.get("status"), String.valueOf(status.get("message")));
        assertEquals("Running", status.get("data"));
    }

    @Test
    @Order(6)
    void jvmMetricsOfTheMonitoredInstanceReachTheDashboard() {
        // The agent reads the instance's JMX on its RMI port every 5 seconds and sends code 64.
        await(() -> listedBy("webAppServerId", get("/api/dashboard/usage/app")).contains(serverId), "the JVM metrics");
        assertNotNull(((Map<?, ?>) data(get("/api/servers/app/" + serverId)).get("alarm")).get("heapValue"));
    }

    @Test
    @Order(7)
    void logViewStreamsToTheTopicAndKeepAliveReachesTheAgent() throws Exception {
        Map<String, Object> view = data(get("/api/servers/app/" + serverId + "/logview"));
        logDestination = (String) view.get("destination");
        assertTrue(logDestination.startsWith("/topic/host/" + hostId + "/"));
        String fileName = (String) view.get("fileName");
        assertEquals(tmp.resolve("app-1/logs/job-app-1.out").toString(), fileName);
        assertTrue(Files.exists(Paths.get(fileName)));

        logSession = connectStomp((String) view.get("endpoint"), null);
        logLines = subscribe(logSession, logDestination);

        LogTailer tailer = LogViewManager.getTailerMap().get(fileName);
        assertTrue(tailer.containsDestination(logDestination));
        long before = keptAlive(tailer);
        Thread.sleep(10);
        sendToAgent(130);
        await(() -> keptAlive(tailer) > before, "the keep-alive at the agent");
    }

    @Test
    @Order(8)
    void changeAndBulkEditRewriteTheInstance() throws IOException {
        MultiValueMap<String, String> changed = server("Job-App-1", "app-1", 20100);
        changed.set("jvmOptions", "-Xmx256m -Dwasup.job=changed");
        History history = finished(data(put("/api/servers/app/" + serverId, changed)));
        assertEquals(207, history.getCode());
        assertEquals("Success", history.getStatusCode(), history.getMessage());
        assertTrue(Files.readString(tmp.resolve("app-1/bin/env.sh")).contains("-Dwasup.job=changed"));
        assertEquals("-Xmx256m -Dwasup.job=changed", data(get("/api/servers/app/" + serverId)).get("jvmOptions"));

        // The server's own ports are not "in use" by itself.
        MultiValueMap<String, String> bulk = new LinkedMultiValueMap<>();
        bulk.add("appServerIds", Long.toString(serverId));
        bulk.add("httpPort", Integer.toString(HTTP_PORT));
        bulk.add("ajpPort", "20109");
        bulk.add("shutdownPort", "20105");
        bulk.add("rmiPort", "20199");
        bulk.add("jvmOptions", "-Xmx256m -Dwasup.job=bulk");
        Map<String, Object> edited = put("/api/servers/app/bulk/edit", bulk);
        assertEquals("success", edited.get("status"), String.valueOf(edited.get("message")));
        Map<?, ?> bulkHistory = (Map<?, ?>) ((List<?>) edited.get("data")).get(0);
        History finished = finished(bulkHistory);
        assertEquals("Success", finished.getStatusCode(), finished.getMessage());

        List<Map<String, Object>> versions = versions(serverId, "env.sh");
        assertEquals(3, versions.size());
        assertEquals(3, versions.get(0).get("version"));
        assertTrue(((String) versions.get(0).get("contents")).contains("-Dwasup.job=bulk"));
        assertTrue(((String) versions.get(1).get("contents")).contains("-Dwasup.job=changed"));
    }

    @Test
    @Order(9)
    void restartRunsTheChangedOptionsAndTheLogViewCarriesItsLines() throws Exception {
        String oldPid = pid();
        Map<String, Object> restarted = put("/api/servers/app/" + serverId + "/restart", null);
        assertEquals("success", restarted.get("status"), String.valueOf(restarted.get("message")));
        assertEquals("Success", last(203).getStatusCode());

        await(() -> pid() != null && !pid().equals(oldPid), "the new Tomcat process");
        String commandLine = Files.readString(Paths.get("/proc", pid(), "cmdline"));
        assertTrue(commandLine.contains("-Dwasup.job=bulk"), commandLine);

        WasupMessage line;
        do {
            line = logLines.poll(30, TimeUnit.SECONDS);
            assertNotNull(line, "no log line of the restart");
            assertEquals(132, line.getCode());
        } while (!String.valueOf(line.getData()).contains("Server startup in"));

        // Stopping the view removes the agent's tailer of the file.
        sendToAgent(136);
        await(() -> LogViewManager.getTailerMap().values().stream().noneMatch(t -> t.containsDestination(logDestination)), "the log view stopped");
        logSession.disconnect();
    }

    @Test
    @Order(10)
    void killEndsTheProcess() {
        Map<String, Object> killed = put("/api/servers/app/" + serverId + "/kill", null);
        assertEquals("success", killed.get("status"), String.valueOf(killed.get("message")));
        assertEquals("Server killed.", killed.get("message"));
        assertEquals("Success", last(206).getStatusCode());
        assertEquals("Stopped", get("/api/servers/app/" + serverId + "/status").get("data"));
    }

    @Test
    @Order(11)
    void shutdownStopsTheStartedInstance() {
        assertEquals("success", put("/api/servers/app/" + serverId + "/start", null).get("status"));
        await(() -> page("http://127.0.0.1:" + HTTP_PORT + "/") != null, "Tomcat's HTTP port");

        Map<String, Object> stopped = put("/api/servers/app/" + serverId + "/shutdown", null);
        assertEquals("success", stopped.get("status"), String.valueOf(stopped.get("message")));
        assertEquals("Server shutdown.", stopped.get("message"));
        assertEquals("Success", last(204).getStatusCode());
        assertEquals("Stopped", get("/api/servers/app/" + serverId + "/status").get("data"));
        assertNull(page("http://127.0.0.1:" + HTTP_PORT + "/"));
    }

    @Test
    @Order(12)
    void bulkEditKeepsTheOffsetItIsNotGivenAndWritesOptionsWithAShellVariable() throws IOException {
        MultiValueMap<String, String> changed = server("Job-App-2", "app-2", 20200);
        changed.set("portOffset", "5");
        History history = finished(data(put("/api/servers/app/" + secondId, changed)));
        assertEquals("Success", history.getStatusCode(), history.getMessage());

        MultiValueMap<String, String> bulk = new LinkedMultiValueMap<>();
        bulk.add("appServerIds", Long.toString(secondId));
        bulk.add("httpPort", "20280");
        bulk.add("ajpPort", "20209");
        bulk.add("shutdownPort", "20205");
        bulk.add("rmiPort", "20299");
        bulk.add("jvmOptions", "-Dwasup.logs=$CATALINA_BASE/logs");
        Map<String, Object> edited = put("/api/servers/app/bulk/edit", bulk);
        History finished = finished((Map<?, ?>) ((List<?>) edited.get("data")).get(0));
        assertEquals("Success", finished.getStatusCode(), finished.getMessage());

        assertEquals(5, data(get("/api/servers/app/" + secondId)).get("portOffset"));
        assertTrue(Files.readString(tmp.resolve("app-2/bin/env.sh")).contains("CUSTOM_JVM_OPTIONS=\"-Dwasup.logs=$CATALINA_BASE/logs\""));
    }

    @Test
    @Order(13)
    void removeDeletesTheInstances() {
        for (long id : new long[] {serverId, secondId}) {
            History history = finished(data(delete("/api/servers/app/" + id)));
            assertEquals(202, history.getCode());
            assertEquals("Success", history.getStatusCode(), history.getMessage());
            assertEquals("Can NOT fetch web application server. [Reason] : Web Application Server does not exists.",
                    get("/api/servers/app/" + id).get("message"));
            assertFalse(listed(get("/api/servers/app")).contains(id));
        }
        assertFalse(Files.exists(tmp.resolve("app-1")));
        assertFalse(Files.exists(tmp.resolve("app-2")));
    }

    /** The install form, with ports from base (http 80, ajp 9, shutdown 5, rmi 99 above it). */
    private MultiValueMap<String, String> server(String name, String folder, int base) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("domainId", "1");
        form.add("hostId", Long.toString(hostId));
        form.add("engineId", Long.toString(engine.getId()));
        form.add("javaHome", System.getProperty("java.home"));
        form.add("installPath", tmp.resolve(folder).toString());
        form.add("name", name);
        form.add("portOffset", "0");
        form.add("httpPort", Integer.toString(base + 80));
        form.add("ajpPort", Integer.toString(base + 9));
        form.add("shutdownPort", Integer.toString(base + 5));
        form.add("rmiPort", Integer.toString(base + 99));
        form.add("monitoringYn", "Y");
        form.add("sessionTimeout", "30");
        form.add("runUser", System.getProperty("user.name"));
        form.add("jvmOptions", "-Xmx256m -Dwasup.job=installed");
        form.add("heapCritical", "90");
        form.add("heapWarning", "70");
        form.add("heapAlarmYn", "N");
        return form;
    }

    /** Waits for the task of a History the API answered with, and returns its last state. */
    private History finished(Map<?, ?> history) {
        return finished(((Number) history.get("id")).longValue());
    }

    private History last(int code) {
        return historyRepository.findAll().stream()
                .filter(h -> h.getCode() == code && Long.valueOf(serverId).equals(h.getWebAppServerId()))
                .max(Comparator.comparing(History::getId)).orElseThrow(AssertionError::new);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> versions(long id, String name) {
        Map<String, Object> reply = get("/api/servers/config?id=" + id + "&name=" + name + "&type=WAS");
        assertEquals("success", reply.get("status"), String.valueOf(reply.get("message")));
        return (List<Map<String, Object>>) reply.get("data");
    }

    private static List<Long> listed(Map<String, Object> reply) {
        return listedBy("id", reply);
    }

    @SuppressWarnings("unchecked")
    private static List<Long> listedBy(String key, Map<String, Object> reply) {
        assertEquals("success", reply.get("status"), String.valueOf(reply.get("message")));
        return ((List<Map<String, Object>>) reply.get("data")).stream()
                .map(e -> ((Number) e.get(key)).longValue()).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> reply) {
        assertEquals("success", reply.get("status"), String.valueOf(reply.get("message")));
        return (Map<String, Object>) reply.get("data");
    }

    /** The page's body, whatever its status, or null while nothing listens. */
    private static String page(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(5000);
            boolean ok = connection.getResponseCode() < 400;
            return IOUtils.toString(ok ? connection.getInputStream() : connection.getErrorStream(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static String pid() {
        try {
            return Files.readString(tmp.resolve("app-1/logs/catalina.pid")).trim();
        } catch (IOException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private long keptAlive(LogTailer tailer) {
        return ((Map<String, Long>) ReflectionTestUtils.getField(tailer, "timerMap")).get(logDestination);
    }

    /** A log view control code, as the browser sends it to the agent's host topic. */
    private void sendToAgent(int code) {
        WasupMessage message = new WasupMessage(code);
        message.setData(Map.of("destination", logDestination));
        logSession.send("/topic/host/" + hostId, message);
    }
}
