package com.cynotor.wasup.api;

import com.cynotor.wasup.api.dto.EngineInstallDto;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.EngineRepository;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.HostRepository;
import com.cynotor.wasup.api.repository.HostsEnginesRepository;
import com.cynotor.wasup.api.threadpool.task.EngineInstallTask;
import com.cynotor.wasup.common.constant.WasupConstants;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.HostsEngines;
import com.cynotor.wasup.common.domain.enums.EngineCategory;
import com.cynotor.wasup.common.domain.enums.EngineType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.UUID;

import org.springframework.context.ApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Test setup only: the stand-in engine bundles of stubs/bundles, placed under
 * wasup.repository.path with their Engine and TEMPLATE rows, as an uploaded licensed package
 * would have placed them (the API refuses every package). Each call is idempotent, so the job
 * tests sharing one context can each ask for the engines they need.
 */
public final class EngineFixtures {

    public static final String TOMCAT_VERSION = "9.0.98";

    private EngineFixtures() {
    }

    /** App server "wasup": Tomcat 9 and its instance template. */
    public static Engine wasup(ApplicationContext context) {
        return engine(context, EngineType.WAS, "wasup", TOMCAT_VERSION, "wasup", "wasup-" + TOMCAT_VERSION + ".zip", "wasup-template-9.zip");
    }

    /** Web server "apache" (Debian's apache2 with mod_jk); one archive is engine and template. */
    public static Engine apache(ApplicationContext context) {
        return engine(context, EngineType.WS, "apache", "2.4", "apache", "apache-2.4.tar.gz", "apache-2.4.tar.gz");
    }

    /** Web server "nginx" (Debian's nginx); one archive is engine and template. */
    public static Engine nginx(ApplicationContext context) {
        return engine(context, EngineType.WS, "nginx", "1.22", "nginx", "nginx-1.22.tar.gz", "nginx-1.22.tar.gz");
    }

    /** Session server "dolly" and its instance template. */
    public static Engine dolly(ApplicationContext context) {
        return engine(context, EngineType.SS, "dolly", "1.0", "dolly", "dolly-1.0.zip", "dolly-template-1.zip");
    }

    /** The Scouter server (the real scouter-server jars); it has no template. */
    public static Engine scouter(ApplicationContext context) {
        return engine(context, EngineType.APM, "scouter", "2.20.0", "scouter", "scouter-2.20.0.zip", null);
    }

    /** An Atlassian product (JIRA, CONFLUENCE, BITBUCKET, CROWD or BAMBOO); no template. */
    public static Engine atlassian(ApplicationContext context, EngineType type) {
        String name = type.name().toLowerCase();
        return engine(context, type, name, "1.0", "atlassian", name + "-1.0.zip", null);
    }

    /** The template row of an engine, whose archive app, web and session servers are made from. */
    public static Engine template(ApplicationContext context, Engine engine) {
        return context.getBean(EngineRepository.class).findByRefId(engine.getId());
    }

    /** Where the agent downloads an engine's (or template's) archive. */
    public static String downloadUrl(Engine engine) {
        return "http://" + WasupConstants.getManagerUrl(true) + engine.getFilePath();
    }

    /**
     * Installs a WAS, WS or SS engine on the agent's host the way the API does it: an
     * EngineInstallTask sends *_ENGINE_INSTALL (or REINSTALL), waits for the agent and links the
     * engine to the host. The agent must be connected (JobTestSupport.startAgent). Returns the
     * finished History.
     */
    public static History install(ApplicationContext context, Engine engine, long hostId, String installPath) {
        return runInstallTask(context, engine, hostId, installPath, false);
    }

    public static History reinstall(ApplicationContext context, Engine engine, long hostId, String installPath) {
        return runInstallTask(context, engine, hostId, installPath, true);
    }

    /**
     * Takes the engine off the host: its link, if the host has one, is marked deleted. A link
     * another test left would point to its own, maybe deleted, engine home.
     */
    public static void unlink(ApplicationContext context, Engine engine, long hostId) {
        HostsEnginesRepository hostsEnginesRepository = context.getBean(HostsEnginesRepository.class);
        HostsEngines link = hostsEnginesRepository.findByHostIdAndEngineId(hostId, engine.getId());
        if (link != null) {
            link.setDeleteYn("Y");
            hostsEnginesRepository.save(link);
        }
    }

