package com.cynotor.wasup.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.api.JobTestSupport;
import com.cynotor.wasup.api.repository.AppServerRepository;
import com.cynotor.wasup.api.repository.ConfigFileRepository;
import com.cynotor.wasup.api.repository.DomainRepository;
import com.cynotor.wasup.api.repository.EngineRepository;
import com.cynotor.wasup.api.repository.HostRepository;
import com.cynotor.wasup.common.domain.ConfigFile;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.domain.WebAppServerAlarm;
import com.cynotor.wasup.common.domain.enums.EngineCategory;
import com.cynotor.wasup.common.domain.enums.EngineType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

/**
 * Config-file versions of an app server whose files are on this machine, through REST to the
 * agent and back.
 */
class ConfigFileJobTest extends JobTestSupport {

    private static final String V1 = "<Server port=\"8005\" shutdown=\"SHUTDOWN\"/>\n";
    private static final String V2 = "<Server port=\"8015\" shutdown=\"SHUTDOWN\"/>\n";

    @Autowired
    private EngineRepository engineRepository;

    @Autowired
    private AppServerRepository appServerRepository;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private DomainRepository domainRepository;

    @Autowired
    private ConfigFileRepository configFileRepository;

    @TempDir
    Path installPath;

    private long hostId;
    private WebAppServer server;
    private Path serverXml;

    static Engine engine(EngineRepository engineRepository, String name, EngineType type) {
        Engine engine = new Engine();
        engine.setName(name);
        engine.setCategory(EngineCategory.ENGINE);
        engine.setType(type);
        engine.setVersion("1.0.0");
        engine.setFilePath("/static/repository/engines/" + name);
        engine.setReleaseDate(new Date());
        engine.setUploadDate(new Date());

        return engineRepository.save(engine);
    }

    @BeforeEach
    void installedAppServer() throws IOException {
        hostId = startAgent();

        serverXml = Files.createDirectories(installPath.resolve("conf")).resolve("server.xml");
        Files.writeString(serverXml, V1);

        WebAppServer webAppServer = new WebAppServer();
        webAppServer.setHost(hostRepository.findById(hostId).get());
        webAppServer.setDomain(domainRepository.findById(1L).get());
        webAppServer.setEngine(engine(engineRepository, "wasup-9.0", EngineType.WAS));
        webAppServer.setName("was-" + installPath.getFileName());
        webAppServer.setJavaHome(System.getProperty("java.home"));
        webAppServer.setInstallPath(installPath.toString());
        webAppServer.setAlarm(new WebAppServerAlarm());
        webAppServer.getAlarm().setWebAppServer(webAppServer);
        server = appServerRepository.save(webAppServer);

        configFileRepository.save(configFile("server.xml", serverXml.toString(), V1));
    }

    private ConfigFile configFile(String name, String filePath, String contents) {
        ConfigFile configFile = new ConfigFile();
        configFile.setWebAppServer(server);
        configFile.setName(name);
        configFile.setFilePath(filePath);
        configFile.setContents(contents);
        configFile.setVersion(1L);
        configFile.setDeleteYn("N");

        return configFile;
    }

    private List<Map<String, Object>> versions() {
        return (List<Map<String, Object>>) get("/api/servers/config?type=WAS&id=" + server.getId() + "&filePath=" + serverXml).get("data");
    }

    private Map<String, Object> saveV2() {
        Map<String, Object> body = new HashMap<>();
        body.put("webAppServer", Map.of("id", server.getId()));
        body.put("name", "server.xml");
        body.put("filePath", serverXml.toString());
        body.put("contents", V2);

        return post("/api/servers/config", body);
    }

    @Test
    void listsTheServersFiles() {
        List<Map<String, Object>> files = (List<Map<String, Object>>) get("/api/servers/config/server/" + server.getId() + "?type=WAS").get("data");

        assertEquals(1, files.size());
        assertEquals("server.xml", files.get(0).get("name"));
        assertEquals(serverXml.toString(), files.get(0).get("filePath"));
    }

    @Test
    void saveWritesTheFileOnTheHostAsANewVersion() throws IOException {
        Map<String, Object> saved = saveV2();

        assertEquals("success", saved.get("status"), String.valueOf(saved.get("message")));
        assertEquals(283, ((Map<?, ?>) saved.get("data")).get("code"));
        assertEquals(V2, Files.readString(serverXml));

        List<Map<String, Object>> versions = versions();
        assertEquals(List.of(2, 1), List.of(versions.get(0).get("version"), versions.get(1).get("version")));
        assertEquals(V2, ((Map<?, ?>) get("/api/servers/config/" + versions.get(0).get("id")).get("data")).get("contents"));
    }

    @Test
    void restoreWritesTheOldVersionBackAsTheNewest() throws IOException {
        saveV2();
        Object firstId = versions().get(1).get("id");

        Map<String, Object> restored = put("/api/servers/config/" + firstId, null);

        assertEquals("success", restored.get("status"), String.valueOf(restored.get("message")));
        assertEquals(V1, Files.readString(serverXml));
        assertEquals(3, versions().get(0).get("version"));
        assertEquals(V1, versions().get(0).get("contents"));
    }

    @Test
    void currentAndCheckReadTheLiveFile() throws IOException {
        Files.writeString(serverXml, V2);

        assertEquals(V2, get("/api/servers/config/current?hostId=" + hostId + "&filePath=" + serverXml).get("data"));

        Map<?, ?> checked = (Map<?, ?>) get("/api/servers/config/check?hostId=" + hostId + "&filePath=" + serverXml).get("data");
        assertEquals("TEXT", checked.get("fileType"));
        assertEquals(V2, checked.get("contents"));
    }

    @Test
    void deleteRemovesTheFileAndEveryVersion() {
        saveV2();

        Map<String, Object> deleted = delete("/api/servers/config/server/" + server.getId() + "?type=WAS&fileDeleteYn=Y&filePath=" + serverXml);

        assertEquals("success", deleted.get("status"), String.valueOf(deleted.get("message")));
        assertFalse(Files.exists(serverXml));
        assertTrue(versions().isEmpty());

        Map<String, Object> current = get("/api/servers/config/current?hostId=" + hostId + "&filePath=" + serverXml);
        assertEquals("fail", current.get("status"));
        assertTrue(((String) current.get("message")).contains("does not exist on"), (String) current.get("message"));
    }

    @Test
    void syncStoresEachHostFileAsItIsOnTheHost() throws IOException {
        ConfigFile missing = configFileRepository.save(configFile("context.xml", installPath.resolve("conf/context.xml").toString(), V1));
        Files.writeString(serverXml, V2);

        Map<String, Object> synced = put("/api/admin/configfiles/sync", null);

        assertEquals("success", synced.get("status"), String.valueOf(synced.get("message")));
        await(() -> versions().size() == 2, "the synced version");
        assertEquals(V2, versions().get(0).get("contents"));
        assertEquals(1, configFileRepository.findByWebAppServerIdAndFilePath(server.getId(), missing.getFilePath(), PageRequest.of(0, 9, Sort.by("version"))).size());
    }
}
