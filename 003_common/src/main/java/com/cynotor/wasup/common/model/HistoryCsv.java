/*
 * Carries one recorded action (its numeric action code, status, message, dates, the ids of the
 * objects it touched and their display names) and maps it three ways at once: JPA/Hibernate column
 * annotations for storage, Swagger annotations for API docs, and OpenCSV annotations that bind
 * eighteen fields to CSV columns 0 through 17, both by position and by header name. Only the
 * CSV-bound fields reach an export, so code, the related ids other than id, configFile, taskUser
 * and the Y/N flags never appear in it. The name fields and codeStr are @Transient, so they live
 * only on the object and in the CSV. codeStr holds a value only after getCodeStr or setCodeStr
 * runs.
 */
package com.cynotor.wasup.common.model;

import com.opencsv.bean.CsvBindByName;
import com.opencsv.bean.CsvBindByPosition;
import com.cynotor.wasup.common.domain.BaseDomain;
import com.cynotor.wasup.common.domain.WebServer;

import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.GenericGenerator;

/**
 * <pre>
 * 히스토리 csv 파일 bean
 * </pre>
 */
public class HistoryCsv extends BaseDomain {
	/**
	 * Primary key produced by Hibernate's native strategy, which picks identity or sequence for
	 * the dialect, so it stays null until the row is saved. It is also CSV column 0 under the
	 * header "ID".
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "history_generator")
	@GenericGenerator(name = "history_generator", strategy = "native")
	@ApiModelProperty(position = 1, hidden = true)
	@CsvBindByPosition(position = 0)
	@CsvBindByName(column = "ID")
	private Long id;

	/**
	 * Required column, exported as CSV column 1 under "Process UUID". The class never generates or
	 * checks this value, so the caller must supply it before saving.
	 */
	@Column(nullable = false)
	@ApiModelProperty(position = 2)
	@CsvBindByPosition(position = 1)
	@CsvBindByName(column = "Process UUID")
	private String processUUID;

	/**
	 * Numeric action code, required but bound to no CSV column. It reaches the export only through
	 * getCodeStr, which turns it into a label; for example, 486 becomes "Web_Server start". As a
	 * primitive int it defaults to 0, which has no label.
	 */
	@Column(nullable = false)
	@ApiModelProperty(position = 3)
	private int code;

	/**
	 * Required free-text detail of the action, exported as CSV column 2 under "Action Detail".
	 */
	@Column(nullable = false)
	@ApiModelProperty(position = 4)
	@CsvBindByPosition(position = 2)
	@CsvBindByName(column = "Action Detail")
	private String title;

	/**
	 * This field and the optional ids after it, through accessControlId, record which objects the
	 * action touched. All are nullable columns and none is bound to CSV. The export carries names
	 * in the transient name fields instead, for every one of them except wizard and engine.
	 */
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
	@ApiModelProperty(position = 13)
	private Long datasourceId;

	@Column(nullable = true)
	@ApiModelProperty(position = 14)
	private Long applicationId;

	@Column(nullable = true)
	private Long accessControlId;

	/**
	 * Optional config file text, stored in its own nullable column but not exported to CSV.
	 */
	@Column(nullable = true)
	@ApiModelProperty(position = 15)
	private String configFile;

	/**
	 * Required status string, exported as CSV column 3 under "Status". The class stores whatever
	 * string it is given and checks it against no fixed set.
	 */
	@Column(nullable = false)
	@ApiModelProperty(position = 16)
	@CsvBindByPosition(position = 3)
	@CsvBindByName(column = "Status")
	private String statusCode;

	/**
	 * Optional result message, exported as CSV column 4 under "Message".
	 */
	@Column(nullable = true)
	@ApiModelProperty(position = 17)
	@CsvBindByPosition(position = 4)
	@CsvBindByName(column = "Message")
	private String message;

	/**
	 * The column default is 1, but the Java field has no initializer, so an object built in code
	 * holds null here until setTaskUser is called. The database default takes effect only when an
	 * insert leaves the column out.
	 */
	@Column(nullable = true)
	@ColumnDefault(value = "1")
	@ApiModelProperty(position = 18)
	private Long taskUser;

