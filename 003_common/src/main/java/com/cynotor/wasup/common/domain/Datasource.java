package com.cynotor.wasup.common.domain;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import com.cynotor.wasup.common.domain.enums.DBType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Where;

/**
 * A JDBC datasource deployed to application servers as a JNDI resource.
 */
@Entity
@Where(clause = "delete_yn='N'")
public class Datasource extends AuditBaseDomain {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "datasource_generator")
    @GenericGenerator(name = "datasource_generator", strategy = "native")
    @ApiModelProperty(hidden = true)
    private Long id;

    @Column(nullable = false)
    @Enumerated(EnumType.STRING)
    @ApiModelProperty(position = 1)
    private DBType dbType;

    @Column(nullable = false)
    @ApiModelProperty(position = 2)
    private String name;

    @Column(nullable = true)
    @ApiModelProperty(position = 3)
    private String description;

    @Column(nullable = false)
    @ApiModelProperty(position = 4)
    private String jndiName;

    @Column(nullable = false)
    @ApiModelProperty(position = 5)
    private String driverClassName;

    @Column(nullable = true)
    @ApiModelProperty(position = 6)
    private String driverFilePath;

    @Column(nullable = false)
    @ApiModelProperty(position = 7)
    private String jdbcUrl;

    @Column(nullable = true)
    @ApiModelProperty(position = 8)
    private String username;

    /**
     * Stored encrypted (GeneralCipherUtil).
     */
    @Column(nullable = true)
    @ApiModelProperty(position = 9)
    private String password;

    @Column(nullable = true)
    @ApiModelProperty(position = 10)
    private String validationQuery;

    @Column(nullable = true)
    @ApiModelProperty(position = 11)
    private Integer initialSize;

    @Column(nullable = true)
    @ApiModelProperty(position = 12)
    private Integer maxTotal;

    @Column(nullable = true)
    @ApiModelProperty(position = 13)
    private Integer maxIdle;

    @Column(nullable = true)
    @ApiModelProperty(position = 14)
    private Integer minIdle;

    @Column(nullable = true)
    @ApiModelProperty(position = 15)
    private Integer maxWait;

    /**
     * Not stored: the decrypted password, set just before the datasource is sent to an agent.
     */
    @Transient
    @ApiModelProperty(hidden = true)
    private String plainPassword;

    @ManyToMany(mappedBy = "datasources", fetch = FetchType.LAZY)
    @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
    @JsonIdentityReference(alwaysAsId = true)
    @ApiModelProperty(hidden = true)
    private List<WebAppServer> webAppServers;

    public Datasource() {
    }

    public Datasource(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DBType getDbType() {
        return dbType;
    }

    public void setDbType(DBType dbType) {
        this.dbType = dbType;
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

    public String getJndiName() {
        return jndiName;
    }

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String getDriverFilePath() {
        return driverFilePath;
    }

    public void setDriverFilePath(String driverFilePath) {
        this.driverFilePath = driverFilePath;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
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

    public String getValidationQuery() {
        return validationQuery;
    }

    public void setValidationQuery(String validationQuery) {
        this.validationQuery = validationQuery;
    }

    public Integer getInitialSize() {
        return initialSize;
    }

    public void setInitialSize(Integer initialSize) {
        this.initialSize = initialSize;
    }

    public Integer getMaxTotal() {
        return maxTotal;
    }

    public void setMaxTotal(Integer maxTotal) {
        this.maxTotal = maxTotal;
    }

    public Integer getMaxIdle() {
        return maxIdle;
    }

    public void setMaxIdle(Integer maxIdle) {
        this.maxIdle = maxIdle;
    }

    public Integer getMinIdle() {
        return minIdle;
    }

    public void setMinIdle(Integer minIdle) {
        this.minIdle = minIdle;
    }

    public Integer getMaxWait() {
        return maxWait;
    }

    public void setMaxWait(Integer maxWait) {
        this.maxWait = maxWait;
    }

    public String getPlainPassword() {
        return plainPassword;
    }

    public void setPlainPassword(String plainPassword) {
        this.plainPassword = plainPassword;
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

        return "Datasource{" +
                "id=" + id +
                ", dbType=" + dbType +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", jndiName='" + jndiName + '\'' +
                ", driverClassName='" + driverClassName + '\'' +
                ", driverFilePath='" + driverFilePath + '\'' +
                ", jdbcUrl='" + jdbcUrl + '\'' +
                ", username='" + username + '\'' +
                ", validationQuery='" + validationQuery + '\'' +
                ", initialSize=" + initialSize +
                ", maxTotal=" + maxTotal +
                ", maxIdle=" + maxIdle +
                ", minIdle=" + minIdle +
                ", maxWait=" + maxWait +
                ", webAppServers=" + webAppServersIds +
                '}';
    }
}
