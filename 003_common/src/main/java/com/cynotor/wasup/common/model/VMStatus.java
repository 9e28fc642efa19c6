/*
 * Carries one JVM's status for a web app server: the server id and port, heap, thread, class and
 * CPU details, and the garbage collection count and time, with the nested objects stored as given.
 */
package com.cynotor.wasup.common.model;

public class VMStatus {

    private long webAppServerId;
    private int port;
    private Heap heap;
    private Threads threads;
    private Classes classes;
    private Cpu cpu;
    private Long gcCount;
    private Long gcTime;

    public long getWebAppServerId() {
        return webAppServerId;
    }

    public void setWebAppServerId(long webAppServerId) {
        this.webAppServerId = webAppServerId;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Heap getHeap() {

        return heap;
    }

    public void setHeap(Heap heap) {
        this.heap = heap;
    }

    public Threads getThreads() {
        return threads;
    }

    public void setThreads(Threads threads) {
        this.threads = threads;
    }

    public Classes getClasses() {
        return classes;
    }

    public void setClasses(Classes classes) {
        this.classes = classes;
    }

    public Cpu getCpu() {
        return cpu;
    }

    public void setCpu(Cpu cpu) {
        this.cpu = cpu;
    }

    public Long getGcCount() {
        // Replaces a missing count with 0 and stores it, so after the first read the field is no
        // longer null and toString prints 0.
        if(gcCount == null){
            gcCount = 0L;
        }
        return gcCount;
    }

    public void setGcCount(Long gcCount) {
        this.gcCount = gcCount;
    }

    public Long getGcTime() {
        if(gcTime == null){
            gcTime = 0L;
        }
        return gcTime;
    }

    public void setGcTime(Long gcTime) {
        this.gcTime = gcTime;
    }

    @Override
    public String toString() {
        // Leaves out the server id and port; gcCount and gcTime print null until their getters
        // have been called.
        return "VMStatus{" +
                "heap=" + heap +
                ", threads=" + threads +
                ", classes=" + classes +
                ", cpu=" + cpu +
                ", gcCount=" + gcCount +
                ", gcTime=" + gcTime +
                '}';
    }
}
