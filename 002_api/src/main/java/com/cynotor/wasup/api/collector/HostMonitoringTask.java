/*
 * Keeps a static map from host id to HostStat, which other code reaches through getHostStatMap()
 * to add samples. Every five minutes it walks the map and removes entries that HostStat reports as
 * idle. For each remaining entry it saves a HostMonitor snapshot and resets that entry through
 * getHostMonitorAndClear.
 */
package com.cynotor.wasup.api.collector;

import com.cynotor.wasup.api.repository.HostMonitorRepository;
import com.cynotor.wasup.common.domain.HostMonitor;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class HostMonitoringTask {
    private static final Logger logger = LoggerFactory.getLogger(HostMonitoringTask.class);

    /**
     * A ConcurrentHashMap lets this task remove entries through its iterator while other threads
     * add hosts or samples, without a ConcurrentModificationException.
     */
    private static Map<Long, HostStat> hostStatMap = new ConcurrentHashMap<>();

    @Autowired
    private HostMonitorRepository hostMonitorRepository;

    /**
     * The cron fires at second 0 of every fifth minute (00, 05, 10, ...), matching the 5-minute
     * windows HostStat aligns its start time to.
     */
    @Scheduled(cron="0 0/5 * * * *")
    private void collect() {
        try{
            Iterator<Long> iterator = hostStatMap.keySet().iterator();
            while(iterator.hasNext()){
                HostStat stat = hostStatMap.get(iterator.next());
                if( stat.isPurge() ) {
                    iterator.remove();
                }else{
                    HostMonitor monitor = stat.getHostMonitorAndClear();
                    // A null snapshot means no sample with a positive total memory arrived since
                    // the last reset, so nothing is saved for that host.
                    if ( monitor != null ) {
                        hostMonitorRepository.save(monitor);
                    }
                }
            }
        }catch(Exception e){
            logger.error("Unhandled exception occurred while execute collect()", e);
        }
    }

    public static Map<Long, HostStat> getHostStatMap() {
        return hostStatMap;
    }
}
