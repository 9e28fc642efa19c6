package com.cynotor.wasup.api.service.impl;

import com.cynotor.wasup.api.initializer.SettingsInitializer;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.SettingsRepository;
import com.cynotor.wasup.api.service.SettingsService;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.constant.WasupConstants;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.Settings;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The settings rows, and SettingsInitializer.settingsMap, their property-to-value copy that the
 * rest of the server reads. Every change of a value refreshes the map.
 */
@Service
@Transactional(rollbackFor = {WasupException.class, NoPermissionException.class})
public class SettingsServiceImpl implements SettingsService {

    private static final Logger logger = LoggerFactory.getLogger(SettingsServiceImpl.class);

    @Autowired
    private SettingsRepository settingsRepository;

    @Autowired
    private HistoryRepository historyRepository;

    @Override
    public List<Settings> getSettingsList() {
        return settingsRepository.findAll();
    }

    // With priority DB a stored value wins, so only the rows without one take the value of the
    // properties file.
    @Override
    public List<Settings> getSettingsListForDB() {
        return settingsRepository.findAll().stream()
                .filter(settings -> StringUtils.isEmpty(settings.getValue()))
                .collect(Collectors.toList());
    }

    @Override
    public void updateSettings(Settings settings) {
        settingsRepository.save(settings);
    }

    @Override
    public void getSettings() {
        for (Settings settings : settingsRepository.findAll()) {
            putSettingsValue(settings);
        }
    }

    @Override
    public Settings getSettingsListByProperty(String property) {
        return settingsRepository.findByProperty(property);
    }

    @Override
    public History modifySettingsProperty(String property, String value) {
        History history = new History();

        try {
            history.setCode(WasupConstants.HISTORY_CODE_ADMIN_SETTING_UPDATE);
            history.setTitle("Update a settings property(" + property + ")");
            history.setProcessUUID(UUID.randomUUID().toString());
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setMessage("Settings property updated successfully.");
            history.setStatusCode(WasupConstants.HISTORY_STATUS_SUCCESS);

            Settings settings = settingsRepository.findByProperty(property);
            if (settings == null) {
                throw new WasupException("Settings property does not exists.");
            }

            settings.setValue(value);
            settings.setUpdateUser(WebUtil.getId());
            settings.setUpdateDate(new Date());
            settingsRepository.save(settings);

            putSettingsValue(settings);

            history = historyRepository.save(history);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while update a settings property.", e);
            history.setStatusCode(WasupConstants.HISTORY_STATUS_FAILED);
            history.setMessage("Settings property update failed. [Reason] : " + e.getMessage());
        } finally {
            history.setReadYn("Y");
            history.setEndDate(new Date());
            if (history.getId() == null) {
                history = historyRepository.save(history);
            }
        }

        return history;
    }

    @Override
    public List<History> updateSettingsProperties(List<String> property, List<String> value) {
        List<History> historyList = new ArrayList<>();

        for (int i = 0; i < property.size(); i++) {
            historyList.add(modifySettingsProperty(property.get(i), value.get(i)));
        }

        return historyList;
    }

    @Override
    public List<Settings> getSettingsListByMainCategory(String category) {
        return settingsRepository.findByMainCategory(category);
    }

    // Runs on every start with the rows of settings.json, and adds only the properties not stored
    // yet.
    @Override
    public void createSettingsProperties(Map<String, Object> map) {
        for (String property : map.keySet()) {
            if (settingsRepository.findByProperty(property) == null) {
                Settings settings = (Settings) map.get(property);

                if (settings.getRequiredYn() == null) {
                    settings.setRequiredYn("N");
                }
                settings.setCreateDate(new Date());
                settings.setUpdateDate(new Date());

                settingsRepository.save(settings);
            }
        }
    }

    // settingsMap cannot hold a null value, so a property without one is left out.
    private void putSettingsValue(Settings settings) {
        if (settings.getValue() == null) {
            SettingsInitializer.settingsMap.remove(settings.getProperty());
        } else {
            SettingsInitializer.settingsMap.put(settings.getProperty(), settings.getValue());
        }
    }
}
