package com.cynotor.wasup.common.domain;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import org.hibernate.annotations.GenericGenerator;

/**
 * Hardware and OS facts of a host, as reported by its agent.
 */
@Entity
public class HostDetail extends BaseDomain {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "host_detail_generator")
    @GenericGenerator(name = "host_detail_generator", strategy = "native")
    @ApiModelProperty(hidden = true)
    private Long id;

    @OneToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "host_id", nullable = false)
    @JsonProperty("hostId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    private Host host;

    @Column
    private String hostname;

    @Column
    private String ipAddress;

    @Column
    private String os;

    @Column
    private String kernel;

    @Column
    private String architecture;

    @Column
    private String vendor;

    /**
     * CPU clock in MHz, and the number of CPUs.
     */
    @Column
    private Integer cpu;

    @Column
    private Integer cores;

    /**
     * Sizes in bytes.
     */
    @Column
    private Long memory;

    @Column
    private Long swap;

    @Column
    private Long disk;

    @Column
    private String dns;

    @Column
    private String gateway;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Host getHost() {
        return host;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getKernel() {
        return kernel;
    }

    public void setKernel(String kernel) {
        this.kernel = kernel;
    }

    public String getArchitecture() {
        return architecture;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public Integer getCpu() {
        return cpu;
    }

    public void setCpu(Integer cpu) {
        this.cpu = cpu;
    }

    public Integer getCores() {
        return cores;
    }

    public void setCores(Integer cores) {
        this.cores = cores;
    }

    public Long getMemory() {
        return memory;
    }

    public void setMemory(Long memory) {
        this.memory = memory;
    }

    public Long getSwap() {
        return swap;
    }

    public void setSwap(Long swap) {
        this.swap = swap;
    }

    public Long getDisk() {
        return disk;
    }

    public void setDisk(Long disk) {
        this.disk = disk;
    }

    public String getDns() {
        return dns;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    @Override
    public String toString() {
        return "HostDetail{" +
                "id=" + id +
                ", hostId=" + (host == null ? null : host.getId()) +
                ", hostname='" + hostname + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", os='" + os + '\'' +
                ", kernel='" + kernel + '\'' +
                ", architecture='" + architecture + '\'' +
                ", vendor='" + vendor + '\'' +
                ", cpu=" + cpu +
                ", cores=" + cores +
                ", memory=" + memory +
                ", swap=" + swap +
                ", disk=" + disk +
                ", dns='" + dns + '\'' +
                ", gateway='" + gateway + '\'' +
                '}';
    }
}
