/*
 * Carries a map from a Long id to a list of Long ids; the getter returns the stored map itself.
 */
package com.cynotor.wasup.common.dto;

import java.util.HashMap;
import java.util.List;

public class WasDatasourceDto {
    HashMap<Long, List<Long>> datasources;

    public HashMap<Long, List<Long>> getDatasources() {
        return datasources;
    }

    public void setDatasources(HashMap<Long, List<Long>> datasources) {
        this.datasources = datasources;
    }
}
