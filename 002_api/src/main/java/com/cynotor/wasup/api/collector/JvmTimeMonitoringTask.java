/*
 * Rolls up the five-minute JVM samples (type "5M") into coarser records of type 10M, 20M, 30M, 2H,
 * 3H, 6H and 12H. A Spring cron job fires ten seconds past every tenth minute and floors the
 * current time to a five-minute boundary. For each period that ends on this run, it calls
 * calcJvmMonitor with a window ending at that boundary. calcJvmMonitor aggregates the 5M rows
 * inside the window per web application server with a QueryDSL group-by. It then saves one new
 * JvmMonitor row per server, stamped with the window end.
 */
package com.cynotor.wasup.api.collector;

import com.cynotor.wasup.api.repository.JvmMonitorRepository;
import com.cynotor.wasup.common.domain.JvmMonitor;
import com.cynotor.wasup.common.domain.QJvmMonitor;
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

/**
 * 5분간 수집된 데이터를 합계하여 보관
 */
@Component
public class JvmTimeMonitoringTask {
    private static final Logger logger = LoggerFactory.getLogger(JvmTimeMonitoringTask.class);

    @Autowired
    private JvmMonitorRepository jvmMonitorRepository;

    @Autowired
    private JPAQueryFactory queryFactory;

    /**
     * ## 초 (0-59)
     * ## 분 (0-59)
     * ## 시간 (0-23)
     * ## 날짜 (1-31)
     * ## 월 (1-12, 1-Jan ~ 12-Dec)
     * ## 요일 (0-6, 0-일요일 ~ 6-토요일)
     */
    @Scheduled(cron = "10 0/10 * * * *")
    private void collectJvmMonitor() {
        // Integer division drops the seconds past the last five-minute boundary, so a run at
        // 14:20:10 gives 14:20:00 and the ten-second cron offset does not shift the window ends.
        long currentTimestamp = System.currentTimeMillis() / 300000 * 300000;
        Calendar calendar = Calendar.getInstance();
        // Hour and minute come from the local calendar and decide which periods close on this run,
        // while the window bounds use the floored epoch time.
        long currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        long currentMinute = calendar.get(Calendar.MINUTE);

        try {
            // The cron minute field is 0/10, so on schedule this is true and the 10M roll-up is
            // normally computed on every run.
            if (currentMinute % 10 == 0) {
                // 600000 ms is ten minutes, so at 14:20:00 the window covers 5M rows after
                // 14:10:00 up to and including 14:20:00.
                long beforeTimestamp = currentTimestamp - 600000;
                Date currentDate = new Date(currentTimestamp);
                Date beforeDate = new Date(beforeTimestamp);
                calcJvmMonitor(currentDate, beforeDate, "10M");
            }

        } catch (Exception e) {
            // Each period has its own try block, so an exception in one roll-up is logged and the
            // remaining periods still run.
            logger.error("Unhandled exception occurred while run JvmTimeMonitoringTask.", e);
        }

        try {
            // True only at minutes 0, 20 and 40, and 1200000 ms reaches back twenty minutes.
            if (currentMinute % 20 == 0) {
                long beforeTimestamp = currentTimestamp - 1200000;
                Date currentDate = new Date(currentTimestamp);
                Date beforeDate = new Date(beforeTimestamp);
                calcJvmMonitor(currentDate, beforeDate, "20M");
            }

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while run JvmTimeMonitoringTask.", e);
        }

        try {
            // True only at minutes 0 and 30, with a thirty-minute window of 1800000 ms.
            if (currentMinute % 30 == 0) {
                long beforeTimestamp = currentTimestamp - 1800000;
                Date currentDate = new Date(currentTimestamp);
                Date beforeDate = new Date(beforeTimestamp);

                calcJvmMonitor(currentDate, beforeDate, "30M");
            }

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while run JvmTimeMonitoringTask.", e);
        }

        try {
            // Hour-based roll-ups run only at the top of the hour, so 2H fires at hours 0, 2, …,
            // 22 over a 7200000 ms window.
            if (currentMinute == 0 && currentHour % 2 == 0) {
                long beforeTimestamp = currentTimestamp - 7200000;
                Date currentDate = new Date(currentTimestamp);
                Date beforeDate = new Date(beforeTimestamp);
                calcJvmMonitor(currentDate, beforeDate, "2H");
            }

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while run JvmTimeMonitoringTask.", e);
        }

        try {
            // 3H fires at hours 0, 3, 6, … over 10800000 ms.
            if (currentMinute == 0 && currentHour % 3 == 0) {
                long beforeTimestamp = currentTimestamp - 10800000;
                Date currentDate = new Date(currentTimestamp);
                Date beforeDate = new Date(beforeTimestamp);
                calcJvmMonitor(currentDate, beforeDate, "3H");
            }

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while run JvmTimeMonitoringTask.", e);
        }

        try {
            // 6H fires at hours 0, 6, 12 and 18 over 21600000 ms.
            if (currentMinute == 0 && currentHour % 6 == 0) {
                long beforeTimestamp = currentTimestamp - 21600000;
                Date currentDate = new Date(currentTimestamp);
                Date beforeDate = new Date(beforeTimestamp);
                calcJvmMonitor(currentDate, beforeDate, "6H");
            }

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while run JvmTimeMonitoringTask.", e);
        }

        try {
            // 12H fires at hours 0 and 12 over 43200000 ms.
            if (currentMinute == 0 && currentHour % 12 == 0) {
                long beforeTimestamp = currentTimestamp - 43200000;
                Date currentDate = new Date(currentTimestamp);
                Date beforeDate = new Date(beforeTimestamp);
                calcJvmMonitor(currentDate, beforeDate, "12H");
            }

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while run JvmTimeMonitoringTask.", e);
        }
    }

