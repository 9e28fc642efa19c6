package com.cynotor.wasup.api.collector;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.api.NotificationJobTestSupport;
import com.cynotor.wasup.common.domain.WebAppServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ServerStatusCheckAllTaskJobTest extends NotificationJobTestSupport {

    @Test
    void sweepMarksAServerStoppedBehindTheApisBackAndNotifies() throws Exception {
        long hostId = startAgent();
        WebAppServer server = createAppServer(hostId, "sweep-test");
        Path running = Paths.get(server.getInstallPath(), "running");
        Files.write(running, new byte[0]);

        await(() -> "Running".equals(sessionListener.getWasStatus(server.getId())), "the sweep to see the server running");

        Files.delete(running);

        await(() -> "Stopped".equals(sessionListener.getWasStatus(server.getId())), "the sweep to see the server stopped");
        await(() -> mailReceived("[WASup] sweep-test status changed to Stopped."), "the status mail");
        await(() -> webhookReceived("/slack", "sweep-test status changed to Stopped."), "the status on Slack");
        await(() -> webhookReceived("/telegram/bot" + BOT_TOKEN + "/sendMessage", "sweep-test status changed to Stopped."), "the status on Telegram");

        Map<?, ?> history = (Map<?, ?>) ((List<?>) ((Map<?, ?>) get("/api/history?appServerIds=" + server.getId()).get("data")).get("content")).get(0);
        assertTrue(((String) history.get("title")).startsWith("Notification("), (String) history.get("title"));
        assertNotNull(history.get("createDate"));

        Map<?, ?> status = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) get("/api/dashboard/summary").get("data")).get("status")).get("webAppServer");
        assertTrue(((List<?>) status.get("stopped")).contains("sweep-test"));
    }
}
