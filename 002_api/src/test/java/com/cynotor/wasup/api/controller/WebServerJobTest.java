package com.cynotor.wasup.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.api.EngineFixtures;
import com.cynotor.wasup.api.JobTestSupport;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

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
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Web servers and access control, one lifecycle through the REST API, the real agent and Debian's
 * apache2 (mod_jk) and nginx from the stand-in bundles, in front of a Tomcat app server: install,
 * list and read, the port refusal, start, load balancing, reload, log view, access control,
 * restart, kill, shutdown, change and remove. The steps run in order and share the servers.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebServerJobTest extends JobTestSupport {

    private static final int APP_HTTP_PORT = 21180;

    private static final int APP_AJP_PORT = 21109;

    private static final int APACHE_PORT = 21280;

    private static final int NGINX_PORT = 21380;

    private static final String TOMCAT_PAGE = "Apache Tomcat/" + EngineFixtures.TOMCAT_VERSION;

    /** Takes the instances' own self-signed certificates. */
    private static final X509TrustManager TRUST_ANY = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    @TempDir
    static Path tmp;

    @Autowired
    private ApplicationContext context;

    private long hostId;

    private long domainId;

    private Engine wasup;

    private Engine apache;

    private Engine nginx;

    private long appId;

    private long apacheId;

    private long nginxId;

    private long aclId;

    /** Main processes seen, killed at the end if still running (remove deletes their kill.sh). */
    private final Set<String> pids = new HashSet<>();

    @BeforeAll
    void appServerBehindTheWebServers() throws IOException {
        // Debian's apache2 and nginx run their workers as www-data (the agent runs as root here).
        Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rwxr-xr-x"));
        hostId = startAgent();
        wasup = engineOnHost(EngineFixtures.wasup(context), "wasup");
        apache = engineOnHost(EngineFixtures.apache(context), "apache");
        nginx = engineOnHost(EngineFixtures.nginx(context), "nginx");
        domainId = ((Number) data(post("/api/domain?name=web-domain&clusterId=1", null)).get("domainId")).longValue();

        MultiValueMap<String, String> app = new LinkedMultiValueMap<>();
        app.add("domainId", Long.toString(domainId));
        app.add("hostId", Long.toString(hostId));
        app.add("engineId", Long.toString(wasup.getId()));
        app.add("javaHome", System.getProperty("java.home"));
        app.add("installPath", tmp.resolve("app").toString());
        app.add("name", "web-app");
        app.add("portOffset", "0");
        app.add("httpPort", Integer.toString(APP_HTTP_PORT));
        app.add("ajpPort", Integer.toString(APP_AJP_PORT));
        app.add("shutdownPort", "21105");
        app.add("rmiPort", "21199");
        app.add("monitoringYn", "N");
        app.add("sessionTimeout", "30");
        app.add("runUser", System.getProperty("user.name"));
        app.add("jvmOptions", "-Xmx256m");
        app.add("heapCritical", "90");
        app.add("heapWarning", "70");
        app.add("heapAlarmYn", "N");
        History installed = finished(data(post("/api/servers/app", app)));
        assertEquals("Success", installed.getStatusCode(), installed.getMessage());
        appId = installed.getWebAppServerId();
        Map<String, Object> started = put("/api/servers/app/" + appId + "/start", null);
        assertEquals("success", started.get("status"), String.valueOf(started.get("message")));
        await(() -> body("http://127.0.0.1:" + APP_HTTP_PORT + "/") != null, "Tomcat's HTTP port");
    }

    @AfterAll
    void killServers() throws Exception {
        for (String name : new String[] {"apache", "nginx", "app"}) {
            runKillScript(tmp.resolve(name));
        }
        for (String pid : pids) {
            Path cmdline = Paths.get("/proc", pid, "cmdline");
            if (Files.exists(cmdline) && Files.readString(cmdline).contains(tmp.toString())) {
                new ProcessBuilder("kill", "-9", "--", "-" + pid).inheritIO().start().waitFor(30, TimeUnit.SECONDS);
            }
        }
        for (Engine engine : new Engine[] {wasup, apache, nginx}) {
            if (engine != null) {
                EngineFixtures.unlink(context, engine, hostId);
            }
        }
    }

    @Test
    @Order(1)
    void installWritesBothInstancesAndTheirConfigFileVersions() throws IOException {
        apacheId = install(server("web-apache", "apache", apache, APACHE_PORT, "/*"));
        nginxId = install(server("web-nginx", "nginx", nginx, NGINX_PORT, "/"));

        Map<String, Object> read = data(get("/api/servers/web/" + apacheId));
        assertEquals("web-apache", read.get("name"));
        assertEquals("apache", read.get("engineName"));
        assertEquals(APACHE_PORT, read.get("httpPort"));
        List<Long> listed = ids(get("/api/servers/web?hostId=" + hostId));
        assertTrue(listed.contains(apacheId) && listed.contains(nginxId), listed.toString());
        assertEquals(List.of(apacheId, nginxId), ids(get("/api/servers/web?domainId=" + domainId)));

        assertTrue(Files.readString(tmp.resolve("apache/conf/httpd.conf")).contains("Listen " + APACHE_PORT));
        assertEquals("/*=wlb\n", Files.readString(tmp.resolve("apache/conf/modjk/uriworkermap.properties")));
        assertTrue(Files.readString(tmp.resolve("nginx/conf.d/default.conf")).contains("listen       " + NGINX_PORT + ";"));
        for (String name : new String[] {"httpd.conf", "httpd-ssl.conf", "mod_jk.conf", "uriworkermap.properties", "workers.properties"}) {
            assertEquals(1, versions(apacheId, name).size(), name);
        }
        for (String name : new String[] {"nginx.conf", "default.conf", "ssl.conf", "upstream.conf"}) {
            assertEquals(1, versions(nginxId, name).size(), name);
        }
    }

    @Test
    @Order(2)
    void aPortInUseIsRefused() {
        MultiValueMap<String, String> bulk = new LinkedMultiValueMap<>();
        bulk.add("webServerIds", Long.toString(nginxId));
        bulk.add("httpPort", Integer.toString(APACHE_PORT));
        Map<String, Object> refused = put("/api/servers/web/bulk/edit", bulk);
        assertEquals("fail", refused.get("status"));
        assertEquals("Can NOT update bulk web server. [Reason] : Web server ports are already in use.", refused.get("message"));
    }

    @Test
    @Order(3)
    void startRunsBothAndStatusReadsRunning() {
        for (long id : new long[] {apacheId, nginxId}) {
            Map<String, Object> started = put("/api/servers/web/" + id + "/start", null);
            assertEquals("success", started.get("status"), String.valueOf(started.get("message")));
            assertEquals("Server started.", started.get("message"));
            assertEquals("Success", last(486, id).getStatusCode());

            Map<String, Object> status = get("/api/servers/web/" + id + "/status");
            assertEquals("success", status.get("status"), String.valueOf(status.get("message")));
            assertEquals("Running", status.get("data"));
        }
        // No app server is behind them yet.
        await(() -> body("http://127.0.0.1:" + APACHE_PORT + "/") != null, "apache's port");
        assertFalse(body("http://127.0.0.1:" + APACHE_PORT + "/").contains(TOMCAT_PAGE));
    }

    @Test
    @Order(4)
    void loadBalancingOfTheDomainsAppServerAndReloadBringRequestsToTomcat() throws IOException {
        Map<String, Object> wizard = new HashMap<>();
        wizard.put("domainId", domainId);
        wizard.put("was", List.of(appId));
        wizard.put("ws", List.of(apacheId, nginxId));
        wizard.put("ss", List.of());
        wizard.put("datasources", Map.of());
        wizard.put("applications", Map.of());
        wizard.put("restartYn", "N");
        data(post("/api/wizard", wizard));

        for (long id : new long[] {apacheId, nginxId}) {
            History config = finished(322, id, h -> h.getTitle().startsWith("Set load balancing config"));
            assertEquals("Success", config.getStatusCode(), config.getMessage());
        }
        String workers = Files.readString(tmp.resolve("apache/conf/modjk/workers.properties"));
        assertTrue(workers.contains("worker.web-app-1.port=" + APP_AJP_PORT), workers);
        String upstream = Files.readString(tmp.resolve("nginx/conf.d/upstream.conf"));
        assertTrue(upstream.contains(":" + APP_HTTP_PORT + ";"), upstream);
        assertEquals(workers, versions(apacheId, "workers.properties").get(0).get("contents"));

        // The running servers read the new files on reload; their main process stays.
        for (long id : new long[] {apacheId, nginxId}) {
            String pid = pid(id);
            Map<String, Object> reloaded = put("/api/servers/web/" + id + "/reload", null);
            assertEquals("success", reloaded.get("status"), String.valueOf(reloaded.get("message")));
            assertEquals("Server reloaded.", reloaded.get("message"));
            assertEquals("Success", last(489, id).getStatusCode());
            assertEquals(pid, pid(id));
        }
        awaitTomcatBehind(APACHE_PORT);
        awaitTomcatBehind(NGINX_PORT);
    }

    @Test
    @Order(5)
    void logViewStreamsTheAccessLog() throws Exception {
        try (LogViewLines lines = new LogViewLines(port, hostId)) {
            await(lines::subscribed, "the log topic subscribed");
            for (long id : new long[] {apacheId, nginxId}) {
                Map<String, Object> view = data(get("/api/servers/web/" + id + "/logview?logType=access"));
                assertEquals(tmp.resolve(id == apacheId ? "apache" : "nginx") + "/logs/access.log", view.get("fileName"));
                assertTrue(((String) view.get("destination")).startsWith("/topic/host/" + hostId + "/"));
            }
            await(() -> {
                body("http://127.0.0.1:" + APACHE_PORT + "/web-apache-log");
                body("http://127.0.0.1:" + NGINX_PORT + "/web-nginx-log");
                return lines.received("/web-apache-log") && lines.received("/web-nginx-log");
            }, "the access log lines");
        }
        assertEquals("fail", get("/api/servers/web/" + apacheId + "/logview?logType=other").get("status"));
    }

    @Test
    @Order(6)
    void anAccessRuleAppliedDeniesLoopbackUntilItIsRemoved() throws IOException {
        Map<String, Object> rule = new HashMap<>();
        rule.put("name", "web-deny-loopback");
        rule.put("type", "IP");
        rule.put("deny", "10.0.0.1");
        rule.put("position", "deny");
        aclId = ((Number) data(post("/api/admin/acl", rule)).get("id")).longValue();
        assertEquals("fail", post("/api/admin/acl", rule).get("status"));

        rule.put("deny", "127.0.0.1");
        rule.put("description", "loopback");
        assertEquals("127.0.0.1", data(put("/api/admin/acl/" + aclId, rule)).get("deny"));
        assertEquals("loopback", data(get("/api/admin/acl/" + aclId)).get("description"));
        assertTrue(ids(get("/api/admin/acl")).contains(aclId));

        assertEquals("success", put("/api/admin/acl/" + aclId + "/apply?webServerIds=" + apacheId + "," + nginxId, null).get("status"));
        for (long id : new long[] {apacheId, nginxId}) {
            History applied = finished(101, id, h -> Long.valueOf(aclId).equals(h.getAccessControlId()));
            assertEquals("Success", applied.getStatusCode(), applied.getMessage());
        }
        assertTrue(Files.readString(tmp.resolve("apache/conf/acl/ip.conf")).contains("127.0.0.1/32"));
        assertEquals("deny 127.0.0.1/32;\n", Files.readString(tmp.resolve("nginx/conf.d/acl/ip.conf")));
        assertEquals(List.of(apacheId, nginxId), ids(get("/api/servers/web?accessControlId=" + aclId)));
        assertEquals("fail", delete("/api/admin/acl/" + aclId).get("status"));

        reload();
        await(() -> status("http://127.0.0.1:" + APACHE_PORT + "/") == 403, "apache's refusal");
        await(() -> status("http://127.0.0.1:" + NGINX_PORT + "/") == 403, "nginx's refusal");
        assertFalse(body("http://127.0.0.1:" + NGINX_PORT + "/").contains(TOMCAT_PAGE));

        // Without servers the rule is taken off both; then it can be deleted.
        assertEquals("success", put("/api/admin/acl/" + aclId + "/apply", null).get("status"));
        for (long id : new long[] {apacheId, nginxId}) {
            History removed = finished(104, id, h -> Long.valueOf(aclId).equals(h.getAccessControlId()));
            assertEquals("Success", removed.getStatusCode(), removed.getMessage());
        }
        reload();
        awaitTomcatBehind(APACHE_PORT);
        awaitTomcatBehind(NGINX_PORT);

        assertEquals("success", delete("/api/admin/acl/" + aclId).get("status"));
        assertEquals("Can NOT fetch an access control. [Reason] : AccessControl does not exists.", get("/api/admin/acl/" + aclId).get("message"));
    }

    @Test
    @Order(7)
    void restartKillStartAndShutdown() {
        for (long id : new long[] {apacheId, nginxId}) {
            int httpPort = id == apacheId ? APACHE_PORT : NGINX_PORT;
            String pid = pid(id);
            Map<String, Object> restarted = put("/api/servers/web/" + id + "/restart", null);
            assertEquals("success", restarted.get("status"), String.valueOf(restarted.get("message")));
            assertEquals("Success", last(484, id).getStatusCode());
            await(() -> pid(id) != null && !pid(id).equals(pid), "the new process");
            awaitTomcatBehind(httpPort);

            Map<String, Object> killed = put("/api/servers/web/" + id + "/kill", null);
            assertEquals("success", killed.get("status"), String.valueOf(killed.get("message")));
            assertEquals("Server killed.", killed.get("message"));
            assertEquals("Success", last(487, id).getStatusCode());
            assertEquals("Stopped", get("/api/servers/web/" + id + "/status").get("data"));

            assertEquals("success", put("/api/servers/web/" + id + "/start", null).get("status"));
            awaitTomcatBehind(httpPort);
            Map<String, Object> stopped = put("/api/servers/web/" + id + "/shutdown", null);
            assertEquals("success", stopped.get("status"), String.valueOf(stopped.get("message")));
            assertEquals("Server shutdown.", stopped.get("message"));
            assertEquals("Success", last(485, id).getStatusCode());
            assertEquals("Stopped", get("/api/servers/web/" + id + "/status").get("data"));
            assertEquals(null, body("http://127.0.0.1:" + httpPort + "/"));
        }
    }

    @Test
    @Order(8)
    void changeAndBulkEditRewriteTheInstances() throws IOException {
        // Without webAppServers both leave the app server, so they can be removed afterwards.
        MultiValueMap<String, String> changed = server("web-apache", "apache", apache, APACHE_PORT, "/app/*");
        changed.add("description", "changed");
        int sslPort = APACHE_PORT - 36;
        changed.set("sslPort", Integer.toString(sslPort));
        History history = finished(data(put("/api/servers/web/" + apacheId, changed)));
        assertEquals(488, history.getCode());
        assertEquals("Success", history.getStatusCode(), history.getMessage());
        assertEquals("changed", data(get("/api/servers/web/" + apacheId)).get("description"));
        assertEquals("/app/*=wlb\n", Files.readString(tmp.resolve("apache/conf/modjk/uriworkermap.properties")));
        assertEquals(3, versions(apacheId, "uriworkermap.properties").size());
        assertEquals("success", put("/api/servers/web/" + apacheId + "/start", null).get("status"));
        await(() -> body("https://127.0.0.1:" + sslPort + "/") != null, "apache's HTTPS on the new SSL port");
        assertEquals("success", put("/api/servers/web/" + apacheId + "/shutdown", null).get("status"));

        MultiValueMap<String, String> bulk = new LinkedMultiValueMap<>();
        bulk.add("webServerIds", Long.toString(nginxId));
        bulk.add("description", "bulk");
        Map<String, Object> edited = put("/api/servers/web/bulk/edit", bulk);
        assertEquals("success", edited.get("status"), String.valueOf(edited.get("message")));
        History bulkHistory = finished((Map<?, ?>) ((List<?>) edited.get("data")).get(0));
        assertEquals("Success", bulkHistory.getStatusCode(), bulkHistory.getMessage());
        assertEquals("bulk", data(get("/api/servers/web/" + nginxId)).get("description"));
        assertTrue(Files.readString(tmp.resolve("nginx/conf.d/upstream.conf")).contains("127.0.0.1:8080"));
        assertEquals(3, versions(nginxId, "upstream.conf").size());
    }

    @Test
    @Order(9)
    void aRuleChangedToAPositionTheOtherRuleOfItsServerDoesNotShareIsNotStored() {
        long[] ruleIds = new long[2];
        Map<String, Object> rule = new HashMap<>();
        rule.put("type", "IP");
        rule.put("deny", "10.0.0.2");
        rule.put("position", "deny");
        for (int i = 0; i < ruleIds.length; i++) {
            rule.put("name", "web-position-" + i);
            long id = ((Number) data(post("/api/admin/acl", rule)).get("id")).longValue();
            assertEquals("success", put("/api/admin/acl/" + id + "/apply?webServerIds=" + nginxId, null).get("status"));
            finished(101, nginxId, h -> Long.valueOf(id).equals(h.getAccessControlId()));
            ruleIds[i] = id;
        }

        rule.put("position", "allow");
        assertEquals("fail", put("/api/admin/acl/" + ruleIds[1], rule).get("status"));
        assertEquals("deny", data(get("/api/admin/acl/" + ruleIds[1])).get("position"));

        for (long id : ruleIds) {
            assertEquals("success", put("/api/admin/acl/" + id + "/apply", null).get("status"));
            finished(104, nginxId, h -> Long.valueOf(id).equals(h.getAccessControlId()));
            assertEquals("success", delete("/api/admin/acl/" + id).get("status"));
        }
    }

    @Test
    @Order(10)
    void removeDeletesBothInstances() {
        for (long id : new long[] {apacheId, nginxId}) {
            History history = finished(data(delete("/api/servers/web/" + id)));
            assertEquals(483, history.getCode());
            assertEquals("Success", history.getStatusCode(), history.getMessage());
            assertEquals("Can NOT fetch a web server. [Reason] : Web Server does not exists.", get("/api/servers/web/" + id).get("message"));
            assertFalse(ids(get("/api/servers/web")).contains(id));
        }
        assertFalse(Files.exists(tmp.resolve("apache")));
        assertFalse(Files.exists(tmp.resolve("nginx")));
    }

    private Engine engineOnHost(Engine engine, String folder) {
        // A link another test left would point to its own, maybe deleted, engine home.
        EngineFixtures.unlink(context, engine, hostId);
        History installed = EngineFixtures.install(context, engine, hostId, tmp.resolve(folder + "-engine").toString());
        assertEquals("Success", installed.getStatusCode(), installed.getMessage());
        return engine;
    }

    private MultiValueMap<String, String> server(String name, String folder, Engine engine, int httpPort, String patterns) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("domainId", Long.toString(domainId));
        form.add("hostId", Long.toString(hostId));
        form.add("engineId", Long.toString(engine.getId()));
        form.add("installPath", tmp.resolve(folder).toString());
        form.add("name", name);
        form.add("documentRoot", tmp.resolve(folder + "-docs").toString());
        form.add("httpPort", Integer.toString(httpPort));
        form.add("sslPort", Integer.toString(httpPort - 37));
        form.add("patterns", patterns);
        return form;
    }

    private long install(MultiValueMap<String, String> form) {
        History history = finished(data(post("/api/servers/web", form)));
        assertEquals(482, history.getCode());
        assertEquals("Success", history.getStatusCode(), history.getMessage());
        assertEquals("Server installed successfully.", history.getMessage());
        return history.getWebServerId();
    }

    private void reload() {
        for (long id : new long[] {apacheId, nginxId}) {
            assertEquals("success", put("/api/servers/web/" + id + "/reload", null).get("status"));
        }
    }

    private void awaitTomcatBehind(int httpPort) {
        await(() -> {
            String page = body("http://127.0.0.1:" + httpPort + "/");
            return page != null && page.contains(TOMCAT_PAGE);
        }, "Tomcat's page through port " + httpPort);
    }

    private String pid(long id) {
        Path file = id == apacheId ? tmp.resolve("apache/logs/httpd.pid") : tmp.resolve("nginx/logs/nginx.pid");
        try {
            String pid = Files.readString(file).trim();
            pids.add(pid);
            return pid;
        } catch (IOException e) {
            return null;
        }
    }

    /** Waits for the task of a History the API answered with, and returns its last state. */
    private History finished(Map<?, ?> history) {
        return finished(((Number) history.get("id")).longValue());
    }

    /** Waits for the newest History of a web server with this code (and test) to end. */
    private History finished(int code, long webServerId, Predicate<History> test) {
        await(() -> {
            History h = newest(code, webServerId, test);
            return h != null && !"Running".equals(h.getStatusCode());
        }, "history " + code + " of web server " + webServerId);
        return newest(code, webServerId, test);
    }

    private History last(int code, long webServerId) {
        return newest(code, webServerId, h -> true);
    }

    private History newest(int code, long webServerId, Predicate<History> test) {
        return historyRepository.findAll().stream()
                .filter(h -> h.getCode() == code && Long.valueOf(webServerId).equals(h.getWebServerId()) && test.test(h))
                .max(Comparator.comparing(History::getId)).orElse(null);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> versions(long id, String name) {
        Map<String, Object> reply = get("/api/servers/config?id=" + id + "&name=" + name + "&type=WS");
        assertEquals("success", reply.get("status"), String.valueOf(reply.get("message")));
        return (List<Map<String, Object>>) reply.get("data");
    }

    @SuppressWarnings("unchecked")
    private static List<Long> ids(Map<String, Object> reply) {
        assertEquals("success", reply.get("status"), String.valueOf(reply.get("message")));
        return ((List<Map<String, Object>>) reply.get("data")).stream()
                .map(e -> ((Number) e.get("id")).longValue()).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> reply) {
        assertEquals("success", reply.get("status"), String.valueOf(reply.get("message")));
        return (Map<String, Object>) reply.get("data");
    }

    /** The page's body, whatever its status, or null while nothing answers (or, for https, no TLS). */
    private static String body(String url) {
        try {
            HttpURLConnection connection = open(url);
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            return in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** The response status, or -1 while nothing answers. */
    private static int status(String url) {
        try {
            return open(url).getResponseCode();
        } catch (IOException e) {
            return -1;
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            try {
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(null, new TrustManager[] {TRUST_ANY}, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(tls.getSocketFactory());
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
        }
        connection.setConnectTimeout(1000);
        connection.setReadTimeout(5000);
        return connection;
    }
}
