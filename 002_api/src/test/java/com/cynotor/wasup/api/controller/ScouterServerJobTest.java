package com.cynotor.wasup.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.api.EngineFixtures;
import com.cynotor.wasup.api.JobTestSupport;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.EngineRepository;
import com.cynotor.wasup.api.repository.HostRepository;
import com.cynotor.wasup.api.repository.HostsEnginesRepository;
import com.cynotor.wasup.api.repository.ScouterServerRepository;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.ScouterServer;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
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
 * A Scouter server installed on the agent's host from the stand-in bundle (the real Scouter
 * server jars), then run, watched, changed and removed through REST.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScouterServerJobTest extends JobTestSupport {

    private static final String NAME = "scouter-server";

    @TempDir
    static Path tmp;

    private static long serverId;

    @Autowired
    private ApplicationContext context;

    @Autowired
    private ScouterServerRepository scouterServerRepository;

    @Autowired
    private HostsEnginesRepository hostsEnginesRepository;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private EngineRepository engineRepository;

    private long hostId;
    private Engine engine;

    @BeforeEach
    void agent() {
        hostId = startAgent();
        engine = EngineFixtures.scouter(context);
    }

    @AfterAll
    static void killServer() throws Exception {
        runKillScript(tmp.resolve("scouter"));
    }

    private String installPath() {
        return tmp.resolve("scouter").toString();
    }

    private String scouterConf() throws IOException {
        return Files.readString(tmp.resolve("scouter/conf/scouter.conf"));
    }

    private String params(int port) {
        return "hostId=" + hostId + "&engineId=" + engine.getId() + "&name=" + NAME + "&tcpPort=" + port + "&udpPort=" + port + "&paperEmbeddedYn=N";
    }

    private Object status() {
        return get("/api/servers/scouter/" + serverId + "/status").get("data");
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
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
    void installIntoADirectoryThatIsNotEmptyIsRefused() throws IOException {
        Path used = Files.createDirectories(tmp.resolve("used"));
        Files.writeString(used.resolve("data"), "x");

        Map<String, Object> result = post("/api/servers/scouter?" + params(23100) + "&installPath=" + used, null);

        assertEquals("fail", result.get("status"));
        assertEquals("Can NOT create/add a scouter server. [Reason] : java.lang.Exception: " + used + " is already exists and directory is not empty.", result.get("message"));
    }

    @Test
    @Order(2)
    void installsAScouterServerOnTheHost() throws IOException {
        long historyId = ((Number) data(post("/api/servers/scouter?" + params(23100) + "&installPath=" + installPath(), null)).get("id")).longValue();

        History history = finished(historyId);
        assertEquals("Success", history.getStatusCode(), history.getMessage());
        serverId = history.getScouterServerId();

        assertTrue(scouterConf().contains("server_id=" + NAME + "\n"), scouterConf());
        assertTrue(scouterConf().contains("net_tcp_listen_port=23100\n"), scouterConf());
        assertEquals(installPath(), hostsEnginesRepository.findByHostIdAndEngineId(hostId, engine.getId()).getInstallPath());
        assertEquals(8, ((List<?>) get("/api/servers/config/server/" + serverId + "?type=APM").get("data")).size());
    }

    @Test
    @Order(3)
    void listsAndReadsItWithTheInstallPathOfItsEngineLink() {
        List<?> created = (List<?>) get("/api/servers/scouter?type=create").get("data");
        assertTrue(created.stream().anyMatch(s -> NAME.equals(((Map<?, ?>) s).get("name"))));

        Map<?, ?> server = data(get("/api/servers/scouter/" + serverId));
        assertEquals(NAME, server.get("name"));
        assertEquals(installPath(), server.get("installPath"));
    }

    @Test
    @Order(4)
    void startsAndReportsRunning() {
        data(put("/api/servers/scouter/" + serverId + "/start", null));

        await(() -> "Running".equals(status()), "the server running");
        await(() -> listening(23100), "the server listening on 23100");
    }

    @Test
    @Order(5)
    void streamsItsLog() throws Exception {
        try (LogViewLines lines = new LogViewLines(port, hostId)) {
            await(lines::subscribed, "the log view subscription");

            Map<?, ?> view = data(get("/api/servers/scouter/" + serverId + "/logview"));

            assertEquals(installPath() + "/nohup.out", view.get("fileName"));
            await(() -> lines.received("Scouter"), "the log lines");
        }
    }

    @Test
    @Order(6)
    void sweepOfTheHostSurvivesAScouterServerWithoutEngineLink() {
        Engine other = new Engine();
        other.setType(engine.getType());
        other.setCategory(engine.getCategory());
        other.setName("scouter-unlinked");
        other.setVersion("0.1");
        other.setFilePath(engine.getFilePath());
        other.setReleaseDate(new Date());
        other.setUploadDate(new Date());
        ScouterServer unlinked = new ScouterServer();
        unlinked.setHost(hostRepository.findById(hostId).get());
        unlinked.setEngine(engineRepository.save(other));
        unlinked.setName("scouter-unlinked");
        unlinked.setIpAddress("127.0.0.1");
        unlinked = scouterServerRepository.save(unlinked);

        try {
            Map<Long, String> statuses = (Map<Long, String>) ReflectionTestUtils.getField(WasupSessionListener.class, "scouterStatusMap");
            statuses.remove(serverId);

            await(() -> "Running".equals(statuses.get(serverId)), "the sweep to record the installed server");
            assertNull(statuses.get(unlinked.getId()));
        } finally {
            unlinked.setDeleteYn("Y");
            scouterServerRepository.save(unlinked);
        }
    }

    @Test
    @Order(7)
    void changesItsPortsAndRestartsOnThem() throws IOException {
        Object ipAddress = data(get("/api/servers/scouter/" + serverId)).get("ipAddress");
        Map<?, ?> history = data(put("/api/servers/scouter/" + serverId + "?" + params(23101) + "&ipAddress=" + ipAddress, null));

        assertEquals("Success", history.get("statusCode"), String.valueOf(history.get("message")));
        assertTrue(scouterConf().contains("net_tcp_listen_port=23101\n"), scouterConf());
        List<?> versions = (List<?>) get("/api/servers/config?type=APM&id=" + serverId + "&name=scouter.conf").get("data");
        assertEquals(2, versions.size());
        assertTrue(((String) ((Map<?, ?>) versions.get(0)).get("contents")).contains("net_tcp_listen_port=23101\n"));

        data(put("/api/servers/scouter/" + serverId + "/restart", null));

        await(() -> listening(23101), "the server listening on 23101");
        assertFalse(listening(23100));
        assertEquals("Running", status());
    }

    @Test
    @Order(8)
    void shutsDownAndIsKilled() {
        data(put("/api/servers/scouter/" + serverId + "/shutdown", null));
        assertEquals("Stopped", status());

        data(put("/api/servers/scouter/" + serverId + "/start", null));
        await(() -> "Running".equals(status()), "the server running again");

        data(put("/api/servers/scouter/" + serverId + "/kill", null));
        assertEquals("Stopped", status());
    }

    @Test
    @Order(9)
    void removesItsFilesAndRows() {
        data(delete("/api/servers/scouter/" + serverId));

        await(() -> "fail".equals(get("/api/servers/scouter/" + serverId).get("status")), "the row marked deleted");
        assertFalse(Files.exists(tmp.resolve("scouter")));
        assertNull(hostsEnginesRepository.findByHostIdAndEngineId(hostId, engine.getId()));
    }
}
