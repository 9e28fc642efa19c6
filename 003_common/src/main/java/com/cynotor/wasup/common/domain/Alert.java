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
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;

/**
 * A threshold alarm raised for a host (cpu, memory, disk) or an application server (heap).
 * AlertCsv is its CSV copy. The field names are Projections.fields targets.
 */
@Entity
public class Alert extends BaseDomain {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "alert_generator")
    @GenericGenerator(name = "alert_generator", strategy = "native")
    @ApiModelProperty(hidden = true)
    private Long id;

    @ManyToOne(optional = true, fetch = FetchType.LAZY)
    @JoinColumn(name = "host_id")
    @JsonProperty("hostId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private Host host;

    @ManyToOne(optional = true, fetch = FetchType.LAZY)
    @JoinColumn(name = "web_app_server_id")
    @JsonProperty("webAppServerId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private WebAppServer webAppServer;

    /**
     * "Critical", "Warning" or "OK".
     */
    @Column(nullable = false)
    private String level;

    /**
     * "CPU", "Memory", "Disk" or "Heap".
     */
    @Column
    private String type;

    @Column
    private Integer threshold;

    @Column
    private Double value;

    @Column(nullable = true, length = 512)
    private String message;

    @Column(nullable = false)
    private Date monitorDate;

    @Transient
    private String hostName;

    @Transient
    private String webAppServerName;

    public Alert() {
    }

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

    public WebAppServer getWebAppServer() {
        return webAppServer;
    }

    public void setWebAppServer(WebAppServer webAppServer) {
        this.webAppServer = webAppServer;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getThreshold() {
        return threshold;
    }

    public void setThreshold(Integer threshold) {
        this.threshold = threshold;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getMonitorDate() {
        return monitorDate;
    }

    public void setMonitorDate(Date monitorDate) {
        this.monitorDate = monitorDate;
    }

    /**
     * Taken from the lazy host when it is set; a failure to load it keeps the stored value.
     */
    public String getHostName() {
        if (host != null) {
            try {
                this.hostName = host.getName();
            } catch (Throwable ignore) {
            }
        }
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getWebAppServerName() {
        if (webAppServer != null) {
            try {
                this.webAppServerName = webAppServer.getName();
            } catch (Throwable ignore) {
            }
        }
        return webAppServerName;
    }

    public void setWebAppServerName(String webAppServerName) {
        this.webAppServerName = webAppServerName;
    }

    @Override
    public String toString() {
        return "Alert{" +
                "id=" + id +
                ", hostId=" + (host == null ? null : host.getId()) +
                ", webAppServerId=" + (webAppServer == null ? null : webAppServer.getId()) +
                ", level='" + level + '\'' +
                ", type='" + type + '\'' +
                ", threshold=" + threshold +
                ", value=" + value +
                ", message='" + message + '\'' +
                ", monitorDate=" + monitorDate +
                '}';
    }
}