    /** stubs/bundles/&lt;build folder&gt;/bundles, the build folder being the one of these classes. */
    public static Path bundles() {
        Path testClasses = buildOutput();
        return testClasses.getParent().getParent().getParent()
                .resolve("stubs").resolve("bundles").resolve(testClasses.getParent().getFileName()).resolve("bundles");
    }

    /** The folder these test classes are in, e.g. 002_api/target/test-classes. */
    static Path buildOutput() {
        try {
            return Paths.get(EngineFixtures.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized Engine engine(ApplicationContext context, EngineType type, String name, String version,
                                              String folder, String file, String templateFile) {
        EngineRepository engineRepository = context.getBean(EngineRepository.class);
        for (Engine engine : engineRepository.findByTypeAndCategory(type, EngineCategory.ENGINE)) {
            if (name.equals(engine.getName()) && version.equals(engine.getVersion())) {
                return engine;
            }
        }

        String repositoryPath = context.getEnvironment().getProperty("wasup.repository.path");
        Engine engine = engineRepository.save(row(null, type, EngineCategory.ENGINE, name, version, place(repositoryPath, folder, file)));
        if (templateFile != null) {
            engineRepository.save(row(engine.getId(), type, EngineCategory.TEMPLATE, name + "-template", version, place(repositoryPath, folder, templateFile)));
        }
        return engine;
    }

    private static Engine row(Long refId, EngineType type, EngineCategory category, String name, String version, String filePath) {
        Engine engine = new Engine();
        engine.setRefId(refId);
        engine.setType(type);
        engine.setCategory(category);
        engine.setName(name);
        engine.setVersion(version);
        engine.setFilePath(filePath);
        engine.setReleaseDate(new Date());
        engine.setUploadDate(new Date());
        return engine;
    }

    private static String place(String repositoryPath, String folder, String file) {
        Path target = Paths.get(repositoryPath, "engines", folder, file);
        try {
            Files.createDirectories(target.getParent());
            Files.copy(bundles().resolve(file), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "/static/repository/engines/" + folder + "/" + file;
    }

    private static History runInstallTask(ApplicationContext context, Engine engine, long hostId, String installPath, boolean reinstall) {
        HistoryRepository historyRepository = context.getBean(HistoryRepository.class);

        History history = new History();
        history.setCode(historyCode(engine.getType(), reinstall));
        history.setTitle((reinstall ? "Reinstall" : "Install") + " an engine(" + engine.getName() + ")");
        history.setHostId(hostId);
        history.setEngineId(engine.getId());
        history.setProcessUUID(UUID.randomUUID().toString());
        history.setCreateDate(new Date());
        history.setStatusCode("Running");
        history = historyRepository.save(history);

        EngineInstallDto dto = new EngineInstallDto();
        dto.setHistory(history);
        dto.setEngine(engine);
        dto.setCommand(engine.getType().name() + (reinstall ? "_ENGINE_REINSTALL" : "_ENGINE_INSTALL"));
        dto.setSessionId(context.getBean(WasupSessionListener.class).findSessionId(hostId));
        dto.setDownloadUrl(downloadUrl(engine));
        dto.setInstallPath(installPath);

        // The task reads the host's lazy engine links, so it runs inside a transaction.
        new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
            dto.setHost(context.getBean(HostRepository.class).findById(hostId).orElseThrow(IllegalStateException::new));
            new EngineInstallTask(dto).run();
        });

        return historyRepository.findById(history.getId()).orElseThrow(IllegalStateException::new);
    }

    private static int historyCode(EngineType type, boolean reinstall) {
        switch (type) {
            case WAS:
                return reinstall ? WasupConstants.HISTORY_CODE_WAS_ENGINE_REINSTALL : WasupConstants.HISTORY_CODE_WAS_ENGINE_INSTALL;
            case WS:
                return reinstall ? WasupConstants.HISTORY_CODE_WS_ENGINE_REINSTALL : WasupConstants.HISTORY_CODE_WS_ENGINE_INSTALL;
            case SS:
                return reinstall ? WasupConstants.HISTORY_CODE_SS_ENGINE_REINSTALL : WasupConstants.HISTORY_CODE_SS_ENGINE_INSTALL;
            default:
                throw new IllegalArgumentException(type + " engines are installed with their servers.");
        }
    }
}
