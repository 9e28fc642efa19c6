/*
 * Every ten minutes, rolls the stored five-minute host samples up into coarser rows of type 10M,
 * 20M, 30M, 2H, 3H, 6H and 12H. collectHostMonitor works out from the clock which periods close at
 * this tick. It calls calcHostMonitor once for each of them, with a window that ends at the
 * current five-minute boundary. calcHostMonitor runs one grouped query over the 5M rows in that
 * window and saves one new row per host, tagged with the period type. The rollups read only 5M
 * rows, so rows written by one rollup never feed another, and the order of the period blocks does
 * not change any result.
 */
package com.cynotor.wasup.api.collector;

import com.cynotor.wasup.api.repository.HostMonitorRepository;
import com.cynotor.wasup.common.domain.HostMonitor;
import com.cynotor.wasup.common.domain.QHostMonitor;
import com.querydsl.core.BooleanBuilder;
import com.querydsl.core.QueryResults;
import com.querydsl.core.types.Projections;
import com.querydsl.jpa.JPQLQuery;
import com.querydsl.jpa.impl.JPAQueryFactory;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class HostTimeMonitoringTask {

    private static final Logger logger = LoggerFactory.getLogger(HostTimeMonitoringTask.class);

    @Autowired
    private HostMonitorRepository hostMonitorRepository;

    @Autowired
    private JPAQueryFactory queryFactory;

    /**
     * Cron
     *
     * @Seconds / Minutes / Hours / Day of month / Month / Day of week
     */
    @Scheduled(cron = "10 0/10 * * * *")
    private void collectHostMonitor() {

        // Floors the clock to a five-minute boundary in epoch milliseconds. For example, a tick at
        // 12:20:10 yields 12:20:00, so the ten seconds the cron adds past the minute are dropped
        // and every window ends exactly on a boundary.
        long currentTimestamp = (System.currentTimeMillis() / (1000 * 60 * 5)) * (1000 * 60 * 5);
        long beforeTimestamp = 0L;

        Date currentDate = null;
        Date beforeDate = null;

        Calendar calendar = Calendar.getInstance();
        // Hour and minute come from a Calendar in the default time zone, while the timestamp above
        // is floored in epoch time. The checks below use only these two values to decide which
        // periods close now.
        long current_hour = calendar.get(Calendar.HOUR_OF_DAY);
        long current_minute = calendar.get(Calendar.MINUTE);

        // Each period has its own try block, so an exception in one period is logged and the later
        // periods still run on this tick.
        try {
            // The cron fires only at minutes divisible by ten, so the 10M rollup runs on every
            // tick. At 12:20 its window is (12:10, 12:20].
            if (current_minute % 10L == 0L) {
                beforeTimestamp = currentTimestamp - (1000 * 60 * 10);

                currentDate = new Date(currentTimestamp);
                beforeDate = new Date(beforeTimestamp);

                calcHostMonitor(currentDate, beforeDate, "10M");
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while run HostTimeMonitoringTask.", e);
        }

        try {
            // Runs at minutes 0, 20 and 40. At 12:40 the window is (12:20, 12:40].
            if (current_minute % 20L == 0L) {
                beforeTimestamp = currentTimestamp - (1000 * 60 * 20);

                currentDate = new Date(currentTimestamp);
                beforeDate = new Date(beforeTimestamp);

                calcHostMonitor(currentDate, beforeDate, "20M");
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while run HostTimeMonitoringTask.", e);
        }

        try {
            // Runs at minutes 0 and 30. At 12:30 the window is (12:00, 12:30].
            if (current_minute % 30L == 0L) {
                beforeTimestamp = currentTimestamp - (1000 * 60 * 30);

                currentDate = new Date(currentTimestamp);
                beforeDate = new Date(beforeTimestamp);

                calcHostMonitor(currentDate, beforeDate, "30M");
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while run HostTimeMonitoringTask.", e);
        }

        try {
            // Hourly periods need minute 0 and an hour divisible by the period length. At 12:00,
            // all of 2H, 3H, 6H and 12H run, and the 2H window is (10:00, 12:00].
            if ((current_minute == 0L) && (current_hour % 2L == 0L)) {
                beforeTimestamp = currentTimestamp - (1000 * 60 * 60 * 2);

                currentDate = new Date(currentTimestamp);
                beforeDate = new Date(beforeTimestamp);

                calcHostMonitor(currentDate, beforeDate, "2H");
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while run HostTimeMonitoringTask.", e);
        }

        try {
            if ((current_minute == 0L) && (current_hour % 3L == 0L)) {
                beforeTimestamp = currentTimestamp - (1000 * 60 * 60 * 3);

                currentDate = new Date(currentTimestamp);
                beforeDate = new Date(beforeTimestamp);

                calcHostMonitor(currentDate, beforeDate, "3H");
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while run HostTimeMonitoringTask.", e);
        }

        try {
            if ((current_minute == 0L) && (current_hour % 6L == 0L)) {
                beforeTimestamp = currentTimestamp - (1000 * 60 * 60 * 6);

                currentDate = new Date(currentTimestamp);
                beforeDate = new Date(beforeTimestamp);

                calcHostMonitor(currentDate, beforeDate, "6H");
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while run HostTimeMonitoringTask.", e);
        }

        try {
            // Fires only at hours 0 and 12. At 00:00 the window starts at 12:00 of the previous
            // day.
            if ((current_minute == 0L) && (current_hour % 12L == 0L)) {
                beforeTimestamp = currentTimestamp - (1000 * 60 * 60 * 12);

                currentDate = new Date(currentTimestamp);
                beforeDate = new Date(beforeTimestamp);

                calcHostMonitor(currentDate, beforeDate, "12H");
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while run HostTimeMonitoringTask.", e);
        }
    }

    /**
     * Writes one row per host that has 5M rows inside (beforeDate, currentDate]. A window without
     * 5M rows saves nothing.
     */
    private void calcHostMonitor(Date currentDate, Date beforeDate, String type) {
        QHostMonitor qHostMonitor = new QHostMonitor("hostMonitor");
        BooleanBuilder builder = new BooleanBuilder();

        JPQLQuery<HostMonitor> query = null;
        QueryResults<HostMonitor> hostMonitorQueryResults = null;

        // The lower bound is exclusive and the upper bound inclusive, so a row dated exactly at
        // the window start belongs to the previous window and back-to-back windows never share
        // rows.
        builder.and(qHostMonitor.type.eq("5M").and(qHostMonitor.monitorDate.gt(beforeDate).and(qHostMonitor.monitorDate.loe(currentDate))));

        // Each host group is projected into a HostMonitor bean by alias. Avg columns are averaged;
        // Max columns, diskUsage and memTotal take maxima. The group's smallest row id is kept
        // only so the host can be found below, since host itself is not projected.
        query = queryFactory.select(
                Projections.fields(HostMonitor.class,
                        qHostMonitor.id.min().as("id"),
                        qHostMonitor.cpuAvg.avg().doubleValue().as("cpuAvg"),
                        qHostMonitor.cpuMax.max().doubleValue().as("cpuMax"),
                        qHostMonitor.diskReadAvg.avg().longValue().as("diskReadAvg"),
                        qHostMonitor.diskReadMax.max().longValue().as("diskReadMax"),
                        qHostMonitor.diskUsage.max().doubleValue().as("diskUsage"),
                        qHostMonitor.diskWriteAvg.avg().longValue().as("diskWriteAvg"),
                        qHostMonitor.diskWriteMax.max().longValue().as("diskWriteMax"),
                        qHostMonitor.memAvg.avg().longValue().as("memAvg"),
                        qHostMonitor.memMax.max().longValue().as("memMax"),
                        qHostMonitor.memTotal.max().longValue().as("memTotal"),
                        qHostMonitor.memUsageAvg.avg().doubleValue().as("memUsageAvg"),
                        qHostMonitor.memUsageMax.max().doubleValue().as("memUsageMax"),
                        qHostMonitor.netRxAvg.avg().longValue().as("netRxAvg"),
                        qHostMonitor.netRxMax.max().longValue().as("netRxMax"),
                        qHostMonitor.netTxAvg.avg().longValue().as("netTxAvg"),
                        qHostMonitor.netTxMax.max().longValue().as("netTxMax")
                )
        ).from(qHostMonitor).where(builder).groupBy(qHostMonitor.host.id);

        // The query is grouped by host id, so each result is one host's aggregate for the window.
        hostMonitorQueryResults = query.fetchResults();

        if (hostMonitorQueryResults.getResults().size() > 0) {
            for (HostMonitor hostMonitor : hostMonitorQueryResults.getResults()) {
                // Loads the full row behind the minimum id to reach its host, which costs one
                // repository lookup per host.
                HostMonitor hm = hostMonitorRepository.findById(hostMonitor.getId()).orElse(null);

                HostMonitor newHostMonitor = new HostMonitor();
                newHostMonitor.setType(type);
                // Rounds to two decimals: 12.3456 becomes Math.round(1234.56) = 1235, which gives
                // 12.35. The long columns are copied as the query's long-cast averages and maxima.
                newHostMonitor.setCpuAvg(Math.round(hostMonitor.getCpuAvg() * 100) / 100.0d);
                newHostMonitor.setCpuMax(Math.round(hostMonitor.getCpuMax() * 100) / 100.0d);
                newHostMonitor.setDiskReadAvg(hostMonitor.getDiskReadAvg());
                newHostMonitor.setDiskReadMax(hostMonitor.getDiskReadMax());
                newHostMonitor.setDiskUsage(Math.round(hostMonitor.getDiskUsage() * 100) / 100.0d);
                newHostMonitor.setDiskWriteAvg(hostMonitor.getDiskWriteAvg());
                newHostMonitor.setDiskWriteMax(hostMonitor.getDiskWriteMax());
                newHostMonitor.setMemAvg(hostMonitor.getMemAvg());
                newHostMonitor.setMemMax(hostMonitor.getMemMax());
                newHostMonitor.setMemTotal(hostMonitor.getMemTotal());
                newHostMonitor.setMemUsageAvg(Math.round(hostMonitor.getMemUsageAvg() * 100) / 100.0d);
                newHostMonitor.setMemUsageMax(Math.round(hostMonitor.getMemUsageMax() * 100) / 100.0d);
                newHostMonitor.setNetRxAvg(hostMonitor.getNetRxAvg());
                newHostMonitor.setNetRxMax(hostMonitor.getNetRxMax());
                newHostMonitor.setNetTxAvg(hostMonitor.getNetTxAvg());
                newHostMonitor.setNetTxMax(hostMonitor.getNetTxMax());
                // The row is dated at the window end, so a 2H row dated 12:00 covers (10:00,
                // 12:00].
                newHostMonitor.setMonitorDate(currentDate);
                newHostMonitor.setHost(hm.getHost());

                hostMonitorRepository.save(newHostMonitor);
            }
        }
    }
}
