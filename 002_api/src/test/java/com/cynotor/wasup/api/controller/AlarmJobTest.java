package com.cynotor.wasup.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.agent.websocket.WasupWebSocketClient;
import com.cynotor.wasup.api.NotificationJobTestSupport;
import com.cynotor.wasup.api.repository.AlertRepository;
import com.cynotor.wasup.common.domain.Alert;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.model.Classes;
import com.cynotor.wasup.common.model.Cpu;
import com.cynotor.wasup.common.model.Heap;
import com.cynotor.wasup.common.model.Threads;
import com.cynotor.wasup.common.model.VMStatus;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.messaging.simp.stomp.StompSession;

/**
 * Thresholds, the alarms that metrics crossing them raise (pushed to a browser and notified),
 * and the alarm lists and export.
 */
class AlarmJobTest extends NotificationJobTestSupport {

    private final BlockingQueue<WasupMessage> browserAlarms = new LinkedBlockingQueue<>();

    private long hostId;

    @Autowired
    private AlertRepository alertRepository;

    @BeforeAll
    void openBrowserChannel() throws Exception {
        hostId = startAgent();

        StompSession browser = connectStomp();
        BlockingQueue<WasupMessage> replies = subscribe(browser, "/user/queue/reply");

        // The reply (code 5) names the alarm queue.
        WasupMessage reply = stompLogin(browser, replies);
        assertNotNull(reply);
        assertEquals(5, reply.getCode());

        subscribe(browser, (String) reply.getData(), browserAlarms::add);
    }

    @Test
    void hostThresholdsCrossedRaiseAnAlertThatIsPushedNotifiedListedAndExported() throws Exception {
        Map<?, ?> alarm = (Map<?, ?>) get("/api/admin/alarm/host/" + hostId).get("data");
        assertEquals("N", alarm.get("cpuAlarmYn"));
        assertEquals(70, alarm.get("cpuWarning"));

        // Any CPU usage is a warning; memory and disk are watched but never reach 101 %.
        put("/api/admin/alarm/host/" + hostId + "?cpuAlarmYn=Y&cpuWarning=0&cpuCritical=101"
                + "&memAlarmYn=Y&memWarning=101&memCritical=101&diskAlarmYn=Y&diskWarning=101&diskCritical=101", null);
        try {
            alarm = (Map<?, ?>) get("/api/admin/alarm/host/" + hostId).get("data");
            assertEquals("Y", alarm.get("cpuAlarmYn"));
            assertEquals(0, alarm.get("cpuWarning"));

            Map<?, ?> pushed = awaitBrowserAlarm("CPU");
            assertEquals("Warning", pushed.get("level"));
            assertEquals(hostId, ((Number) pushed.get("hostId")).longValue());

            await(() -> mailReceived("[WASup] " + pushed.get("message")), "the alarm mail");
            await(() -> webhookReceived("/slack", "[Message] : CPU usage("), "the alarm on Slack");
            await(() -> webhookReceived("/telegram/bot" + BOT_TOKEN + "/sendMessage", "\"chat_id\":\"42\""), "the alarm on Telegram");
            await(() -> historyTitles("?hostIds=" + hostId).containsAll(List.of("Notification(Email) has been sent.",
                    "Notification(Slack) has been sent.", "Notification(Telegram) has been sent.")), "the notification history");

            Map<?, ?> listed = first(get("/api/admin/alarm?hostIds=" + hostId + "&statusCode=Warning&sort=id,desc&size=5"));
            assertEquals("CPU", listed.get("type"));
            assertEquals(0, listed.get("threshold"));
            assertNotNull(listed.get("hostName"));

            String csv = exchange(HttpMethod.GET, "/api/admin/alarm/csv?hostIds=" + hostId, null, String.class).getBody();
            String[] lines = csv.split("\n");
            assertEquals("\"ID\",\"Host Name\",\"Application Server Name\",\"Message\",\"Threshold\",\"Level\",\"Type\",\"Value\",\"Time\"", lines[0]);
            assertTrue(lines[1].matches("\"\\d+\",\"" + Pattern.quote((String) listed.get("hostName")) + "\",\"\",\"CPU usage\\(.*\",\"0\",\"Warning\",\"CPU\",.*"), lines[1]);

            // Only a host whose three alarms are all on gets a level in the summary.
            Map<?, ?> summary = (Map<?, ?>) ((Map<?, ?>) get("/api/servers/alert").get("data")).get("host");
            assertTrue(hostIds((List<?>) summary.get("warning")).contains(hostId));

            assertTrue(hostIds((List<?>) get("/api/dashboard/alarm").get("data")).contains(hostId));
        } finally {
            put("/api/admin/alarm/host/" + hostId + "?cpuAlarmYn=N&memAlarmYn=N&diskAlarmYn=N", null);
        }
    }

