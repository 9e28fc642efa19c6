package com.cynotor.wasup.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.api.EngineFixtures;
import com.cynotor.wasup.api.repository.AppServerRepository;
import com.cynotor.wasup.api.repository.HostRepository;
import com.cynotor.wasup.api.repository.SessionServerRepository;
import com.cynotor.wasup.api.repository.WebServerRepository;
import com.cynotor.wasup.common.constant.WasupConstants;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.HostsEngines;
import com.cynotor.wasup.common.domain.SessionServer;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.domain.WebServer;
import com.cynotor.wasup.common.model.HostSummary;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.web.socket.WebSocketHttpHeaders;

/**
 * A second agent, on a clone of the agent's host, sends /app/scale with the origin host's id, and
 * the API registers copies of the origin host's servers on the clone and runs the wizard for them.
 * The second agent is a STOMP client that registers its host and answers the commands it gets as
 * an agent whose servers are stopped.
 */
class AutoScaleJobTest extends ClusterJobSupport {

    private static final String CLONE_IP = "10.22.0.2";

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private AppServerRepository appServerRepository;

    @Autowired
    private SessionServerRepository sessionServerRepository;

    @Autowired
    private WebServerRepository webServerRepository;

    private long originId;
    private long domainId;
    private long ss;
    private long was;
    private StompSession clone;

    @BeforeAll
    void aSessionServerAndAnAppServerOnTheOriginHost() {
        originId = startAgent();
        Engine dolly = EngineFixtures.dolly(context);
        Engine wasup = EngineFixtures.wasup(context);
        engineHome(dolly, originId, "dolly");
        engineHome(wasup, originId, "wasup");

        domainId = ((Number) data(post("/api/domain?name=scale-domain&clusterId=1", null)).get("domainId")).longValue();
        ss = installSessionServer(originId, 1, dolly, "Scale SS Origin", dir.resolve("ss-origin"), 22622, 22950, 22690);
        was = installAppServer(originId, domainId, wasup, "scale-was-origin", dir.resolve("was-origin"), 22700);
    }

    // The copies and the clone go, so that no row is left pointing at a host that is gone.
    @AfterAll
    void removeTheServers() {
        if (clone != null) {
            clone.disconnect();
        }
        Host host = hostRepository.findByIpAddress(CLONE_IP).stream().findFirst().orElse(null);
        if (host != null) {
            for (WebAppServer copy : appServerRepository.findByHostId(host.getId())) {
                copy.setDeleteYn("Y");
                appServerRepository.save(copy);
            }
            for (SessionServer copy : sessionServerRepository.findByHostId(host.getId())) {
                copy.setDeleteYn("Y");
                sessionServerRepository.save(copy);
            }
            for (WebServer copy : webServerRepository.findByHostId(host.getId())) {
                copy.setDeleteYn("Y");
                webServerRepository.save(copy);
            }
            for (HostsEngines copy : hostsEnginesRepository.findByHostId(host.getId())) {
                copy.setDeleteYn("Y");
                hostsEnginesRepository.save(copy);
            }
            host.setDeleteYn("Y");
            hostRepository.save(host);
        }
        delete("/api/servers/app/" + was);
        delete("/api/servers/session/" + ss);
    }

    @Test
    void aCloneGetsCopiesOfTheOriginHostsServers() throws Exception {
        WebSocketHttpHeaders headers = new WebSocketHttpHeaders(new HttpHeaders());
        headers.add("X-Forwarded-For", CLONE_IP);
        clone = connectStomp("ws://127.0.0.1:" + port + "/websocket", headers);

        BlockingQueue<WasupMessage> replies = subscribe(clone, "/user/queue/reply");
        HostSummary summary = new HostSummary();
        summary.setHostname("scale-clone");
        WasupMessage init = new WasupMessage(1);
        init.setData(summary);
        WasupMessage reply = sendUntilAnswered(clone, "/app/init", init, replies);
        long cloneId = ((Number) ((Map<?, ?>) reply.getData()).get("id")).longValue();

        subscribe(clone, "/user/queue/host/" + cloneId, this::answer);
        await(() -> sessionListener.findSessionId(cloneId) != null, "the clone's session");

        Host host = new Host();
        host.setId(cloneId);
        host.setOriginHostId(originId);
        WasupMessage scale = new WasupMessage(WasupConstants.WS_CODE_SCALE);
        scale.setData(host);
        clone.send("/app/scale", scale);

        await(() -> copyOf(appServerRepository.findByHostId(cloneId), "scale-was-origin") != null
                && sessionServerRepository.findByHostId(cloneId).stream().anyMatch(s -> "Scale SS Origin".equals(s.getName())), "the copies");
        WebAppServer copy = copyOf(appServerRepository.findByHostId(cloneId), "scale-was-origin");
        assertEquals(dir.resolve("was-origin").toString(), copy.getInstallPath());
        assertEquals(22780, copy.getHttpPort());

        List<?> listed = (List<?>) get("/api/servers/session?hostId=" + cloneId).get("data");
        assertTrue(listed.stream().anyMatch(s -> ((Number) ((Map<?, ?>) s).get("hotrodPort")).intValue() == 22622));
        assertEquals(originId, hostRepository.findById(cloneId).get().getOriginHostId());

        // The wizard of the copies' domain ends.
        await(() -> historyRepository.findAll().stream().anyMatch(h -> h.getCode() == 401 && Long.valueOf(domainId).equals(h.getDomainId())
                && "Success".equals(h.getStatusCode())), "the auto-scale wizard");
    }

    private static WebAppServer copyOf(List<WebAppServer> servers, String name) {
        return servers.stream().filter(s -> name.equals(s.getName())).findFirst().orElse(null);
    }

    // What an agent whose servers are stopped answers.
    private void answer(WasupMessage command) {
        if (command.getCode() != 8) {
            return;
        }
        WasupMessage result = new WasupMessage(16);
        result.setMessage(command.getMessage());
        result.setStatus(Status.success);
        if ("CHECK_SERVER_STATUS".equals(((Map<?, ?>) command.getData()).get("command"))) {
            result.setData("Stopped");
        }
        clone.send("/app/result", result);
    }
}
