package com.cynotor.wasup.api;

import com.cynotor.wasup.api.repository.AppServerRepository;
import com.cynotor.wasup.api.repository.DomainRepository;
import com.cynotor.wasup.api.repository.EngineRepository;
import com.cynotor.wasup.api.repository.HostRepository;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.domain.WebAppServerAlarm;
import com.cynotor.wasup.common.domain.enums.EngineCategory;
import com.cynotor.wasup.common.domain.enums.EngineType;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Job tests whose notifications go to receivers on this machine: an SMTP server (GreenMail) and
 * one HTTP receiver for the Slack webhook and the Telegram Bot API. The settings point at them
 * while the test class runs.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class NotificationJobTestSupport extends JobTestSupport {

    protected static final String BOT_TOKEN = "123:test-token";

    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort()).withPerMethodLifecycle(false);

    /** Each request the HTTP receiver got, as its path, a new line and its body. */
    protected final List<String> webhookRequests = new CopyOnWriteArrayList<>();

    private HttpServer receiver;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private DomainRepository domainRepository;

    @Autowired
    private EngineRepository engineRepository;

    @Autowired
    protected AppServerRepository appServerRepository;

    @BeforeAll
    void pointNotificationsHere() throws IOException {
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            webhookRequests.add(exchange.getRequestURI().getPath() + "\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] ok = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, ok.length);
            exchange.getResponseBody().write(ok);
            exchange.close();
        });
        receiver.start();

        String url = "http://127.0.0.1:" + receiver.getAddress().getPort();
        setSettings("wasup.notification.slack.enabled", "True",
                "wasup.notification.slack.webhook.url", url + "/slack",
                "wasup.notification.email.enabled", "True",
                "wasup.notification.email.smtp.hostname", "127.0.0.1",
                "wasup.notification.email.smtp.port", String.valueOf(smtp.getSmtp().getPort()),
                "wasup.notification.email.smtpauth.enabled", "False",
                "wasup.notification.email.ssl.enabled", "False",
                "wasup.notification.email.starttls.enabled", "False",
                "wasup.notification.email.from.address", "wasup@localhost",
                "wasup.notification.email.to.address", "admin@localhost",
                "wasup.notification.telegram.enabled", "True",
                "wasup.notification.telegram.api.url", url + "/telegram",
                "wasup.notification.telegram.bot.token", BOT_TOKEN,
                "wasup.notification.telegram.chat.id", "42");
    }

    @AfterAll
    void stopNotifications() {
        setSettings("wasup.notification.slack.enabled", "False",
                "wasup.notification.email.enabled", "False",
                "wasup.notification.telegram.enabled", "False");
        receiver.stop(0);
    }

    /**
     * Sets the settings through the API, as pairs of property and value.
     */
    protected void setSettings(String... pairs) {
        StringBuilder properties = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            properties.append(i == 0 ? "" : "|").append(pairs[i]);
            values.append(i == 0 ? "" : "|").append(pairs[i + 1]);
        }

        put("/api/admin/settings/properties?properties=" + properties + "&values=" + values, null);
    }

    protected boolean webhookReceived(String path, String text) {
        return webhookRequests.stream().anyMatch(request -> request.startsWith(path + "\n") && request.contains(text));
    }

    protected boolean mailReceived(String subject) {
        for (MimeMessage mail : smtp.getReceivedMessages()) {
            try {
                if (subject.equals(mail.getSubject())) {
                    return true;
                }
            } catch (MessagingException e) {
                throw new AssertionError(e);
            }
        }

        return false;
    }

    /**
     * An app server row on the host, as if it had been installed, whose bin/status.sh answers
     * Running while the file "running" exists in its install path and Stopped otherwise. The
     * folder stays after the test, since the status sweep keeps asking for the row.
     */
    protected WebAppServer createAppServer(long hostId, String name) throws IOException {
        Path installPath = Paths.get(System.getProperty("java.io.tmpdir"), "wasup-test", "servers", name);
        Files.createDirectories(installPath.resolve("bin"));
        Files.write(installPath.resolve("bin/status.sh"),
                "if [ -f \"$(dirname \"$0\")/../running\" ]; then echo Running; else echo Stopped; fi\n".getBytes(StandardCharsets.UTF_8));

        Engine engine = new Engine();
        engine.setName(name);
        engine.setCategory(EngineCategory.ENGINE);
        engine.setType(EngineType.WAS);
        engine.setVersion("9.0");
        engine.setFilePath("/static/repository/engines/wasup/" + name + ".zip");
        engine.setReleaseDate(new Date());
        engine.setUploadDate(new Date());

        WebAppServer server = new WebAppServer();
        server.setHost(hostRepository.findById(hostId).get());
        server.setDomain(domainRepository.findById(1L).get());
        server.setEngine(engineRepository.save(engine));
        server.setName(name);
        server.setJavaHome(System.getProperty("java.home"));
        server.setInstallPath(installPath.toString());

        WebAppServerAlarm alarm = new WebAppServerAlarm();
        alarm.setWebAppServer(server);
        server.setAlarm(alarm);

        return appServerRepository.save(server);
    }
}
