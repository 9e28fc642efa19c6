package com.cynotor.wasup.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.api.EngineFixtures;
import com.cynotor.wasup.api.JobTestSupport;
import com.cynotor.wasup.api.repository.AppServerRepository;
import com.cynotor.wasup.api.repository.HostsEnginesRepository;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * A Scouter server WASup did not install (a row only): registered, changed and removed, and an
 * app server installed to report to it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScouterServerWithoutHostJobTest extends JobTestSupport {

    private static final String NAME = "scouter-external";

    @TempDir
    static Path tmp;

    private static long serverId;

    @Autowired
    private ApplicationContext context;

    @Autowired
    private HostsEnginesRepository hostsEnginesRepository;

    @Autowired
    private AppServerRepository appServerRepository;

    private static Map<?, ?> data(Map<String, Object> response) {
        assertEquals("success", response.get("status"), String.valueOf(response.get("message")));
        return (Map<?, ?>) response.get("data");
    }

    private static String params(int port) {
        return "name=" + NAME + "&ipAddress=127.0.0.1&tcpPort=" + port + "&udpPort=" + port + "&paperEmbeddedYn=N";
    }

    @Test
    @Order(1)
    void registersAServerWithoutHost() {
        Map<?, ?> history = data(post("/api/servers/scouter?" + params(23110), null));

        assertEquals("Success", history.get("statusCode"));
        serverId = ((Number) history.get("scouterServerId")).longValue();
        List<?> added = (List<?>) get("/api/servers/scouter?type=add").get("data");
        assertTrue(added.stream().anyMatch(s -> NAME.equals(((Map<?, ?>) s).get("name"))));
    }

    @Test
    @Order(2)
    void changesItButDoesNotRunIt() {
        assertEquals("Success", data(put("/api/servers/scouter/" + serverId + "?" + params(23111), null)).get("statusCode"));
        assertEquals(23111, data(get("/api/servers/scouter/" + serverId)).get("tcpPort"));

        Map<String, Object> start = put("/api/servers/scouter/" + serverId + "/start", null);
        assertEquals("Can NOT start a scouter server. [Reason] : '" + NAME + "' was not created by WASup. Only WASup created scouter server can start.", start.get("message"));
    }

    @Test
    @Order(3)
    void appServerInstalledWithItGetsItsAgentSettings() throws IOException {
        long hostId = startAgent();
        Engine wasup = EngineFixtures.wasup(context);
        boolean linked = hostsEnginesRepository.findByHostIdAndEngineId(hostId, wasup.getId()) != null;
        if (!linked) {
            assertEquals("Success", EngineFixtures.install(context, wasup, hostId, tmp.resolve("engine").toString()).getStatusCode());
        }

        try {
            Path installPath = tmp.resolve("app");
            long historyId = ((Number) data(post("/api/servers/app?domainId=1&hostId=" + hostId + "&engineId=" + wasup.getId()
                    + "&javaHome=" + System.getProperty("java.home") + "&installPath=" + installPath + "&name=scouter-app"
                    + "&httpPort=23120&ajpPort=23121&rmiPort=23122&shutdownPort=23123&monitoringYn=N&sessionTimeout=30"
                    + "&runUser=" + System.getProperty("user.name") + "&scouterServerId=" + serverId
                    + "&heapCritical=90&heapWarning=70&heapAlarmYn=N", null)).get("id")).longValue();
            History history = finished(historyId);
            assertEquals("Success", history.getStatusCode(), history.getMessage());

            String scouterConf = Files.readString(installPath.resolve("scouter/conf/scouter.conf"));
            assertTrue(scouterConf.contains("obj_name=scouter-app\n"), scouterConf);
            assertTrue(scouterConf.contains("net_collector_ip=127.0.0.1\n"), scouterConf);
            assertTrue(scouterConf.contains("net_collector_tcp_port=23111\n"), scouterConf);
            assertTrue(scouterConf.contains("net_collector_udp_port=23111\n"), scouterConf);
            assertTrue(Files.readString(installPath.resolve("bin/env.sh")).contains("\nexport JAVA_OPTS=\"$JAVA_OPTS -javaagent:${CATALINA_HOME}/scouter/scouter.agent.jar\""));

            data(delete("/api/servers/app/" + history.getWebAppServerId()));
            await(() -> appServerRepository.findById(history.getWebAppServerId()).isEmpty(), "the app server removed");
        } finally {
            if (!linked) {
                EngineFixtures.unlink(context, wasup, hostId);
            }
        }
    }

    @Test
    @Order(4)
    void removesIt() {
        assertEquals("Success", data(delete("/api/servers/scouter/" + serverId)).get("statusCode"));

        assertEquals("fail", get("/api/servers/scouter/" + serverId).get("status"));
    }
}
