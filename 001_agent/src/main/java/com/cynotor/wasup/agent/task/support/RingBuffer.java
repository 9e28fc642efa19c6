package com.cynotor.wasup.agent.task.support;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Keeps the last lines collected, at most capacity, oldest first.
 */
public class RingBuffer {

    private final int capacity;
    private final Deque<String> buffer = new ArrayDeque<>();

    public RingBuffer(int capacity) {
        this.capacity = capacity;
    }

    public synchronized void collect(String line) {
        buffer.addLast(line);

        if (buffer.size() > capacity) {
            buffer.removeFirst();
        }
    }

    public synchronized void collect(List<String> lines) {
        lines.forEach(this::collect);
    }

    public synchronized List<String> contents() {
        return new ArrayList<>(buffer);
    }
}
