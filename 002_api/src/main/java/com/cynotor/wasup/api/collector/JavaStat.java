/*
 * Accumulates JVM samples for one server id and turns them into a JvmMonitor row for each
 * five-minute window. add puts per-sample sums and a count into the meter's current Slot, and
 * keeps running maxima, capacity totals and GC sums in fields. getJvmMonitor reads averages back
 * from the meter as summed values over summed counts and copies the fields. clear resets the
 * fields and starts a new window. add, clear, getJvmMonitor(boolean) and getJvmMonitorAndClear are
 * synchronized on the instance, and isProcessing makes add wait while a snapshot or reset is
 * flagged as running.
 */
package com.cynotor.wasup.api.collector;

import com.cynotor.wasup.api.util.MeteringUtil;
import com.cynotor.wasup.api.util.ref.DOUBLE;
import com.cynotor.wasup.api.util.ref.INT;
import com.cynotor.wasup.common.domain.JvmMonitor;
import com.cynotor.wasup.common.domain.WebAppServer;

import java.util.Date;

public class JavaStat {
    /**
     * One meter bucket: the sum of each sample value added while this bucket was current, with
     * count holding the number of those samples. Dividing summed values by summed counts across
     * buckets gives an average per sample.
     */
    static final class Slot {
        double heap;  /* Used Heap */
        double heapUsage;
        int threadLive;
        int classLoaded;
        double cpu;
        int count;
    }

    private long       id;
    /**
     * Largest positive heapTotal reported since the last clear. While it is zero, getJvmMonitor
     * returns null and no row is produced.
     */
    private double     heapTotal;  // maxHeap
    private double     heapMax;
    private double     heapUsageMax;
    private long       threadTotal;
    private int        threadLiveMax;
    private long       classTotal;  // maxClass
    private int        classLoadedMax;
    private double     cpuMax;

    /**
     * Summed rather than maxed: the row reports the total of every gcCount and gcTime passed to
     * add since the last clear.
     */
    private long       gcCount;
    private long       gcTime;
    
    /**
     * Start of the current window, floored to five minutes. The snapshot dates its row five
     * minutes after this value.
     */
    private long       startTime;
    /**
     * Set by each add and still 0 before the first one, so isPurge is already true for a stat that
     * never received a sample.
     */
    private long       lastAccessTime;

    /**
     * Set while a snapshot or reset runs and cleared in their finally blocks. add sleeps in 10 ms
     * steps until it is false.
     */
    private boolean    isProcessing = false;
    /**
     * Copy of the current bucket, taken at clear. The averages subtract it when called with
     * isClear true.
     */
    private Slot       lastSlot = new Slot();

    /**
     * Meter built with 1000 and 302 whose buckets are Slots. Its own clear hook zeroes every field
     * of a Slot; that hook is separate from this class's clear.
     */
    private MeteringUtil<Slot> meter = new MeteringUtil<Slot>(1000, 302) {
            
        protected Slot create()
        {
            return new Slot();
        }
            
        protected void clear(Slot s)
        {
            s.heap = 0.0;
            s.heapUsage = 0.0;
            s.threadLive = 0;
            s.classLoaded = 0;
            s.cpu = 0.0;
            s.count = 0;
        }
    };

    /*
     ***************************************************************************
     * Constructor
     ***************************************************************************
     */
    
    public JavaStat(long id)
    {
        this.id = id;
        // For example, a stat created at 10:03:27 gets startTime 10:00:00, and its first row is
        // dated 10:05:00.
        this.startTime = (System.currentTimeMillis() / (1000 * 60 * 5)) * (1000 * 60 * 5);
    }

    /*
     ***************************************************************************
     * Public Methods
     ***************************************************************************
     */

    public boolean isPurge()
    {
        // Purgeable once more than ten minutes have passed since the last add.
        return System.currentTimeMillis() - this.lastAccessTime > 10L * 60L * 1000L; // 10 min
    }

