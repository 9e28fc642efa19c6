/*
 * Holds four thread counters and prints them in a single line through toString.
 */
package com.cynotor.wasup.common.model;

/**
 * <pre>
 *  Threads 모니터링 모델 정보
 * </pre>
 *
 */
public class Threads {

    /**
     * The counters use wrapper types, so unset values stay null. With only live set to 12,
     * toString gives "Threads{live=12, peak=null, daemon=null, total=null}".
     */
    private Integer live;
    private Integer peak;
    private Integer daemon;
    private Long total;

    public Integer getLive() {
        return live;
    }

    public void setLive(Integer live) {
        this.live = live;
    }

    public Integer getPeak() {
        return peak;
    }

    public void setPeak(Integer peak) {
        this.peak = peak;
    }

    public Integer getDaemon() {
        return daemon;
    }

    public void setDaemon(Integer daemon) {
        this.daemon = daemon;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    @Override
    public String toString() {
        return "Threads{" +
                "live=" + live +
                ", peak=" + peak +
                ", daemon=" + daemon +
                ", total=" + total +
                '}';
    }
}
