package com.cynotor.wasup.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.api.util.GeneralCipherUtil;
import com.cynotor.wasup.common.domain.History;
import com.osc.tomcat.secured.Encryptor;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Datasources through the REST API against a real HSQLDB server, whose jar is off the tests'
 * class path and is uploaded as the driver: create, list, read, edit, clone, delete, the types,
 * the connection test from the API and from the app server's host, and the deploy into the
 * instance's lib and context.xml.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DatasourceJobTest extends ResourceJobSupport {

    private static final String DRIVER = "org.hsqldb.jdbc.JDBCDriver";

    private static final String URL = "jdbc:hsqldb:hsql://127.0.0.1:24001/wasup";

    private static final String PASSWORD = "ds-secret";

    @TempDir
    static Path tmp;

    private final File driverJar = new File(System.getProperty("hsqldb.jar"));

    private URLClassLoader databaseLoader;

    private Object database;

    private long serverId;

    private long datasourceId;

    private long wrongId;

    /** The HSQLDB server, in a class loader of its own, with the user wasup. */
    @BeforeAll
    void databaseAndAppServer() throws Exception {
        databaseLoader = new URLClassLoader(new URL[] {driverJar.toURI().toURL()}, ClassLoader.getPlatformClassLoader());
        Class<?> server = databaseLoader.loadClass("org.hsqldb.server.Server");
        database = server.getConstructor().newInstance();
        server.getMethod("setPort", int.class).invoke(database, 24001);
        server.getMethod("setDatabaseName", int.class, String.class).invoke(database, 0, "wasup");
        server.getMethod("setDatabasePath", int.class, String.class).invoke(database, 0, "mem:wasup;user=wasup;password=" + PASSWORD);
        server.getMethod("setSilent", boolean.class).invoke(database, true);
        server.getMethod("setNoSystemExit", boolean.class).invoke(database, true);
        server.getMethod("start").invoke(database);

        serverId = installAppServer(tmp, "Res-Ds-1", 24200);
    }

    @AfterAll
    void stopDatabase() throws Exception {
        if (database != null) {
            database.getClass().getMethod("stop").invoke(database);
        }
        databaseLoader.close();
    }

    @Test
    @Order(1)
    void typesListTheDatabases() {
        Map<String, Object> reply = get("/api/resources/datasource/type");
        assertEquals("success", reply.get("status"));
        assertTrue(((List<?>) reply.get("data")).contains(Map.of("key", "HSQLDB", "value", "HSQLDB")));
    }

    @Test
    @Order(2)
    void createStoresTheDriver() {
        History history = finished(multipart(HttpMethod.POST, "/api/resources/datasource", form("Wasup DB", "jdbc/wasup", PASSWORD, true)));
        assertEquals(303, history.getCode());
        assertSuccess(history);
        datasourceId = history.getDatasourceId();

        Map<String, Object> datasource = data(get("/api/resources/datasource/" + datasourceId));
        assertEquals("HSQLDB", datasource.get("dbType"));
        assertEquals(GeneralCipherUtil.encrypt(PASSWORD), datasource.get("password"));
        String driverFilePath = (String) datasource.get("driverFilePath");
        assertTrue(driverFilePath.matches("/static/repository/drivers/[0-9a-f-]+/" + driverJar.getName()), driverFilePath);
        assertTrue(listed(get("/api/resources/datasource")).contains(datasourceId));
    }

    @Test
    @Order(3)
    void editCloneAndDelete() {
        // Without a password the stored one stays.
        MultiValueMap<String, Object> form = form("Wasup DB", "jdbc/wasup", null, false);
        form.set("maxTotal", "8");
        assertSuccess(finished(multipart(HttpMethod.POST, "/api/resources/datasource/" + datasourceId + "/edit", form)));
        Map<String, Object> edited = data(get("/api/resources/datasource/" + datasourceId));
        assertEquals(8, edited.get("maxTotal"));
        assertEquals(GeneralCipherUtil.encrypt(PASSWORD), edited.get("password"));

        History cloned = finished(multipart(HttpMethod.POST, "/api/resources/datasource/" + datasourceId + "/clone",
                form("Wrong DB", "jdbc/wrong", "wrong-secret", false)));
        assertSuccess(cloned);
        wrongId = cloned.getDatasourceId();
        Map<String, Object> clone = data(get("/api/resources/datasource/" + wrongId));
        assertEquals("Wrong DB", clone.get("name"));
        assertEquals(edited.get("driverFilePath"), clone.get("driverFilePath"));

        History another = finished(multipart(HttpMethod.POST, "/api/resources/datasource/" + datasourceId + "/clone",
                form("Another DB", "jdbc/another", PASSWORD, false)));
        assertSuccess(another);
        long anotherId = another.getDatasourceId();
        History deleted = finished(delete("/api/resources/datasource/" + anotherId));
        assertEquals(304, deleted.getCode());
        assertSuccess(deleted);
        assertFalse(listed(get("/api/resources/datasource")).contains(anotherId));
    }

    @Test
    @Order(4)
    void testFromTheApiLoadsTheUploadedDriver() throws Exception {
        assertThrows(ClassNotFoundException.class, () -> Class.forName(DRIVER));

        Map<String, Object> ok = get("/api/resources/datasource/" + datasourceId + "/test");
        assertEquals("success", ok.get("status"), String.valueOf(ok.get("message")));
        assertEquals("JDBC Connection is OK.", ok.get("message"));

        String driverFilePath = (String) data(get("/api/resources/datasource/" + datasourceId)).get("driverFilePath");
        Path uploaded = Paths.get(context.getEnvironment().getProperty("wasup.repository.path"), driverFilePath.replace("/static/repository/", ""));
        assertEquals(uploaded.toUri().toURL(), Class.forName(DRIVER).getProtectionDomain().getCodeSource().getLocation());

        Map<String, Object> wrong = get("/api/resources/datasource/" + wrongId + "/test");
        assertEquals("fail", wrong.get("status"));
        assertEquals("JDBC Connection is NOT OK. [Reason] : java.sql.SQLInvalidAuthorizationSpecException: invalid authorization specification: \"wasup\"", wrong.get("message"));
    }

    @Test
    @Order(5)
    void deployPutsTheDriverInLibAndTheResourceWithTheEncryptedPasswordInContextXml() throws Exception {
        assertEquals("Can NOT test the datasource. [Reason] : Wasup DB NOT deployed to Res-Ds-1",
                get("/api/resources/datasource/" + datasourceId + "/test/" + serverId).get("message"));

        History history = finished(put("/api/resources/datasource/" + datasourceId + "/deploy?appServerIds=" + serverId, null));
        assertEquals(306, history.getCode());
        History deployed = deployed(history.getProcessUUID(), datasourceId);
        assertSuccess(deployed);
        assertEquals(301, deployed.getCode());

        assertTrue(Files.exists(tmp.resolve("app-1/lib/" + driverJar.getName())));
        String contextXml = read(tmp.resolve("app-1/conf/context.xml"));
        assertTrue(contextXml.contains("<Resource name=\"jdbc/wasup\" auth=\"Container\" type=\"javax.sql.DataSource\""), contextXml);
        assertTrue(contextXml.contains("driverClassName=\"" + DRIVER + "\" url=\"" + URL + "\""), contextXml);
        assertTrue(contextXml.contains("username=\"wasup\" password=\"" + new Encryptor().encrypt(PASSWORD) + "\""), contextXml);
        assertTrue(contextXml.contains("maxTotal=\"8\""), contextXml);
        assertEquals(List.of(datasourceId), listed(get("/api/resources/datasource?appServerId=" + serverId)));

        assertEquals("Can NOT delete a datasource. [Reason] : This datasource still used by the web application server(s).",
                delete("/api/resources/datasource/" + datasourceId).get("message"));
    }

    @Test
    @Order(6)
    void testFromTheAppServersHost() {
        Map<String, Object> reply = put("/api/servers/app/" + serverId + "/datasource?datasourceIds=" + datasourceId + "," + wrongId, null);
        assertSuccess(deployed(finished(reply).getProcessUUID(), wrongId));

        Map<String, Object> ok = get("/api/resources/datasource/" + datasourceId + "/test/" + serverId);
        assertEquals("success", ok.get("status"), String.valueOf(ok.get("message")));
        assertEquals("JDBC Connection is OK.", ok.get("message"));

        Map<String, Object> wrong = get("/api/resources/datasource/" + wrongId + "/test/" + serverId);
        assertEquals("fail", wrong.get("status"));
        assertEquals("java.sql.SQLInvalidAuthorizationSpecException: invalid authorization specification: \"wasup\"", wrong.get("message"));
    }

    @Test
    @Order(7)
    void undeployEmptiesContextXmlAndLib() {
        History history = finished(put("/api/servers/app/" + serverId + "/datasource", null));
        assertSuccess(deployed(history.getProcessUUID(), datasourceId));
        assertFalse(read(tmp.resolve("app-1/conf/context.xml")).contains("<Resource "));
        assertFalse(Files.exists(tmp.resolve("app-1/lib/" + driverJar.getName())));

        for (long id : new long[] {datasourceId, wrongId}) {
            assertSuccess(finished(delete("/api/resources/datasource/" + id)));
        }
    }

    /** The History of one datasource's (un)deploy on the server, once finished. */
    private History deployed(String processUUID, long id) {
        await(() -> {
            History h = historyRepository.findByProcessUUIDAndWebAppServerIdAndDatasourceId(processUUID, serverId, id);
            return h != null && !"Running".equals(h.getStatusCode());
        }, "the deploy of datasource " + id);
        return historyRepository.findByProcessUUIDAndWebAppServerIdAndDatasourceId(processUUID, serverId, id);
    }

    private MultiValueMap<String, Object> form(String name, String jndiName, String password, boolean driver) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("dbType", "HSQLDB");
        form.add("name", name);
        form.add("jndiName", jndiName);
        form.add("username", "wasup");
        if (password != null) {
            form.add("password", GeneralCipherUtil.encrypt(password));
        }
        form.add("jdbcUrl", URL);
        form.add("driverClassName", DRIVER);
        form.add("initialSize", "1");
        form.add("maxTotal", "5");
        form.add("maxIdle", "2");
        form.add("minIdle", "1");
        form.add("maxWait", "3000");
        if (driver) {
            form.add("driverFile", new FileSystemResource(driverJar));
        }
        return form;
    }
}
