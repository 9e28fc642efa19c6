package com.cynotor.wasup.common.domain;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.swagger.annotations.ApiModelProperty;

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
 * A session server ("dolly") node: hotrod for the application servers, jgroups between the nodes.
 */
@Entity
@Where(clause = "delete_yn='N'")
public class SessionServer extends AuditBaseDomain {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "session_server_generator")
    @GenericGenerator(name = "session_server_generator", strategy = "native")
    @ApiModelProperty(hidden = true)
    private Long id;

    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "host_id")
    @JsonProperty("hostId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private Host host;

    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "engine_id")
    @JsonProperty("engineId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private Engine engine;

    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "cluster_id")
    @JsonProperty("clusterId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private Cluster cluster;

    @OneToMany(mappedBy = "sessionServer", fetch = FetchType.LAZY)
    @JsonProperty("configFileId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    private List<ConfigFile> configFiles;

    @Column(nullable = false)
    @ApiModelProperty(position = 1)
    private String name;

    @Column(nullable = true)
    @ApiModelProperty(position = 2)
    private String description;

    @Column(nullable = false)
    @ApiModelProperty(position = 3)
    private String installPath;

    @Column(nullable = false)
    @ApiModelProperty(position = 4)
    private String javaHome;

    @Column(nullable = true)
    @ApiModelProperty(position = 5)
    private String jvmOptions;

    @Column(nullable = false)
    @ApiModelProperty(position = 6)
    private int hotrodPort;

    @Column(nullable = false)
    @ApiModelProperty(position = 7)
    private int jgroupsPort;

    @Column(nullable = false)
    @ApiModelProperty(position = 8)
    private int rmiPort;

    /**
     * Not stored: the jgroups members of the cluster, filled in before an install.
     */
    @Transient
    @ApiModelProperty(hidden = true)
    private String jgroupsServerList;

    @Transient
    @ApiModelProperty(hidden = true)
    private String engineName;

    @Transient
    @ApiModelProperty(hidden = true)
    private String engineVersion;

    @Transient
    @ApiModelProperty(hidden = true)
    private String clusterName;

    @Transient
    @ApiModelProperty(hidden = true)
    private String ipAddress;

    public SessionServer() {
    }

    public SessionServer(Long id) {
        this.id = id;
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

    public Engine getEngine() {
        return engine;
    }

    public void setEngine(Engine engine) {
        this.engine = engine;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    public List<ConfigFile> getConfigFiles() {
        return configFiles;
    }

    public void setConfigFiles(List<ConfigFile> configFiles) {
        this.configFiles = configFiles;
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

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public String getJavaHome() {
        return javaHome;
    }

    public void setJavaHome(String javaHome) {
        this.javaHome = javaHome;
    }

    public String getJvmOptions() {
        return jvmOptions;
    }

    public void setJvmOptions(String jvmOptions) {
        this.jvmOptions = jvmOptions;
    }

    public int getHotrodPort() {
        return hotrodPort;
    }

    public void setHotrodPort(int hotrodPort) {
        this.hotrodPort = hotrodPort;
    }

    public int getJgroupsPort() {
        return jgroupsPort;
    }

    public void setJgroupsPort(int jgroupsPort) {
        this.jgroupsPort = jgroupsPort;
    }

    public int getRmiPort() {
        return rmiPort;
    }

    public void setRmiPort(int rmiPort) {
        this.rmiPort = rmiPort;
    }

    public String getJgroupsServerList() {
        return jgroupsServerList;
    }

    public void setJgroupsServerList(String jgroupsServerList) {
        this.jgroupsServerList = jgroupsServerList;
    }

    public String getEngineName() {
        return engineName;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    public String getEngineVersion() {
        return engineVersion;
    }

    public void setEngineVersion(String engineVersion) {
        this.engineVersion = engineVersion;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public String toString() {
        return "SessionServer{" +
                "id=" + id +
                ", hostId=" + (host == null ? null : host.getId()) +
                ", engineId=" + (engine == null ? null : engine.getId()) +
                ", clusterId=" + (cluster == null ? null : cluster.getId()) +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", installPath='" + installPath + '\'' +
                ", javaHome='" + javaHome + '\'' +
                ", jvmOptions='" + jvmOptions + '\'' +
                ", hotrodPort=" + hotrodPort +
                ", jgroupsPort=" + jgroupsPort +
                ", rmiPort=" + rmiPort +
                ", jgroupsServerList='" + jgroupsServerList + '\'' +
                '}';
    }
}
