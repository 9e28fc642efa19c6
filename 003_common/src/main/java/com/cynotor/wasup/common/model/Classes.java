/*
 * Holds class-loading counts (loaded, unloaded and total), and toString lists all three.
 */
package com.cynotor.wasup.common.model;

public class Classes {

    /**
     * The loaded count is an Integer while unloaded and total are Long; nothing here ties total to
     * the other two.
     */
    private Integer loaded;
    private Long unloaded;
    private Long total;

    public Integer getLoaded() {
        return loaded;
    }

    public void setLoaded(Integer loaded) {
        this.loaded = loaded;
    }

    public Long getUnloaded() {
        return unloaded;
    }

    public void setUnloaded(Long unloaded) {
        this.unloaded = unloaded;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    @Override
    public String toString() {
        return "Classes{" +
                "loaded=" + loaded +
                ", unloaded=" + unloaded +
                ", total=" + total +
                '}';
    }
}