    /**
     * Builds one grouped query over the 5M rows in (beforeDate, currentDate] and writes one
     * aggregated row of the given type for each result group; if no rows match, nothing is saved.
     */
    private void calcJvmMonitor(Date currentDate, Date beforeDate, String type) {
        QJvmMonitor qJvmMonitor = new QJvmMonitor("jvmMonitor");
        BooleanBuilder builder = new BooleanBuilder();
        JPQLQuery<JvmMonitor> query = null;
        QueryResults<JvmMonitor> jvmMonitorQueryResults = null;

        // The lower bound is exclusive and the upper inclusive, so a 5M row stamped exactly on a
        // boundary is counted in the window ending there and not in the next one.
        builder.and(qJvmMonitor.type.eq("5M")
                .and(qJvmMonitor.monitorDate.gt(beforeDate)
                        .and(qJvmMonitor.monitorDate.loe(currentDate))));

        // Averages take avg, peaks and totals take max, and GC count and time are summed, because
        // they are counts spread across the sampled intervals.
        query = queryFactory.select(
                Projections.fields(JvmMonitor.class,
                        qJvmMonitor.id.min().as("id"),
                        qJvmMonitor.classLoadedAvg.avg().intValue().as("classLoadedAvg"),
                        qJvmMonitor.classLoadedMax.max().intValue().as("classLoadedMax"),
                        qJvmMonitor.classTotal.max().longValue().as("classTotal"),
                        qJvmMonitor.cpuAvg.avg().doubleValue().as("cpuAvg"),
                        qJvmMonitor.cpuMax.max().doubleValue().as("cpuMax"),
                        qJvmMonitor.gcCount.sum().longValue().as("gcCount"),
                        qJvmMonitor.gcTime.sum().longValue().as("gcTime"),
                        qJvmMonitor.heapAvg.avg().doubleValue().as("heapAvg"),
                        qJvmMonitor.heapMax.max().doubleValue().as("heapMax"),
                        qJvmMonitor.heapTotal.max().doubleValue().as("heapTotal"),
                        qJvmMonitor.heapUsageAvg.avg().doubleValue().as("heapUsageAvg"),
                        qJvmMonitor.heapUsageMax.max().doubleValue().as("heapUsageMax"),
                        qJvmMonitor.threadLiveAvg.avg().intValue().as("threadLiveAvg"),
                        qJvmMonitor.threadLiveMax.max().intValue().as("threadLiveMax"),
                        qJvmMonitor.threadTotal.max().longValue().as("threadTotal")
                )).from(qJvmMonitor)
                .where(builder)
                .groupBy(qJvmMonitor.webAppServer.id);

        jvmMonitorQueryResults = query.fetchResults();

        if (jvmMonitorQueryResults.getResults().size() > 0) {
            for (JvmMonitor jvmMonitor : jvmMonitorQueryResults.getResults()) {
                // Reloads that representative row only to copy its web application server onto the
                // new record.
                JvmMonitor jm = jvmMonitorRepository.findById(jvmMonitor.getId()).orElse(null);
                JvmMonitor newJvmMonitor = new JvmMonitor();

                newJvmMonitor.setType(type);
                newJvmMonitor.setClassLoadedAvg(jvmMonitor.getClassLoadedAvg());
                newJvmMonitor.setClassLoadedMax(jvmMonitor.getClassLoadedMax());
                newJvmMonitor.setClassTotal(jvmMonitor.getClassTotal());
                // Rounds to two decimals by scaling: 12.3456 becomes Math.round(1234.56) = 1235,
                // then 12.35.
                newJvmMonitor.setCpuAvg(Math.round((jvmMonitor.getCpuAvg() * 100)) / 100.0);
                newJvmMonitor.setCpuMax(Math.round((jvmMonitor.getCpuMax() * 100)) / 100.0);
                newJvmMonitor.setGcCount(jvmMonitor.getGcCount());
                newJvmMonitor.setGcTime(jvmMonitor.getGcTime());
                newJvmMonitor.setHeapAvg(Math.round((jvmMonitor.getHeapAvg() * 100)) / 100.0);
                newJvmMonitor.setHeapMax(Math.round((jvmMonitor.getHeapMax() * 100)) / 100.0);
                newJvmMonitor.setHeapTotal(Math.round((jvmMonitor.getHeapTotal() * 100)) / 100.0);
                newJvmMonitor.setHeapUsageAvg(Math.round((jvmMonitor.getHeapUsageAvg() * 100)) / 100.0);
                newJvmMonitor.setHeapUsageMax(Math.round((jvmMonitor.getHeapUsageMax() * 100)) / 100.0);
                newJvmMonitor.setThreadLiveAvg(jvmMonitor.getThreadLiveAvg());
                newJvmMonitor.setThreadLiveMax(jvmMonitor.getThreadLiveMax());
                newJvmMonitor.setThreadTotal(jvmMonitor.getThreadTotal());
                // The roll-up is stamped with the window end, matching the inclusive upper bound
                // of the query.
                newJvmMonitor.setMonitorDate(currentDate);
                newJvmMonitor.setWebAppServer(jm.getWebAppServer());
                jvmMonitorRepository.save(newJvmMonitor);
            }
        }
    }
}
