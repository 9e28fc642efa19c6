/*
 * Describes one web application server instance placed on a host, under a domain and an engine.
 * Its id, name, Java home, ports, session timeout, run user, install path, JVM options and
 * monitoring flag are stored as columns. It is linked to web servers, datasources and applications
 * through join tables it owns, and it is the inverse side for its config files and alarm. Every
 * association loads lazily and is written to JSON as ids only. Transient fields carry display or
 * request values that are not stored: getHostName and getIpAddress fill theirs from the host on
 * first use and keep the result. The collection getters for the owned lists create empty lists on
 * demand. Rows whose delete_yn is not 'N' are filtered out by @Where.
 */
package com.cynotor.wasup.common.domain;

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
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Where;

/**
 * Hibernate adds this clause to every query and collection load for this entity, so marked rows
 * never appear through JPA.
 */
@Entity
@Where(clause = "delete_yn='N'")
public class WebAppServer extends AuditBaseDomain {

    /*****************************************
     * Fields
     *****************************************/
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "was_generator")
    @GenericGenerator(name = "was_generator", strategy = "native")
    @ApiModelProperty(hidden = true)
    private Long id;

    /**
     * A host is required, and JSON shows it as "hostId" holding only the host's id, because
     * alwaysAsId replaces the object with its id property.
     */
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "host_id")
    @JsonProperty("hostId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private Host host;

    /**
     * Not stored; getHostName fills it from the host and keeps it, so later host changes are not
     * reflected unless it is reset.
     */
    @Transient
    @ApiModelProperty(hidden = true)
    private String hostName;

    /**
     * Required, and written to JSON as "domainId" with only the id.
     */
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "domain_id")
    @JsonProperty("domainId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private Domain domain;

    /**
     * Required, and written to JSON as "engineId" with only the id.
     */
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "engine_id")
    @JsonProperty("engineId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private Engine engine;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "web_servers_web_app_servers",
        joinColumns = @JoinColumn(name = "web_app_server_id", referencedColumnName = "id"),
        inverseJoinColumns = @JoinColumn(name = "web_server_id", referencedColumnName = "id")
    )
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    private List<WebServer> webServers;

    /**
     * Owning side of web_app_servers_datasources; adding to or removing from this list writes or
     * deletes join rows on flush.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "web_app_servers_datasources",
        joinColumns = @JoinColumn(name = "web_app_server_id", referencedColumnName = "id"),
        inverseJoinColumns = @JoinColumn(name = "datasource_id", referencedColumnName = "id")
    )
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private List<Datasource> datasources;

    /**
     * Owning side of web_app_servers_applications; JSON shows only application ids.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "web_app_servers_applications",
        joinColumns = @JoinColumn(name = "web_app_server_id", referencedColumnName = "id"),
        inverseJoinColumns = @JoinColumn(name = "application_id", referencedColumnName = "id")
    )
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private List<Application> applications;

    /**
     * Inverse side, mapped by ConfigFile.webAppServer, so changing this list does not write the
     * foreign key; each ConfigFile must point at this server itself. JSON uses the singular key
     * "configFileId", yet its value is a list of ids.
     */
    @OneToMany(mappedBy = "webAppServer", fetch = FetchType.LAZY)
    @JsonProperty("configFileId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    private List<ConfigFile> configFiles;

    /**
     * Inverse one-to-one owned by WebAppServerAlarm.webAppServer. CascadeType.ALL carries persist,
     * merge and remove from the server to its alarm, but the alarm must also reference this server
     * for the foreign key to be written.
     */
    @OneToOne(mappedBy = "webAppServer", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @ApiModelProperty(hidden = true)
    private WebAppServerAlarm alarm;

    /**
     * Optional, because optional = false is absent; JSON shows it as "scouterServerId".
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "scouter_server_id")
    @JsonProperty("scouterServerId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private ScouterServer scouterServer;


    // Transient Table fields
    @Transient
    @ApiModelProperty(hidden = true)
    private String engineName;

    @Transient
    @ApiModelProperty(hidden = true)
    private String engineVersion;

    // Table fields
    @Column(nullable = false)
    @ApiModelProperty(position = 1)
    private String name;

    /**
     * Required path of the Java installation this server runs with.
     */
    @Column(nullable = false)
    @ApiModelProperty(position = 2)
    private String javaHome;

    @Column(nullable = true)
    @ApiModelProperty(position = 4)
    private String description;

    /**
     * The ports are stored as primitive ints, so a value that is never set is saved as 0 instead
     * of being rejected as null.
     */
    @Column(nullable = false)
    @ApiModelProperty(position = 6)
    private int portOffset;

    @Column(nullable = false)
    @ApiModelProperty(position = 3)
    private int httpPort;

    @Column(nullable = false)
    @ApiModelProperty(position = 5)
    private int ajpPort;

    @Column(nullable = false)
    @ApiModelProperty(position = 7)
    private int shutdownPort;

    @Column(nullable = false)
    @ApiModelProperty(position = 8)
    private int rmiPort;

    @Column(nullable = false)
    @ApiModelProperty(position = 9)
    private int sessionTimeout;

    /**
     * Optional OS user the server runs as.
     */
    @Column(nullable = true)
    @ApiModelProperty(position = 10)
    private String runUser;

    /**
     * Not stored and never set in this class except through its setter; it carries a previous run
     * user alongside the current one.
     */
    @Transient
    private String oldRunUser;

    @Column(nullable = false)
    @ApiModelProperty(position = 11)
    private String installPath;

    @Column(nullable = true)
    @ApiModelProperty(position = 12)
    private String jvmOptions;

    /**
     * Defaults to "Y" both in Java and in the DDL; the column allows null, so an explicit null is
     * saved as null.
     */
    @Column(nullable = true)
    @ColumnDefault("'Y'")
    @ApiModelProperty(position = 13)
    private String monitoringYn = "Y";

    // Transient Fields.
    @Transient
    @ApiModelProperty(hidden = true)
    private String hotrodServerList;

    @Transient
    @ApiModelProperty(hidden = true)
    private String ipAddress;

    /**
     * Transient int, so it reads 0 until a caller sets it.
     */
    @Transient
    @ApiModelProperty(hidden = true)
    private int beforeRmiPort;

    /*****************************************
     * Public methods
     *****************************************/
    public WebAppServer() {
    }

    /**
     * Builds an object that carries only an id, with every other field left unset.
     */
    public WebAppServer(Long id) {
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

    public String getHostName() {
        // Fills the cached name once from the host. If reading the host throws, for example
        // because a lazy proxy is used after its session has closed, the error is swallowed and
        // null is returned, and the lookup is tried again on the next call.
        if (hostName == null && host != null) {
            try {
                hostName = host.getName();
            } catch (Throwable th) {
                // Do nothing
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

    public List<WebServer> getWebServers() {
        // Creates and stores an empty list when none is set, so callers can add to the result
        // directly and never receive null.
        if (webServers == null) {
            webServers = new ArrayList<>();
        }

        return webServers;
    }

    public void setWebServers(List<WebServer> webServers) {
        this.webServers = webServers;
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

    public List<Datasource> getDatasources() {
        if (datasources == null) {
            datasources = new ArrayList<>();
        }

        return datasources;
    }

    public void setDatasources(List<Datasource> datasources) {
        this.datasources = datasources;
    }

    public List<Application> getApplications() {
        if (applications == null) {
            applications = new ArrayList<>();
        }

        return applications;
    }

    public void setApplications(List<Application> applications) {
        this.applications = applications;
    }

    public List<ConfigFile> getConfigFiles() {
        // Unlike the owned lists, this returns null when nothing has been set or loaded.
        return configFiles;
    }

    public void setConfigFiles(List<ConfigFile> configFiles) {
        this.configFiles = configFiles;
    }

    public WebAppServerAlarm getAlarm() {
        return alarm;
    }

    public void setAlarm(WebAppServerAlarm alarm) {
        this.alarm = alarm;
    }

    public ScouterServer getScouterServer() {
        return scouterServer;
    }

    public void setScouterServer(ScouterServer scouterServer) {
        this.scouterServer = scouterServer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJavaHome() {
        return javaHome;
    }

    public void setJavaHome(String javaHome) {
        this.javaHome = javaHome;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPortOffset() {
        return portOffset;
    }

    public void setPortOffset(int portOffset) {
        this.portOffset = portOffset;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public int getAjpPort() {
        return ajpPort;
    }

    public void setAjpPort(int ajpPort) {
        this.ajpPort = ajpPort;
    }

    public int getShutdownPort() {
        return shutdownPort;
    }

    public void setShutdownPort(int shutdownPort) {
        this.shutdownPort = shutdownPort;
    }

    public int getRmiPort() {
        return rmiPort;
    }

    public void setRmiPort(int rmiPort) {
        this.rmiPort = rmiPort;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public String getRunUser() {
        return runUser;
    }

    public void setRunUser(String runUser) {
        this.runUser = runUser;
    }

    public String getOldRunUser() {
        return oldRunUser;
    }

    public void setOldRunUser(String oldRunUser) {
        this.oldRunUser = oldRunUser;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public String getJvmOptions() {
        return jvmOptions;
    }

    public void setJvmOptions(String jvmOptions) {
        this.jvmOptions = jvmOptions;
    }

    public String getMonitoringYn() {
        return monitoringYn;
    }

    public void setMonitoringYn(String monitoringYn) {
        this.monitoringYn = monitoringYn;
    }

    public String getHotrodServerList() {
        return hotrodServerList;
    }

    public void setHotrodServerList(String hotrodServerList) {
        this.hotrodServerList = hotrodServerList;
    }

    public String getIpAddress() {
        // Same first-use caching as getHostName: the host's address is copied in once, failures
        // leave it null, and a later call retries.
        if (ipAddress == null && host != null) {
            try {
                ipAddress = host.getIpAddress();
            } catch (Throwable tr) {
                // Do nothing
            }
        }

        return ipAddress;
    }

    public int getBeforeRmiPort() {
        return beforeRmiPort;
    }

    public void setBeforeRmiPort(int beforeRmiPort) {
        this.beforeRmiPort = beforeRmiPort;
    }

    /**
     * Overrides the cached address; setting null makes the next getIpAddress derive it from the
     * host again.
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public String toString() {
        // Reduces web servers to their ids before printing; when webServers is null this prints an
        // empty list.
        List<Long> wsIds = new ArrayList<>();
        if (webServers != null) {
            for (WebServer ws : webServers) {
                wsIds.add(ws.getId());
            }
        }

        // Concatenation calls toString on the datasources, applications, configFiles and
        // scouterServer fields, which may load lazy data, so call this while their session is
        // open.
        return "WebAppServer{" +
                "id=" + id +
                ", hostId=" + (host == null ? null : host.getId()) +
                ", domainId=" + (domain == null ? null : domain.getId()) +
                ", engineId=" + (engine == null ? null : engine.getId()) +
                ", webServers=" + wsIds +
                ", datasources=" + datasources +
                ", applications=" + applications +
                ", configFiles=" + configFiles +
                ", scouterServer=" + scouterServer +
                ", name='" + name + '\'' +
                ", javaHome='" + javaHome + '\'' +
                ", description='" + description + '\'' +
                ", portOffset=" + portOffset +
                ", httpPort=" + httpPort +
                ", ajpPort=" + ajpPort +
                ", shutdownPort=" + shutdownPort +
                ", rmiPort=" + rmiPort +
                ", sessionTimeout=" + sessionTimeout +
                ", runUser='" + runUser + '\'' +
                ", installPath='" + installPath + '\'' +
                ", jvmOptions='" + jvmOptions + '\'' +
                ", monitoringYn='" + monitoringYn + '\'' +
                ", hotrodServerList='" + hotrodServerList + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                '}';
    }

}
