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
import javax.persistence.OneToMany;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Where;

/**
 * A group of domains sharing session servers. Cluster 1 is the default.
 */
@Entity
@Where(clause = "delete_yn='N'")
public class Cluster extends AuditBaseDomain {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "cluster_generator")
    @GenericGenerator(name = "cluster_generator", strategy = "native")
    @ApiModelProperty(hidden = true)
    private Long id;

    @Column(nullable = false)
    @ApiModelProperty(position = 1)
    private String name;

    @Column(nullable = true)
    @ApiModelProperty(position = 2)
    private String description;

    @OneToMany(mappedBy = "cluster", fetch = FetchType.LAZY)
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private List<Domain> domain;

    @OneToMany(mappedBy = "cluster", fetch = FetchType.LAZY)
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private List<SessionServer> sessionServers;

    public Cluster() {
    }

    public Cluster(Long id) {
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

    public List<Domain> getDomain() {
        return domain;
    }

    public void setDomain(List<Domain> domain) {
        this.domain = domain;
    }

    public List<SessionServer> getSessionServers() {
        return sessionServers;
    }

    public void setSessionServers(List<SessionServer> sessionServers) {
        this.sessionServers = sessionServers;
    }

    @Override
    public String toString() {
        List<Long> domainIds = new ArrayList<>();
        if (domain != null) {
            for (Domain o : domain) {
                domainIds.add(o.getId());
            }
        }
        List<Long> sessionServersIds = new ArrayList<>();
        if (sessionServers != null) {
            for (SessionServer o : sessionServers) {
                sessionServersIds.add(o.getId());
            }
        }

        return "Cluster{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", domain=" + domainIds +
                ", sessionServers=" + sessionServersIds +
                '}';
    }
}
