package com.cynotor.wasup.api.controller;

import com.cynotor.wasup.api.JobTestSupport;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;

/**
 * The log lines (code 132) the agent streams to the topics of a host's log views, received over
 * STOMP as a browser would receive them.
 */
final class LogViewLines implements AutoCloseable {

    private final List<String> lines = new CopyOnWriteArrayList<>();

    private final StompSession session;

    private final String ping;

    LogViewLines(int port, long hostId) throws Exception {
        session = JobTestSupport.connectStomp("ws://127.0.0.1:" + port + "/websocket", null);

        // Every log view of the host has its own topic under this one.
        session.subscribe("/topic/host/" + hostId + "/*", new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return Map.class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                lines.add(String.valueOf(((Map<?, ?>) payload).get("data")));
            }
        });
        ping = "/topic/host/" + hostId + "/ping";
    }

    /** True once the subscription is in place: a line sent to it comes back. */
    boolean subscribed() {
        session.send(ping, Map.of("data", ping));
        return received(ping);
    }

    boolean received(String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    @Override
    public void close() {
        session.disconnect();
    }
}
