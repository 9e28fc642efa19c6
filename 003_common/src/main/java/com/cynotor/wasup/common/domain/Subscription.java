/*
 * Stores a subscription record with its type, expiry date, licensed core count, key string and
 * registration date. A new instance defaults to type "Trial" with 16 cores, and the three-argument
 * constructor replaces those defaults. currentCores and status are transient, so they are only
 * filled and read in memory and are never stored. The entity has no soft-delete filter, so every
 * row is loaded.
 */
package com.cynotor.wasup.common.domain;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;

@Entity
public class Subscription extends BaseDomain {

    /*****************************************
     * Fields
     *****************************************/
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "subscription_generator")
    @GenericGenerator(name = "subscription_generator", strategy = "native")
    @ApiModelProperty(hidden = true)
    private Long id;

    /**
     * The "Trial" default applies to objects built with the no-arg constructor; when JPA loads a
     * row it uses that constructor and then overwrites the field with the stored value.
     */
    @Column(nullable = false)
    @ApiModelProperty(hidden = true)
    private String type = "Trial";

    /**
     * Required, and neither constructor sets it, so it must be assigned before persisting.
     */
    @Column(nullable = false)
    @ApiModelProperty(hidden = true)
    private Date expireDate;

    /**
     * Defaults to 16 cores; the column is not nullable, so setting null fails at insert.
     */
    @Column(nullable = false)
    @ApiModelProperty(hidden = true)
    private Integer cores = 16;

    /**
     * Up to 1024 characters and the only field without hidden = true, so it is the one shown in
     * the API model.
     */
    @Column(nullable = false, length = 1024)
    private String subscriptionKey;

    /**
     * Required, and no constructor fills it, so callers must set it before saving.
     */
    @Column(nullable = false)
    @ApiModelProperty(hidden = true)
    private Date registerDate;


    // Transient Fields.
    @Transient
    @ApiModelProperty(hidden = true)
    private Integer currentCores;

    /**
     * Not persisted; it carries a status computed elsewhere for the current response.
     */
    @Transient
    @ApiModelProperty(hidden = true)
    private String status;

    /*****************************************
     * Public methods
     *****************************************/
    public Subscription() {
    }

    /**
     * Passing null for type or cores replaces the non-null defaults and would break the not-null
     * columns when saved.
     */
    public Subscription(String type, Date expireDate, Integer cores) {
        this.type = type;
        this.expireDate = expireDate;
        this.cores = cores;
    }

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

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public Integer getCores() {
        return cores;
    }

    public void setCores(Integer cores) {
        this.cores = cores;
    }

    public String getSubscriptionKey() {
        return subscriptionKey;
    }

    public void setSubscriptionKey(String subscriptionKey) {
        this.subscriptionKey = subscriptionKey;
    }

    public Date getRegisterDate() {
        return registerDate;
    }

    public void setRegisterDate(Date registerDate) {
        this.registerDate = registerDate;
    }

    public Integer getCurrentCores() {
        return currentCores;
    }

    public void setCurrentCores(Integer currentCores) {
        this.currentCores = currentCores;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