    /**
     * Leaves the meter buckets untouched and resets only the fields and startTime, after first
     * copying the current bucket into lastSlot.
     */
    public synchronized void clear()
    {
        isProcessing = true;
        try {
            Slot s = meter.getCurrentBucket();
            lastSlot.heap = s.heap;
            lastSlot.heapUsage = s.heapUsage;
            lastSlot.threadLive = s.threadLive;
            lastSlot.classLoaded = s.classLoaded;
            lastSlot.cpu = s.cpu;
            lastSlot.count = s.count;

            this.heapTotal = 0;
            this.heapMax = 0;
            this.heapUsageMax = 0;
            this.threadTotal = 0;
            this.threadLiveMax = 0;
            this.classTotal = 0;
            this.classLoadedMax = 0;
            this.cpuMax = 0;
            this.gcCount = 0;
            this.gcTime = 0;
            // The new window starts at the floored current time. A clear at 10:05:00 therefore
            // keeps 10:05:00, and the next row is dated 10:10:00.
            this.startTime = (System.currentTimeMillis() / (1000 * 60 * 5)) * (1000 * 60 * 5);
        } finally {
            isProcessing = false;
        }
    }
        
    /**
     * Each call counts as exactly one sample. The maxima start at zero, so negative samples never
     * become a maximum.
     */
    public synchronized void add(double heapTotal, double heap, double heapUsage, long threadTotal, int threadLive, long classTotal, int classLoaded, double cpu, long gcCount, long gcTime)
    {
        // Interrupts are swallowed, and the loop keeps waiting.
        while (isProcessing) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        Slot s = meter.getCurrentBucket();
        s.heap += heap;
        s.heapUsage += heapUsage;
        s.threadLive += threadLive;
        s.classLoaded += classLoaded;
        s.cpu += cpu;
        s.count++;

        // Totals keep the largest positive value seen. A zero or negative total leaves the field
        // unchanged.
        if (heapTotal > 0 && this.heapTotal < heapTotal) {
            this.heapTotal = heapTotal;
        }

        if (threadTotal > 0 && this.threadTotal < threadTotal) {
            this.threadTotal = threadTotal;
        }

        if (classTotal > 0 && this.classTotal < classTotal) {
            this.classTotal = classTotal;
        }

        if (heap > this.heapMax) {
            this.heapMax = heap;
        }
        if (heapUsage > this.heapUsageMax) {
            this.heapUsageMax = heapUsage;
        }

        if (threadLive > this.threadLiveMax) {
            this.threadLiveMax = threadLive;
        }

        if (classLoaded > this.classLoadedMax) {
            this.classLoadedMax = classLoaded;
        }

        if (cpu > this.cpuMax) {
            this.cpuMax = cpu;
        }
        this.gcCount += gcCount;
        this.gcTime += gcTime;

        lastAccessTime = System.currentTimeMillis();
    }

    public JvmMonitor getJvmMonitor()
    {
        return this.getJvmMonitor(false);
    }

    /**
     * isClear widens the meter search from 300 to 301 buckets and then subtracts lastSlot. The
     * no-argument form passes false.
     */
    public synchronized JvmMonitor getJvmMonitor(boolean isClear)
    {
        isProcessing = true;
        try {
            /* heapTotal is 0, don't save JvmMonitor object to Database. */
            if (this.heapTotal == 0) {
                // Returns null when no sample since the last clear carried a positive heapTotal.
                return null;
            }

            JvmMonitor jvmMonitor = new JvmMonitor();

            // Dated at the window end, startTime plus 300000 ms (five minutes).
            jvmMonitor.setMonitorDate(new Date(this.startTime + 300000L));
            jvmMonitor.setWebAppServer(new WebAppServer(this.id));
            jvmMonitor.setHeapTotal(this.heapTotal);
            jvmMonitor.setHeapAvg(getHeapAvg(isClear));
            jvmMonitor.setHeapMax(this.heapMax);

            // Rounded to two decimals, so 45.678 becomes 45.68. The heap, thread and class
            // averages are truncated by their casts instead.
            jvmMonitor.setHeapUsageAvg(Math.round(getHeapUsageAvg(isClear) * 100) / 100.0d);
            jvmMonitor.setHeapUsageMax(Math.round(this.heapUsageMax * 100) / 100.0d);

            jvmMonitor.setThreadTotal(this.threadTotal);
            jvmMonitor.setThreadLiveAvg(getThreadLiveAvg(isClear));
            jvmMonitor.setThreadLiveMax(this.threadLiveMax);

            jvmMonitor.setClassTotal(this.classTotal);
            jvmMonitor.setClassLoadedAvg(getClassLoadedAvg(isClear));
            jvmMonitor.setClassLoadedMax(this.classLoadedMax);

            jvmMonitor.setCpuAvg(Math.round(getCpuAvg(isClear) * 100) / 100.0d);
            jvmMonitor.setCpuMax(Math.round(this.cpuMax * 100) / 100.0d);

            jvmMonitor.setGcCount(this.gcCount);
            jvmMonitor.setGcTime(this.gcTime);

            return jvmMonitor;
        } finally {
            isProcessing = false;
        }
    }

