/*
 * Alert count and alert lists for one group, named total, critical, warning and ok in JSON. Each
 * list getter replaces a null list with a new empty list that stays stored, so callers can add
 * items straight to the returned list.
 */
package com.cynotor.wasup.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.cynotor.wasup.common.domain.Alert;

import java.util.ArrayList;
import java.util.List;

public class AlertInfo {

    /**
     * The total is set on its own and is not derived from the list sizes.
     */
    @JsonProperty("total")
    private int totalCnt;

    @JsonProperty("critical")
    private List<Alert> criticalList;
    @JsonProperty("warning")
    private List<Alert> warningList;
    /**
     * The ok entries are plain strings rather than Alert objects.
     */
    @JsonProperty("ok")
    private List<String> okList;

    public int getTotalCnt() {
        return totalCnt;
    }

    public void setTotalCnt(int totalCnt) {
        this.totalCnt = totalCnt;
    }

    public List<Alert> getCriticalList() {
        if (this.criticalList == null) {
            this.criticalList = new ArrayList<Alert>();
        }
        return criticalList;
    }

    public void setCriticalList(List<Alert> criticalList) {
        this.criticalList = criticalList;
    }

    public List<Alert> getWarningList() {
        if (this.warningList == null) {
            this.warningList = new ArrayList<Alert>();
        }
        return warningList;
    }

    public void setWarningList(List<Alert> warningList) {
        this.warningList = warningList;
    }

    public List<String> getOkList() {
        if (this.okList == null) {
            this.okList = new ArrayList<String>();
        }
        return okList;
    }

    public void setOkList(List<String> okList) {
        this.okList = okList;
    }
}
