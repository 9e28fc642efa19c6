package com.cynotor.wasup.agent.task.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RingBufferTest {

    @Test
    void keepsTheLastLinesOldestFirst() {
        RingBuffer ringBuffer = new RingBuffer(3);
        ringBuffer.collect(Arrays.asList("a", "b", "c"));
        ringBuffer.collect("d");
        ringBuffer.collect("e");

        assertEquals(Arrays.asList("c", "d", "e"), ringBuffer.contents());
    }
}
