package com.cynotor.wasup.common.domain;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Where;

/**
 * <pre>
 * One task run (install, start, deploy, ...) and its outcome. HistoryCsv is its CSV copy.
 * The transient names are filled by Projections.fields aliases, so they keep these exact names.
 * </pre>
 */
@Entity
@Where(clause = "delete_yn='N'")
public class History extends BaseDomain {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "history_generator")
	@GenericGenerator(name = "history_generator", strategy = "native")
	@ApiModelProperty(position = 1, hidden = true)
	private Long id;

	@Column(nullable = true)
	@ApiModelProperty(position = 2)
	private String processUUID;

	@Column(nullable = false)
	@ApiModelProperty(position = 3)
	private int code;

	@Column(nullable = true)
	@ApiModelProperty(position = 4)
	private String title;

	@Column(nullable = true)
	@ApiModelProperty(position = 5)
	private Long wizardId;

	@Column(nullable = true)
	@ApiModelProperty(position = 6)
	private Long clusterId;

	@Column(nullable = true)
	@ApiModelProperty(position = 7)
	private Long domainId;

	@Column(nullable = true)
	@ApiModelProperty(position = 8)
	private Long hostId;

	@Column(nullable = true)
	@ApiModelProperty(position = 9)
	private Long engineId;

	@Column(nullable = true)
	@ApiModelProperty(position = 10)
	private Long webAppServerId;

	@Column(nullable = true)
	@ApiModelProperty(position = 11)
	private Long webServerId;

	@Column(nullable = true)
	@ApiModelProperty(position = 12)
	private Long sessionServerId;

	@Column(nullable = true)
	private Long scouterServerId;

	@Column(nullable = true)
	private Long atlassianServerId;

	@Column(nullable = true)
	@ApiModelProperty(position = 13)
	private Long datasourceId;

	@Column(nullable = true)
	@ApiModelProperty(position = 14)
	private Long applicationId;

	@Column(nullable = true)
	private Long accessControlId;

	@Column(nullable = true)
	@ApiModelProperty(position = 15)
	private String configFile;

	@Column(nullable = false)
	@ApiModelProperty(position = 16)
	private String statusCode;

	@Lob
	@Column(nullable = true)
	@ApiModelProperty(position = 17)
	private String message;

	@Column(nullable = true)
	@ColumnDefault(value = "1")
	@ApiModelProperty(position = 18)
	private Long taskUser = 1L;

	@Column(length = 1, nullable = false)
	@ColumnDefault(value = "'N'")
	@ApiModelProperty(hidden = true)
	private String readYn = "N";

	@Column(length = 1, nullable = false)
	@ColumnDefault(value = "'N'")
	@ApiModelProperty(hidden = true)
	private String deleteYn = "N";

	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable = true)
	@ColumnDefault(value = "current_timestamp")
	@ApiModelProperty(position = 19, hidden = true)
	private Date createDate;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable = true)
	@ApiModelProperty(position = 20, hidden = true)
	private Date endDate;

	@Transient
	@ApiModelProperty(hidden = true)
	private Long historyCnt;

	@Transient
	@ApiModelProperty(hidden = true)
	private String userId;

	@Transient
	@ApiModelProperty(hidden = true)
	private String clusterName;

	@Transient
	@ApiModelProperty(hidden = true)
	private String domainName;

	@Transient
	@ApiModelProperty(hidden = true)
	private String hostName;

	@Transient
	@ApiModelProperty(hidden = true)
	private String webAppServerName;

	@Transient
	@ApiModelProperty(hidden = true)
	private String webServerName;

	@Transient
	@ApiModelProperty(hidden = true)
	private String sessionServerName;

	@Transient
	@ApiModelProperty(hidden = true)
	private String datasourceName;

	@Transient
	@ApiModelProperty(hidden = true)
	private String applicationName;

	@Transient
	@ApiModelProperty(hidden = true)
	private String accessControlName;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getProcessUUID() {
		return processUUID;
	}

	public void setProcessUUID(String processUUID) {
		this.processUUID = processUUID;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Long getWizardId() {
		return wizardId;
	}

	public void setWizardId(Long wizardId) {
		this.wizardId = wizardId;
	}

	public Long getClusterId() {
		return clusterId;
	}

	public void setClusterId(Long clusterId) {
		this.clusterId = clusterId;
	}

	public Long getDomainId() {
		return domainId;
	}

	public void setDomainId(Long domainId) {
		this.domainId = domainId;
	}

	public Long getHostId() {
		return hostId;
	}

	public void setHostId(Long hostId) {
		this.hostId = hostId;
	}

	public Long getEngineId() {
		return engineId;
	}

	public void setEngineId(Long engineId) {
		this.engineId = engineId;
	}

	public Long getWebAppServerId() {
		return webAppServerId;
	}

	public void setWebAppServerId(Long webAppServerId) {
		this.webAppServerId = webAppServerId;
	}

	public Long getWebServerId() {
		return webServerId;
	}

	public void setWebServerId(Long webServerId) {
		this.webServerId = webServerId;
	}

	public Long getSessionServerId() {
		return sessionServerId;
	}

	public void setSessionServerId(Long sessionServerId) {
		this.sessionServerId = sessionServerId;
	}

	public Long getScouterServerId() {
		return scouterServerId;
	}

	public void setScouterServerId(Long scouterServerId) {
		this.scouterServerId = scouterServerId;
	}

	public Long getAtlassianServerId() {
		return atlassianServerId;
	}

	public void setAtlassianServerId(Long atlassianServerId) {
		this.atlassianServerId = atlassianServerId;
	}

	public Long getDatasourceId() {
		return datasourceId;
	}

	public void setDatasourceId(Long datasourceId) {
		this.datasourceId = datasourceId;
	}

	public Long getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(Long applicationId) {
		this.applicationId = applicationId;
	}

	public Long getAccessControlId() {
		return accessControlId;
	}

	public void setAccessControlId(Long accessControlId) {
		this.accessControlId = accessControlId;
	}

	public String getConfigFile() {
		return configFile;
	}

	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Long getTaskUser() {
		return taskUser;
	}

	public void setTaskUser(Long taskUser) {
		this.taskUser = taskUser;
	}

	public String getReadYn() {
		return readYn;
	}

	public void setReadYn(String readYn) {
		this.readYn = readYn;
	}

	public String getDeleteYn() {
		return deleteYn;
	}

	public void setDeleteYn(String deleteYn) {
		this.deleteYn = deleteYn;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Long getHistoryCnt() {
		return historyCnt;
	}

	public void setHistoryCnt(Long historyCnt) {
		this.historyCnt = historyCnt;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getWebAppServerName() {
		return webAppServerName;
	}

	public void setWebAppServerName(String webAppServerName) {
		this.webAppServerName = webAppServerName;
	}

	public String getWebServerName() {
		return webServerName;
	}

	public void setWebServerName(String webServerName) {
		this.webServerName = webServerName;
	}

	public String getSessionServerName() {
		return sessionServerName;
	}

	public void setSessionServerName(String sessionServerName) {
		this.sessionServerName = sessionServerName;
	}

	public String getDatasourceName() {
		return datasourceName;
	}

	public void setDatasourceName(String datasourceName) {
		this.datasourceName = datasourceName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getAccessControlName() {
		return accessControlName;
	}

	public void setAccessControlName(String accessControlName) {
		this.accessControlName = accessControlName;
	}
}
