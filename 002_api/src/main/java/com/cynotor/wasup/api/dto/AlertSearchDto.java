package com.cynotor.wasup.api.dto;

import java.util.Date;
import java.util.List;

/**
 * Search filter for the alert list. A null member means no filter on it.
 */
public class AlertSearchDto {

    private List<Long> hostIds;

    private List<Long> appServerIds;

    /**
     * Alert levels, e.g. Critical or Warning.
     */
    private List<String> statusCode;

    private Date searchStartDate;

    private Date searchEndDate;

    private String keyword;

    public List<Long> getHostIds() {
        return hostIds;
    }

    public void setHostIds(List<Long> hostIds) {
        this.hostIds = hostIds;
    }

    public List<Long> getAppServerIds() {
        return appServerIds;
    }

    public void setAppServerIds(List<Long> appServerIds) {
        this.appServerIds = appServerIds;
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
