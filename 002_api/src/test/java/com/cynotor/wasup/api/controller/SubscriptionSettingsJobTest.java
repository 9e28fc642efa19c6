package com.cynotor.wasup.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.api.JobTestSupport;
import com.cynotor.wasup.api.initializer.SettingsInitializer;
import com.cynotor.wasup.api.initializer.SubscriptionInitializer;
import com.cynotor.wasup.api.repository.HostRepository;
import com.cynotor.wasup.api.repository.ScouterServerRepository;
import com.cynotor.wasup.api.repository.SubscriptionRepository;
import com.cynotor.wasup.common.domain.ScouterServer;
import com.cynotor.wasup.common.domain.Subscription;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * The subscription, which the licence keeps refusing, and the settings.
 */
class SubscriptionSettingsJobTest extends JobTestSupport {

    private static final String TERMINAL = "wasup.web.terminal.enabled";
    private static final String VERBOSE = "wasup.websocket.verbose.log.enabled";

    @Autowired
    private SubscriptionRepository subscriptionRepository;

    @Autowired
    private ScouterServerRepository scouterServerRepository;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private ApplicationContext applicationContext;

    @Test
    void noSubscriptionAndEveryKeyIsRefused(@TempDir Path home) throws Exception {
        Files.write(home.resolve(".wasup_subscription"), "MADE-UP-KEY".getBytes(StandardCharsets.UTF_8));
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            applicationContext.getAutowireCapableBeanFactory().createBean(SubscriptionInitializer.class);
        } finally {
            System.setProperty("user.home", userHome);
        }

        Map<String, Object> reply = post("/api/admin/subscription", Map.of("subscriptionKey", "MADE-UP-KEY"));

        assertEquals("Can NOT set subscription. [Reason] : Subscription key is not valid.", reply.get("message"));
        assertEquals("success", get("/api/admin/subscription").get("status"));
        assertNull(get("/api/admin/subscription").get("data"));
    }

    @Test
    void storedSubscriptionIsReportedActiveExpiredOrCoresExceeded() {
        // As if a licensed key had been registered.
        Subscription subscription = new Subscription("Standard", new Date(System.currentTimeMillis() + 86400000L), -1);
        subscription.setSubscriptionKey("stored by the test");
        subscription.setRegisterDate(new Date());
        subscription = subscriptionRepository.save(subscription);
        try {
            assertEquals("Active", subscriptionStatus());

            subscription.setExpireDate(new Date(System.currentTimeMillis() - 86400000L));
            subscription = subscriptionRepository.save(subscription);
            assertEquals("Expired", subscriptionStatus());

            startAgent();
            subscription.setCores(0);
            subscriptionRepository.save(subscription);
            assertEquals("Cores Exceeded", subscriptionStatus());
        } finally {
            subscriptionRepository.delete(subscription);
        }
    }

    @Test
    void settingChangesAreSeenAtOnce() {
        assertTrue(((List<?>) get("/api/admin/settings").get("data")).size() > 40);
        String terminal = SettingsInitializer.getSettingsValue(TERMINAL);
        String verbose = SettingsInitializer.getSettingsValue(VERBOSE);
        try {
            put("/api/admin/settings/property?property=" + TERMINAL + "&value=False", null);
            assertEquals("False", SettingsInitializer.getSettingsValue(TERMINAL));
            assertEquals("False", settingsValue(TERMINAL));

            put("/api/admin/settings/properties?properties=" + TERMINAL + "|" + VERBOSE + "&values=True|True", null);
            assertEquals("True", SettingsInitializer.getSettingsValue(TERMINAL));
            assertEquals("True", SettingsInitializer.getSettingsValue(VERBOSE));
        } finally {
            put("/api/admin/settings/properties?properties=" + TERMINAL + "|" + VERBOSE + "&values=" + terminal + "|" + verbose, null);
        }
    }

    @Test
    void serverKindCannotBeDisabledWhileSuchServersExist() {
        ScouterServer scouterServer = new ScouterServer();
        scouterServer.setName("scouter");
        scouterServer.setIpAddress("127.0.0.1");
        scouterServer.setTcpPort(6100);
        scouterServer.setUdpPort(6100);
        scouterServer.setHost(hostRepository.findById(startAgent()).get());
        scouterServer = scouterServerRepository.save(scouterServer);
        try {
            Map<String, Object> reply = put("/api/admin/settings/properties?properties=wasup.scouter.server.enabled&values=False", null);

            assertEquals("Can NOT update settings properties. [Reason] : One or more servers already exists.", reply.get("message"));
            assertEquals("True", SettingsInitializer.getSettingsValue("wasup.scouter.server.enabled"));
        } finally {
            scouterServerRepository.delete(scouterServer);
        }
    }

    private String subscriptionStatus() {
        return (String) ((Map<?, ?>) get("/api/admin/subscription").get("data")).get("status");
    }

    private String settingsValue(String property) {
        return (String) ((Map<?, ?>) get("/api/admin/settings/property?property=" + property).get("data")).get("value");
    }
}
