/*
 * Seeds and syncs the application's settings rows at bean initialization. Defaults are read from
 * the classpath file settings.json and handed to SettingsService as a map keyed by property. Then,
 * depending on whether SettingsDto reports env priority "DB" or "FILE", a list of Settings rows is
 * fetched, each known property has its value overwritten from the matching SettingsDto field, and
 * every row is stamped and written back one at a time. The public key constants name those
 * properties, and the static settingsMap with getSettingsValue offers a shared lookup by key;
 * failures are logged rather than thrown.
 */
package com.cynotor.wasup.api.initializer;

import com.cynotor.wasup.api.dto.SettingsDto;
import com.cynotor.wasup.api.service.SettingsService;
import com.cynotor.wasup.common.domain.Settings;
import com.cynotor.wasup.common.util.JsonUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SettingsInitializer implements InitializingBean {

    private Logger logger = LoggerFactory.getLogger(SettingsInitializer.class);

    /**
     * Static and shared across all instances; ConcurrentHashMap allows concurrent reads and
     * writes, but this class itself only reads from it, through getSettingsValue.
     */
    public static Map<String, String> settingsMap = new ConcurrentHashMap<>();

    @Autowired
    private SettingsService settingsService;

    @Autowired
    private SettingsDto settingsDto;

    /**
     * Property key constant; it is not among the keys matched in setSettingsProperties, so a row
     * with this property keeps its value there.
     */
    public static final String ENV_PRIORITY = "wasup.env.priority";

    /**
     * Keys compared with Settings.getProperty() in setSettingsProperties; the values for these
     * four come from boolean SettingsDto getters and are stored title-cased, such as "True".
     */
    public static final String WEB_SERVER_ENABLED = "wasup.web.server.enabled";
    public static final String SESSION_SERVER_ENABLED = "wasup.session.server.enabled";
    public static final String SCOUTER_SERVER_ENABLED = "wasup.scouter.server.enabled";
    public static final String ATLASSIAN_SERVER_ENABLED = "wasup.atlassian.server.enabled";

    /**
     * Notification keys: levels and plain strings are copied as-is, the enabled flags are
     * title-cased, and the SMTP port is turned into text with String.valueOf.
     */
    public static final String NOTIFICATION_STATUS_RUNNING_LEVEL = "wasup.notification.status.running.level";
    public static final String NOTIFICATION_STATUS_STOPPED_LEVEL = "wasup.notification.status.stopped.level";
    public static final String NOTIFICATION_HISTORY_SAVE_ENABLED = "wasup.notification.history.save.enabled";
    public static final String NOTIFICATION_SEND_LEVEL = "wasup.notification.send.level";
    public static final String NOTIFICATION_SLACK_ENABLED = "wasup.notification.slack.enabled";
    public static final String NOTIFICATION_SLACK_WEBHOOK_URL = "wasup.notification.slack.webhook.url";
    public static final String NOTIFICATION_SLACK_CHANNEL = "wasup.notification.slack.channel";
    public static final String NOTIFICATION_SLACK_BOT_NAME = "wasup.notification.slack.botName";
    public static final String NOTIFICATION_SLACK_ICON_EMOJI = "wasup.notification.slack.icon.emoji";
    public static final String NOTIFICATION_SLACK_ICON_URL = "wasup.notification.slack.icon.url";
    public static final String NOTIFICATION_EMAIL_ENABLED = "wasup.notification.email.enabled";
    public static final String NOTIFICATION_EMAIL_SMTP_HOSTNAME = "wasup.notification.email.smtp.hostname";
    public static final String NOTIFICATION_EMAIL_SMTP_PORT = "wasup.notification.email.smtp.port";
    public static final String NOTIFICATION_EMAIL_SMTPAUTH_ENABLED = "wasup.notification.email.smtpauth.enabled";
    public static final String NOTIFICATION_EMAIL_USERNAME = "wasup.notification.email.username";
    public static final String NOTIFICATION_EMAIL_PASSWORD = "wasup.notification.email.password";
    public static final String NOTIFICATION_EMAIL_SSL_ENABLED = "wasup.notification.email.ssl.enabled";
    public static final String NOTIFICATION_EMAIL_STARTTLS_ENABLED = "wasup.notification.email.starttls.enabled";
    public static final String NOTIFICATION_EMAIL_FROM_ADDRESS = "wasup.notification.email.from.address";
    public static final String NOTIFICATION_EMAIL_TO_ADDRESS = "wasup.notification.email.to.address";
    public static final String NOTIFICATION_EMAIL_CC_ADDRESS = "wasup.notification.email.cc.address";
    public static final String NOTIFICATION_TELEGRAM_ENABLED = "wasup.notification.telegram.enabled";
    public static final String NOTIFICATION_TELEGRAM_BOT_TOKEN = "wasup.notification.telegram.bot.token";
    public static final String NOTIFICATION_TELEGRAM_CHAT_ID = "wasup.notification.telegram.chat.id";
    public static final String NOTIFICATION_TELEGRAM_API_URL = "wasup.notification.telegram.api.url";

    /**
     * Auto-delete keys; schedule hours, remaining rows and remaining days come from SettingsDto as
     * numbers and are stored as their String.valueOf text.
     */
    public static final String AUTO_DELETE_ALARM_ENABLED = "wasup.auto.delete.alarm.enabled";
    public static final String AUTO_DELETE_ALARM_SCHEDULE_HOURS = "wasup.auto.delete.alarm.schedule.hours";
    public static final String AUTO_DELETE_ALARM_REMAIN_ROWS = "wasup.auto.delete.alarm.remain.rows";
    public static final String AUTO_DELETE_ALARM_REMAIN_DAYS = "wasup.auto.delete.alarm.remain.days";
    public static final String AUTO_DELETE_HISTORY_ENABLED = "wasup.auto.delete.history.enabled";
    public static final String AUTO_DELETE_HISTORY_SCHEDULE_HOURS = "wasup.auto.delete.history.schedule.hours";
    public static final String AUTO_DELETE_HISTORY_REMAIN_ROWS = "wasup.auto.delete.history.remain.rows";
    public static final String AUTO_DELETE_HISTORY_REMAIN_DAYS = "wasup.auto.delete.history.remain.days";
    public static final String AUTO_DELETE_MONITORING_ENABLED = "wasup.auto.delete.monitoring.enabled";
    public static final String AUTO_DELETE_MONITORING_SCHEDULE_HOURS = "wasup.auto.delete.monitoring.schedule.hours";
    public static final String AUTO_DELETE_MONITORING_REMAIN_DAYS = "wasup.auto.delete.monitoring.remain.days";

    /**
     * Host access keys; the SSH port is stored as text, the user name as given.
     */
    public static final String HOST_SSH_PORT = "wasup.host.ssh.port";
    public static final String HOST_USER_NAME = "wasup.host.user.name";

    /**
     * Install path keys, copied unchanged from SettingsDto.
     */
    public static final String AGENT_INSTALL_PATH = "wasup.agent.install.path";
    public static final String ENGINE_INSTALL_PATH = "wasup.engine.install.path";
    public static final String SERVER_INSTALL_PATH = "wasup.server.install.path";

    public static final String JAVA_HOME = "wasup.java.home";
    public static final String RUN_USER = "wasup.run.user";

    /**
     * Java option and document root keys, copied unchanged from SettingsDto string getters.
     */
    public static final String APP_SERVER_JAVA_OPTIONS = "wasup.app.server.java.options";
    public static final String WEB_SERVER_DOCUMENT_ROOT = "wasup.web.server.document.root";
    public static final String SESSION_SERVER_JAVA_OPTIONS = "wasup.session.server.java.options";

    /**
     * Flag keys; the last one is filled from isHostnameSansAutoscaledEnabled.
     */
    public static final String WEB_TERMINAL_ENABLED = "wasup.web.terminal.enabled";
    public static final String WEBSOCKET_VERBOSE_LOG_ENABLED = "wasup.websocket.verbose.log.enabled";
    public static final String USE_HOSTNAME_WHEN_AUTOSCALED = "wasup.use.hostname.when.autoscaled";


    /**
     * Runs after Spring has injected settingsService and settingsDto, both of which init needs.
     */
    @Override
    public void afterPropertiesSet() {
        init();
    }

    /**
     * Order matters: the defaults from settings.json go in first, so the list fetched next can
     * include them before they are overwritten and written back.
     */
    private void init() {
        logger.info("Init for Admin Settings properties.");
        try {
            insertSettingsData();
            // The constant comes first in equals, so a null priority matches neither branch; any
            // value other than "DB" or "FILE" skips the overwrite step and only the defaults and
            // the final getSettings call take effect.
            if ("DB".equals(settingsDto.getEnvPriority())) {
                List<Settings> settingsList = settingsService.getSettingsListForDB();
                setSettingsProperties(settingsList);
            } else if ("FILE".equals(settingsDto.getEnvPriority())) {
                List<Settings> settingsList = settingsService.getSettingsList();
                setSettingsProperties(settingsList);
            }

            // Called last, after any updates; its return value is not used here.
            settingsService.getSettings();
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while initialize settings.", e);
        }
    }

    /**
     * Loads the default settings from the bundled settings.json and registers them keyed by property.
     */
    private void insertSettingsData() {
        try {
            // getResourceAsStream returns null when settings.json is missing from the classpath,
            // and reading that null stream throws; the catch below logs it and init still goes on
            // to the priority step.
            String json = IOUtils.toString(SettingsInitializer.class.getClassLoader().getResourceAsStream("settings.json"), "UTF-8");

            // The JSON is expected to be an array of objects that map to Settings; the cast to
            // List<Settings> is unchecked.
            List<Settings> settingsList = (List<Settings>) JsonUtil.jsonToList(json, List.class, Settings.class);

            // Collectors.toMap throws IllegalStateException on a duplicate key, so if
            // settings.json lists the same property twice, say two entries for wasup.java.home,
            // nothing is handed to the service and the error is only logged.
            Map<String, Object> setsMap = settingsList.stream().collect(
                    Collectors.toMap(Settings::getProperty, settins -> settins));

            // The whole default set goes to the service in one call, keyed by property name.
            settingsService.createSettingsProperties(setsMap);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while insert settings data.", e);
        }
    }

    /**
     * Static lookup into settingsMap; an absent key gives null, while a null key throws
     * NullPointerException, because ConcurrentHashMap does not accept null keys.
     */
    public static String getSettingsValue(String key) {
        return settingsMap.get(key);
    }

    /**
     * Walks the rows in order and compares each property with the key constants through an if/else
     * chain, so at most one branch fires per row. A matched row takes its value from SettingsDto:
     * boolean flags become "True" or "False", numbers become their decimal text, and strings are
     * copied as given, including null. An unmatched row keeps its value. Every row, matched or
     * not, is then stamped and passed to updateSettings.
     */
    private void setSettingsProperties(List<Settings> settingsList) {
        for (Settings sets : settingsList) {
            if (WEB_SERVER_ENABLED.equals(sets.getProperty())) {
                // Example: isWebServerEnabled() returning false gives String.valueOf "false",
                // which toTitleUpperCase turns into "False".
                sets.setValue(toTitleUpperCase(String.valueOf(settingsDto.isWebServerEnabled())));
            } else if (SESSION_SERVER_ENABLED.equals(sets.getProperty())) {
                sets.setValue(toTitleUpperCase(String.valueOf(settingsDto.isSessionServerEnabled())));
            } else if (SCOUTER_SERVER_ENABLED.equals(sets.getProperty())) {
                sets.setValue(toTitleUpperCase(String.valueOf(settingsDto.isScouterServerEnabled())));
            } else if (ATLASSIAN_SERVER_ENABLED.equals(sets.getProperty())) {
                sets.setValue(toTitleUpperCase(String.valueOf(settingsDto.isAtlassianServerEnabled())));
            } else if (NOTIFICATION_STATUS_RUNNING_LEVEL.equals(sets.getProperty())) {
                // Level values are copied unchanged from SettingsDto, with no case change.
                sets.setValue(settingsDto.getStatusRunningLevel());
            } else if (NOTIFICATION_STATUS_STOPPED_LEVEL.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getStatusStoppedLevel());
            } else if (NOTIFICATION_SEND_LEVEL.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getNotificationSendLevel());
            } else if (NOTIFICATION_HISTORY_SAVE_ENABLED.equals(sets.getProperty())) {
                sets.setValue(toTitleUpperCase(String.valueOf(settingsDto.isNotificationHistorySaveEnabled())));
            } else if (NOTIFICATION_SLACK_ENABLED.equals(sets.getProperty())) {
                sets.setValue(toTitleUpperCase(String.valueOf(settingsDto.isSlackEnabled())));
            } else if (NOTIFICATION_SLACK_WEBHOOK_URL.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getSlackWebhookUrl());
            } else if (NOTIFICATION_SLACK_CHANNEL.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getSlackChannel());
            } else if (NOTIFICATION_SLACK_BOT_NAME.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getSlackBotName());
            } else if (NOTIFICATION_SLACK_ICON_EMOJI.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getSlackIconEmoji());
            } else if (NOTIFICATION_SLACK_ICON_URL.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getSlackIconUrl());
            } else if (NOTIFICATION_EMAIL_ENABLED.equals(sets.getProperty())) {
                sets.setValue(toTitleUpperCase(String.valueOf(settingsDto.isEmailEnabled())));
            } else if (NOTIFICATION_EMAIL_SMTP_HOSTNAME.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getSmtpHostName());
            } else if (NOTIFICATION_EMAIL_SMTP_PORT.equals(sets.getProperty())) {
                // The port is turned into text; a port of 25 is stored as "25".
                sets.setValue(String.valueOf(settingsDto.getSmtpPort()));
            } else if (NOTIFICATION_EMAIL_SMTPAUTH_ENABLED.equals(sets.getProperty())) {
                sets.setValue(toTitleUpperCase(String.valueOf(settingsDto.isSmtpAuthEnabled())));
            } else if (NOTIFICATION_EMAIL_USERNAME.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getEmailUsername());
            } else if (NOTIFICATION_EMAIL_PASSWORD.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getEmailPassword());
            } else if (NOTIFICATION_EMAIL_SSL_ENABLED.equals(sets.getProperty())) {
                sets.setValue(toTitleUpperCase(String.valueOf(settingsDto.isSslEnabled())));
            } else if (NOTIFICATION_EMAIL_STARTTLS_ENABLED.equals(sets.getProperty())) {
                sets.setValue(toTitleUpperCase(String.valueOf(settingsDto.isTlsEnabled())));
            } else if (NOTIFICATION_EMAIL_FROM_ADDRESS.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getFromAddress());
            } else if (NOTIFICATION_EMAIL_TO_ADDRESS.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getToAddress());
            } else if (NOTIFICATION_EMAIL_CC_ADDRESS.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getCcAddress());
            } else if (NOTIFICATION_TELEGRAM_ENABLED.equals(sets.getProperty())) {
                sets.setValue(toTitleUpperCase(String.valueOf(settingsDto.isTelegramEnabled())));
            } else if (NOTIFICATION_TELEGRAM_BOT_TOKEN.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getBotToken());
            } else if (NOTIFICATION_TELEGRAM_CHAT_ID.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getChatId());
            } else if (NOTIFICATION_TELEGRAM_API_URL.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getTelegramApiUrl());
            } else if (AUTO_DELETE_ALARM_ENABLED.equals(sets.getProperty())) {
                sets.setValue(toTitleUpperCase(String.valueOf(settingsDto.isDeleteAlarmEnabled())));
            } else if (AUTO_DELETE_ALARM_SCHEDULE_HOURS.equals(sets.getProperty())) {
                // Numeric values turned into decimal text; 24 schedule hours are stored as "24".
                sets.setValue(String.valueOf(settingsDto.getDeleteAlarmScheduleHours()));
            } else if (AUTO_DELETE_ALARM_REMAIN_ROWS.equals(sets.getProperty())) {
                sets.setValue(String.valueOf(settingsDto.getDeleteAlarmRemainRows()));
            } else if (AUTO_DELETE_ALARM_REMAIN_DAYS.equals(sets.getProperty())) {
                sets.setValue(String.valueOf(settingsDto.getDeleteAlarmRemainDays()));
            } else if (AUTO_DELETE_HISTORY_ENABLED.equals(sets.getProperty())) {
                sets.setValue(toTitleUpperCase(String.valueOf(settingsDto.isDeleteHistoryEnabled())));
            } else if (AUTO_DELETE_HISTORY_SCHEDULE_HOURS.equals(sets.getProperty())) {
                sets.setValue(String.valueOf(settingsDto.getDeleteHistoryScheduleHours()));
            } else if (AUTO_DELETE_HISTORY_REMAIN_ROWS.equals(sets.getProperty())) {
                sets.setValue(String.valueOf(settingsDto.getDeleteHistoryRemainRows()));
            } else if (AUTO_DELETE_HISTORY_REMAIN_DAYS.equals(sets.getProperty())) {
                sets.setValue(String.valueOf(settingsDto.getDeleteHistoryRemainDays()));
            } else if (AUTO_DELETE_MONITORING_ENABLED.equals(sets.getProperty())) {
                sets.setValue(toTitleUpperCase(String.valueOf(settingsDto.isDeleteMonitoringEnabled())));
            } else if (AUTO_DELETE_MONITORING_SCHEDULE_HOURS.equals(sets.getProperty())) {
                sets.setValue(String.valueOf(settingsDto.getDeleteMonitoringScheduleHours()));
            } else if (AUTO_DELETE_MONITORING_REMAIN_DAYS.equals(sets.getProperty())) {
                sets.setValue(String.valueOf(settingsDto.getDeleteMonitoringRemainDays()));
            } else if (HOST_SSH_PORT.equals(sets.getProperty())) {
                sets.setValue(String.valueOf(settingsDto.getHostSshPort()));
            } else if (HOST_USER_NAME.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getHostUsername());
            } else if (AGENT_INSTALL_PATH.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getAgentInstallPath());
            } else if (ENGINE_INSTALL_PATH.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getEngineInstallPath());
            } else if (SERVER_INSTALL_PATH.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getServerInstallPath());
            } else if (JAVA_HOME.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getJavaHome());
            } else if (RUN_USER.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getRunUser());
            } else if (APP_SERVER_JAVA_OPTIONS.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getAppServerJavaOption());
            } else if (WEB_SERVER_DOCUMENT_ROOT.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getWebServerDocumentRoot());
            } else if (SESSION_SERVER_JAVA_OPTIONS.equals(sets.getProperty())) {
                sets.setValue(settingsDto.getSessionServerJavaOption());
            } else if (WEB_TERMINAL_ENABLED.equals(sets.getProperty())) {
                sets.setValue(toTitleUpperCase(String.valueOf(settingsDto.isWebTerminalEnabled())));
            } else if (WEBSOCKET_VERBOSE_LOG_ENABLED.equals(sets.getProperty())) {
                sets.setValue(toTitleUpperCase(String.valueOf(settingsDto.isWebSocketVerboseLogEnabled())));
            } else if (USE_HOSTNAME_WHEN_AUTOSCALED.equals(sets.getProperty())) {
                // The key name and the getter name differ here; the value stored under
                // USE_HOSTNAME_WHEN_AUTOSCALED is whatever isHostnameSansAutoscaledEnabled
                // returns, title-cased.
                sets.setValue(toTitleUpperCase(String.valueOf(settingsDto.isHostnameSansAutoscaledEnabled())));
            }

            // Set on every row in the list, including rows whose property matched no key, so all
            // of them show the same startup time as their update date.
            sets.setUpdateDate(new Date());

            // One update call per row; if a call throws, the loop stops, later rows are not
            // processed, and init's catch logs the error.
            settingsService.updateSettings(sets);
        }
    }

    /**
     * Upper-cases only the first character: "true" becomes "True" and "false" becomes "False". An
     * empty string makes substring(0, 1) throw StringIndexOutOfBoundsException; every caller
     * passes String.valueOf of a SettingsDto is... getter.
     */
    private String toTitleUpperCase(String str) {
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
}
