package com.cynotor.wasup.common.model;

/**
 * JVM heap figures read over JMX.
 */
public class Heap {

    private double committed;
    private double max;
    private double used;
    private double percentage;

    public double getCommitted() {
        return committed;
    }

    public void setCommitted(double committed) {
        this.committed = committed;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public double getUsed() {
        return used;
    }

    public void setUsed(double used) {
        this.used = used;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }
}
