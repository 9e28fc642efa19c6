package com.cynotor.wasup.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.api.EngineFixtures;
import com.cynotor.wasup.api.JobTestSupport;
import com.cynotor.wasup.api.repository.HostRepository;
import com.cynotor.wasup.api.repository.HostsEnginesRepository;
import com.cynotor.wasup.api.service.HostService;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Engines: their lists, the refused patch upload, and each engine command of the agent
 * installing, reinstalling and removing a real engine (from the stand-in bundles) on this machine.
 */
class EngineJobTest extends JobTestSupport {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private HostsEnginesRepository hostsEnginesRepository;

    @Autowired
    private HostService hostService;

    @TempDir
    Path tmp;

    private long hostId;

    @BeforeEach
    void agent() {
        hostId = startAgent();
    }

    @Test
    void listsEnginesAllAndOne() {
        Engine wasup = EngineFixtures.wasup(context);
        EngineFixtures.nginx(context);

        assertTrue(names(get("/api/servers/engine")).contains("wasup"));
        List<String> templates = names(get("/api/servers/engine?type=ws&category=template"));
        assertTrue(templates.contains("nginx-template"));
        assertFalse(templates.contains("wasup-template"));

        Map<String, Object> one = get("/api/servers/engine/" + wasup.getId());
        assertEquals("success", one.get("status"));
        assertEquals(EngineFixtures.TOMCAT_VERSION, ((Map<?, ?>) one.get("data")).get("version"));
    }

    @Test
    void patchUploadIsRefused() throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("wasup-9.0.98/package.info"));
            out.write("not a licensed package".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("patchFile", new ByteArrayResource(zip.toByteArray()) {
            @Override
            public String getFilename() {
                return "wasup-9.0.98.zip";
            }
        });

        Map<String, Object> result = post("/api/admin/patch", form);

        assertEquals("fail", result.get("status"));
        assertEquals("Can NOT upload patch file. [Reason] : package.info file does not exist or not valid.", result.get("message"));
    }

    @Test
    void appServerEngineIsInstalledReinstalledAndRemoved() throws Exception {
        installReinstallUninstall(EngineFixtures.wasup(context), "lib/catalina.jar");
    }

    @Test
    void apacheEngineIsInstalledReinstalledAndRemoved() throws Exception {
        installReinstallUninstall(EngineFixtures.apache(context), "bin/httpd");
    }

    @Test
    void nginxEngineIsInstalledReinstalledAndRemoved() throws Exception {
        installReinstallUninstall(EngineFixtures.nginx(context), "bin/nginx");
    }

    @Test
    void sessionServerEngineIsInstalledReinstalledAndRemoved() throws Exception {
        installReinstallUninstall(EngineFixtures.dolly(context), "lib/Dolly.java");
    }

    private void installReinstallUninstall(Engine engine, String engineFile) throws Exception {
        Path home = tmp.resolve(engine.getName());
        String byHost = "/api/servers/engine/host/" + hostId + "?type=" + engine.getType();

        // A link another test left would be reused with its own install path.
        EngineFixtures.unlink(context, engine, hostId);
        assertFalse(names(get(byHost)).contains(engine.getName()));

        History installed = EngineFixtures.install(context, engine, hostId, home.toString());
        assertEquals("Success", installed.getStatusCode(), installed.getMessage());
        assertTrue(Files.isRegularFile(home.resolve(engineFile)));
        assertNotNull(hostsEnginesRepository.findByHostIdAndEngineId(hostId, engine.getId()));
        assertTrue(names(get(byHost)).contains(engine.getName()));

        Files.delete(home.resolve(engineFile));
        Files.createFile(home.resolve("left-over"));
        History reinstalled = EngineFixtures.reinstall(context, engine, hostId, home.toString());
        assertEquals("Success", reinstalled.getStatusCode(), reinstalled.getMessage());
        assertEquals("Engine reinstalled successfully.", reinstalled.getMessage());
        assertTrue(Files.isRegularFile(home.resolve(engineFile)));
        assertFalse(Files.exists(home.resolve("left-over")));

        String sessionId = sessionListener.findSessionId(hostId);
        History removing = hostService.engineUninstall(engine.getType(), hostRepository.findById(hostId).get(), engine, sessionId);
        assertEquals("Success", finished(removing.getId()).getStatusCode());
        assertFalse(Files.exists(home));
        assertNull(hostsEnginesRepository.findByHostIdAndEngineId(hostId, engine.getId()));
        assertFalse(names(get(byHost)).contains(engine.getName()));
    }

    @SuppressWarnings("unchecked")
    private static List<String> names(Map<String, Object> message) {
        assertEquals("success", message.get("status"), String.valueOf(message.get("message")));
        return ((List<Map<String, Object>>) message.get("data")).stream().map(e -> (String) e.get("name")).collect(Collectors.toList());
    }
}
