package com.cynotor.wasup.common.domain;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.ColumnDefault;

/**
 * Audit columns shared by the soft-deleted entities. deleteYn starts as "N", so a new row is
 * visible through the delete_yn='N' filter even when no caller sets it.
 */
@MappedSuperclass
public class AuditBaseDomain extends BaseDomain {

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = true)
    @ApiModelProperty(hidden = true)
    private Date createDate;

    @Column(nullable = true)
    @ApiModelProperty(hidden = true)
    private Long createUser;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = true)
    @ApiModelProperty(hidden = true)
    private Date updateDate;

    @Column(nullable = true)
    @ApiModelProperty(hidden = true)
    private Long updateUser;

    @Column(length = 1, nullable = false)
    @ColumnDefault("'N'")
    @ApiModelProperty(hidden = true)
    private String deleteYn = "N";

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Long getCreateUser() {
        return createUser;
    }

    public void setCreateUser(Long createUser) {
        this.createUser = createUser;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public Long getUpdateUser() {
        return updateUser;
    }

    public void setUpdateUser(Long updateUser) {
        this.updateUser = updateUser;
    }

    public String getDeleteYn() {
        return deleteYn;
    }

    public void setDeleteYn(String deleteYn) {
        this.deleteYn = deleteYn;
    }
}
