/*
 * Maps a wizard record to a database row, and queries only return rows whose delete_yn column is
 * 'N'. The was, ws and ss lists of Long ids are each stored in one column through
 * LongToStringConverter. The datasources and applications maps, each from a Long key to a list of
 * Long, are stored through JsonToObjectConverter. Getters for the three lists create an empty list
 * on first read, while the maps and the transient autoscaled flag have no such default.
 */
package com.cynotor.wasup.common.domain;

import com.cynotor.wasup.common.domain.converter.JsonToObjectConverter;
import com.cynotor.wasup.common.domain.converter.LongToStringConverter;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Where;

@Entity
@Where(clause = "delete_yn='N'")
public class Wizard extends AuditBaseDomain {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "wizard_generator")
    @GenericGenerator(name = "wizard_generator", strategy = "native")
    @ApiModelProperty(hidden = true)
    private Long id;

    @Column(nullable = false)
    @ApiModelProperty(position = 1)
    private Long domainId;

    /**
     * This column is not null, while the ws and ss columns may be null.
     */
    @Column(nullable = false)
    @Convert(converter = LongToStringConverter.class)
    @ApiModelProperty(position = 2)
    private List<Long> was;

    @Column(nullable = true)
    @Convert(converter = LongToStringConverter.class)
    @ApiModelProperty(position = 3)
    private List<Long> ws;

    @Column(nullable = true)
    @Convert(converter = LongToStringConverter.class)
    @ApiModelProperty(position = 4)
    private List<Long> ss;

    /**
     * The whole map, with a list of Long per key, is one column value; the getter returns null
     * when unset, unlike the list getters.
     */
    @Column(nullable = true)
    @Convert(converter = JsonToObjectConverter.class)
    @ApiModelProperty(position = 5)
    private HashMap<Long, List<Long>> datasources;

    @Column(nullable = true)
    @Convert(converter = JsonToObjectConverter.class)
    @ApiModelProperty(position = 6)
    private HashMap<Long, List<Long>> applications;

    /**
     * The 'N' default belongs to the generated column definition; the Java field starts null and
     * is written as it is set.
     */
    @Column(nullable = true, length = 1)
    @ColumnDefault("'N'")
    @ApiModelProperty(position = 7)
    private String restartYn;

    @ApiModelProperty(position = 8, hidden = true)
    private String processUUID;

    /**
     * Not stored; the accessors are getAutoscaled and setAutoscaled, so bean tools see the
     * property as autoscaled.
     */
    @Transient
    @ApiModelProperty(hidden = true)
    private boolean isAutoscaled;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDomainId() {
        return domainId;
    }

    public void setDomainId(Long domain) {
        this.domainId = domain;
    }

    /**
     * Creates and keeps an empty list on first read, so the result is never null and can be added
     * to in place; getWs and getSs work the same way.
     */
    public List<Long> getWas() {
        if (was == null) {
            was = new ArrayList<>();
        }
        return was;
    }

    public void setWas(List<Long> was) {
        this.was = was;
    }

    public List<Long> getWs() {
        if (ws == null) {
            ws = new ArrayList<>();
        }
        return ws;
    }

    public void setWs(List<Long> ws) {
        this.ws = ws;
    }

    public List<Long> getSs() {
        if (ss == null) {
            ss = new ArrayList<>();
        }
        return ss;
    }

    public void setSs(List<Long> ss) {
        this.ss = ss;
    }

    public HashMap<Long, List<Long>> getDatasources() {
        return datasources;
    }

    public void setDatasources(HashMap<Long, List<Long>> datasources) {
        this.datasources = datasources;
    }

    public HashMap<Long, List<Long>> getApplications() {
        return applications;
    }

    public void setApplications(HashMap<Long, List<Long>> applications) {
        this.applications = applications;
    }

    public String getRestartYn() {
        return restartYn;
    }

    public void setRestartYn(String restartYn) {
        this.restartYn = restartYn;
    }

    public String getProcessUUID() {
        return processUUID;
    }

    public void setProcessUUID(String processUUID) {
        this.processUUID = processUUID;
    }

    public boolean getAutoscaled() {
        return isAutoscaled;
    }

    public void setAutoscaled(boolean autoscaled) {
        isAutoscaled = autoscaled;
    }
}
