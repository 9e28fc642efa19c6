package com.cynotor.wasup.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.api.EngineFixtures;
import com.cynotor.wasup.api.service.ClusterService;
import com.cynotor.wasup.common.domain.Cluster;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;

import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A domain in a cluster of its own: two session servers and an app server join it and are
 * reconfigured through SERVER_CLUSTERING to name each other, its servers are controlled by type,
 * and datasources and applications are deployed domain-wide.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DomainClusteringJobTest extends ClusterJobSupport {

    @Autowired
    private ClusterService clusterService;

    private long hostId;
    private Engine dolly;
    private Engine wasup;
    private long domainId;
    private long ssB;
    private long ssC;
    private long wasX;

    @BeforeAll
    void aDomainInASecondCluster() throws Exception {
        hostId = startAgent();
        // Debian's nginx reads its instance as www-data.
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
        dolly = EngineFixtures.dolly(context);
        wasup = EngineFixtures.wasup(context);
        engineHome(dolly, hostId, "dolly");
        engineHome(wasup, hostId, "wasup");
        engineHome(EngineFixtures.nginx(context), hostId, "nginx-engine");

        // No REST path makes a cluster; ClusterService.createCluster is the program's own writer.
        Cluster cluster = new Cluster();
        cluster.setName("clustering-cluster");
        long clusterId = clusterService.createCluster(cluster).getClusterId();
        domainId = ((Number) data(post("/api/domain?name=clustering-clustered&clusterId=" + clusterId, null)).get("domainId")).longValue();
    }

    @AfterAll
    void killServers() throws Exception {
        for (String server : List.of("ss-b", "ss-c", "was-x", "nginx")) {
            runKillScript(dir.resolve(server));
        }
    }

    @Test
    @Order(1)
    void twoSessionServersAndAnAppServerJoinTheDomainAndNameBothPeers() {
        ssB = installSessionServer(hostId, 1, dolly, "Clustering SS B", dir.resolve("ss-b"), 22322, 22900, 22190);
        ssC = installSessionServer(hostId, 1, dolly, "Clustering SS C", dir.resolve("ss-c"), 22323, 22901, 22191);
        wasX = installAppServer(hostId, 1, wasup, "clustering-was-x", dir.resolve("was-x"), 22100);

        assertSuccess(finished(put("/api/domain/" + domainId + "/session?sessionServerIds=" + ssB + "," + ssC, null)));
        assertSuccess(finished(put("/api/domain/" + domainId + "/app?appServerIds=" + wasX, null)));

        for (String ss : List.of("ss-b", "ss-c")) {
            awaitFile(dir.resolve(ss).resolve("conf/dolly.properties"), "127.0.0.1[22900]", "127.0.0.1[22901]");
        }
        awaitFile(dir.resolve("was-x/conf/dolly.properties"), "127.0.0.1:22322;", "127.0.0.1:22323;");
        awaitFile(dir.resolve("was-x/bin/env.sh"), "\nexport JAVA_OPTS=\"$JAVA_OPTS -javaagent:$CATALINA_HOME/dolly/core-1.0.0-SNAPSHOT.jar\"");

        await(() -> clusterings().stream().noneMatch(h -> "Running".equals(h.getStatusCode())), "the clusterings finished");
        assertTrue(clusterings().stream().allMatch(h -> "Success".equals(h.getStatusCode())));
        assertEquals(Set.of(361, 461), clusterings().stream().map(History::getCode).collect(Collectors.toSet()));

        Map<String, Object> was = data(get("/api/servers/app/" + wasX));
        assertEquals(domainId, ((Number) was.get("domainId")).longValue());
        assertEquals("clustering-cluster", data(get("/api/servers/session/" + ssB)).get("clusterName"));
    }

    private List<History> clusterings() {
        return historyRepository.findAll().stream()
                .filter(h -> (h.getCode() == 361 && (Long.valueOf(ssB).equals(h.getSessionServerId()) || Long.valueOf(ssC).equals(h.getSessionServerId())))
                        || (h.getCode() == 461 && Long.valueOf(wasX).equals(h.getWebAppServerId())))
                .collect(Collectors.toList());
    }

    @Test
    @Order(2)
    void aWebServerJoinsTheDomainAndGetsItsLoadBalancingConfig() {
        long web = installWebServer(hostId, 1, EngineFixtures.nginx(context), "clustering-nginx", dir.resolve("nginx"), 22380);

        History joined = finished(put("/api/domain/" + domainId + "/web?webServerIds=" + web, null));
        assertSuccess(joined);
        assertEquals(322, joined.getCode());
        await(() -> historyRepository.findByProcessUUID(joined.getProcessUUID()).stream()
                .anyMatch(h -> Long.valueOf(web).equals(h.getWebServerId()) && h.getTitle().startsWith("Set load balancing config")
                        && "Success".equals(h.getStatusCode())), "the web server's load balancing config");
        assertTrue(Files.exists(dir.resolve("nginx/conf.d/upstream.conf")));
        assertEquals(domainId, ((Number) data(get("/api/servers/web/" + web)).get("domainId")).longValue());
    }

    @Test
    @Order(3)
    void theDomainsServersAreControlledByType() {
        assertEquals("success", put("/api/domain/session/" + ssB + "/start", null).get("status"));
        await(() -> "Running".equals(get("/api/servers/session/" + ssB + "/status").get("data")), "session server B running");
        assertEquals("success", put("/api/domain/session/" + ssB + "/restart", null).get("status"));
        assertEquals("success", put("/api/domain/session/" + ssB + "/shutdown", null).get("status"));
        assertEquals("Stopped", get("/api/servers/session/" + ssB + "/status").get("data"));
        assertEquals("success", put("/api/domain/session/" + ssB + "/kill", null).get("status"));

        assertEquals("success", put("/api/domain/app/" + wasX + "/start", null).get("status"));
        await(() -> "Running".equals(get("/api/servers/app/" + wasX + "/status").get("data")), "app server X running");
        assertEquals("success", put("/api/domain/app/" + wasX + "/shutdown", null).get("status"));
        await(() -> "Stopped".equals(get("/api/servers/app/" + wasX + "/status").get("data")), "app server X stopped");

        Map<String, Object> unknown = put("/api/domain/mail/" + ssB + "/start", null);
        assertEquals("fail", unknown.get("status"));
        assertTrue(unknown.get("message").toString().contains("mail server type is not defined."));
    }

    @Test
    @Order(4)
    void aSessionServerThatLeavesForTheDefaultClusterStandsAlone() {
        assertSuccess(finished(put("/api/domain/1/session?sessionServerIds=" + ssC, null)));

        awaitFile(dir.resolve("ss-c/conf/dolly.properties"), "dolly.jgroups.tcp.initial.hosts=127.0.0.1[22901]\n");
        awaitFile(dir.resolve("ss-b/conf/dolly.properties"), "dolly.jgroups.tcp.initial.hosts=127.0.0.1[22900]\n");
        awaitFile(dir.resolve("was-x/conf/dolly.properties"), "infinispan.client.hotrod.server_list=127.0.0.1:22322;\n");
        assertEquals("Default", data(get("/api/servers/session/" + ssC)).get("clusterName"));
    }

    @Test
    @Order(5)
    void datasourcesAndApplicationsAreDeployedDomainWide() {
        Map<String, Object> datasources = put("/api/domain/" + domainId + "/datasource", Map.of("datasources", Map.of()));
        assertEquals("success", datasources.get("status"));
        assertEquals(306, data(datasources).get("code"));
        assertEquals("Success", data(datasources).get("statusCode"));

        Map<String, Object> applications = put("/api/domain/" + domainId + "/application", Map.of("applications", Map.of()));
        assertEquals("success", applications.get("status"));
        assertEquals(221, data(applications).get("code"));
    }
}
