/*
 * Describes an installable engine package (name, category, type, version and file location) as a
 * JPA entity. It exposes lazily loaded inverse lists of host links and of five kinds of server
 * that reference it. Transient getters derive the file name from filePath and count hosts and
 * servers from those lists, so calling them loads any list that is still lazy. toString replaces
 * the reflective base version with one that lists only the ids of related rows.
 */
package com.cynotor.wasup.common.domain;

import com.cynotor.wasup.common.domain.enums.EngineCategory;
import com.cynotor.wasup.common.domain.enums.EngineType;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.io.FilenameUtils;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.GenericGenerator;

@Entity
public class Engine extends BaseDomain {

    /**
     * The key is generated by the database through Hibernate's native strategy.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "engine_generator")
    @GenericGenerator(name = "engine_generator", strategy = "native")
    private Long id;

    @Column
    private Long refId;

    @Column(nullable = false)
    private String name;

    @Column(nullable = false)
    @Enumerated(EnumType.STRING)
    private EngineCategory category;

    @Column(nullable = false)
    @Enumerated(EnumType.STRING)
    private EngineType type;

    @Column(nullable = false)
    private String version;

    @Column(nullable = false)
    private String filePath;

    /**
     * Each of these lists is the inverse side of a child's engine column (mappedBy), so adding or
     * removing elements here writes nothing to the database. The child's own engine field is what
     * gets stored. Each list is null on a newly constructed Engine.
     */
    @OneToMany(mappedBy = "engine", fetch = FetchType.LAZY)
    @ApiModelProperty(hidden = true)
    private List<HostsEngines> hostsEngines;

    @OneToMany(mappedBy = "engine", fetch = FetchType.LAZY)
    @ApiModelProperty(hidden = true)
    private List<WebAppServer> webAppServers;

    @OneToMany(mappedBy = "engine", fetch = FetchType.LAZY)
    @ApiModelProperty(hidden = true)
    private List<WebServer> webServers;

    @OneToMany(mappedBy = "engine", fetch = FetchType.LAZY)
    @ApiModelProperty(hidden = true)
    private List<SessionServer> sessionServers;

    @OneToMany(mappedBy = "engine", fetch = FetchType.LAZY)
    @ApiModelProperty(hidden = true)
    private List<AtlassianServer> atlassianServers;

    @OneToMany(mappedBy = "engine", fetch = FetchType.LAZY)
    @ApiModelProperty(hidden = true)
    private List<ScouterServer> scouterServers;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    @ColumnDefault(value="current_timestamp")
    private Date releaseDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    @ColumnDefault(value="current_timestamp")
    private Date uploadDate;

    // A file name (only) from {@link Engine#filePath}.
    @Transient
    private String fileName;

    // Count of hosts of which the engine installed.
    @Transient
    private int hostCnt;

    // Count of servers on this engine.
    @Transient
    private int serverCnt;

    /**
     * No-argument constructor that JPA uses to instantiate loaded rows.
     */
    public Engine() { }