    @Test
    void heapThresholdCrossedRaisesAnAlertOfTheAppServer() throws Exception {
        WebAppServer server = createAppServer(hostId, "alarm-heap-test");
        assertEquals("N", ((Map<?, ?>) get("/api/admin/alarm/app/" + server.getId()).get("data")).get("heapAlarmYn"));

        put("/api/admin/alarm/app/" + server.getId() + "?heapAlarmYn=Y&heapWarning=50&heapCritical=90", null);
        assertEquals(90, ((Map<?, ?>) get("/api/admin/alarm/app/" + server.getId()).get("data")).get("heapCritical"));

        agentContext().getBean(WasupWebSocketClient.class).send("/app/monitor", jvmStatus(server.getId(), 95));

        Map<?, ?> pushed = awaitBrowserAlarm("Heap");
        assertEquals("Critical", pushed.get("level"));
        assertEquals(server.getId(), ((Number) pushed.get("webAppServerId")).longValue());
        await(() -> mailReceived("[WASup] Heap usage(95.00) exceeded the threshold(90) on the server."), "the heap alarm mail");
        await(() -> webhookReceived("/slack", "[WAS] : alarm-heap-test"), "the heap alarm on Slack");

        Map<?, ?> listed = first(get("/api/admin/alarm?appServerIds=" + server.getId()));
        assertEquals("Critical", listed.get("level"));
        assertEquals("alarm-heap-test", listed.get("webAppServerName"));
    }

    @Test
    void aUserFilteringByOneServerSeesOnlyItsAlerts() throws Exception {
        List<Long> serverIds = new ArrayList<>();
        for (String name : new String[] {"alarm-filter-a", "alarm-filter-b"}) {
            Alert alert = new Alert();
            alert.setWebAppServer(createAppServer(hostId, name));
            alert.setLevel("Critical");
            alert.setType("Heap");
            alert.setMonitorDate(new Date());
            serverIds.add(alertRepository.save(alert).getWebAppServer().getId());
        }

        createUser("alarm-user", "alarm-pw");

        Map<?, ?> page = (Map<?, ?>) exchange(token("alarm-user", "alarm-pw"), HttpMethod.GET, "/api/admin/alarm?appServerIds=" + serverIds.get(0), null, Map.class).getBody().get("data");
        assertEquals(List.of("alarm-filter-a"), ((List<?>) page.get("content")).stream().map(alert -> ((Map<?, ?>) alert).get("webAppServerName")).collect(Collectors.toList()));
    }

    @Test
    void alarmSettingsOfAnUnknownHostAreRefused() {
        Map<String, Object> reply = get("/api/admin/alarm/host/999999");

        assertEquals("fail", reply.get("status"));
        assertEquals(404, reply.get("code"));
        assertEquals("Can NOT get host alarm. [Reason] : Host does not exists.", reply.get("message"));
    }

    private Map<?, ?> awaitBrowserAlarm(String type) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            WasupMessage message = browserAlarms.poll(1, TimeUnit.SECONDS);
            if (message != null && message.getCode() == 9 && type.equals(((Map<?, ?>) message.getData()).get("type"))) {
                return (Map<?, ?>) message.getData();
            }
        }
        throw new AssertionError("No " + type + " alarm pushed to the browser");
    }

    private List<Object> historyTitles(String query) {
        return ((List<?>) ((Map<?, ?>) get("/api/history" + query).get("data")).get("content")).stream()
                .map(history -> ((Map<?, ?>) history).get("title")).collect(Collectors.toList());
    }

    private static Map<?, ?> first(Map<String, Object> page) {
        return (Map<?, ?>) ((List<?>) ((Map<?, ?>) page.get("data")).get("content")).get(0);
    }

    private static List<Long> hostIds(List<?> alerts) {
        return alerts.stream().map(alert -> ((Number) ((Map<?, ?>) alert).get("hostId")).longValue()).collect(Collectors.toList());
    }

    private static WasupMessage jvmStatus(long webAppServerId, double heapPercentage) {
        Heap heap = new Heap();
        heap.setMax(1024);
        heap.setUsed(1024 * heapPercentage / 100);
        heap.setPercentage(heapPercentage);
        Threads threads = new Threads();
        threads.setTotal(10L);
        threads.setLive(5);
        Classes classes = new Classes();
        classes.setTotal(100L);
        classes.setLoaded(90);
        Cpu cpu = new Cpu();
        cpu.setProcess(1.0);

        VMStatus status = new VMStatus();
        status.setWebAppServerId(webAppServerId);
        status.setHeap(heap);
        status.setThreads(threads);
        status.setClasses(classes);
        status.setCpu(cpu);
        status.setGcCount(1L);
        status.setGcTime(1L);

        WasupMessage message = new WasupMessage(64);
        message.setData(status);
        return message;
    }
}
