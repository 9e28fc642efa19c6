/*
 * Groups names into three lists by state (running, stopped, unknown), and each list is created on
 * first access. Each getter hands back the stored list itself, so callers fill the lists in place,
 * for example with getRunning().add(name).
 */
package com.cynotor.wasup.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *  Summary 응답시 상태( running / stopped / unknown ) 정보
 * </pre>
 *
 */
public class StatusInfo {
    private List<String> running;
    private List<String> stopped;
    private List<String> unknown;

    /**
     * Lazy creation means this getter never returns null. Even after setRunning(null), the next
     * call installs a fresh empty list. The same holds for getStopped and getUnknown.
     */
    public List<String> getRunning() {
        if (running == null) {
            running = new ArrayList<String>();
        }
        return running;
    }

    public void setRunning(List<String> running) {
        this.running = running;
    }

    public List<String> getStopped() {
        if (stopped == null) {
            stopped = new ArrayList<String>();
        }
        return stopped;
    }

    public void setStopped(List<String> stopped) {
        this.stopped = stopped;
    }

    public List<String> getUnknown() {
        if (unknown == null) {
            unknown = new ArrayList<String>();
        }
        return unknown;
    }

    public void setUnknown(List<String> unknown) {
        this.unknown = unknown;
    }
}
