/*
 * Collects resource samples for one host and turns them into a five-minute HostMonitor record.
 * Each call to add() sums the sample into the meter's current Slot bucket and updates running
 * maxima. getHostMonitor() averages over the buckets returned by meter.search, dividing summed
 * values by summed sample counts, and reports the maxima rounded to two decimals.
 * getHostMonitorAndClear() snapshots and then resets the maxima and the window start under one
 * lock. All mutators are synchronized on the instance.
 */
package com.cynotor.wasup.api.collector;

import com.cynotor.wasup.api.util.MeteringUtil;
import com.cynotor.wasup.api.util.ref.DOUBLE;
import com.cynotor.wasup.api.util.ref.INT;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.HostMonitor;

import java.util.Date;

public class HostStat {
    private long id;
    /**
     * These maxima, together with memTotal and diskUsage, cover only the samples since the last
     * clear(); they are not kept in the meter buckets.
     */
    private double cpuMax;
    private long memTotal;
    private long memMax;
    private double memUsageMax;
    private long netRxMax;
    private long netTxMax;
    private long diskReadMax;
    private long diskWriteMax;
    private double diskUsage;
    /**
     * Start of the current five-minute window, rounded down to a multiple of 300000 ms.
     */
    private long startTime;
    /**
     * Stays 0 until the first add(), so a HostStat that never received a sample already counts as
     * purgeable.
     */
    private long lastAccessTime;
    /**
     * While this flag is true, add() waits. It is set by snapshot and reset code, which is
     * synchronized on this instance.
     */
    private boolean isProcessing = false;
    /**
     * Copy of the bucket that was current at the last clear(); the averages subtract it when
     * isClear is true.
     */
    private Slot lastSlot = new Slot();

    static final class Slot{
        double cpu;
        long mem;
        double memUsage;
        long netRx;
        long netTx;
        long diskRead;
        long diskWrite;
        int count;
    };

    /**
     * The meter owns the Slot buckets. create() builds a new bucket and clear(Slot) zeroes each
     * field so a bucket can be reused.
     */
    private MeteringUtil<Slot> meter = new MeteringUtil<Slot>(1000, 302) {
        @Override
        protected Slot create() {
            return new Slot();
        }

        @Override
        protected void clear(Slot s) {
            s.cpu  = 0d;
            s.mem = 0;
            s.memUsage = 0d;
            s.netRx = 0;
            s.netTx = 0;
            s.diskRead = 0;
            s.diskWrite = 0;
            s.count = 0;
        }
    };

    public HostStat(long id){
        this.id = id;
        // Example: at 450000 ms, 450000 / 300000 = 1, so startTime becomes 300000.
        startTime = (System.currentTimeMillis() / (1000*60*5)) * (1000*60*5);
    }

    public boolean isPurge(){
        return System.currentTimeMillis() - lastAccessTime > 10*60*1000; //마지막 변경후 10분이 지나면...;
    }

    /**
     * Only the maxima, totals and window start are reset; the meter buckets are left as they are,
     * so later averages can still include samples taken before the reset.
     */
    public synchronized void clear(){
        isProcessing = true;
        try{
            Slot s = meter.getCurrentBucket();
            lastSlot.cpu = s.cpu;
            lastSlot.mem = s.mem;
            lastSlot.memUsage = s.memUsage;
            lastSlot.netRx = s.netRx;
            lastSlot.netTx = s.netTx;
            lastSlot.diskRead = s.diskRead;
            lastSlot.diskWrite = s.diskWrite;
            lastSlot.count = s.count;

            cpuMax = 0d;
            memTotal = 0;
            memMax = 0;
            memUsageMax = 0d;
            netRxMax = 0;
            netTxMax = 0;
            diskReadMax = 0;
            diskWriteMax = 0;
            diskUsage = 0d;
            startTime = (System.currentTimeMillis() / (1000*60*5)) * (1000*60*5);

        }finally{
            isProcessing = false;
        }
    }

