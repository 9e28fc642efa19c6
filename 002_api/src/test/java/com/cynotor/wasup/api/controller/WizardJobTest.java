package com.cynotor.wasup.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cynotor.wasup.api.EngineFixtures;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The wizard takes a second app server into a domain that has one, and restarts both.
 */
class WizardJobTest extends ClusterJobSupport {

    private long domainId;
    private long first;
    private long second;

    @BeforeAll
    void aDomainWithOneAppServerAndAnotherInTheDefaultDomain() throws Exception {
        long hostId = startAgent();
        Engine wasup = EngineFixtures.wasup(context);
        engineHome(wasup, hostId, "wasup");

        domainId = ((Number) data(post("/api/domain?name=wizard-domain&clusterId=1", null)).get("domainId")).longValue();
        first = installAppServer(hostId, domainId, wasup, "wizard-was-first", dir.resolve("was-first"), 22400);
        second = installAppServer(hostId, 1, wasup, "wizard-was-second", dir.resolve("was-second"), 22500);
    }

    @AfterAll
    void killServers() throws Exception {
        for (String server : List.of("was-first", "was-second")) {
            runKillScript(dir.resolve(server));
        }
    }

    @Test
    void theWizardRunsToTheEndAndRestartsTheDomainsAppServers() {
        Map<String, Object> wizard = new HashMap<>();
        wizard.put("domainId", domainId);
        wizard.put("was", List.of(first, second));
        wizard.put("ws", List.of());
        wizard.put("ss", List.of());
        wizard.put("datasources", Map.of());
        wizard.put("applications", Map.of());
        wizard.put("restartYn", "Y");
        Map<String, Object> reply = post("/api/wizard", wizard);
        assertEquals("success", reply.get("status"), String.valueOf(reply.get("message")));
        long wizardId = ((Number) data(reply).get("id")).longValue();
        String processUUID = (String) data(reply).get("processUUID");

        await(() -> "Y".equals(state(wizardId).get("isComplete")), "the wizard complete");
        Map<String, Object> state = state(wizardId);
        assertEquals("Success", state.get("Domain"));
        assertEquals("Success", state.get("Application Server"));
        assertEquals(domainId, ((Number) data(get("/api/servers/app/" + second)).get("domainId")).longValue());

        // ServerRestartTask kills and starts each app server under the wizard's process.
        await(() -> restarts(processUUID).size() == 2, "both app servers started");
        assertEquals(List.of("Success", "Success"), restarts(processUUID).stream().map(History::getStatusCode).collect(Collectors.toList()));
        for (long id : List.of(first, second)) {
            await(() -> "Running".equals(get("/api/servers/app/" + id + "/status").get("data")), "app server " + id + " running");
            assertEquals("success", put("/api/servers/app/" + id + "/kill", null).get("status"));
        }
    }

    private Map<String, Object> state(long wizardId) {
        return data(get("/api/wizard/state?wizardId=" + wizardId));
    }

    private List<History> restarts(String processUUID) {
        return historyRepository.findByProcessUUID(processUUID).stream()
                .filter(h -> h.getCode() == 205 && !"Running".equals(h.getStatusCode())).collect(Collectors.toList());
    }
}