    /**
     * Holds only the id. Every other field, including the lists, stays null.
     */
    public Engine(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRefId() {
        return refId;
    }

    public void setRefId(Long refId) {
        this.refId = refId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EngineCategory getCategory() {
        return category;
    }

    public void setCategory(EngineCategory category) {
        this.category = category;
    }

    public EngineType getType() {
        return type;
    }

    public void setType(EngineType type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public List<HostsEngines> getHostsEngines() {
        return hostsEngines;
    }

    public void setHostsEngines(List<HostsEngines> hostsEngines) {
        this.hostsEngines = hostsEngines;
    }

    public List<WebAppServer> getWebAppServers() {
        return webAppServers;
    }

    public void setWebAppServers(List<WebAppServer> webAppServers) {
        this.webAppServers = webAppServers;
    }

    public List<WebServer> getWebServers() {
        return webServers;
    }

    public void setWebServers(List<WebServer> webServers) {
        this.webServers = webServers;
    }

    public List<SessionServer> getSessionServers() {
        return sessionServers;
    }

    public void setSessionServers(List<SessionServer> sessionServers) {
        this.sessionServers = sessionServers;
    }

    public List<AtlassianServer> getAtlassianServers() {
        return atlassianServers;
    }

    public void setAtlassianServers(List<AtlassianServer> atlassianServers) {
        this.atlassianServers = atlassianServers;
    }

    public List<ScouterServer> getScouterServers() {
        return scouterServers;
    }

    public void setScouterServers(List<ScouterServer> scouterServers) {
        this.scouterServers = scouterServers;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(Date releaseDate) {
        this.releaseDate = releaseDate;
    }

    public Date getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(Date uploadDate) {
        this.uploadDate = uploadDate;
    }

    /**
     * Caches FilenameUtils.getName(filePath), which drops every directory part for either
     * separator: '/opt/engines/tomcat-9.zip' gives 'tomcat-9.zip'. A null or empty cache is
     * recomputed. A non-empty cache is kept even if setFilePath later changes the path, and a null
     * filePath yields null.
     */
    public String getFileName() {
        if (fileName == null || "".equals(fileName)) {
            fileName = FilenameUtils.getName(filePath);
        }
        return fileName;
    }

    /**
     * Recomputed on each call as the number of host links, or 0 when hostsEngines is null.
     */
    public int getHostCnt() {
        hostCnt = 0;
        if (hostsEngines != null) {
            hostCnt = hostsEngines.size();
        }
        return hostCnt;
    }

    /**
     * Recomputed on each call as the sum of the sizes of the five server lists, skipping null
     * ones; hostsEngines is not counted. For example, 2 web app servers, 1 web server and no
     * others give 3.
     */
    public int getServerCnt() {
        serverCnt = 0;
        if (webAppServers != null) {
            serverCnt += webAppServers.size();
        }

        if (webServers != null) {
            serverCnt += webServers.size();
        }

        if (sessionServers != null) {
            serverCnt += sessionServers.size();
        }

        if (scouterServers != null) {
            serverCnt += scouterServers.size();
        }

        if (atlassianServers != null) {
            serverCnt += atlassianServers.size();
        }

        return serverCnt;
    }

    /**
     * Prints related rows only by id, so the output does not include each child object in full.
     * Calling it loads every lazy list.
     */
    @Override
    public String toString() {
        // A null list stays empty here and prints as []. A child with no id yet appears as null in
        // its list.
        List<Long> heIds = new ArrayList<>(), wasIds = new ArrayList<>(), wsIds = new ArrayList<>(),
                ssIds = new ArrayList<>(), apmIds = new ArrayList<>(), asIds = new ArrayList<>();

        if (hostsEngines != null) {
            for(HostsEngines he : hostsEngines) { heIds.add(he.getId()); }
        }
        if (webAppServers != null) {
            for(WebAppServer was : webAppServers) { wasIds.add(was.getId()); }
        }
        if (webServers != null) {
            for(WebServer ws : webServers) { wsIds.add(ws.getId()); }
        }
        if (sessionServers != null) {
            for(SessionServer ss : sessionServers) { ssIds.add(ss.getId()); }
        }
        if (scouterServers != null) {
            for(ScouterServer apm : scouterServers) { apmIds.add(apm.getId()); }
        }
        if (atlassianServers != null) {
            for(AtlassianServer as : atlassianServers) { asIds.add(as.getId()); }
        }

        return "Engine{" +
                "id=" + id +
                ", refId='" + refId + '\'' +
                ", name='" + name + '\'' +
                ", category='" + category + '\'' +
                ", type='" + type + '\'' +
                ", version='" + version + '\'' +
                ", filePath='" + filePath + '\'' +
                ", hostsEngines=" + heIds +
                ", webAppServers=" + wasIds +
                ", webServers=" + wsIds +
                ", sessionServers=" + ssIds +
                ", atlassianServers=" + asIds +
                ", scouterServers=" + apmIds +
                ", releaseDate=" + releaseDate +
                ", uploadDate=" + uploadDate +
                '}';
    }
}
