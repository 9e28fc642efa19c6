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
import javax.persistence.ManyToMany;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Where;

/**
 * A web application (war) deployed to application servers. filePath points under
 * /static/repository/.
 */
@Entity
@Where(clause = "delete_yn='N'")
public class Application extends AuditBaseDomain {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "application_generator")
    @GenericGenerator(name = "application_generator", strategy = "native")
    @ApiModelProperty(hidden = true)
    private Long id;

    @Column(nullable = false)
    @ApiModelProperty(position = 1)
    private String name;

    @Column(nullable = true)
    @ApiModelProperty(position = 2)
    private String description;

    @Column(nullable = false)
    @ApiModelProperty(position = 3)
    private String context;

    @Column(nullable = true)
    @ApiModelProperty(position = 4)
    private String docBase;

    @Column(nullable = true)
    @ApiModelProperty(position = 5)
    private String filePath;

    @Column(nullable = true)
    @ApiModelProperty(position = 6)
    private String version;

    @ManyToMany(mappedBy = "applications", fetch = FetchType.LAZY)
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private List<WebAppServer> webAppServers;

    public Application() {
    }

    public Application(Long id) {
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

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getDocBase() {
        return docBase;
    }

    public void setDocBase(String docBase) {
        this.docBase = docBase;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<WebAppServer> getWebAppServers() {
        return webAppServers;
    }

    public void setWebAppServers(List<WebAppServer> webAppServers) {
        this.webAppServers = webAppServers;
    }

    @Override
    public String toString() {
        List<Long> webAppServersIds = new ArrayList<>();
        if (webAppServers != null) {
            for (WebAppServer o : webAppServers) {
                webAppServersIds.add(o.getId());
            }
        }

        return "Application{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", context='" + context + '\'' +
                ", docBase='" + docBase + '\'' +
                ", filePath='" + filePath + '\'' +
                ", version='" + version + '\'' +
                ", webAppServers=" + webAppServersIds +
                '}';
    }
}
