package com.cynotor.wasup.common.domain;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.GenericGenerator;

/**
 * A user of the manager. Member 1 is the admin. The password (a hash) is carried in request
 * bodies; controllers clear it before replying.
 */
@Entity
public class Member extends BaseDomain {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "member_generator")
    @GenericGenerator(name = "member_generator", strategy = "native")
    @ApiModelProperty(hidden = true)
    private Long id;

    @Column(nullable = false, unique = true)
    @ApiModelProperty(position = 1)
    private String userId;

    @Column(nullable = true)
    @ApiModelProperty(position = 2)
    private String password;

    @Column(nullable = true)
    @ApiModelProperty(position = 3)
    private String displayName;

    @Column(nullable = false, length = 1)
    @ColumnDefault("'N'")
    @ApiModelProperty(hidden = true)
    private String blockYn = "N";

    @Column(nullable = false)
    @ColumnDefault("0")
    @ApiModelProperty(hidden = true)
    private Long failLimitCount = 0L;

    /**
     * Inverse side; each row carries its member, role and domain as ids, so the list is written
     * out in full.
     */
    @OneToMany(mappedBy = "member", fetch = FetchType.LAZY)
    @ApiModelProperty(hidden = true)
    private List<MembersRolesDomains> membersRolesDomains;

    public Member() {
    }

    public Member(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getBlockYn() {
        return blockYn;
    }

    public void setBlockYn(String blockYn) {
        this.blockYn = blockYn;
    }

    public Long getFailLimitCount() {
        return failLimitCount;
    }

    public void setFailLimitCount(Long failLimitCount) {
        this.failLimitCount = failLimitCount;
    }

    public List<MembersRolesDomains> getMembersRolesDomains() {
        return membersRolesDomains;
    }

    public void setMembersRolesDomains(List<MembersRolesDomains> membersRolesDomains) {
        this.membersRolesDomains = membersRolesDomains;
    }

    @Override
    public String toString() {
        return "Member{" +
                "id=" + id +
                ", userId='" + userId + '\'' +
                ", displayName='" + displayName + '\'' +
                ", blockYn='" + blockYn + '\'' +
                ", failLimitCount=" + failLimitCount +
                '}';
    }
}
