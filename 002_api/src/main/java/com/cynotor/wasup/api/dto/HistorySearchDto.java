package com.cynotor.wasup.api.dto;

import java.util.Date;
import java.util.List;

/**
 * Search filter for the history list. A null member means no filter on it.
 */
public class HistorySearchDto {

    private String processUUID;

    private List<Long> hostIds;

    private List<Long> domainIds;

    private List<Long> appServerIds;

    private List<Long> webServerIds;

    private List<Long> sessionServerIds;

    private List<Long> datasourceIds;

    private List<Long> applicationIds;

    private List<Long> clusterIds;

    /**
     * Member ids of the task user.
     */
    private List<Long> userIds;

    private List<String> statusCode;

    private Date searchStartDate;

    private Date searchEndDate;

    private String keyword;

    public String getProcessUUID() {
        return processUUID;
    }

    public void setProcessUUID(String processUUID) {
        this.processUUID = processUUID;
    }

    public List<Long> getHostIds() {
        return hostIds;
    }

    public void setHostIds(List<Long> hostIds) {
        this.hostIds = hostIds;
    }

    public List<Long> getDomainIds() {
        return domainIds;
    }

    public void setDomainIds(List<Long> domainIds) {
        this.domainIds = domainIds;
    }

    public List<Long> getAppServerIds() {
        return appServerIds;
    }

    public void setAppServerIds(List<Long> appServerIds) {
        this.appServerIds = appServerIds;
    }

    public List<Long> getWebServerIds() {
        return webServerIds;
    }

    public void setWebServerIds(List<Long> webServerIds) {
        this.webServerIds = webServerIds;
    }

    public List<Long> getSessionServerIds() {
        return sessionServerIds;
    }

    public void setSessionServerIds(List<Long> sessionServerIds) {
        this.sessionServerIds = sessionServerIds;
    }

    public List<Long> getDatasourceIds() {
        return datasourceIds;
    }

    public void setDatasourceIds(List<Long> datasourceIds) {
        this.datasourceIds = datasourceIds;
    }

    public List<Long> getApplicationIds() {
        return applicationIds;
    }

    public void setApplicationIds(List<Long> applicationIds) {
        this.applicationIds = applicationIds;
    }

    public List<Long> getClusterIds() {
        return clusterIds;
    }

    public void setClusterIds(List<Long> clusterIds) {
        this.clusterIds = clusterIds;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public List<String> getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(List<String> statusCode) {
        this.statusCode = statusCode;
    }

    public Date getSearchStartDate() {
        return searchStartDate;
    }

    public void setSearchStartDate(Date searchStartDate) {
        this.searchStartDate = searchStartDate;
    }

    public Date getSearchEndDate() {
        return searchEndDate;
    }

    public void setSearchEndDate(Date searchEndDate) {
        this.searchEndDate = searchEndDate;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
