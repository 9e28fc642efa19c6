/*
 * Alert row shaped for CSV export and import: each column is bound both by position and by header
 * name, and JPA mappings tie the row to a host and an application server. The two name fields are
 * transient. Their getters copy the name from the linked object when one is set; otherwise they
 * return whatever was set directly, such as a value read from CSV. By position the columns run ID,
 * Host Name, Application Server Name, Message, Threshold, Level, Type, Value, Time.
 */
package com.cynotor.wasup.common.model;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.opencsv.bean.CsvBindByName;
import com.opencsv.bean.CsvBindByPosition;
import com.cynotor.wasup.common.domain.BaseDomain;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.WebAppServer;

import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;

public class AlertCsv extends BaseDomain {

    /**
     * Database id from the native generator; it is hidden from the API docs and written as the
     * first CSV column.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "alert_generator")
    @GenericGenerator(name = "alert_generator", strategy = "native")
    @CsvBindByPosition(position = 0)
    @CsvBindByName(column = "ID")
    @ApiModelProperty(hidden = true)
    private Long id;

    /**
     * Optional, lazily loaded host link, written to JSON only as its id under hostId; it may be
     * null.
     */
    @ManyToOne(optional = true, fetch = FetchType.LAZY)
    @JoinColumn(name = "host_id")
    @JsonProperty("hostId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private Host host;

    /**
     * Like host: optional, lazy and written to JSON only as its id under webAppServerId, but still
     * listed in the API docs.
     */
    @ManyToOne(optional = true, fetch = FetchType.LAZY)
    @JoinColumn(name = "web_app_server_id")
    @JsonProperty("webAppServerId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    private WebAppServer webAppServer;

    @Column(nullable = false)
    @CsvBindByPosition(position = 5)
    @CsvBindByName(column = "Level")
    private String level;

    @Column
    @CsvBindByPosition(position = 6)
    @CsvBindByName(column = "Type")
    private String type;

    @Column
    @CsvBindByPosition(position = 4)
    @CsvBindByName(column = "Threshold")
    private Integer threshold;

    @Column
    @CsvBindByPosition(position = 7)
    @CsvBindByName(column = "Value")
    private Double value;

    @Column(nullable = true, length = 512)
    @CsvBindByPosition(position = 3)
    @CsvBindByName(column = "Message")
    private String message;

    /**
     * The monitoring time is kept as text, not as a date type, and the column must not be null.
     */
    @Column(nullable = false)
    @CsvBindByPosition(position = 8)
    @CsvBindByName(column = "Time")
    private String monitorDate;

    /**
     * Not persisted; it is filled by getHostName from host, or by setHostName when read from CSV.
     */
    @Transient
    @CsvBindByPosition(position = 1)
    @CsvBindByName(column = "Host Name")
    private String hostName;

    @Transient
    @CsvBindByPosition(position = 2)
    @CsvBindByName(column = "Application Server Name")
    private String webAppServerName;

    public AlertCsv() {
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

    public String getMonitorDate() {
        return monitorDate;
    }

    public void setMonitorDate(String monitorDate) {
        this.monitorDate = monitorDate;
    }

    public String getHostName() {
        // A linked host wins over a directly set name. The lookup overwrites the field, so the
        // host's name stays even after this call. With lazy fetching, reading the name initialises
        // the host proxy, which needs an open session.
        if (host != null) {
            this.hostName = host.getName();
        }

        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getWebAppServerName() {
        // Same rule as getHostName: a linked server's name replaces the stored one whenever a
        // server is set.
        if (webAppServer != null) {
            this.webAppServerName = webAppServer.getName();
        }

        return webAppServerName;
    }

    public void setWebAppServerName(String webAppServerName) {
        this.webAppServerName = webAppServerName;
    }
}
