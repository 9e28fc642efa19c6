/*
 * Hourly Spring-scheduled cleanup that purges old rows from the alert, history and monitoring
 * tables. For each table it reads settings from SettingsInitializer, and only when the current
 * hour equals that table's configured hour and its enabled flag parses as true does it call
 * AdminService.deleteTableData with the row and day limits to keep. Limits of -1 or below are
 * passed as null. The three tables are checked one after another, and an exception from the alert
 * or history purge is logged so the following checks still run.
 */
package com.cynotor.wasup.api.threadpool.task;

import com.cynotor.wasup.api.initializer.SettingsInitializer;
import com.cynotor.wasup.api.service.AdminService;
import com.cynotor.wasup.common.exception.WasupException;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * <pre>
 *  Auto Delete Task.
 * </pre>
 */
@Component
public class AutoDeleteDBTask {
    private static final Logger logger = LoggerFactory.getLogger(AutoDeleteDBTask.class);

    @Autowired
    private AdminService adminService;

    /**
     * Alert, History, Monitoring 테이블의 데이터 삭제를 수행합니다.
     * 실행조건은 1. 삭제주기설정의 시간이 현재시각에서 설정되어 있고, 2. 삭제설정의 설정값이 false가 아닌 경우에 실행합니다.
     * (매시 0분 실행)
     */
    @Scheduled(cron = "0 0 * * * *")
    private void runAutoDeleteDB() {
        logger.info("Run Task for Auto Delete(Alert, History, Monitoring).");

        String autoDeleteAlertEnabled = SettingsInitializer.getSettingsValue("wasup.auto.delete.alarm.enabled");
        String autoDeleteAlertExecuteHours = SettingsInitializer.getSettingsValue("wasup.auto.delete.alarm.schedule.hours");
        String autoDeleteAlertRemainRows = SettingsInitializer.getSettingsValue("wasup.auto.delete.alarm.remain.rows");
        String autoDeleteAlertRemainDays = SettingsInitializer.getSettingsValue("wasup.auto.delete.alarm.remain.days");

        String autoDeleteHistoryEnabled = SettingsInitializer.getSettingsValue("wasup.auto.delete.history.enabled");
        String autoDeleteHistoryExecuteHours = SettingsInitializer.getSettingsValue("wasup.auto.delete.history.schedule.hours");
        String autoDeleteHistoryRemainRows = SettingsInitializer.getSettingsValue("wasup.auto.delete.history.remain.rows");
        String autoDeleteHistoryRemainDays = SettingsInitializer.getSettingsValue("wasup.auto.delete.history.remain.days");

        String autoDeleteMonitoringEnabled = SettingsInitializer.getSettingsValue("wasup.auto.delete.monitoring.enabled");
        String autoDeleteMonitoringExecuteHours = SettingsInitializer.getSettingsValue("wasup.auto.delete.monitoring.schedule.hours");
        String autoDeleteMonitoringRemainDays = SettingsInitializer.getSettingsValue("wasup.auto.delete.monitoring.remain.days");

        // The hour, 0 to 23, comes from the server's default time zone; with the cron firing at
        // minute 0, each table is purged at most once a day, in its matching hour.
        LocalDateTime currentTime = LocalDateTime.now();
        int hour = currentTime.getHour();

        // Alert
        if (hour == Integer.parseInt(autoDeleteAlertExecuteHours)) {
            // Boolean.parseBoolean returns true only for true in any letter case, so any other
            // value, such as yes, leaves the purge off.
            if (Boolean.parseBoolean(autoDeleteAlertEnabled.toLowerCase()) != false) {
                Long alertRemainRows = Long.parseLong(autoDeleteAlertRemainRows);
                Integer alertRemainDays = Integer.parseInt(autoDeleteAlertRemainDays);

                // 0-1 is -1, so a remain.rows setting of -1 becomes null, while 0 is not below the
                // bound and is passed on as 0.
                if (alertRemainRows != null && alertRemainRows <= 0-1) {
                    alertRemainRows = null;
                }
                if (alertRemainDays != null && alertRemainDays <= 0-1) {
                    alertRemainDays = null;
                }

                try {
                    // Both limits are handed over together; how rows and days combine is decided
                    // inside deleteTableData.
                    adminService.deleteTableData("ALERT", alertRemainRows, alertRemainDays);
                } catch (Exception e) {
                    logger.error("Unhandled exception occurred while auto delete alert.", e);
                }
            }
        }

        // History
        if (hour == Integer.parseInt(autoDeleteHistoryExecuteHours)) {
            if (Boolean.parseBoolean(autoDeleteHistoryEnabled.toLowerCase()) != false) {
                // The history table uses the same parsing and -1 rule as the alert table, with its
                // own settings.
                Long historyRemainRows = Long.parseLong(autoDeleteHistoryRemainRows);
                Integer historyRemainDays = Integer.parseInt(autoDeleteHistoryRemainDays);

                if (historyRemainRows != null && historyRemainRows <= 0-1) {
                    historyRemainRows = null;
                }
                if (historyRemainDays != null && historyRemainDays <= 0-1) {
                    historyRemainDays = null;
                }

                try {
                    adminService.deleteTableData("HISTORY", historyRemainRows, historyRemainDays);
                } catch (Exception e) {
                    logger.error("Unhandled exception occurred while auto delete history.", e);
                }
            }
        }

        // Monitoring
        if (hour == Integer.parseInt(autoDeleteMonitoringExecuteHours)) {
            if (Boolean.parseBoolean(autoDeleteMonitoringEnabled.toLowerCase()) != false) {
                // Monitoring is purged by age only, so the row limit passed below is always null.
                Integer monitoringRemainDays = Integer.parseInt(autoDeleteMonitoringRemainDays);

                if (monitoringRemainDays != null && monitoringRemainDays <= 0-1) {
                    monitoringRemainDays = null;
                }

                try {
                    adminService.deleteTableData("MONITORING", null, monitoringRemainDays);
                } catch (WasupException e) {
                    logger.error("Unhandled exception occurred while auto delete monitoring.", e);
                }
            }
        }
    }
}
