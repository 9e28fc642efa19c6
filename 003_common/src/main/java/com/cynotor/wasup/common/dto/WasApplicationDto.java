/*
 * Carries a map from a Long id to a list of Long ids; the getter returns the stored map itself.
 */
package com.cynotor.wasup.common.dto;

import java.util.HashMap;
import java.util.List;

public class WasApplicationDto {
    HashMap<Long, List<Long>> applications;

    public HashMap<Long, List<Long>> getApplications() {
        return applications;
    }

    public void setApplications(HashMap<Long, List<Long>> applications) {
        this.applications = applications;
    }
}
