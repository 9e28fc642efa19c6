package com.cynotor.wasup.api.util;

/**
 * A ring of buckets, one per time unit. The bucket of the current time unit collects samples;
 * buckets of time units that passed without a sample are cleared before they are used again.
 */
public abstract class MeteringUtil<T> {

    private final int timeUnit;
    private final int bucketSize;
    private final Object[] table;
    private long time;
    private int pos;

    public MeteringUtil(int timeUnit, int bucketSize) {
        this.timeUnit = timeUnit;
        this.bucketSize = bucketSize;
        this.table = new Object[bucketSize];
        for (int i = 0; i < bucketSize; i++) {
            this.table[i] = create();
        }
        this.time = getTime();
        this.pos = (int) (this.time % bucketSize);
    }

    protected abstract T create();

    protected abstract void clear(T bucket);

    @SuppressWarnings("unchecked")
    public synchronized T getCurrentBucket() {
        return (T) table[getPosition()];
    }

    /**
     * Visits the newest buckets, current one first, at most bucketSize - 1 of them. Returns the
     * number visited.
     */
    @SuppressWarnings("unchecked")
    public synchronized int search(int period, Handler<T> handler) {
        if (period >= bucketSize) {
            period = bucketSize - 1;
        }
        int p = getPosition();
        for (int i = 0; i < period; i++) {
            handler.process((T) table[p]);
            p = (p == 0) ? bucketSize - 1 : p - 1;
        }
        return period;
    }

    protected long getTime() {
        return System.currentTimeMillis() / timeUnit;
    }

    @SuppressWarnings("unchecked")
    private int getPosition() {
        long now = getTime();
        if (now != time) {
            // Clears the buckets of the time units that passed, at most the whole ring.
            for (long i = 0; i < now - time && i < bucketSize; i++) {
                pos = (pos + 1) % bucketSize;
                clear((T) table[pos]);
            }
            time = now;
            pos = (int) (now % bucketSize);
        }
        return pos;
    }

    public static interface Handler<T> {
        void process(T bucket);
    }
}
