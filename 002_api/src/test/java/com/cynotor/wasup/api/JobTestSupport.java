package com.cynotor.wasup.api;

import com.cynotor.wasup.agent.WasupAgentApplication;
import com.cynotor.wasup.agent.monitor.MonitoringRequest;
import com.cynotor.wasup.agent.websocket.WasupWebSocketClient;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.util.GeneralCipherUtil;
import com.cynotor.wasup.common.constant.WasupConstants;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.model.WasupMessage;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.logging.LoggingApplicationListener;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * The shared harness of the job tests: the API on a random port with H2 in memory, REST calls
 * over HTTP with a JWT from the login, and the real agent context connected to the API over
 * STOMP on loopback. Every job test extends this class and adds no configuration of its own,
 * so all of them share one Spring context (and one agent).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
public abstract class JobTestSupport {

    protected static final String ADMIN_PASSWORD = "admin-secret";

    private static final long AGENT_TIMEOUT = 30000;

    static {
        // AdminPasswordResetInitializer reads a JVM system property, not a Spring property.
        System.setProperty("wasup.manager.admin.password.reset", ADMIN_PASSWORD);
    }

    private static ConfigurableApplicationContext agentContext;

    private static int agentPort;

    @LocalServerPort
    protected int port;

    @Autowired
    protected TestRestTemplate restTemplate;

    @Autowired
    protected WasupSessionListener sessionListener;

    @Autowired
    protected HistoryRepository historyRepository;

    private String adminToken;

    @BeforeEach
    void setManagerUrl() {
        // The agent connects to it, and the API builds its download URLs from it.
        WasupConstants.setManagerUrl("127.0.0.1:" + port);
    }

    protected Map<String, Object> login(String userId, String password) {
        Map<String, String> body = new HashMap<>();
        body.put("userId", userId);
        body.put("password", GeneralCipherUtil.encrypt(password));

        return restTemplate.postForObject("/api/users/login", body, Map.class);
    }

    /** A user with role 2 (user) in domain 1; returns its member id. */
    protected long createUser(String userId, String password) {
        Map<String, Object> member = new HashMap<>();
        member.put("userId", userId);
        member.put("password", GeneralCipherUtil.encrypt(password));
        member.put("displayName", userId.substring(0, 1).toUpperCase() + userId.substring(1));
        member.put("membersRolesDomains", Collections.singletonList(Map.of("roleId", 2, "domainId", 1)));

        return ((Number) ((Map<?, ?>) post("/api/admin/user", member).get("data")).get("id")).longValue();
    }

    protected String token(String userId, String password) {
        return (String) ((Map<?, ?>) login(userId, password).get("data")).get("token");
    }

    /**
     * Sends a request as the admin. body may be null, an object sent as JSON, or a
     * MultiValueMap sent as a multipart form.
     */
    protected <T> ResponseEntity<T> exchange(HttpMethod method, String path, Object body, Class<T> responseType) {
        return exchange(adminToken(), method, path, body, responseType);
    }

    /** The admin's token, from one login per test instance. */
    protected String adminToken() {
        if (adminToken == null) {
            adminToken = token("admin", ADMIN_PASSWORD);
        }

        return adminToken;
    }

    protected <T> ResponseEntity<T> exchange(String token, HttpMethod method, String path, Object body, Class<T> responseType) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", "Bearer " + token);