	/**
	 * One-character Y/N flag, initialized to "N" in Java to match its column default, so a new
	 * object and a new row start out the same. setReadYn accepts any string, but the column holds
	 * only one character.
	 */
	@Column(length = 1, nullable = false)
	@ColumnDefault(value = "'N'")
	@ApiModelProperty(hidden = true)
	private String readYn = "N";

	/**
	 * Same one-character Y/N convention as readYn, starting at "N". It is hidden from Swagger and
	 * not exported to CSV.
	 */
	@Column(length = 1, nullable = false)
	@ColumnDefault(value = "'N'")
	@ApiModelProperty(hidden = true)
	private String deleteYn = "N";

	/**
	 * Kept as a String, not a date type, so the text goes to CSV column 5 exactly as stored. The
	 * current_timestamp column default fills it on the database side only when an insert omits it.
	 */
	@Column(nullable = true)
	@ColumnDefault(value = "current_timestamp")
	@ApiModelProperty(position = 19, hidden = true)
	@CsvBindByPosition(position = 5)
	@CsvBindByName(column = "Create Date")
	private String createDate;

	/**
	 * Same String handling and current_timestamp default as createDate, exported as CSV column 6
	 * under "End Date".
	 */
	@Column(nullable = true)
	@ColumnDefault(value = "current_timestamp")
	@ApiModelProperty(position = 20, hidden = true)
	@CsvBindByPosition(position = 6)
	@CsvBindByName(column = "End Date")
	private String endDate;

	/**
	 * A count kept only on the object. It is neither stored nor exported, and Swagger hides it.
	 */
	@Transient
	@ApiModelProperty(hidden = true)
	private Long historyCnt;

	/**
	 * Human-readable action label in CSV column 7, not stored. getCodeStr recomputes it from code
	 * on every call, so a value set through setCodeStr survives only while code has no case in the
	 * switch.
	 */
	@Transient
	@ApiModelProperty(hidden = true)
	@CsvBindByPosition(position = 7)
	@CsvBindByName(column = "Action Name")
	private String codeStr;

	/**
	 * This field and the following name fields, up to accessControlName in column 16, are
	 * transient display names for the ids above. Nothing in this class derives them from those
	 * ids, so the code building the export must set each one, and any name left unset stays null.
	 */
	@Transient
	@ApiModelProperty(hidden = true)
	@CsvBindByPosition(position = 8)
	@CsvBindByName(column = "Cluster Name")
	private String clusterName;

	@Transient
	@ApiModelProperty(hidden = true)
	@CsvBindByPosition(position = 9)
	@CsvBindByName(column = "Domain Name")
	private String domainName;

	@Transient
	@ApiModelProperty(hidden = true)
	@CsvBindByPosition(position = 10)
	@CsvBindByName(column = "Host Name")
	private String hostName;

	@Transient
	@ApiModelProperty(hidden = true)
	@CsvBindByPosition(position = 11)
	@CsvBindByName(column = "Application Server Name")
	private String webAppServerName;

	@Transient
	@ApiModelProperty(hidden = true)
	@CsvBindByPosition(position = 12)
	@CsvBindByName(column = "Web Server Name")
	private String webServerName;

	@Transient
	@ApiModelProperty(hidden = true)
	@CsvBindByPosition(position = 13)
	@CsvBindByName(column = "Session Server Name")
	private String sessionServerName;

	@Transient
	@ApiModelProperty(hidden = true)
	@CsvBindByPosition(position = 14)
	@CsvBindByName(column = "Datasource Name")
	private String datasourceName;

	@Transient
	@ApiModelProperty(hidden = true)
	@CsvBindByPosition(position = 15)
	@CsvBindByName(column = "Application Name")
	private String applicationName;

	@Transient
	@ApiModelProperty(hidden = true)
	@CsvBindByPosition(position = 16)
	@CsvBindByName(column = "AccessControl Rule Name")
	private String accessControlName;