    /**
     * Reads and then resets while holding one lock, which the inner synchronized calls reenter.
     * This means no add can land between the snapshot and the reset; the snapshot uses isClear
     * false.
     */
    public synchronized JvmMonitor getJvmMonitorAndClear()
    {
        JvmMonitor jvmMonitor = this.getJvmMonitor();
        clear();
        return jvmMonitor;
    }
    /*
     ***************************************************************************
     * Private Methods
     ***************************************************************************
     */
    private long getHeapAvg(boolean isClear)
    {
        DOUBLE sum = new DOUBLE();
        INT cnt = new INT();

        // With isClear true, reads one extra bucket and takes away the values lastSlot copied at
        // the last clear.
        int period = isClear ? 301 : 300;
        meter.search(period, new MeteringUtil.Handler<Slot>() {
            public void process(Slot s) {
                sum.value += s.heap;
                cnt.value += s.count;
            }
        });
        if (isClear) {
            sum.value -= lastSlot.heap;
            cnt.value -= lastSlot.count;
        }
        // The average is summed values over summed counts, truncated: heap sums of 1000 over 3
        // samples give 333. With no samples the result is 0.
        return (long)(cnt.value == 0 ? 0 : sum.value / cnt.value);
    }

    private float getHeapUsageAvg(boolean isClear)
    {
        DOUBLE sum = new DOUBLE();
        INT cnt = new INT();

        int period = isClear ? 301 : 300;
        meter.search(period, new MeteringUtil.Handler<Slot>() {
            public void process(Slot s) {
                sum.value += s.heapUsage;
                cnt.value += s.count;
            }
        });
        if (isClear) {
            sum.value -= lastSlot.heapUsage;
            cnt.value -= lastSlot.count;
        }
        return (float)(cnt.value == 0 ? 0 : sum.value / cnt.value);
    }

    private int getThreadLiveAvg(boolean isClear)
    {
        DOUBLE sum = new DOUBLE();
        INT cnt = new INT();

        int period = isClear ? 301 : 300;
        meter.search(period, new MeteringUtil.Handler<Slot>() {
            public void process(Slot s) {
                sum.value += s.threadLive;
                cnt.value += s.count;
            }
        });
        if (isClear) {
            sum.value -= lastSlot.threadLive;
            cnt.value -= lastSlot.count;
        }
        return (int)(cnt.value == 0 ? 0 : sum.value / cnt.value);
    }

    private int getClassLoadedAvg(boolean isClear)
    {
        DOUBLE sum = new DOUBLE();
        INT cnt = new INT();

        int period = isClear ? 301 : 300;
        meter.search(period, new MeteringUtil.Handler<Slot>() {
            public void process(Slot s) {
                sum.value += s.classLoaded;
                cnt.value += s.count;
            }
        });
        if (isClear) {
            sum.value -= lastSlot.classLoaded;
            cnt.value -= lastSlot.count;
        }
        return (int)(cnt.value == 0 ? 0 : sum.value / cnt.value);
    }

    private float getCpuAvg(boolean isClear)
    {
        DOUBLE sum = new DOUBLE();
        INT cnt = new INT();

        int period = isClear ? 301 : 300;
        meter.search(period, new MeteringUtil.Handler<Slot>() {
            public void process(Slot s) {
                sum.value += s.cpu;
                cnt.value += s.count;
            }
        });
        if (isClear) {
            sum.value -= lastSlot.cpu;
            cnt.value -= lastSlot.count;
        }
        return (float)(cnt.value == 0 ? 0 : sum.value / cnt.value);
    }
}
