package com.cynotor.wasup.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cynotor.wasup.api.EngineFixtures;
import com.cynotor.wasup.api.JobTestSupport;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.MultiValueMap;

/**
 * What the application and datasource job tests share: a wasup engine and an app server of
 * their own in a temporary folder, multipart forms, waiting for a History and the ids of a list.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class ResourceJobSupport extends JobTestSupport {

    @Autowired
    protected ApplicationContext context;

    private long hostId;

    private Engine engine;

    private long serverId;

    /**
     * Installs the engine into dir/engine, in place of one another test left, and an app server
     * into dir/app-1 with ports above portBase. Returns the server's id.
     */
    protected long installAppServer(Path dir, String name, int portBase) {
        hostId = startAgent();
        engine = EngineFixtures.wasup(context);
        unlinkEngine();
        assertSuccess(EngineFixtures.install(context, engine, hostId, dir.resolve("engine").toString()));

        Map<String, Object> reply = post("/api/servers/app?domainId=1&hostId=" + hostId + "&engineId=" + engine.getId()
                + "&javaHome=" + System.getProperty("java.home") + "&installPath=" + dir.resolve("app-1") + "&name=" + name
                + "&httpPort=" + (portBase + 80) + "&ajpPort=" + (portBase + 9) + "&shutdownPort=" + (portBase + 5) + "&rmiPort=" + (portBase + 99)
                + "&portOffset=0&monitoringYn=N&sessionTimeout=30&runUser=" + System.getProperty("user.name")
                + "&heapCritical=90&heapWarning=70&heapAlarmYn=N", null);
        History history = finished(reply);
        assertSuccess(history);
        serverId = history.getWebAppServerId();
        return serverId;
    }

    /** The server and the engine go with the temporary folder. */
    @AfterAll
    void removeAppServer() {
        if (serverId != 0) {
            finished(delete("/api/servers/app/" + serverId));
        }
        unlinkEngine();
    }

    private void unlinkEngine() {
        if (engine != null) {
            EngineFixtures.unlink(context, engine, hostId);
        }
    }

    /** Sends the form as multipart/form-data, also when it holds no file. */
    protected Map<String, Object> multipart(HttpMethod method, String path, MultiValueMap<String, Object> form) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(adminToken());
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return restTemplate.exchange(path, method, new HttpEntity<>(form, headers), Map.class).getBody();
    }

    /** The History a REST reply carries, once it is no longer Running. */
    protected History finished(Map<String, Object> reply) {
        assertEquals("success", reply.get("status"), String.valueOf(reply.get("message")));
        return finished(((Number) data(reply).get("id")).longValue());
    }

    protected static void assertSuccess(History history) {
        assertEquals("Success", history.getStatusCode(), "History " + history.getCode() + ": " + history.getMessage());
    }

    protected static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> data(Map<String, Object> reply) {
        return (Map<String, Object>) reply.get("data");
    }

    @SuppressWarnings("unchecked")
    protected static List<Long> listed(Map<String, Object> reply) {
        assertEquals("success", reply.get("status"), String.valueOf(reply.get("message")));
        return ((List<Map<String, Object>>) reply.get("data")).stream()
                .map(e -> ((Number) e.get("id")).longValue()).collect(Collectors.toList());
    }
}
