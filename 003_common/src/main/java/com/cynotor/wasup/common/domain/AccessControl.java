package com.cynotor.wasup.common.domain;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Where;

/**
 * An allow/deny rule applied to web servers. type is "IP" or a domain rule; position tells which
 * of allow and deny comes first.
 */
@Entity
@Where(clause = "delete_yn='N'")
public class AccessControl extends AuditBaseDomain {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "access_control_generator")
    @GenericGenerator(name = "access_control_generator", strategy = "native")
    @ApiModelProperty(hidden = true)
    private Long id;

    @Column(nullable = false)
    @ApiModelProperty(position = 1)
    private String name;

    @Column(nullable = true)
    @ApiModelProperty(position = 2)
    private String description;

    @Column(nullable = false)
    @ApiModelProperty(position = 3)
    private String type;

    @Column(nullable = true)
    @ApiModelProperty(position = 4)
    private String allow;

    @Column(nullable = true)
    @ApiModelProperty(position = 5)
    private String deny;

    @Column(nullable = true)
    @ApiModelProperty(position = 6)
    private String position;

    @ManyToMany(mappedBy = "accessControls", fetch = FetchType.LAZY)
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private List<WebServer> webServers;

    public AccessControl() {
    }

    public AccessControl(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAllow() {
        return allow;
    }

    public void setAllow(String allow) {
        this.allow = allow;
    }

    public String getDeny() {
        return deny;
    }

    public void setDeny(String deny) {
        this.deny = deny;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public List<WebServer> getWebServers() {
        return webServers;
    }

    public void setWebServers(List<WebServer> webServers) {
        this.webServers = webServers;
    }

    @Override
    public String toString() {
        List<Long> webServersIds = new ArrayList<>();
        if (webServers != null) {
            for (WebServer o : webServers) {
                webServersIds.add(o.getId());
            }
        }

        return "AccessControl{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", type='" + type + '\'' +
                ", allow='" + allow + '\'' +
                ", deny='" + deny + '\'' +
                ", position='" + position + '\'' +
                ", webServers=" + webServersIds +
                '}';
    }
}
