package com.cynotor.wasup.common.domain;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.JsonProperty;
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
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Where;

/**
 * A domain groups servers inside a cluster; members get their roles per domain. Domain 1 is the
 * default.
 */
@Entity
@Where(clause = "delete_yn='N'")
public class Domain extends AuditBaseDomain {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "domain_generator")
    @GenericGenerator(name = "domain_generator", strategy = "native")
    @ApiModelProperty(hidden = true)
    private Long id;

    @Column(nullable = false)
    @ApiModelProperty(position = 1)
    private String name;

    @Column(nullable = true)
    @ApiModelProperty(position = 2)
    private String description;

    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "cluster_id")
    @JsonProperty("clusterId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private Cluster cluster;

    @Transient
    @ApiModelProperty(hidden = true)
    private String clusterName;

    @OneToMany(mappedBy = "domain", fetch = FetchType.LAZY)
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private List<WebAppServer> webAppServer;

    @OneToMany(mappedBy = "domain", fetch = FetchType.LAZY)
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private List<WebServer> webServer;

    @OneToMany(mappedBy = "domain", fetch = FetchType.LAZY)
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private List<MembersRolesDomains> membersRolesDomains;

    public Domain() {
    }

    public Domain(Long id) {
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

    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public List<WebAppServer> getWebAppServer() {
        return webAppServer;
    }

    public void setWebAppServer(List<WebAppServer> webAppServer) {
        this.webAppServer = webAppServer;
    }

    public List<WebServer> getWebServer() {
        return webServer;
    }

    public void setWebServer(List<WebServer> webServer) {
        this.webServer = webServer;
    }

    public List<MembersRolesDomains> getMembersRolesDomains() {
        return membersRolesDomains;
    }

    public void setMembersRolesDomains(List<MembersRolesDomains> membersRolesDomains) {
        this.membersRolesDomains = membersRolesDomains;
    }

    @Override
    public String toString() {
        List<Long> webAppServerIds = new ArrayList<>();
        if (webAppServer != null) {
            for (WebAppServer o : webAppServer) {
                webAppServerIds.add(o.getId());
            }
        }
        List<Long> webServerIds = new ArrayList<>();
        if (webServer != null) {
            for (WebServer o : webServer) {
                webServerIds.add(o.getId());
            }
        }

        return "Domain{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", clusterId=" + (cluster == null ? null : cluster.getId()) +
                ", webAppServer=" + webAppServerIds +
                ", webServer=" + webServerIds +
                '}';
    }
}
