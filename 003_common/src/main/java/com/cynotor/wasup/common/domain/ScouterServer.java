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
 * A Scouter collector. Host and engine are set only when WASup installed it.
 */
@Entity
@Where(clause = "delete_yn='N'")
public class ScouterServer extends AuditBaseDomain {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "scouter_server_generator")
    @GenericGenerator(name = "scouter_server_generator", strategy = "native")
    @ApiModelProperty(hidden = true)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "host_id")
    @JsonProperty("hostId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private Host host;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "engine_id")
    @JsonProperty("engineId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private Engine engine;

    @OneToMany(mappedBy = "scouterServer", fetch = FetchType.LAZY)
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private List<Host> hostAgents;

    @OneToMany(mappedBy = "scouterServer", fetch = FetchType.LAZY)
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private List<WebAppServer> javaAgents;

    @OneToMany(mappedBy = "scouterServer", fetch = FetchType.LAZY)
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private List<AtlassianServer> atlassianServers;

    @OneToMany(mappedBy = "scouterServer", fetch = FetchType.LAZY)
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
    private String ipAddress;

    @Column(nullable = false)
    @ApiModelProperty(position = 4)
    private int tcpPort;

    @Column(nullable = false)
    @ApiModelProperty(position = 5)
    private int udpPort;

    @Column(nullable = true, length = 1)
    @ApiModelProperty(position = 6)
    private String paperEmbeddedYn;

    @Column(nullable = true)
    @ApiModelProperty(position = 7)
    private String paperUrl;

    /**
     * Not stored: the install path lives in the HostsEngines row of (host, engine).
     */
    @Transient
    @ApiModelProperty(position = 8)
    private String installPath;

    public ScouterServer() {
    }

    public ScouterServer(Long id) {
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

    public List<Host> getHostAgents() {
        return hostAgents;
    }

    public void setHostAgents(List<Host> hostAgents) {
        this.hostAgents = hostAgents;
    }

    public List<WebAppServer> getJavaAgents() {
        return javaAgents;
    }

    public void setJavaAgents(List<WebAppServer> javaAgents) {
        this.javaAgents = javaAgents;
    }

    public List<AtlassianServer> getAtlassianServers() {
        return atlassianServers;
    }

    public void setAtlassianServers(List<AtlassianServer> atlassianServers) {
        this.atlassianServers = atlassianServers;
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

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public void setTcpPort(int tcpPort) {
        this.tcpPort = tcpPort;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(int udpPort) {
        this.udpPort = udpPort;
    }

    public String getPaperEmbeddedYn() {
        return paperEmbeddedYn;
    }

    public void setPaperEmbeddedYn(String paperEmbeddedYn) {
        this.paperEmbeddedYn = paperEmbeddedYn;
    }

    public String getPaperUrl() {
        return paperUrl;
    }

    public void setPaperUrl(String paperUrl) {
        this.paperUrl = paperUrl;
    }

    /**
     * Falls back to the HostsEngines row of this server's host and engine, read through the lazy
     * host; a failure to load it leaves null.
     */
    public String getInstallPath() {
        if (installPath == null && host != null && engine != null) {
            try {
                for (HostsEngines he : host.getHostsEngines()) {
                    if (engine.getId().equals(he.getEngine().getId())) {
                        installPath = he.getInstallPath();
                        break;
                    }
                }
            } catch (Throwable ignore) {
            }
        }
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    @Override
    public String toString() {
        return "ScouterServer{" +
                "id=" + id +
                ", hostId=" + (host == null ? null : host.getId()) +
                ", engineId=" + (engine == null ? null : engine.getId()) +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", tcpPort=" + tcpPort +
                ", udpPort=" + udpPort +
                ", paperEmbeddedYn='" + paperEmbeddedYn + '\'' +
                ", paperUrl='" + paperUrl + '\'' +
                ", installPath='" + installPath + '\'' +
                '}';
    }
}
