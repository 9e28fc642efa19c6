/*
 * JPA entity holding one host's alarm settings for CPU, memory and disk, each with a critical
 * threshold, a warning threshold and a Y/N flag that are stored as non-null columns. Each resource
 * also has a level and a current value that are not persisted, so they exist only on the in-memory
 * object and in its JSON. The host link is a required one-to-one join on host_id that JSON writes
 * as just the host's id.
 */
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
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;

@Entity
public class HostAlarm extends BaseDomain {

    /**
     * The "native" strategy lets Hibernate choose identity or sequence generation from the
     * database dialect, and hidden keeps the id out of the Swagger model.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "host_alarm_generator")
    @GenericGenerator(name = "host_alarm_generator", strategy = "native")
    @ApiModelProperty(hidden = true)
    private Long id;

    /**
     * Lazy fetch loads the Host only when first accessed, and the identity annotations serialize
     * it as its id under "hostId" instead of nesting the whole Host object.
     */
    @OneToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "host_id", nullable = false)
    @JsonProperty("hostId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    private Host host;

    /**
     * The Java initializer gives new objects 90, while ColumnDefault puts 90 into
     * Hibernate-generated DDL, so rows inserted outside JPA also get it.
     */
    @Column(nullable = false)
    @org.hibernate.annotations.ColumnDefault("90")
    private int cpuCritical = 90;

    @Column(nullable = false)
    @org.hibernate.annotations.ColumnDefault("70")
    private int cpuWarning = 70;

    /**
     * The default is quoted because ColumnDefault is copied verbatim into the DDL, where 'N' must
     * be an SQL string literal.
     */
    @Column(nullable = false)
    @org.hibernate.annotations.ColumnDefault("'N'")
    private String cpuAlarmYn = "N";

    /**
     * Transient fields have no column, so an entity loaded from the database has null here until a
     * caller sets it, though Jackson still writes it through its getter.
     */
    @Transient
    private String cpuAlarmLevel;

    /**
     * Boxed Double rather than double, so an unset reading stays null instead of showing as 0.0.
     */
    @Transient
    private Double cpuValue;

    /**
     * Memory follows the CPU pattern: stored thresholds defaulting to 90 critical and 70 warning,
     * plus a stored flag defaulting to "N".
     */
    @Column(nullable = false)
    @org.hibernate.annotations.ColumnDefault("90")
    private int memCritical = 90;

    @Column(nullable = false)
    @org.hibernate.annotations.ColumnDefault("70")
    private int memWarning = 70;

    @Column(nullable = false)
    @org.hibernate.annotations.ColumnDefault("'N'")
    private String memAlarmYn = "N";

    @Transient
    private String memAlarmLevel;

    @Transient
    private Double memValue;

    /**
     * Disk repeats the same stored defaults, 90 critical, 70 warning and flag "N".
     */
    @Column(nullable = false)
    @org.hibernate.annotations.ColumnDefault("90")
    private int diskCritical = 90;

    @Column(nullable = false)
    @org.hibernate.annotations.ColumnDefault("70")
    private int diskWarning = 70;

    @Column(nullable = false)
    @org.hibernate.annotations.ColumnDefault("'N'")
    private String diskAlarmYn = "N";

    @Transient
    private String diskAlarmLevel;

    @Transient
    private Double diskValue;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Host getHost() {
        return host;
    }

    /**
     * The join column is non-null and the association is not optional, so a host must be set
     * before this entity is persisted.
     */
    public void setHost(Host host) {
        this.host = host;
    }

    public int getCpuCritical() {
        return cpuCritical;
    }

    public void setCpuCritical(int cpuCritical) {
        this.cpuCritical = cpuCritical;
    }

    public int getCpuWarning() {
        return cpuWarning;
    }

    public void setCpuWarning(int cpuWarning) {
        this.cpuWarning = cpuWarning;
    }

    public String getCpuAlarmYn() {
        return cpuAlarmYn;
    }

    public void setCpuAlarmYn(String cpuAlarmYn) {
        this.cpuAlarmYn = cpuAlarmYn;
    }

    public String getCpuAlarmLevel() {
        return cpuAlarmLevel;
    }

    public void setCpuAlarmLevel(String cpuAlarmLevel) {
        this.cpuAlarmLevel = cpuAlarmLevel;
    }

    public Double getCpuValue() {
        return cpuValue;
    }

    public void setCpuValue(Double cpuValue) {
        this.cpuValue = cpuValue;
    }

    public int getMemCritical() {
        return memCritical;
    }

    public void setMemCritical(int memCritical) {
        this.memCritical = memCritical;
    }

    public int getMemWarning() {
        return memWarning;
    }

    public void setMemWarning(int memWarning) {
        this.memWarning = memWarning;
    }

    public String getMemAlarmYn() {
        return memAlarmYn;
    }

    public void setMemAlarmYn(String memAlarmYn) {
        this.memAlarmYn = memAlarmYn;
    }

    public String getMemAlarmLevel() {
        return memAlarmLevel;
    }

    public void setMemAlarmLevel(String memAlarmLevel) {
        this.memAlarmLevel = memAlarmLevel;
    }

    public Double getMemValue() {
        return memValue;
    }

    public void setMemValue(Double memValue) {
        this.memValue = memValue;
    }

    public int getDiskCritical() {
        return diskCritical;
    }

    public void setDiskCritical(int diskCritical) {
        this.diskCritical = diskCritical;
    }

    public int getDiskWarning() {
        return diskWarning;
    }

    public void setDiskWarning(int diskWarning) {
        this.diskWarning = diskWarning;
    }

    public String getDiskAlarmYn() {
        return diskAlarmYn;
    }

    public void setDiskAlarmYn(String diskAlarmYn) {
        this.diskAlarmYn = diskAlarmYn;
    }

    public String getDiskAlarmLevel() {
        return diskAlarmLevel;
    }

    /**
     * Like the other level and value setters, this changes only the in-memory object; saving the
     * entity does not store it.
     */
    public void setDiskAlarmLevel(String diskAlarmLevel) {
        this.diskAlarmLevel = diskAlarmLevel;
    }

    public Double getDiskValue() {
        return diskValue;
    }

    public void setDiskValue(Double diskValue) {
        this.diskValue = diskValue;
    }
}