	/**
	 * Transient user identifier exported as the last CSV column, 17. It is separate from the
	 * stored numeric taskUser and is not derived from it.
	 */
	@Transient
	@ApiModelProperty(hidden = true)
	@CsvBindByPosition(position = 17)
	@CsvBindByName(column = "User ID")
	private String userId;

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
		WebServer webServer = new WebServer();
		webServer.setId(webServerId);
		this.webServerId = webServerId;
	}

	public Long getSessionServerId() {
		return sessionServerId;
	}

	public void setSessionServerId(Long sessionServerId) {
		this.sessionServerId = sessionServerId;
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

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public Long getHistoryCnt() {
		return historyCnt;
	}

	public void setHistoryCnt(Long historyCnt) {
		this.historyCnt = historyCnt;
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

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Maps code to a fixed label through the switch and also writes that label into codeStr, so
	 * calling this getter changes state. For example, code 345 stores and returns "Engine(WAS)
	 * reinstall". A code with no case, such as the default 0, leaves codeStr untouched, so the
	 * call returns whatever setCodeStr last stored, or null if nothing was.
	 */
	public String getCodeStr() {
		// Labels come in blocks that begin near each multiple of twenty; for example, 201 to 207
		// cover one server kind and 421 to 427 another. A gap between blocks, such as 208 to 220,
		// matches no case.
		switch (code) {
			case 101: codeStr = "Admin - Access_Control apply"; break;
			case 102: codeStr = "Admin - Access_Control create"; break;
			case 103: codeStr = "Admin - Access_Control delete"; break;
			case 104: codeStr = "Admin - Access_Control unapply"; break;
			case 105: codeStr = "Admin - Access_Control update"; break;
			case 111: codeStr = "Admin - Batch register"; break;
			case 121: codeStr = "Admin - Patch upload"; break;
			case 131: codeStr = "Admin - Setting update"; break;
			case 141: codeStr = "Admin - Subscription update"; break;
			case 161: codeStr = "Admin - User create"; break;
			case 162: codeStr = "Admin - User update"; break;
			case 163: codeStr = "Admin - User delete"; break;
			case 181: codeStr = "Application - Application_Server deploy"; break;
			case 182: codeStr = "Application - Application_Server undeploy"; break;
			case 183: codeStr = "Application create"; break;
			case 184: codeStr = "Application delete"; break;
			case 185: codeStr = "Application update"; break;
			case 201: codeStr = "Application_Server create"; break;
			case 202: codeStr = "Application_Server delete"; break;
			case 203: codeStr = "Application_Server restart"; break;
			case 204: codeStr = "Application_Server shutdown"; break;
			case 205: codeStr = "Application_Server start"; break;
			case 206: codeStr = "Application_Server stop"; break;
			case 207: codeStr = "Application_Server update"; break;
			case 221: codeStr = "Application(s) deploy"; break;
			case 241: codeStr = "Atlassian_Server create"; break;
			case 242: codeStr = "Atlassian_Server delete"; break;
			case 243: codeStr = "Atlassian_Server restart"; break;
			case 244: codeStr = "Atlassian_Server shutdown"; break;
			case 245: codeStr = "Atlassian_Server start"; break;
			case 246: codeStr = "Atlassian_Server stop"; break;
			case 247: codeStr = "Atlassian_Server update"; break;
			case 261: codeStr = "Cluster - Session_Server mapping"; break;
			case 262: codeStr = "Cluster create"; break;
			case 263: codeStr = "Cluster delete"; break;
			case 264: codeStr = "Cluster update"; break;
			case 281: codeStr = "Config file create"; break;
			case 282: codeStr = "Config file delete"; break;
			case 283: codeStr = "Config file update"; break;
			case 284: codeStr = "Config files sync"; break;
			case 301: codeStr = "Datasource - Application_Server deploy"; break;
			case 302: codeStr = "Datasource - Application_Server undeploy"; break;
			case 303: codeStr = "Datasource create"; break;
			case 304: codeStr = "Datasource delete"; break;
			case 305: codeStr = "Datasource update"; break;
			case 306: codeStr = "Datasource(s) deploy"; break;
			case 321: codeStr = "Domain - WAS mapping"; break;
			case 322: codeStr = "Domain - Web_Server mapping"; break;
			case 323: codeStr = "Domain create"; break;
			case 324: codeStr = "Domain delete"; break;
			case 325: codeStr = "Domain update"; break;
			case 341: codeStr = "Engine(Session_Server) install"; break;
			case 342: codeStr = "Engine(Session_Server) reinstall"; break;
			case 343: codeStr = "Engine(Session_Server) uninstall"; break;
			case 344: codeStr = "Engine(WAS) install"; break;
			case 345: codeStr = "Engine(WAS) reinstall"; break;
			case 346: codeStr = "Engine(WAS) uninstall"; break;
			case 347: codeStr = "Engine(Web_Server) install"; break;
			case 348: codeStr = "Engine(Web_Server) reinstall"; break;
			case 349: codeStr = "Engine(Web_Server) uninstall"; break;
			case 361: codeStr = "High availability for cluster"; break;
			case 381: codeStr = "Host - WASup_Agent reinstall"; break;
			case 382: codeStr = "Host - WASup_Agent restart"; break;
			case 383: codeStr = "Host - WASup_Agent shutdown"; break;
			case 384: codeStr = "Host - WASup_Agent start"; break;
			case 385: codeStr = "Host - WASup_Agent stop"; break;
			case 386: codeStr = "Host - Scouter_Agent restart"; break;
			case 387: codeStr = "Host - Scouter_Agent shutdown"; break;
			case 388: codeStr = "Host - Scouter_Agent start"; break;
			case 389: codeStr = "Host - Scouter_Agent stop"; break;
			case 390: codeStr = "Host create"; break;
			case 391: codeStr = "Host delete"; break;
			case 392: codeStr = "Host update"; break;
			case 395: codeStr = "Notification(Email) send"; break;
			case 396: codeStr = "Notification(Slack) send"; break;
			case 397: codeStr = "Notification(Telegram) send"; break;
			case 401: codeStr = "Recover by autoscaling"; break;
			case 421: codeStr = "Scouter_Server create"; break;
			case 422: codeStr = "Scouter_Server delete"; break;
			case 423: codeStr = "Scouter_Server restart"; break;
			case 424: codeStr = "Scouter_Server shutdown"; break;
			case 425: codeStr = "Scouter_Server start"; break;
			case 426: codeStr = "Scouter_Server stop"; break;
			case 427: codeStr = "Scouter_Server update"; break;
			case 441: codeStr = "Session_Server create"; break;
			case 442: codeStr = "Session_Server delete"; break;
			case 443: codeStr = "Session_Server restart"; break;
			case 444: codeStr = "Session_Server shutdown"; break;
			case 445: codeStr = "Session_Server start"; break;
			case 446: codeStr = "Session_Server stop"; break;
			case 447: codeStr = "Session_Server update"; break;
			case 461: codeStr = "Session clustering"; break;
			case 481: codeStr = "Web_Server - Application_Server mapping"; break;
			case 482: codeStr = "Web_Server create"; break;
			case 483: codeStr = "Web_Server delete"; break;
			case 484: codeStr = "Web_Server restart"; break;
			case 485: codeStr = "Web_Server shutdown"; break;
			case 486: codeStr = "Web_Server start"; break;
			case 487: codeStr = "Web_Server stop"; break;
			case 488: codeStr = "Web_Server update"; break;
			case 489: codeStr = "Web_Server reload"; break;
			// 500 is the highest case, so every code above 500 falls through without a match.
			case 500: codeStr = "Wizard"; break;
		}
		return codeStr;
	}

	/**
	 * Stores a label directly. The next getCodeStr call overwrites it whenever code has a case.
	 */
	public void setCodeStr(String codeStr) {
		this.codeStr = codeStr;
	}
}
