package com.cynotor.wasup.api.controller.helper;

import com.cynotor.wasup.common.model.WasupMessage;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mailbox for the agents' replies to commands, keyed by the command uuid. An agent may send
 * several replies under one uuid; they are handed out in arrival order.
 */
public class CommandResultHelper {

    private static final Map<String, Queue<WasupMessage>> results = new ConcurrentHashMap<>();

    public static void setResult(String uuid, WasupMessage message) {
        results.compute(uuid, (key, queue) -> {
            if (queue == null) {
                queue = new ArrayDeque<>();
            }
            queue.add(message);
            return queue;
        });
    }

    /**
     * Removes and returns the oldest reply for the uuid, or null when there is none yet.
     */
    public static WasupMessage getResult(String uuid) {
        WasupMessage[] head = new WasupMessage[1];
        results.computeIfPresent(uuid, (key, queue) -> {
            head[0] = queue.poll();
            // An emptied queue is dropped, so finished uuids do not stay in the map.
            return queue.isEmpty() ? null : queue;
        });
        return head[0];
    }
}
