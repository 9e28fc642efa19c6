package com.cynotor.wasup.common.domain;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.GenericGenerator;

/**
 * A member's role in one domain. The id accessors below set or read the links by id alone.
 */
@Entity
public class MembersRolesDomains extends BaseDomain {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "members_roles_domains_generator")
    @GenericGenerator(name = "members_roles_domains_generator", strategy = "native")
    @ApiModelProperty(hidden = true)
    private Long id;

    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "member_id")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private Member member;

    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "role_id")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private Role role;

    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "domain_id")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private Domain domain;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public Domain getDomain() {
        return domain;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public Long getMemberId() {
        return member == null ? null : member.getId();
    }

    public void setMemberId(Long memberId) {
        this.member = new Member(memberId);
    }

    public void setRoleId(long roleId) {
        this.role = new Role(roleId);
    }

    public void setDomainId(long domainId) {
        this.domain = new Domain(domainId);
    }

    @Override
    public String toString() {
        return "MembersRolesDomains{" +
                "id=" + id +
                ", memberId=" + (member == null ? null : member.getId()) +
                ", roleId=" + (role == null ? null : role.getId()) +
                ", domainId=" + (domain == null ? null : domain.getId()) +
                '}';
    }
}