    /**
     * Sums go into the current bucket, and the count lets the averages divide by the number of
     * samples rather than by the number of buckets.
     */
    public synchronized void add(double cpu, long memTotal, long mem, double memUsage, long netRx, long netTx, long diskRead, long diskWrite, double diskUsage) {
        // Wait until a snapshot or reset in progress has finished
        while(isProcessing){
            try{
                Thread.sleep(10);
            }catch(InterruptedException ie){

            }
        }
        Slot s = meter.getCurrentBucket();
        s.cpu += cpu;
        s.mem += mem;
        s.memUsage += memUsage;
        s.netRx += netRx;
        s.netTx += netTx;
        s.diskRead += diskRead;
        s.diskWrite += diskWrite;
        s.count++;

        // memTotal keeps the largest positive total seen, so samples reporting 0 or less never
        // overwrite it.
        if ( memTotal > 0 && this.memTotal  <  memTotal ) this.memTotal = memTotal;
        // Disk usage is a level, not a rate, so the latest sample replaces the previous one
        // instead of being summed or maxed.
        this.diskUsage = diskUsage;

        if( cpu > cpuMax ) cpuMax = cpu;
        if( mem > memMax ) memMax = mem;
        if( memUsage > memUsageMax ) memUsageMax = memUsage;
        if( netRx > netRxMax ) netRxMax = netRx;
        if( netTx > netTxMax ) netTxMax = netTx;
        if( diskRead > diskReadMax ) diskReadMax = diskRead;
        if( diskWrite > diskWriteMax ) diskWriteMax = diskWrite;

        // This timestamp drives isPurge(); only add() updates it.
        lastAccessTime = System.currentTimeMillis();

    }

    public HostMonitor getHostMonitor(){
        return getHostMonitor(false);
    }

    /**
     * The calls below run inside this synchronized method, so the snapshot is consistent with
     * respect to add(), which also locks the instance.
     */
    public synchronized HostMonitor getHostMonitor(boolean isClear){
        isProcessing = true;
        try {
            // A zero memTotal means no usable sample since the last reset; callers treat null as
            // nothing to store.
            if( memTotal == 0 ) return null;

            HostMonitor hostMonitor = new HostMonitor();
            // The record is stamped with the end of its window: with startTime 300000 the date is
            // 600000.
            hostMonitor.setMonitorDate(new Date(startTime + 5 * 1000 * 60));
            hostMonitor.setHost(new Host(id));
            // Rounding keeps two decimals: 12.345 becomes round(1234.5) = 1235, and 1235 / 100d =
            // 12.35.
            hostMonitor.setCpuAvg(Math.round(getCpuAvg(isClear) * 100f) / 100d);
            ;
            hostMonitor.setCpuMax(Math.round(cpuMax * 100d) / 100d);
            hostMonitor.setMemTotal(memTotal);
            hostMonitor.setMemAvg(getMemAvg(isClear));
            hostMonitor.setMemMax(memMax);
            hostMonitor.setMemUsageAvg(Math.round(getMemUsageAvg(isClear) * 100f) / 100d);
            hostMonitor.setMemUsageMax(Math.round(memUsageMax * 100d) / 100d);
            hostMonitor.setNetRxAvg(getNetRxAvg(isClear));
            hostMonitor.setNetRxMax(netRxMax);
            hostMonitor.setNetTxAvg(getNetTxAvg(isClear));
            hostMonitor.setNetTxMax(netTxMax);
            hostMonitor.setDiskReadAvg(getDiskReadAvg(isClear));
            hostMonitor.setDiskReadMax(diskReadMax);
            hostMonitor.setDiskWriteAvg(getDiskWriteAvg(isClear));
            hostMonitor.setDiskWriteMax(diskWriteMax);
            hostMonitor.setDiskUsage(Math.round(diskUsage * 100d) / 100d);
            return hostMonitor;
        }finally{
            isProcessing = false;
        }
    }


    /**
     * Both calls lock the same instance again, which Java allows, so no add() can slip in between
     * the snapshot and the reset.
     */
    public synchronized HostMonitor getHostMonitorAndClear(){
        HostMonitor hostMonitor = getHostMonitor();
        clear();
        return hostMonitor;
    }

