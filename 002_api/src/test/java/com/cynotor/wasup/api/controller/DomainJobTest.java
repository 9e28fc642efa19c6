package com.cynotor.wasup.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.api.JobTestSupport;
import com.cynotor.wasup.api.util.GeneralCipherUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * Domains: create, read, change and delete, a name already taken, a cluster that does not
 * exist, and a member without rights on the domain.
 */
class DomainJobTest extends JobTestSupport {

    @Test
    void adminCreatesReadsChangesAndDeletesADomain() {
        Map<String, Object> created = post("/api/domain?name=domain-crud&description=first&clusterId=1", null);
        assertEquals("success", created.get("status"));
        long id = ((Number) data(created).get("domainId")).longValue();

        assertTrue(names(get("/api/domain")).contains("domain-crud"));
        Map<String, Object> domain = data(get("/api/domain/" + id));
        assertEquals("first", domain.get("description"));
        assertEquals("Default", domain.get("clusterName"));

        assertEquals("success", put("/api/domain/" + id + "?name=domain-crud2&description=second&clusterId=1", null).get("status"));
        assertEquals("domain-crud2", data(get("/api/domain/" + id)).get("name"));

        assertEquals("success", delete("/api/domain/" + id).get("status"));
        assertFalse(names(get("/api/domain")).contains("domain-crud2"));
    }

    @Test
    void aNameAlreadyTakenIsRefused() {
        assertEquals("success", post("/api/domain?name=domain-taken&clusterId=1", null).get("status"));

        Map<String, Object> reply = post("/api/domain?name=domain-taken&clusterId=1", null);
        assertEquals("fail", reply.get("status"));
        assertEquals(409, reply.get("code"));
        assertTrue(reply.get("message").toString().contains("domain name is duplicated."));
    }

    @Test
    void anUnknownClusterIsRefusedWithTheFailedHistorysReason() {
        Map<String, Object> reply = post("/api/domain?name=domain-nocluster&clusterId=999", null);
        assertEquals("fail", reply.get("status"));
        String reason = reply.get("message").toString().replace("Can NOT create domain. [Reason] : ", "");
        assertTrue(reason.startsWith("could not execute statement"), reason);
        assertTrue(historyRepository.findAll().stream().anyMatch(h -> "Failed".equals(h.getStatusCode()) && reason.equals(h.getMessage())));
    }

    @Test
    void aMemberWithoutRightsOnTheDomainGets403() {
        long id = ((Number) data(post("/api/domain?name=domain-closed&clusterId=1", null)).get("domainId")).longValue();

        Map<String, Object> member = new HashMap<>();
        member.put("userId", "domain-user");
        member.put("password", GeneralCipherUtil.encrypt("domain-pw"));
        member.put("displayName", "Domain User");
        member.put("membersRolesDomains", Collections.singletonList(Map.of("roleId", 2, "domainId", 1)));
        assertEquals("success", post("/api/admin/user", member).get("status"));
        String token = token("domain-user", "domain-pw");

        assertEquals(403, exchange(token, HttpMethod.GET, "/api/domain/" + id, null, Map.class).getBody().get("code"));
        assertEquals(403, exchange(token, HttpMethod.PUT, "/api/domain/" + id + "?name=mine&clusterId=1", null, Map.class).getBody().get("code"));
        assertEquals(403, exchange(token, HttpMethod.DELETE, "/api/domain/" + id, null, Map.class).getBody().get("code"));
        assertEquals(403, exchange(token, HttpMethod.POST, "/api/domain?name=domain-mine&clusterId=1", null, Map.class).getBody().get("code"));
        assertEquals(List.of("Default"), names(exchange(token, HttpMethod.GET, "/api/domain", null, Map.class).getBody()));
        assertEquals("domain-closed", data(get("/api/domain/" + id)).get("name"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> reply) {
        return (Map<String, Object>) reply.get("data");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> names(Map<String, Object> reply) {
        return ((List<Map<String, Object>>) reply.get("data")).stream().map(d -> d.get("name")).collect(Collectors.toList());
    }
}
