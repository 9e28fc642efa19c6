/*
 * Stores the heap alarm settings for one web application server: a critical and a warning
 * threshold and an on/off flag. It owns the one-to-one link through the web_app_server_id foreign
 * key, which WebAppServer.alarm mirrors. The defaults are 90 critical, 70 warning and disabled,
 * set both on new objects and in the DDL. heapAlarmLevel and heapValue are transient, carrying a
 * computed level and a measured value that are never stored.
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

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.GenericGenerator;

@Entity
public class WebAppServerAlarm extends BaseDomain {

    /*****************************************
     * Fields
     *****************************************/
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "was_alarm_generator")
    @GenericGenerator(name = "was_alarm_generator", strategy = "native")
    @ApiModelProperty(hidden = true)
    private Long id;

    /**
     * The owning side, so this reference alone decides the stored foreign key. It is required and
     * must be set before persisting; JSON shows it as "webAppServerId" with only the server's id.
     */
    @OneToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "web_app_server_id", nullable = false)
    @JsonProperty("webAppServerId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    private WebAppServer webAppServer;

    /**
     * The Java initial value and the column default agree at 90, so new objects and rows inserted
     * without a value get the same threshold. Nothing here enforces heapWarning below
     * heapCritical.
     */
    @Column(nullable = false)
    @ColumnDefault("90")
    private int heapCritical = 90;

    @Column(nullable = false)
    @ColumnDefault("70")
    private int heapWarning = 70;

    /**
     * Defaults to "N", so heap alarms are off until a caller sets it.
     */
    @Column(nullable = false)
    @ColumnDefault("'N'")
    private String heapAlarmYn = "N";

    /**
     * Not stored; holds an alarm level worked out elsewhere for the current response.
     */
    @Transient
    private String heapAlarmLevel;

    /**
     * Nullable Double, so null means no measurement has been supplied.
     */
    @Transient
    private Double heapValue;

    /*****************************************
     * Public methods
     *****************************************/

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public WebAppServer getWebAppServer() {
        return webAppServer;
    }

    public void setWebAppServer(WebAppServer webAppServer) {
        this.webAppServer = webAppServer;
    }

    public int getHeapCritical() {
        return heapCritical;
    }

    public void setHeapCritical(int heapCritical) {
        this.heapCritical = heapCritical;
    }

    public int getHeapWarning() {
        return heapWarning;
    }

    public void setHeapWarning(int heapWarning) {
        this.heapWarning = heapWarning;
    }

    public String getHeapAlarmYn() {
        return heapAlarmYn;
    }

    public void setHeapAlarmYn(String heapAlarmYn) {
        this.heapAlarmYn = heapAlarmYn;
    }

    public String getHeapAlarmLevel() {
        return heapAlarmLevel;
    }

    public void setHeapAlarmLevel(String heapAlarmLevel) {
        this.heapAlarmLevel = heapAlarmLevel;
    }

    public Double getHeapValue() {
        return heapValue;
    }

    public void setHeapValue(Double heapValue) {
        this.heapValue = heapValue;
    }

}
