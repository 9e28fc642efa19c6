package com.cynotor.wasup.common.model;

/**
 * Host metrics the agent sends with code 32.
 */
public class SystemStatus {

    private long hostId;
    private CPUUsage cpuUsage;
    private MemoryUsage memoryUsage;
    private NetworkUsage networkUsage;
    private DiskUsage diskUsage;

    public long getHostId() {
        return hostId;
    }

    public void setHostId(long hostId) {
        this.hostId = hostId;
    }

    public CPUUsage getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(CPUUsage cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public MemoryUsage getMemoryUsage() {
        return memoryUsage;
    }

    public void setMemoryUsage(MemoryUsage memoryUsage) {
        this.memoryUsage = memoryUsage;
    }

    public NetworkUsage getNetworkUsage() {
        return networkUsage;
    }

    public void setNetworkUsage(NetworkUsage networkUsage) {
        this.networkUsage = networkUsage;
    }

    public DiskUsage getDiskUsage() {
        return diskUsage;
    }

    public void setDiskUsage(DiskUsage diskUsage) {
        this.diskUsage = diskUsage;
    }
}
