/*
 * Declares reads and writes of Settings records: listing all of them, for the database, by
 * property or by main category, and updating one or several properties, where property changes
 * return History records.
 */
package com.cynotor.wasup.api.service;

import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.Settings;

import java.util.List;
import java.util.Map;

public interface SettingsService {

    public List<Settings> getSettingsList();

    public List<Settings> getSettingsListForDB();

    public void updateSettings(Settings settings);

    public void getSettings();

    public Settings getSettingsListByProperty(String property);

    public History modifySettingsProperty(String property, String value);

    public List<History> updateSettingsProperties(List<String> property, List<String> value);

    public List<Settings> getSettingsListByMainCategory(String category);

    public void createSettingsProperties(Map<String, Object> map);

}
