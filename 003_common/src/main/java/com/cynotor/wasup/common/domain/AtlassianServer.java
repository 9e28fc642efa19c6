/*
 * Maps an Atlassian server installation to a JPA entity that Hibernate loads only while its
 * delete_yn column is 'N'. Each record points to a required Host and a required Engine, and
 * optionally to a ScouterServer. All three are fetched lazily and written to JSON as bare ids
 * under hostId, engineId and scouterServerId. The transient fields hostName, engineName and
 * engineVersion are filled by their getters from the linked Host and Engine, so output can show
 * those names without nesting the related objects.
 */
package com.cynotor.wasup.common.domain;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.cynotor.wasup.common.domain.enums.EngineType;

import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Where;

@Entity
@Where(clause = "delete_yn='N'")
public class AtlassianServer extends AuditBaseDomain {

    /**
     * The key comes from Hibernate's native generation strategy for the database dialect. It is
     * hidden from the generated API model.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "atlassian_server_generator")
    @GenericGenerator(name = "atlassian_server_generator", strategy = "native")
    @ApiModelProperty(hidden = true)
    private Long id;                            // ID

    /**
     * Required link (optional = false) to the host the server runs on. JsonIdentityReference with
     * alwaysAsId writes only the host's id under hostId, not the Host object.
     */
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "host_id")
    @JsonProperty("hostId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private Host host;                          // Host

    /**
     * Not persisted. It holds a cached copy of host.getName(), filled by getHostName().
     */
    @Transient
    @ApiModelProperty(hidden = true)
    private String hostName;                    // Host Name

    /**
     * Required engine link, serialized as its id under engineId. getEngineName and
     * getEngineVersion read their values from it.
     */
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "engine_id")
    @JsonProperty("engineId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private Engine engine;                      // Engine

    /**
     * Unlike host and engine, this link is optional: the column may be null, and the JSON property
     * is then null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "scouter_server_id")
    @JsonProperty("scouterServerId")
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private ScouterServer scouterServer;        // Scouter Server

    /**
     * Stored as the enum constant's name. Renaming a constant therefore no longer matches existing
     * rows, while reordering constants does not matter.
     */
    @Column(nullable = false)
    @Enumerated(EnumType.STRING)
    @ApiModelProperty(position = 1)
    private EngineType type;                    // Engine Type

    @Column(nullable = false)
    @ApiModelProperty(position = 2)
    private String name;                        // Atlassian Server Name

    @Column(nullable = true)
    @ApiModelProperty(position = 3)
    private String description;                 // Description

    @Column(nullable = false)
    @ApiModelProperty(position = 4)
    private String installPath;                 // Install Path

    @Column(nullable = false)
    @ApiModelProperty(position = 5)
    private String javaHome;                    // JAVA HOME Path

    @Column(nullable = false)
    @ApiModelProperty(position = 6)
    private String applicationHome;             // Application HOME Path

    @Column(nullable = false)
    @ApiModelProperty(position = 7)
    private String runUser;                     // Run User

    /**
     * heapMin and heapMax are primitive ints, so an unset value is persisted as 0, never null.
     */
    @Column(nullable = false)
    @ApiModelProperty(position = 8)
    private int heapMin;                        // JVM Heap Size (MIN)

    @Column(nullable = false)
    @ApiModelProperty(position = 9)
    private int heapMax;                        // JVM Heap Size (MAX)

    @Column(nullable = false)
    @ApiModelProperty(position = 10)
    private String serverUrl;                   // Server URL

    /**
     * Not persisted. getEngineName() overwrites it from engine whenever engine is set.
     */
    @Transient
    @ApiModelProperty(hidden = true)
    private String engineName;                  // Engine 이름

    @Transient
    @ApiModelProperty(hidden = true)
    private String engineVersion;               // Engine 버전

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
     * Copies the host's name into hostName on the first call where hostName is null and a host is
     * set. Any Throwable from host.getName() is swallowed, which leaves hostName null so that the
     * next call tries again. Once a name is cached, a later setHost does not change the value
     * returned.
     */
    public String getHostName() {
        if(hostName == null && host != null) {
            try{
                hostName = host.getName();
            } catch (Throwable e) {
            }
        }
        return hostName;
    }

    public Engine getEngine() {
        return engine;
    }

    public void setEngine(Engine engine) {
        this.engine = engine;
    }

    public ScouterServer getScouterServer() {
        return scouterServer;
    }

    public void setScouterServer(ScouterServer scouterServer) {
        this.scouterServer = scouterServer;
    }

    public EngineType getType() {
        return type;
    }

    public void setType(EngineType type) {
        this.type = type;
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

    public String getApplicationHome() {
        return applicationHome;
    }

    public void setApplicationHome(String applicationHome) {
        this.applicationHome = applicationHome;
    }

    public String getRunUser() {
        return runUser;
    }

    public void setRunUser(String runUser) {
        this.runUser = runUser;
    }

    public int getHeapMin() {
        return heapMin;
    }

    public void setHeapMin(int heapMin) {
        this.heapMin = heapMin;
    }

    public int getHeapMax() {
        return heapMax;
    }

    public void setHeapMax(int heapMax) {
        this.heapMax = heapMax;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Unlike getHostName, this re-reads engine.getName() on every call and overwrites the field. A
     * value given to setEngineName is therefore returned only while engine is null. Nothing thrown
     * by the engine is caught here.
     */
    public String getEngineName() {
        if (engine != null) {
            engineName = engine.getName();
        }
        return engineName;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    /**
     * Follows the same rule as getEngineName: the engine's version wins whenever engine is
     * non-null, and otherwise the last value set is returned.
     */
    public String getEngineVersion() {
        if (engine != null) {
            engineVersion = engine.getVersion();
        }
        return engineVersion;
    }

    public void setEngineVersion(String engineVersion) {
        this.engineVersion = engineVersion;
    }

}
