package com.cynotor.wasup.common.model;

import java.util.List;

/**
 * Usage of one file system, or the total over all when diskUsageList holds the parts. Sizes in
 * bytes.
 */
public class DiskUsage {

    private String path;
    private long total;
    private long used;
    private long available;
    private double percentage;
    private long read;
    private long write;
    private List<DiskUsage> diskUsageList;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getUsed() {
        return used;
    }

    public void setUsed(long used) {
        this.used = used;
    }

    public long getAvailable() {
        return available;
    }

    public void setAvailable(long available) {
        this.available = available;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public long getRead() {
        return read;
    }

    public void setRead(long read) {
        this.read = read;
    }

    public long getWrite() {
        return write;
    }

    public void setWrite(long write) {
        this.write = write;
    }

    public List<DiskUsage> getDiskUsageList() {
        return diskUsageList;
    }

    public void setDiskUsageList(List<DiskUsage> diskUsageList) {
        this.diskUsageList = diskUsageList;
    }
}
