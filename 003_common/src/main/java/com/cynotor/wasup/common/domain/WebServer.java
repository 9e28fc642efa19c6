/*
 * Maps a web server record to a database row through JPA, and queries only return rows whose
 * delete_yn column is 'N'. Its host, domain, engine, web app server, config file and access
 * control links load lazily, and JSON writes them as ids only. The transient host name, IP
 * address, engine name and domain name are filled from the linked host, engine or domain on first
 * read and then kept, so read them while those links can still load. toString prints linked
 * entities by id.
 */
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
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Where;

@Entity
@Where(clause = "delete_yn='N'")
public class WebServer extends AuditBaseDomain {
    /**
     * Generated by the database's native identifier strategy, so it stays null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "ws_generator")
    @GenericGenerator(name = "ws_generator", strategy = "native")
    @ApiModelProperty(hidden = true)
    private Long id;

    /**
     * The link is required and read from the host_id column; with alwaysAsId the JSON holds only
     * the host's id under the name hostId, for example "hostId": 7, instead of a nested host
     * object.
     */
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "host_id")
    @JsonProperty(value = "hostId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private Host host;

    /**
     * Not stored; getHostName fills it from host and then keeps it.
     */
    @Transient
    @ApiModelProperty(hidden = true)
    private String hostName;

    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "domain_id")
    @JsonProperty(value = "domainId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private Domain domain;

    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "engine_id")
    @JsonProperty(value = "engineId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private Engine engine;

    /**
     * Each join table row pairs a web_server_id with a web_app_server_id; in JSON the list appears
     * as ids only, such as [4, 9].
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "web_servers_web_app_servers",
        joinColumns = @JoinColumn(name = "web_server_id", referencedColumnName = "id"),
        inverseJoinColumns = @JoinColumn(name = "web_app_server_id", referencedColumnName = "id")
    )
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private List<WebAppServer> webAppServers;

    /**
     * The webServer field of ConfigFile owns this link, so this side writes no link data; in JSON
     * the list is written as ids under the name configFileId.
     */
    @OneToMany(mappedBy = "webServer", fetch = FetchType.LAZY)
    @JsonProperty(value = "configFileId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    private List<ConfigFile> configFiles;

    /**
     * Works like webAppServers, but the join table is web_servers_access_controls with an
     * access_control_id column.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "web_servers_access_controls",
            joinColumns = @JoinColumn(name = "web_server_id", referencedColumnName = "id"),
            inverseJoinColumns = @JoinColumn(name = "access_control_id", referencedColumnName = "id")
    )
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private List<AccessControl> accessControls;

    /**
     * Not stored; getEngineName fills it from engine on first read unless setEngineName has
     * already set it.
     */
    @Transient
    @ApiModelProperty(hidden = true)
    private String engineName;

    /**
     * Not stored and never derived from engine here; it holds only what setEngineVersion puts in.
     */
    @Transient
    @ApiModelProperty(hidden = true)
    private String engineVersion;

    /**
     * The Swagger positions order the documented fields as name, httpPort, description,
     * installPath, documentRoot, sslPort, which is not the field order here.
     */
    @Column(nullable = false)
    @ApiModelProperty(position = 1)
    private String name;

    @Column(nullable = true)
    @ApiModelProperty(position = 3)
    private String description;

    /**
     * A primitive int, so an unset port is 0 rather than null and the not-null column always gets
     * a value.
     */
    @Column(nullable = false)
    @ApiModelProperty(position = 2)
    private int httpPort;

    @Column(nullable = false)
    @ApiModelProperty(position = 4)
    private String installPath;

    @Column(nullable = false)
    @ApiModelProperty(position = 5)
    private String documentRoot;

    @Column(nullable = false)
    @ApiModelProperty(position = 6)
    private int sslPort;

    /**
     * No nullable flag is given, so the column takes the JPA default and may be null; no Swagger
     * position is set for it.
     */
    @Column
    private String patterns;

    /**
     * Not stored; getIpAddress copies it from host on first read.
     */
    @Transient
    @ApiModelProperty(hidden = true)
    private String ipAddress;

    @Transient
    @ApiModelProperty(hidden = true)
    private String domainName;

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

    /**
     * Reads host only while hostName is still null and then keeps the result, so a later setHost
     * does not change it. Any Throwable, such as a lazy host that can no longer load, is swallowed
     * and leaves null, and the next call tries again.
     */
    public String getHostName() {
        if (hostName == null && host != null) {
            try {
                hostName = host.getName();
            } catch (Throwable ignore) {
            }
        }
        return hostName;
    }

    public Domain getDomain() {
        return domain;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public Engine getEngine() {
        return engine;
    }

    public void setEngine(Engine engine) {
        this.engine = engine;
    }

    /**
     * Creates and keeps an empty list on first read, so the result is never null and callers can
     * add to it in place; getConfigFiles and getAccessControls return null when unset.
     */
    public List<WebAppServer> getWebAppServers() {
        if (webAppServers == null) {
            webAppServers = new ArrayList<>();
        }
        return webAppServers;
    }

    public void setWebAppServers(List<WebAppServer> webAppServers) {
        this.webAppServers = webAppServers;
    }

    public List<ConfigFile> getConfigFiles() {
        return configFiles;
    }

    public void setConfigFiles(List<ConfigFile> configFiles) {
        this.configFiles = configFiles;
    }

    public List<AccessControl> getAccessControls() {
        return accessControls;
    }

    public void setAccessControls(List<AccessControl> accessControls) {
        this.accessControls = accessControls;
    }

    /**
     * Uses the same first-read caching as getHostName, but an exception from engine.getName()
     * reaches the caller.
     */
    public String getEngineName() {
        if (engineName == null && engine != null) {
            engineName = engine.getName();
        }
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

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public String getDocumentRoot() {
        return documentRoot;
    }

    public void setDocumentRoot(String documentRoot) {
        this.documentRoot = documentRoot;
    }

    public int getSslPort() {
        return sslPort;
    }

    public void setSslPort(int sslPort) {
        this.sslPort = sslPort;
    }

    public String getPatterns() {
        return patterns;
    }

    public void setPatterns(String patterns) {
        this.patterns = patterns;
    }

    /**
     * Cached from host on first read like getHostName, with failures swallowed; a value set
     * through setIpAddress before that read is kept, and host is then not consulted.
     */
    public String getIpAddress() {
        if (ipAddress == null && host != null) {
            try {
                ipAddress = host.getIpAddress();
            } catch (Throwable ignore) {
            }
        }
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Cached from domain on first read; an exception from domain.getName() reaches the caller.
     */
    public String getDomainName() {
        if (domainName == null && domain != null) {
            domainName = domain.getName();
        }
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    @Override
    public String toString() {
        // Only ids are gathered, so the output shows linked web app servers and access controls
        // without printing those objects.
        List<Long> waIds = new ArrayList<>();
        List<Long> acIds = new ArrayList<>();
        if (webAppServers != null) {
            for (WebAppServer was : webAppServers) {
                waIds.add(was.getId());
            }
        }
        if (accessControls != null) {
            for (AccessControl ac : accessControls) {
                acIds.add(ac.getId());
            }

        }

        // ipAddress is read from the field, not from getIpAddress, so it shows null until the
        // getter or the setter has filled it; configFiles goes through the list's own toString,
        // not as ids.
        return "WebServer{" +
                "id=" + id +
                ", hostId=" + (host == null ? null : host.getId()) +
                ", domainId=" + (domain == null ? null : domain.getId()) +
                ", engineId=" + (engine == null ? null : engine.getId()) +
                ", webAppServers=" + waIds +
                ", configFiles=" + configFiles +
                ", accessControls=" + acIds +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", httpPort=" + httpPort +
                ", installPath='" + installPath + '\'' +
                ", documentRoot='" + documentRoot + '\'' +
                ", sslPort=" + sslPort +
                ", patterns=" + patterns +
                ", ipAddress='" + ipAddress + '\'' +
                '}';
    }
}
