package com.cynotor.wasup.common.domain;

import com.fasterxml.jackson.annotation.JsonIncludeProperties;

import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Where;

/**
 * One saved version of a server's config file. Exactly one of the owner links is set.
 */
@Entity
@Where(clause = "delete_yn='N'")
public class ConfigFile extends AuditBaseDomain {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "config_file_generator")
    @GenericGenerator(name = "config_file_generator", strategy = "native")
    @ApiModelProperty(hidden = true)
    private Long id;

    /**
     * Unlike the sibling entities, the owners travel as nested {"id":..} objects: callers read
     * them back from JSON (the save request, and the files an agent returns) and need getId() on
     * them, which a bare id reference cannot give.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "host_id")
    @JsonIncludeProperties("id")
    @ApiModelProperty(hidden = true)
    private Host host;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "web_app_server_id")
    @JsonIncludeProperties("id")
    @ApiModelProperty(hidden = true)
    private WebAppServer webAppServer;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "web_server_id")
    @JsonIncludeProperties("id")
    @ApiModelProperty(hidden = true)
    private WebServer webServer;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "session_server_id")
    @JsonIncludeProperties("id")
    @ApiModelProperty(hidden = true)
    private SessionServer sessionServer;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "scouter_server_id")
    @JsonIncludeProperties("id")
    @ApiModelProperty(hidden = true)
    private ScouterServer scouterServer;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "atlassian_server_id")
    @JsonIncludeProperties("id")
    @ApiModelProperty(hidden = true)
    private AtlassianServer atlassianServer;

    @Column(nullable = false)
    @ApiModelProperty(position = 1)
    private String name;

    @Column(nullable = false)
    @ApiModelProperty(position = 2)
    private String filePath;

    @Lob
    @Column(nullable = true)
    @ApiModelProperty(position = 3)
    private String contents;

    @Column(nullable = true)
    @ApiModelProperty(position = 4)
    private Long version;

    public ConfigFile() {
    }

    /**
     * Used by the JPQL constructor expression in ConfigFileRepository.
     */
    public ConfigFile(Long id, String name, String filePath) {
        this.id = id;
        this.name = name;
        this.filePath = filePath;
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

    public WebAppServer getWebAppServer() {
        return webAppServer;
    }

    public void setWebAppServer(WebAppServer webAppServer) {
        this.webAppServer = webAppServer;
    }

    public WebServer getWebServer() {
        return webServer;
    }

    public void setWebServer(WebServer webServer) {
        this.webServer = webServer;
    }

    public SessionServer getSessionServer() {
        return sessionServer;
    }

    public void setSessionServer(SessionServer sessionServer) {
        this.sessionServer = sessionServer;
    }

    public ScouterServer getScouterServer() {
        return scouterServer;
    }

    public void setScouterServer(ScouterServer scouterServer) {
        this.scouterServer = scouterServer;
    }

    public AtlassianServer getAtlassianServer() {
        return atlassianServer;
    }

    public void setAtlassianServer(AtlassianServer atlassianServer) {
        this.atlassianServer = atlassianServer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Owners as ids only; contents is left out.
        return "ConfigFile{" +
                "id=" + id +
                ", hostId=" + (host == null ? null : host.getId()) +
                ", webAppServerId=" + (webAppServer == null ? null : webAppServer.getId()) +
                ", webServerId=" + (webServer == null ? null : webServer.getId()) +
                ", sessionServerId=" + (sessionServer == null ? null : sessionServer.getId()) +
                ", scouterServerId=" + (scouterServer == null ? null : scouterServer.getId()) +
                ", atlassianServerId=" + (atlassianServer == null ? null : atlassianServer.getId()) +
                ", name='" + name + '\'' +
                ", filePath='" + filePath + '\'' +
                ", version=" + version +
                '}';
    }
}
