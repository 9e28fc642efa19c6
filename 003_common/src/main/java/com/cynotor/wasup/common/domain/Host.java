package com.cynotor.wasup.common.domain;

import com.cynotor.wasup.common.model.JvmMonitoringTarget;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Where;

/**
 * A managed host, on which the agent runs. Soft-deleted rows are hidden by the delete_yn filter.
 */
@Entity
@Where(clause = "delete_yn='N'")
public class Host extends AuditBaseDomain {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "host_generator")
    @GenericGenerator(name = "host_generator", strategy = "native")
    @ApiModelProperty(hidden = true)
    private Long id;

    @Column(nullable = false)
    @ApiModelProperty(position = 1)
    private String name;

    @Column(nullable = false)
    @ApiModelProperty(position = 2)
    private String ipAddress;

    @Column(nullable = false)
    @ApiModelProperty(position = 3)
    private int port;

    @Column(nullable = true)
    @ApiModelProperty(position = 4)
    private String username;

    /**
     * Stored encrypted (GeneralCipherUtil).
     */
    @Column(nullable = true)
    @ApiModelProperty(position = 5)
    private String password;

    @Column(nullable = true, length = 1)
    @ColumnDefault("'N'")
    @ApiModelProperty(position = 6)
    private String sudoerYn = "N";

    @Column(nullable = true)
    @ApiModelProperty(position = 7)
    private String agentInstallPath;

    @Column(nullable = true)
    @ApiModelProperty(position = 8)
    private String description;

    @Column(nullable = true, length = 1)
    @ColumnDefault("'Y'")
    @ApiModelProperty(position = 9)
    private String monitoringYn = "Y";

    @Column(nullable = true)
    @ApiModelProperty(hidden = true)
    private Long originHostId;

    /**
     * Inverse sides with cascade ALL; HostAlarm.host and HostDetail.host own the links, so both
     * must point back here before the host is saved.
     */
    @OneToOne(mappedBy = "host", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @ApiModelProperty(hidden = true)
    private HostAlarm alarm;

    @OneToOne(mappedBy = "host", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @ApiModelProperty(hidden = true)
    private HostDetail detail;

    /**
     * Optional: the Scouter server this host's host agent reports to.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "scouter_server_id")
    @JsonProperty("scouterServerId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private ScouterServer scouterServer;

    @OneToMany(mappedBy = "host", fetch = FetchType.LAZY)
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private List<HostsEngines> hostsEngines;

    @OneToMany(mappedBy = "host", fetch = FetchType.LAZY)
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private List<WebAppServer> webAppServers;

    @OneToMany(mappedBy = "host", fetch = FetchType.LAZY)
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private List<WebServer> webServers;

    @OneToMany(mappedBy = "host", fetch = FetchType.LAZY)
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private List<SessionServer> sessionServers;

    @OneToMany(mappedBy = "host", fetch = FetchType.LAZY)
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private List<AtlassianServer> atlassianServers;

    /**
     * Not stored: the Scouter host agent settings handed to the agent at /app/init.
     */
    @Transient
    @ApiModelProperty(hidden = true)
    private String scouterServerStr;

    @Transient
    @ApiModelProperty(hidden = true)
    private List<JvmMonitoringTarget> jvmMonitoringTargetList;

    public Host() {
    }

    public Host(Long id) {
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

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSudoerYn() {
        return sudoerYn;
    }

    public void setSudoerYn(String sudoerYn) {
        this.sudoerYn = sudoerYn;
    }

    public String getAgentInstallPath() {
        return agentInstallPath;
    }

    public void setAgentInstallPath(String agentInstallPath) {
        this.agentInstallPath = agentInstallPath;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMonitoringYn() {
        return monitoringYn;
    }

    public void setMonitoringYn(String monitoringYn) {
        this.monitoringYn = monitoringYn;
    }

    public Long getOriginHostId() {
        return originHostId;
    }

    public void setOriginHostId(Long originHostId) {
        this.originHostId = originHostId;
    }

    public HostAlarm getAlarm() {
        return alarm;
    }

    public void setAlarm(HostAlarm alarm) {
        this.alarm = alarm;
    }

    public HostDetail getDetail() {
        return detail;
    }

    public void setDetail(HostDetail detail) {
        this.detail = detail;
    }

    public ScouterServer getScouterServer() {
        return scouterServer;
    }

    public void setScouterServer(ScouterServer scouterServer) {
        this.scouterServer = scouterServer;
    }

    public void setHostsEngines(List<HostsEngines> hostsEngines) {
        this.hostsEngines = hostsEngines;
    }

    public void setWebAppServers(List<WebAppServer> webAppServers) {
        this.webAppServers = webAppServers;
    }

    public void setWebServers(List<WebServer> webServers) {
        this.webServers = webServers;
    }

    public void setSessionServers(List<SessionServer> sessionServers) {
        this.sessionServers = sessionServers;
    }

    public void setAtlassianServers(List<AtlassianServer> atlassianServers) {
        this.atlassianServers = atlassianServers;
    }

    public String getScouterServerStr() {
        return scouterServerStr;
    }

    public void setScouterServerStr(String scouterServerStr) {
        this.scouterServerStr = scouterServerStr;
    }

    public List<JvmMonitoringTarget> getJvmMonitoringTargetList() {
        return jvmMonitoringTargetList;
    }

    public void setJvmMonitoringTargetList(List<JvmMonitoringTarget> jvmMonitoringTargetList) {
        this.jvmMonitoringTargetList = jvmMonitoringTargetList;
    }

    /**
     * The list getters never return null, so callers can take size() directly.
     */
    public List<HostsEngines> getHostsEngines() {
        if (hostsEngines == null) {
            hostsEngines = new ArrayList<>();
        }
        return hostsEngines;
    }

    public List<WebAppServer> getWebAppServers() {
        if (webAppServers == null) {
            webAppServers = new ArrayList<>();
        }
        return webAppServers;
    }

    public List<WebServer> getWebServers() {
        if (webServers == null) {
            webServers = new ArrayList<>();
        }
        return webServers;
    }

    public List<SessionServer> getSessionServers() {
        if (sessionServers == null) {
            sessionServers = new ArrayList<>();
        }
        return sessionServers;
    }

    public List<AtlassianServer> getAtlassianServers() {
        if (atlassianServers == null) {
            atlassianServers = new ArrayList<>();
        }
        return atlassianServers;
    }

    @Override
    public String toString() {
        // Relations are printed as ids only; the password is left out.
        return "Host{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", port=" + port +
                ", username='" + username + '\'' +
                ", sudoerYn='" + sudoerYn + '\'' +
                ", agentInstallPath='" + agentInstallPath + '\'' +
                ", description='" + description + '\'' +
                ", monitoringYn='" + monitoringYn + '\'' +
                ", originHostId=" + originHostId +
                ", scouterServerId=" + (scouterServer == null ? null : scouterServer.getId()) +
                '}';
    }
}
