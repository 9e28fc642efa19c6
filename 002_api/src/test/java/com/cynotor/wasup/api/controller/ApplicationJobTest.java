package com.cynotor.wasup.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.common.domain.History;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Applications through the REST API: upload a WAR, list, read, edit, clone, delete, deploy it
 * to a running app server (the agent unpacks it and rewrites server.xml) and read its page
 * after a restart; a file that is no WAR is taken, and its deploy fails at the agent; a file name
 * that leads out of its folder is refused with a Failed History.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApplicationJobTest extends ResourceJobSupport {

    private static final int HTTP_PORT = 24180;

    private static final String PAGE = "Hello from the application job test.";

    @TempDir
    static Path tmp;

    private long serverId;

    private long applicationId;

    private long notWarId;

    @BeforeAll
    void runningAppServer() {
        serverId = installAppServer(tmp, "Res-App-1", 24100);
        Map<String, Object> started = put("/api/servers/app/" + serverId + "/start", null);
        assertEquals("success", started.get("status"), String.valueOf(started.get("message")));
    }

    @AfterAll
    void killTomcat() throws Exception {
        runKillScript(tmp.resolve("app-1"));
    }

    @Test
    @Order(1)
    void uploadStoresTheWar() throws IOException {
        History history = finished(upload("Hello", "/hello", "hello.war", war()));
        assertEquals(183, history.getCode());
        assertSuccess(history);
        applicationId = history.getApplicationId();

        Map<String, Object> application = data(get("/api/resources/application/" + applicationId));
        assertEquals("/hello", application.get("context"));
        String filePath = (String) application.get("filePath");
        assertTrue(filePath.matches("/static/repository/applications/[0-9a-f-]+/hello\\.war"), filePath);
        assertTrue(listed(get("/api/resources/application")).contains(applicationId));
    }

    @Test
    @Order(2)
    void editCloneAndDelete() {
        MultiValueMap<String, Object> form = form("Hello", "/hello", null, null);
        form.add("description", "edited");
        form.add("version", "2");
        assertSuccess(finished(multipart(HttpMethod.POST, "/api/resources/application/" + applicationId + "/edit", form)));
        Map<String, Object> edited = data(get("/api/resources/application/" + applicationId));
        assertEquals("edited", edited.get("description"));
        assertEquals("2", edited.get("version"));

        History cloned = finished(multipart(HttpMethod.POST, "/api/resources/application/" + applicationId + "/clone",
                form("Hello copy", "/hello-copy", null, null)));
        assertSuccess(cloned);
        long cloneId = cloned.getApplicationId();
        Map<String, Object> clone = data(get("/api/resources/application/" + cloneId));
        assertEquals("/hello-copy", clone.get("context"));
        assertEquals(edited.get("filePath"), clone.get("filePath"));

        History deleted = finished(delete("/api/resources/application/" + cloneId));
        assertEquals(184, deleted.getCode());
        assertSuccess(deleted);
        assertFalse(listed(get("/api/resources/application")).contains(cloneId));
        assertEquals("Can NOT fetch application. [Reason] : Application does not exists.", get("/api/resources/application/" + cloneId).get("message"));
    }

    @Test
    @Order(3)
    void deployUnpacksTheWarAndTheRestartedServerServesIt() {
        History history = finished(put("/api/resources/application/" + applicationId + "/deploy?appServerIds=" + serverId, null));
        assertEquals(221, history.getCode());
        History deployed = deployed(history.getProcessUUID(), applicationId);
        assertSuccess(deployed);
        assertEquals("Application (un)deploy successfully.", deployed.getMessage());

        String serverXml = read(tmp.resolve("app-1/conf/server.xml"));
        assertTrue(serverXml.contains("<Context path=\"/hello\" docBase=\"" + tmp.resolve("docs/hello") + "\" />"), serverXml);
        assertEquals(PAGE, read(tmp.resolve("docs/hello/index.html")));
        assertEquals(List.of(applicationId), listed(get("/api/resources/application?appServerId=" + serverId)));

        Map<String, Object> restarted = put("/api/servers/app/" + serverId + "/restart", null);
        assertEquals("success", restarted.get("status"), String.valueOf(restarted.get("message")));
        String[] page = new String[1];
        await(() -> PAGE.equals(page[0] = page("http://127.0.0.1:" + HTTP_PORT + "/hello/")), "the application's page, last " + page[0]);

        assertEquals("Can NOT delete an application. [Reason] : This application still used by the web application server(s).",
                delete("/api/resources/application/" + applicationId).get("message"));
    }

    @Test
    @Order(4)
    void aFileThatIsNoWarFailsAtTheAgent() {
        History uploaded = finished(upload("Notes", "/notes", "notes.txt", "no war".getBytes(StandardCharsets.UTF_8)));
        assertSuccess(uploaded);
        notWarId = uploaded.getApplicationId();

        Map<String, Object> reply = put("/api/servers/app/" + serverId + "/application?applicationIds=" + applicationId + "," + notWarId, null);
        History failed = deployed(finished(reply).getProcessUUID(), notWarId);
        assertEquals("Failed", failed.getStatusCode());
        String notes = Paths.get(System.getProperty("java.io.tmpdir"), "notes.txt").toString();
        assertEquals("com.cynotor.wasup.common.exception.WasupException: com.cynotor.wasup.common.exception.WasupException: Failed to extract "
                + notes + ": Error on ZipFile " + notes, failed.getMessage());
    }

    @Test
    @Order(5)
    void undeployLeavesTheServerWithoutApplications() {
        History history = finished(put("/api/servers/app/" + serverId + "/application", null));
        assertSuccess(deployed(history.getProcessUUID(), applicationId));
        assertFalse(read(tmp.resolve("app-1/conf/server.xml")).contains("<Context "));
        assertEquals(List.of(), listed(get("/api/resources/application?appServerId=" + serverId)));

        for (long id : new long[] {applicationId, notWarId}) {
            assertSuccess(finished(delete("/api/resources/application/" + id)));
        }
    }

    @Test
    @Order(6)
    void aFileNameOutsideItsFolderIsRefusedWithAFailedHistory() throws IOException {
        String reason = "Invalid application file name : ../../evil.war";
        Map<String, Object> refused = upload("Evil", "/evil", "../../evil.war", war());
        assertEquals("Can NOT insert application. [Reason] : " + reason, refused.get("message"));
        History failed = historyRepository.findAll().stream().filter(h -> reason.equals(h.getMessage())).findFirst().orElseThrow();
        assertEquals("Failed", failed.getStatusCode());
    }

    /** The History of one application's (un)deploy on the server, once finished. */
    private History deployed(String processUUID, long id) {
        await(() -> {
            History h = historyRepository.findByProcessUUIDAndWebAppServerIdAndApplicationId(processUUID, serverId, id);
            return h != null && !"Running".equals(h.getStatusCode());
        }, "the deploy of application " + id);
        return historyRepository.findByProcessUUIDAndWebAppServerIdAndApplicationId(processUUID, serverId, id);
    }

    private Map<String, Object> upload(String name, String context, String fileName, byte[] bytes) {
        return multipart(HttpMethod.POST, "/api/resources/application", form(name, context, fileName, bytes));
    }

    private MultiValueMap<String, Object> form(String name, String context, String fileName, byte[] bytes) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("name", name);
        form.add("context", context);
        form.add("docBase", tmp.resolve("docs" + context).toString());
        if (bytes != null) {
            form.add("applicationFile", new ByteArrayResource(bytes) {
                @Override
                public String getFilename() {
                    return fileName;
                }
            });
        }
        return form;
    }

    private static byte[] war() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(PAGE.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
            zip.write("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\"/>".getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** The page's body, or null while it does not answer 200. */
    private static String page(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(5000);
            return connection.getResponseCode() == 200 ? IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
