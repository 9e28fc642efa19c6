/*
 * Every five minutes at second 0, walks the static map of JavaStat objects keyed by id. Each stat
 * idle for more than ten minutes is dropped; every other stat is snapshotted and reset, and each
 * non-null JvmMonitor is saved. The map is a ConcurrentHashMap exposed through getJavaStatMap, so
 * entries can be added while the walk runs. This class itself only reads and removes entries.
 */
package com.cynotor.wasup.api.collector;

import com.cynotor.wasup.api.repository.JvmMonitorRepository;
import com.cynotor.wasup.common.domain.JvmMonitor;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class JvmMonitoringTask {

    private static final Logger logger = LoggerFactory.getLogger(JvmMonitoringTask.class);

    private static Map<Long, JavaStat> javaStatMap = new ConcurrentHashMap<Long, JavaStat>();

    @Autowired
    private JvmMonitorRepository jvmMonitorRepository;

    /*
     ***************************************************************************
     * Schedule Task
     ***************************************************************************
     */

    /**
     * Cron
     *
     * @Seconds / Minutes / Hours / Day of month / Month / Day of week
     */
    @Scheduled(cron = "0 0/5 * * * *")
    private void collect()
    {
        // A single try wraps the whole walk, so an exception skips the remaining stats for this
        // tick.
        try {
            Iterator<Long> i = javaStatMap.keySet().iterator();
            while (i.hasNext()) {
                JavaStat s = javaStatMap.get(i.next());
                // Purged entries are removed without a final snapshot.
                if (s.isPurge()) {
                    i.remove();
                } else {
                    /* get and init JavaStat object. */
                    JvmMonitor m = s.getJvmMonitorAndClear();
                    // A null snapshot means no positive heapTotal arrived since the last clear, so
                    // nothing is saved.
                    if (m != null) {
                        jvmMonitorRepository.save(m);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while execute collect()", e);
        }
    }

    /*
     ***************************************************************************
     * Getter/Setter
     ***************************************************************************
     */

    public static Map<Long, JavaStat> getJavaStatMap() {
        return javaStatMap;
    }
}
