package com.cynotor.wasup.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.api.JobTestSupport;
import com.cynotor.wasup.api.security.JwtTokenUtil;
import com.cynotor.wasup.api.util.GeneralCipherUtil;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.model.WasupMessage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Tokens, passwords, users and roles, and the browser's STOMP channel.
 */
class MemberJobTest extends JobTestSupport {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private JwtTokenUtil jwtTokenUtil;

    @Test
    void adminManagesAUserAndEachChangeIsInHistory() {
        List<?> roles = (List<?>) get("/api/admin/role").get("data");
        assertEquals(2, roles.size());

        long id = createUser("dora", "dora-pw");
        assertEquals("Dora", data(get("/api/admin/user/" + id)).get("displayName"));

        Map<String, Object> member = new HashMap<>();
        member.put("displayName", "Dora B");
        member.put("blockYn", "N");
        assertEquals("Dora B", data(put("/api/admin/user/" + id, member)).get("displayName"));

        assertEquals("success", delete("/api/admin/user/" + id).get("status"));
        assertEquals(404, get("/api/admin/user/" + id).get("code"));

        List<Integer> codes = historyRepository.findAll().stream()
                .filter(h -> h.getTitle().endsWith("(dora)") && "Success".equals(h.getStatusCode()) && Long.valueOf(1).equals(h.getTaskUser()))
                .map(History::getCode).collect(Collectors.toList());
        assertEquals(List.of(161, 162, 163), codes);
    }

    @Test
    void userRefreshesTheTokenAndChangesThePassword() {
        long id = createUser("erin", "erin-pw");

        Map<String, Object> refreshed = refresh((String) data(login("erin", "erin-pw")).get("refreshToken"));
        assertEquals("success", refreshed.get("status"));
        String token = (String) data(refreshed).get("token");

        Map<String, Object> passwords = new HashMap<>();
        passwords.put("originPassword", GeneralCipherUtil.encrypt("erin-pw"));
        passwords.put("newPassword", GeneralCipherUtil.encrypt("erin-new"));
        assertEquals("success", exchange(token, HttpMethod.PUT, "/api/users/password/" + id, passwords, Map.class).getBody().get("status"));

        assertEquals("success", login("erin", "erin-new").get("status"));
        assertEquals("fail", login("erin", "erin-pw").get("status"));
    }

    @Test
    void wrongOldPasswordIsRefused() {
        long id = createUser("fred", "fred-pw");

        Map<String, Object> passwords = new HashMap<>();
        passwords.put("originPassword", GeneralCipherUtil.encrypt("not-fred-pw"));
        passwords.put("newPassword", GeneralCipherUtil.encrypt("fred-new"));
        Map<?, ?> reply = exchange(token("fred", "fred-pw"), HttpMethod.PUT, "/api/users/password/" + id, passwords, Map.class).getBody();

        assertEquals("fail", reply.get("status"));
        assertTrue(reply.get("message").toString().contains("User Password is incorrect."));
        assertEquals("success", login("fred", "fred-pw").get("status"));
    }

    @Test
    void nonAdminIsRefusedWith403() {
        createUser("gina", "gina-pw");

        Map<String, Object> member = new HashMap<>();
        member.put("userId", "gina2");
        member.put("password", GeneralCipherUtil.encrypt("x"));
        Map<?, ?> reply = exchange(token("gina", "gina-pw"), HttpMethod.POST, "/api/admin/user", member, Map.class).getBody();

        assertEquals(403, reply.get("code"));
        assertTrue(((List<?>) get("/api/admin/user").get("data")).stream().noneMatch(m -> "gina2".equals(((Map<?, ?>) m).get("userId"))));
    }

    @Test
    void refreshRefusesAnAccessTokenAndAnExpiredRefreshToken() throws Exception {
        assertEquals("fail", refresh(token("admin", ADMIN_PASSWORD)).get("status"));

        String expired = ReflectionTestUtils.invokeMethod(jwtTokenUtil, "generateToken", "admin", "REFRESH_TOKEN", -1L);
        // HttpURLConnection, under TestRestTemplate, cannot read a 401 answer to a POST.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/users/refresh"))
                .header("Authorization", "Bearer " + expired).POST(HttpRequest.BodyPublishers.noBody()).build();
        assertEquals(401, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    @Test
    void aRefreshTokenIsRefusedOnAnyOtherCall() {
        String refreshToken = (String) data(login("admin", ADMIN_PASSWORD)).get("refreshToken");

        assertEquals(401, exchange(refreshToken, HttpMethod.GET, "/api/admin/user", null, Map.class).getStatusCodeValue());
        assertEquals("success", refresh(refreshToken).get("status"));
    }

    @Test
    void browserLogsInOverStompAndGetsTheResultOfItsTask() throws Exception {
        StompSession session = connectStomp();

        try {
            // The reply to /app/login goes to the session's own /user/queue/reply and names the
            // alarm queue, which holds the session id.
            BlockingQueue<WasupMessage> replies = subscribe(session, "/user/queue/reply");
            WasupMessage reply = stompLogin(session, replies);
            assertEquals(5, reply.getCode());
            String alarmQueue = (String) reply.getData();
            assertTrue(alarmQueue.startsWith("/user/queue/alarm/"));

            BlockingQueue<WasupMessage> alarms = subscribe(session, alarmQueue);
            // A second round trip, so that the subscription is in place before the task ends.
            replies.clear();
            stompLogin(session, replies);

            // Only this task is left unread, so the notifier has nothing else to push first.
            jdbcTemplate.update("UPDATE history SET read_yn = 'Y'");

            History history = new History();
            history.setCode(131);
            history.setTitle("A finished task");
            history.setProcessUUID(UUID.randomUUID().toString());
            history.setStatusCode("Success");
            history.setTaskUser(1L);
            history.setCreateDate(new Date());
            long historyId = historyRepository.save(history).getId();

            WasupMessage alarm;
            do {
                alarm = alarms.poll(10, TimeUnit.SECONDS);
                assertNotNull(alarm, "no task result pushed");
            } while (((Number) ((Map<?, ?>) alarm.getData()).get("id")).longValue() != historyId);

            assertEquals(48, alarm.getCode());
            assertEquals("[Task Succeed] : A finished task", alarm.getMessage());
            await(() -> "Y".equals(historyRepository.findById(historyId).get().getReadYn()), "the history marked read");
        } finally {
            session.disconnect();
        }
    }

    private Map<String, Object> refresh(String refreshToken) {
        return exchange(refreshToken, HttpMethod.POST, "/api/users/refresh", null, Map.class).getBody();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> reply) {
        return (Map<String, Object>) reply.get("data");
    }
}
