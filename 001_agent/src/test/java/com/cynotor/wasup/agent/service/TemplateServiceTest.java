package com.cynotor.wasup.agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.common.domain.Application;
import com.cynotor.wasup.common.domain.Datasource;
import com.cynotor.wasup.common.model.LoadBalanceInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SpringJUnitConfig({TemplateService.class, CommonServerService.class})
class TemplateServiceTest {

    @Autowired
    private TemplateService templateService;

    @TempDir
    File dir;

    /** Serves the application archive and the JDBC driver that the templates' models name. */
    private HttpServer repository;
    private String downloadUrl;

    @BeforeEach
    void startRepository() throws Exception {
        ByteArrayOutputStream war = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(war)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("hello".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }

        repository = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        repository.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".war") ? war.toByteArray() : new byte[]{1, 2, 3};
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        repository.start();
        downloadUrl = "http://127.0.0.1:" + repository.getAddress().getPort();

        new File(dir, "conf").mkdirs();
        new File(dir, "lib").mkdirs();
    }

    @AfterEach
    void stopRepository() {
        repository.stop(0);
    }

    @Test
    void rendersModJkFiles() throws Exception {
        File workers = new File(dir, "workers.properties");
        File uriworkermap = new File(dir, "uriworkermap.properties");

        templateService.setWorkersProperties(Arrays.asList(lb("was", "10.0.0.1", 8009, 8080), lb("was", "10.0.0.2", 8109, 8180)), workers.getPath());
        templateService.setUriworkermapProperties("/*.jsp,/app/*", uriworkermap.getPath());

        String w = read(workers);
        assertTrue(w.contains("worker.list=wlb\n"));
        assertTrue(w.contains("worker.was-1.type=ajp13\nworker.was-1.host=10.0.0.1\nworker.was-1.port=8009\n"));
        assertTrue(w.contains("worker.was-2.host=10.0.0.2\nworker.was-2.port=8109\n"));
        assertTrue(w.contains("worker.wlb.type=lb\nworker.wlb.balance_workers=was-1,was-2\n"));

        assertEquals("/*.jsp=wlb\n/app/*=wlb\n", read(uriworkermap));
    }

    @Test
    void rendersNginxFiles() throws Exception {
        File defaultConf = new File(dir, "default.conf");
        File sslConf = new File(dir, "ssl.conf");
        File upstreamConf = new File(dir, "upstream.conf");

        templateService.setDefaultConf(8000, "/var/www/html", "/,/api", defaultConf.getPath());
        templateService.setSslConf(8443, "/var/www/html", "/", sslConf.getPath());
        templateService.setUpstreamConf(Collections.singletonList(lb("was", "10.0.0.1", 8009, 8080)), upstreamConf.getPath());

        String d = read(defaultConf);
        assertTrue(d.contains("listen       8000;"));
        assertTrue(d.contains("root         /var/www/html;"));
        assertTrue(d.contains("location / {\n        proxy_pass http://backend;"));
        assertTrue(d.contains("location /api {\n        proxy_pass http://backend;"));

        String s = read(sslConf);
        assertTrue(s.contains("listen       8443 ssl;"));
        assertTrue(s.contains("location / {"));

        assertEquals("upstream backend {\n    server 10.0.0.1:8080;\n}\n", read(upstreamConf));
    }

    @Test
    void rendersServerXmlAndDeploysTheApplications() throws Exception {
        Application application = new Application();
        application.setName("hello");
        application.setContext("/hello");
        application.setDocBase(new File(dir, "apps/hello").getAbsolutePath());
        application.setFilePath("/static/repository/applications/hello.war");

        templateService.setServerXml(dir.getAbsolutePath(), downloadUrl, Collections.singletonList(application));

        Document server = parse(new File(dir, "conf/server.xml"));
        assertEquals("${custom.shutdown.port}", server.getDocumentElement().getAttribute("port"));
        Element context = (Element) server.getElementsByTagName("Context").item(0);
        assertEquals("/hello", context.getAttribute("path"));
        assertEquals(application.getDocBase(), context.getAttribute("docBase"));
        assertEquals(2, server.getElementsByTagName("Connector").getLength());

        assertEquals("hello", read(new File(application.getDocBase(), "index.html")));
    }

    @Test
    void rendersContextXmlForEachVersion() throws Exception {
        Datasource datasource = new Datasource();
        datasource.setName("orders");
        datasource.setJndiName("jdbc/orders");
        datasource.setDriverClassName("org.postgresql.Driver");
        datasource.setDriverFilePath("/static/repository/drivers/postgresql.jar");
        datasource.setJdbcUrl("jdbc:postgresql://10.0.0.9:5432/orders");
        datasource.setUsername("app");
        datasource.setPassword("c2VjcmV0");
        datasource.setValidationQuery("SELECT 1");
        datasource.setInitialSize(5);
        datasource.setMaxTotal(1000);
        datasource.setMaxIdle(10);
        datasource.setMinIdle(2);
        datasource.setMaxWait(3000);
        List<Datasource> dsList = Collections.singletonList(datasource);

        for (String version : Arrays.asList(null, "8.5", "7.0")) {
            templateService.setContextXml(dir.getAbsolutePath(), downloadUrl, dsList, version);

            Element resource = (Element) parse(new File(dir, "conf/context.xml")).getElementsByTagName("Resource").item(0);
            assertEquals("jdbc/orders", resource.getAttribute("name"));
            assertEquals("javax.sql.DataSource", resource.getAttribute("type"));
            assertEquals("org.postgresql.Driver", resource.getAttribute("driverClassName"));
            assertEquals("jdbc:postgresql://10.0.0.9:5432/orders", resource.getAttribute("url"));
            assertEquals("app", resource.getAttribute("username"));
            assertEquals("c2VjcmV0", resource.getAttribute("password"));
            assertEquals("SELECT 1", resource.getAttribute("validationQuery"));
            assertEquals("5", resource.getAttribute("initialSize"));
            assertEquals("10", resource.getAttribute("maxIdle"));
            assertEquals("2", resource.getAttribute("minIdle"));
            if ("7.0".equals(version)) {
                assertEquals("1000", resource.getAttribute("maxActive"));
                assertEquals("3000", resource.getAttribute("maxWait"));
            } else {
                assertEquals("1000", resource.getAttribute("maxTotal"));
                assertEquals("3000", resource.getAttribute("maxWaitMillis"));
            }
        }

        assertTrue(new File(dir, "lib/postgresql.jar").isFile());
    }

    private static LoadBalanceInfo lb(String name, String ipAddress, int ajpPort, int httpPort) {
        LoadBalanceInfo info = new LoadBalanceInfo();
        info.setName(name);
        info.setIpAddress(ipAddress);
        info.setAjpPort(ajpPort);
        info.setHttpPort(httpPort);
        return info;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Document parse(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }
}
