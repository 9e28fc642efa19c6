package com.cynotor.wasup.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.api.JobTestSupport;
import com.cynotor.wasup.common.domain.History;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class HistoryJobTest extends JobTestSupport {

    @Test
    void historyIsSearchedPagedSortedReadDeletedAndExported() {
        long hostId = startAgent();
        History b = save(hostId, "history-test b", "Success", new Date());
        History a = save(hostId, "history-test a", "Success", new Date());
        History failed = save(hostId, "history-test c", "Failed", new Date());
        History running = save(hostId, "history-test d", "Running", null);

        // By host and status, sorted by title, two a page.
        String search = "/api/history?hostIds=" + hostId + "&statusCode=Success&keyword=history-test&sort=title,asc&size=2";
        Map<?, ?> page = (Map<?, ?>) get(search).get("data");
        assertEquals(2, page.get("totalElements"));
        assertEquals(List.of("history-test a", "history-test b"), titles(page));
        assertEquals(List.of(), titles((Map<?, ?>) get(search + "&page=1").get("data")));
        assertEquals(List.of("history-test c"), titles((Map<?, ?>) get("/api/history?hostIds=" + hostId + "&statusCode=Failed&keyword=history-test").get("data")));

        Map<?, ?> one = (Map<?, ?>) get("/api/history/" + a.getId()).get("data");
        assertEquals("history-test a", one.get("title"));
        assertEquals("admin", one.get("userId"));

        String csv = exchange(HttpMethod.GET, "/api/history/csv?hostIds=" + hostId + "&keyword=history-test", null, String.class).getBody();
        String[] lines = csv.split("\n");
        assertEquals("\"ID\",\"Process UUID\",\"Action Detail\",\"Status\",\"Message\",\"Create Date\",\"End Date\",\"Action Name\","
                + "\"Cluster Name\",\"Domain Name\",\"Host Name\",\"Application Server Name\",\"Web Server Name\",\"Session Server Name\","
                + "\"Datasource Name\",\"Application Name\",\"AccessControl Rule Name\",\"User ID\"", lines[0]);
        assertEquals(5, lines.length);
        assertTrue(lines[1].startsWith("\"" + running.getId() + "\",\"" + running.getProcessUUID() + "\",\"history-test d\",\"Running\""), lines[1]);
        assertTrue(lines[2].startsWith("\"" + failed.getId() + "\",\"" + failed.getProcessUUID() + "\",\"history-test c\",\"Failed\""), lines[2]);

        assertEquals("success", delete("/api/history/" + b.getId()).get("status"));
        assertEquals(404, get("/api/history/" + b.getId()).get("code"));
        assertEquals(List.of("history-test a"), titles((Map<?, ?>) get(search).get("data")));
    }

    @Test
    void aProcessListsItsRowsButTheFirstAndAnUnknownProcessNone() {
        History first = save(null, "history-test first", "Success", new Date());
        History second = save(null, "history-test second", "Success", new Date());
        second.setProcessUUID(first.getProcessUUID());
        historyRepository.save(second);

        assertEquals(List.of("history-test second"), titles((Map<?, ?>) get("/api/history?processUUID=" + first.getProcessUUID()).get("data")));
        assertEquals(List.of(), titles((Map<?, ?>) get("/api/history?processUUID=" + UUID.randomUUID()).get("data")));
    }

    @Test
    void unreadHistoryOfTheUserIsListed() {
        // Still running, so the push task leaves it unread.
        History running = save(null, "history-test running", "Running", null);

        List<?> unread = (List<?>) get("/api/history/unread").get("data");

        assertTrue(unread.stream().anyMatch(history -> running.getId().equals(((Number) ((Map<?, ?>) history).get("id")).longValue())));
    }

    private History save(Long hostId, String title, String statusCode, Date endDate) {
        History history = new History();
        history.setProcessUUID(UUID.randomUUID().toString());
        history.setCode(131);
        history.setTitle(title);
        history.setHostId(hostId);
        history.setStatusCode(statusCode);
        history.setMessage(title);
        history.setCreateDate(new Date());
        history.setEndDate(endDate);
        return historyRepository.save(history);
    }

    private static List<Object> titles(Map<?, ?> page) {
        return ((List<?>) page.get("content")).stream().map(history -> ((Map<?, ?>) history).get("title")).collect(Collectors.toList());
    }
}