    /**
     * The average sums the chosen field and the sample counts over the searched buckets and
     * divides the first by the second, giving 0 when no samples were found; the other getters
     * below follow the same pattern for their own field.
     */
    private float getCpuAvg(boolean isClear) {
        final DOUBLE sum = new DOUBLE(); final INT cnt = new INT();
        // With isClear the search covers one bucket more, and the block below then takes the
        // last-cleared slot's sums and count back out.
        int period = isClear ? 301:300;
        meter.search(period, new MeteringUtil.Handler<Slot>() {
            @Override
            public void process(Slot s) {
                sum.value += s.cpu;
                cnt.value += s.count;
            }
        });
        if( isClear ) {
            sum.value -= lastSlot.cpu;
            cnt.value -= lastSlot.count;;
        }
        return (float)(cnt.value == 0 ? 0 : sum.value/cnt.value);
    }

    private long getMemAvg(boolean isClear) {
        final DOUBLE sum = new DOUBLE(); final INT cnt = new INT();
        int period = isClear ? 301:300;
        meter.search(period, new MeteringUtil.Handler<Slot>() {
            @Override
            public void process(Slot s) {
                sum.value += s.mem;
                cnt.value += s.count;
            }
        });

        if( isClear ) {
            sum.value -= lastSlot.mem;
            cnt.value -= lastSlot.count;;
        }

        return (long)(cnt.value == 0 ? 0 : sum.value/cnt.value);
    }

    private float getMemUsageAvg(boolean isClear) {
        final DOUBLE sum = new DOUBLE(); final INT cnt = new INT();
        int period = isClear ? 301:300;
        meter.search(period, new MeteringUtil.Handler<Slot>() {
            @Override
            public void process(Slot s) {
                sum.value += s.memUsage;
                cnt.value += s.count;
            }
        });

        if( isClear ) {
            sum.value -= lastSlot.memUsage;
            cnt.value -= lastSlot.count;;
        }

        return (float)(cnt.value == 0 ? 0 :sum.value/cnt.value);
    }

    private long getNetRxAvg(boolean isClear) {
        final DOUBLE sum = new DOUBLE(); final INT cnt = new INT();
        int period = isClear ? 301:300;
        meter.search(period, new MeteringUtil.Handler<Slot>() {
            @Override
            public void process(Slot s) {
                sum.value += s.netRx;
                cnt.value += s.count;
            }
        });

        if( isClear ) {
            sum.value -= lastSlot.netRx;
            cnt.value -= lastSlot.count;;
        }

        return (long)(cnt.value == 0 ? 0 :sum.value/cnt.value);
    }

    private long getNetTxAvg(boolean isClear) {
        final DOUBLE sum = new DOUBLE(); final INT cnt = new INT();
        int period = isClear ? 301:300;
        meter.search(period, new MeteringUtil.Handler<Slot>() {
            @Override
            public void process(Slot s) {
                sum.value += s.netTx;
                cnt.value += s.count;
            }
        });

        if( isClear ) {
            sum.value -= lastSlot.netTx;
            cnt.value -= lastSlot.count;;
        }

        return (long)(cnt.value == 0 ? 0 :sum.value/cnt.value);
    }

    private long getDiskReadAvg(boolean isClear) {
        final DOUBLE sum = new DOUBLE(); final INT cnt = new INT();
        int period = isClear ? 301:300;
        meter.search(period, new MeteringUtil.Handler<Slot>() {
            @Override
            public void process(Slot s) {
                sum.value += s.diskRead;
                cnt.value += s.count;
            }
        });

        if( isClear ) {
            sum.value -= lastSlot.diskRead;
            cnt.value -= lastSlot.count;;
        }

        return (long)(cnt.value == 0 ? 0 :sum.value/cnt.value);
    }

    private long getDiskWriteAvg(boolean isClear) {
        final DOUBLE sum = new DOUBLE(); final INT cnt = new INT();
        int period = isClear ? 301:300;
        meter.search(period, new MeteringUtil.Handler<Slot>() {
            @Override
            public void process(Slot s) {
                sum.value += s.diskWrite;
                cnt.value += s.count;
            }
        });

        if( isClear ) {
            sum.value -= lastSlot.diskWrite;
            cnt.value -= lastSlot.count;;
        }

        return (long)(cnt.value == 0 ? 0 :sum.value/cnt.value);
    }
}
