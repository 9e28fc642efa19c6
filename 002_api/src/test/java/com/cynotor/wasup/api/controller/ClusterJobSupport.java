package com.cynotor.wasup.api.controller;

import com.cynotor.wasup.api.EngineFixtures;
import com.cynotor.wasup.api.JobTestSupport;
import com.cynotor.wasup.api.repository.HostsEnginesRepository;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.HostsEngines;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * What the session server, domain, wizard and auto-scaling job tests share: engines on the
 * agent's host, session and app servers installed through REST, and waiting for a History.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class ClusterJobSupport extends JobTestSupport {

    @Autowired
    protected ApplicationContext context;

    @Autowired
    protected HostsEnginesRepository hostsEnginesRepository;

    /** The class's own temporary folder, removed after its tests. */
    protected Path dir;

    private final List<HostsEngines> installed = new ArrayList<>();

    private final List<Path> recreated = new ArrayList<>();

    @BeforeAll
    void temporaryFolder() throws IOException {
        dir = Files.createTempDirectory(getClass().getSimpleName());
    }

    // Runs after the subclass's @AfterAll, which kills the servers. The engines installed into
    // dir go with it, and so do their links to the host.
    @AfterAll
    void removeFolders() {
        for (HostsEngines hostsEngines : installed) {
            hostsEngines.setDeleteYn("Y");
            hostsEnginesRepository.save(hostsEngines);
        }
        FileUtils.deleteQuietly(dir.toFile());
        recreated.forEach(path -> FileUtils.deleteQuietly(path.toFile()));
    }

    /**
     * Installs the engine on the host into dir/name, unless the host has it already; an engine
     * whose folder is gone (another test class's temporary folder) is installed there again.
     */
    protected String engineHome(Engine engine, long hostId, String name) {
        HostsEngines hostsEngines = hostsEnginesRepository.findByHostIdAndEngineId(hostId, engine.getId());
        if (hostsEngines == null) {
            assertSuccess(EngineFixtures.install(context, engine, hostId, dir.resolve(name).toString()));
            installed.add(hostsEnginesRepository.findByHostIdAndEngineId(hostId, engine.getId()));
            return dir.resolve(name).toString();
        }
        Path home = Paths.get(hostsEngines.getInstallPath());
        if (!Files.isDirectory(home)) {
            assertSuccess(EngineFixtures.install(context, engine, hostId, home.toString()));
            recreated.add(home);
        }
        return home.toString();
    }

    /** Installs a dolly session server through REST and returns its id. */
    protected long installSessionServer(long hostId, long clusterId, Engine dolly, String name, Path installPath, int hotrodPort, int jgroupsPort, int rmiPort) {
        Map<String, Object> reply = post("/api/servers/session?hostId=" + hostId + "&clusterId=" + clusterId + "&engineId=" + dolly.getId()
                + "&javaHome=" + System.getProperty("java.home") + "&installPath=" + installPath + "&name=" + name
                + "&hotrodPort=" + hotrodPort + "&jgroupsPort=" + jgroupsPort + "&rmiPort=" + rmiPort, null);
        History history = finished(reply);
        assertSuccess(history);
        return history.getSessionServerId();
    }

    /** Installs a wasup app server through REST in the given domain and returns its id. */
    protected long installAppServer(long hostId, long domainId, Engine wasup, String name, Path installPath, int portBase) {
        Map<String, Object> reply = post("/api/servers/app?domainId=" + domainId + "&hostId=" + hostId + "&engineId=" + wasup.getId()
                + "&javaHome=" + System.getProperty("java.home") + "&installPath=" + installPath + "&name=" + name
                + "&httpPort=" + (portBase + 80) + "&ajpPort=" + (portBase + 9) + "&shutdownPort=" + (portBase + 5) + "&rmiPort=" + (portBase + 99)
                + "&portOffset=0&monitoringYn=N&sessionTimeout=30&runUser=" + System.getProperty("user.name")
                + "&heapCritical=90&heapWarning=70&heapAlarmYn=N", null);
        History history = finished(reply);
        assertSuccess(history);
        return history.getWebAppServerId();
    }

    /** Installs a web server through REST in the given domain and returns its id. */
    protected long installWebServer(long hostId, long domainId, Engine engine, String name, Path installPath, int httpPort) {
        Map<String, Object> reply = post("/api/servers/web?domainId=" + domainId + "&hostId=" + hostId + "&engineId=" + engine.getId()
                + "&installPath=" + installPath + "&name=" + name + "&documentRoot=" + installPath + "-docs"
                + "&httpPort=" + httpPort + "&sslPort=" + (httpPort + 1) + "&patterns=/", null);
        History history = finished(reply);
        assertSuccess(history);
        return history.getWebServerId();
    }

    /** The History a REST reply carries, once it is no longer Running. */
    protected History finished(Map<String, Object> reply) {
        if (!"success".equals(reply.get("status"))) {
            throw new AssertionError("The call failed: " + reply.get("message"));
        }
        return finished(((Number) data(reply).get("id")).longValue());
    }

    protected static void assertSuccess(History history) {
        if (!"Success".equals(history.getStatusCode())) {
            throw new AssertionError("History " + history.getCode() + " " + history.getStatusCode() + ": " + history.getMessage());
        }
    }

    /** Waits until the file exists and holds every one of the texts. */
    protected static void awaitFile(Path file, String... texts) {
        try {
            await(() -> {
                String contents = read(file);
                for (String text : texts) {
                    if (contents == null || !contents.contains(text)) {
                        return false;
                    }
                }
                return true;
            }, file + " holding " + String.join(", ", texts));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; it holds:\n" + read(file));
        }
    }

    protected static String read(Path file) {
        try {
            return Files.exists(file) ? Files.readString(file) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> data(Map<String, Object> reply) {
        return (Map<String, Object>) reply.get("data");
    }
}