        return restTemplate.exchange(path, method, new HttpEntity<>(body, headers), responseType);
    }

    protected Map<String, Object> get(String path) {
        return exchange(HttpMethod.GET, path, null, Map.class).getBody();
    }

    protected Map<String, Object> post(String path, Object body) {
        return exchange(HttpMethod.POST, path, body, Map.class).getBody();
    }

    protected Map<String, Object> put(String path, Object body) {
        return exchange(HttpMethod.PUT, path, body, Map.class).getBody();
    }

    protected Map<String, Object> delete(String path) {
        return exchange(HttpMethod.DELETE, path, null, Map.class).getBody();
    }

    /**
     * Starts the agent, unless it already runs against this API, and waits until its host is
     * registered. Returns the host id.
     */
    protected static synchronized long startAgent(int port) {
        WasupConstants.setManagerUrl("127.0.0.1:" + port);

        if (agentContext != null && agentPort != port) {
            stopAgent();
        }

        if (agentContext == null) {
            MonitoringRequest.setHostId(0);

            // The API's application.properties and libraries are on this classpath too: the agent
            // runs without a web server and without the API's security.
            SpringApplicationBuilder builder = new SpringApplicationBuilder(WasupAgentApplication.class)
                    .main(WasupAgentApplication.class)
                    .web(WebApplicationType.NONE)
                    .properties("spring.main.banner-mode=off",
                            "spring.autoconfigure.exclude=" + SecurityAutoConfiguration.class.getName() + "," + UserDetailsServiceAutoConfiguration.class.getName());
            // The agent logs through the API's logging set-up instead of starting it again.
            builder.application().setListeners(builder.application().getListeners().stream()
                    .filter(listener -> !(listener instanceof LoggingApplicationListener)).collect(Collectors.toList()));
            agentContext = builder.run();
            agentPort = port;

            // Connect now instead of at the first monitoring round, 5 seconds after the start.
            agentContext.getBean(WasupWebSocketClient.class).isConnected();
        }

        await(() -> MonitoringRequest.getHostId() != 0, "the agent's host registered");

        return MonitoringRequest.getHostId();
    }

    protected long startAgent() {
        long hostId = startAgent(port);

        await(() -> sessionListener.findSessionId(hostId) != null, "the host's session registered");

        return hostId;
    }

    /**
     * Stops the agent as its process ending would: its scheduled work stops and its connection
     * closes.
     */
    protected static synchronized void stopAgent() {
        if (agentContext == null) {
            return;
        }

        WasupWebSocketClient client = agentContext.getBean(WasupWebSocketClient.class);
        agentContext.close();
        agentContext = null;

        StompSession session = (StompSession) ReflectionTestUtils.getField(client, "session");
        if (session != null && session.isConnected()) {
            session.disconnect();
        }

        MonitoringRequest.setHostId(0);
    }

    /** The History, once its task is no longer Running. */
    protected History finished(long historyId) {
        await(() -> !"Running".equals(historyRepository.findById(historyId).get().getStatusCode()), "history " + historyId + " finished");
        return historyRepository.findById(historyId).get();
    }

    /** Runs the server's bin/kill.sh, if the folder holds one. */
    protected static void runKillScript(Path installPath) throws IOException, InterruptedException {
        Path kill = installPath.resolve("bin/kill.sh");
        if (Files.exists(kill)) {
            new ProcessBuilder("sh", kill.toString()).inheritIO().start().waitFor(30, TimeUnit.SECONDS);
        }
    }

    /** A STOMP session with the API, as a browser opens it. */
    protected StompSession connectStomp() throws Exception {
        return connectStomp("ws://127.0.0.1:" + port + "/websocket", null);
    }

    /** A STOMP session with the endpoint, with these handshake headers (or none). */
    public static StompSession connectStomp(String url, WebSocketHttpHeaders headers) throws Exception {
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        client.setMessageConverter(new MappingJackson2MessageConverter());
        return client.connect(url, headers, new StompSessionHandlerAdapter() {
        }).get(10, TimeUnit.SECONDS);
    }

    /** Subscribes the session to the destination; each message goes to the consumer. */
    protected static void subscribe(StompSession session, String destination, Consumer<WasupMessage> consumer) {
        session.subscribe(destination, new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return WasupMessage.class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                consumer.accept((WasupMessage) payload);
            }
        });
    }

    /** Subscribes the session to the destination; the messages queue up. */
    protected static BlockingQueue<WasupMessage> subscribe(StompSession session, String destination) {
        BlockingQueue<WasupMessage> queue = new LinkedBlockingQueue<>();
        subscribe(session, destination, queue::add);
        return queue;
    }

    /**
     * Sends the message until a reply comes: the subscription to the replies may reach the broker
     * after the first message is handled.
     */
    protected static WasupMessage sendUntilAnswered(StompSession session, String destination, WasupMessage message,
                                                    BlockingQueue<WasupMessage> replies) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            session.send(destination, message);
            WasupMessage reply = replies.poll(1, TimeUnit.SECONDS);
            if (reply != null) {
                return reply;
            }
        }

        throw new AssertionError("no reply to " + destination);
    }

    /** Logs the STOMP session in as the admin (code 3); the reply names the session's alarm queue. */
    protected WasupMessage stompLogin(StompSession session, BlockingQueue<WasupMessage> replies) throws InterruptedException {
        WasupMessage login = new WasupMessage(3);
        login.setData(token("admin", ADMIN_PASSWORD));
        return sendUntilAnswered(session, "/app/login", login, replies);
    }

    protected static ConfigurableApplicationContext agentContext() {
        return agentContext;
    }

    protected static void await(BooleanSupplier condition, String what) {
        long deadline = System.currentTimeMillis() + AGENT_TIMEOUT;

        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }
}
