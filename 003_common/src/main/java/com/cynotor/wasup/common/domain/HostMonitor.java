package com.cynotor.wasup.common.domain;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.GenericGenerator;

/**
 * <pre>
 * com.cynotor.wasup.common.domain
 *
 * ===========================================================
 * Host Monitor Mapping Entity.
 * </pre>
 */
@Entity
public class HostMonitor {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "host_monitor_generator")
    @GenericGenerator(name = "host_monitor_generator", strategy = "native")
    @ApiModelProperty(hidden = true)
    private Long id;

    @Column(nullable = false)
    private String type = "5M";

    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "host_id")
    @JsonProperty("hostId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    private Host host;

    private Date monitorDate;

    private double cpuAvg;
    private double cpuMax;

    private long memTotal;
    private long memAvg;
    private long memMax;
    private double memUsageAvg;
    private double memUsageMax;

    private double diskUsage;
    private long diskReadAvg;
    private long diskReadMax;
    private long diskWriteAvg;
    private long diskWriteMax;

    private long netRxAvg;
    private long netRxMax;
    private long netTxAvg;
    private long netTxMax;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Host getHost() {
        return host;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    public Date getMonitorDate() {
        return monitorDate;
    }

    public void setMonitorDate(Date monitorDate) {
        this.monitorDate = monitorDate;
    }

    public double getCpuAvg() {
        return cpuAvg;
    }

    public void setCpuAvg(double cpuAvg) {
        this.cpuAvg = cpuAvg;
    }

    public double getCpuMax() {
        return cpuMax;
    }

    public void setCpuMax(double cpuMax) {
        this.cpuMax = cpuMax;
    }

    public long getMemTotal() {
        return memTotal;
    }

    public void setMemTotal(long memTotal) {
        this.memTotal = memTotal;
    }

    public long getMemAvg() {
        return memAvg;
    }

    public void setMemAvg(long memAvg) {
        this.memAvg = memAvg;
    }

    public long getMemMax() {
        return memMax;
    }

    public void setMemMax(long memMax) {
        this.memMax = memMax;
    }

    public double getMemUsageAvg() {
        return memUsageAvg;
    }

    public void setMemUsageAvg(double memUsageAvg) {
        this.memUsageAvg = memUsageAvg;
    }

    public double getMemUsageMax() {
        return memUsageMax;
    }

    public void setMemUsageMax(double memUsageMax) {
        this.memUsageMax = memUsageMax;
    }

    public double getDiskUsage() {
        return diskUsage;
    }

    public void setDiskUsage(double diskUsage) {
        this.diskUsage = diskUsage;
    }

    public long getDiskReadAvg() {
        return diskReadAvg;
    }

    public void setDiskReadAvg(long diskReadAvg) {
        this.diskReadAvg = diskReadAvg;
    }

    public long getDiskReadMax() {
        return diskReadMax;
    }

    public void setDiskReadMax(long diskReadMax) {
        this.diskReadMax = diskReadMax;
    }

    public long getDiskWriteAvg() {
        return diskWriteAvg;
    }

    public void setDiskWriteAvg(long diskWriteAvg) {
        this.diskWriteAvg = diskWriteAvg;
    }

    public long getDiskWriteMax() {
        return diskWriteMax;
    }

    public void setDiskWriteMax(long diskWriteMax) {
        this.diskWriteMax = diskWriteMax;
    }

    public long getNetRxAvg() {
        return netRxAvg;
    }

    public void setNetRxAvg(long netRxAvg) {
        this.netRxAvg = netRxAvg;
    }

    public long getNetRxMax() {
        return netRxMax;
    }

    public void setNetRxMax(long netRxMax) {
        this.netRxMax = netRxMax;
    }

    public long getNetTxAvg() {
        return netTxAvg;
    }

    public void setNetTxAvg(long netTxAvg) {
        this.netTxAvg = netTxAvg;
    }

    public long getNetTxMax() {
        return netTxMax;
    }

    public void setNetTxMax(long netTxMax) {
        this.netTxMax = netTxMax;
    }
}
