/*
 * JPA entity that links one Host to one Engine and records the install path of that engine on that
 * host. The @Where clause adds delete_yn='N' to every load, so soft-deleted rows never come back
 * from queries or collections. In JSON, host and engine are written only as their ids under hostId
 * and engineId. The three @Transient fields are not stored; each getter derives its value from the
 * loaded association on first call and caches it in the field.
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
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Where;

/**
 * <pre>
 * com.cynotor.wasup.common.domain
 *
 * ===========================================================
 * Host And Engine Information Mapping Entity.
 * </pre>
 */
@Entity
@Where(clause="delete_yn='N'")
public class HostsEngines extends AuditBaseDomain {

    /**
     * The "native" generator leaves the choice of identity column or sequence to the configured
     * database dialect.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "hosts_engines_generator")
    @GenericGenerator(name = "hosts_engines_generator", strategy = "native")
    private Long id;

    /**
     * Mandatory and lazy; alwaysAsId makes Jackson write the Host's id value rather than the
     * nested object.
     */
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "host_id")
    @JsonProperty("hostId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    private Host host;

    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "engine_id")
    @JsonProperty("engineId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    private Engine engine;

    /**
     * Enforced as NOT NULL at the column level, so persisting without an install path fails in the
     * database.
     */
    @Column(nullable = false)
    private String installPath;

    /**
     * Not persisted and hidden from the Swagger model; filled from host on demand or set
     * explicitly.
     */
    @Transient
    @ApiModelProperty(hidden = true)
    private String hostName;

    @Transient
    @ApiModelProperty(hidden = true)
    private String ipAddress;

    @Transient
    @ApiModelProperty(hidden = true)
    private String engineType;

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

    public Engine getEngine() {
        return engine;
    }

    public void setEngine(Engine engine) {
        this.engine = engine;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    /**
     * Copies host.getName() only while the cached value is null, so a later change of host is not
     * reflected once a name has been read or set; returns null when neither a name nor a host is
     * present.
     */
    public String getHostName() {
        if (hostName == null && host != null) {
            hostName = host.getName();
        }
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * Any Throwable from host.getIpAddress() is swallowed and leaves the field null, so the next
     * call tries again.
     */
    public String getIpAddress() {
        if (ipAddress == null && host != null) {
            try {
                ipAddress = host.getIpAddress();

            } catch (Throwable e) {
                // ignore.
            }
        }
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Caches the engine type's enum constant name, for example "TOMCAT" for a constant of that
     * name; requires engine and its type to be non-null whenever no value was set beforehand.
     */
    public String getEngineType() {
        if (engineType == null) {
            engineType = engine.getType().name();
        }
        return engineType;
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }

    @Override
    public String toString() {
        // Prints only the ids of the associations and the cached fields, so it never triggers the
        // lazy derivation done by the getters; engineType is not included.
        return "HostsEngines{" +
                "id=" + id +
                ", hostId=" + (host == null ? null : host.getId()) +
                ", engineId=" + (engine == null ? null : engine.getId()) +
                ", installPath='" + installPath + '\'' +
                ", hostName='" + hostName + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                '}';
    }
}
