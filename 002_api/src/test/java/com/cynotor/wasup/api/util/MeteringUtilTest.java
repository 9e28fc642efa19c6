package com.cynotor.wasup.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cynotor.wasup.api.util.ref.INT;

import org.junit.jupiter.api.Test;

class MeteringUtilTest {

    // The clock of the meter below, in time units; static because the constructor reads it.
    private static long now = 1000;

    private final MeteringUtil<INT> meter = new MeteringUtil<INT>(1000, 5) {
        @Override
        protected INT create() {
            return new INT();
        }

        @Override
        protected void clear(INT bucket) {
            bucket.value = 0;
        }

        @Override
        protected long getTime() {
            return now;
        }
    };

    private int sum(int period) {
        INT sum = new INT();
        meter.search(period, bucket -> sum.value += bucket.value);
        return sum.value;
    }

    @Test
    void searchSumsTheNewestBucketsWithinTheRing() {
        for (int i = 1; i <= 4; i++) {
            meter.getCurrentBucket().value += i;   // units 1000..1003 hold 1, 2, 3, 4
            now++;
        }
        now--;

        assertEquals(4, sum(1));
        assertEquals(7, sum(2));
        assertEquals(10, sum(4));
        // At most bucketSize - 1 buckets are visited.
        assertEquals(10, sum(10));
        assertEquals(4, meter.search(10, bucket -> { }));

        // Skipped units clear their buckets: three units on, only the 4 is left in the window.
        now += 3;
        assertEquals(4, sum(4));
        assertEquals(0, sum(3));

        // A gap longer than the ring empties it.
        now += 100;
        assertEquals(0, sum(4));
    }
}
