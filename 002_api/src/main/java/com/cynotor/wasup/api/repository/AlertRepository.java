package com.cynotor.wasup.api.repository;

import com.cynotor.wasup.common.domain.Alert;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface AlertRepository extends JpaRepository<Alert, Long> {

    /**
     * Pageable limits and pages the alerts of one host or one app server, for example to fetch
     * only the newest few.
     */
    List<Alert> findByHostId(long hostId, Pageable pageable);

    List<Alert> findByWebAppServerId(long webAppServerId, Pageable pageable);

    /**
     * Returns the latest alert, the one with the highest id, for each listed host. For example,
     * alerts 5 and 9 on host 1 and alert 7 on host 2 give alerts 9 and 7.
     */
    @Query("SELECT a FROM Alert a WHERE a.id IN (SELECT MAX(b.id) FROM Alert b WHERE b.host.id IN :hostIdList GROUP BY b.host.id)")
    List<Alert> findByHostIdIn(@Param("hostIdList") List<Long> hostIdList);

    @Query("SELECT a FROM Alert a WHERE a.id IN (SELECT MAX(b.id) FROM Alert b WHERE b.webAppServer.id IN :webAppServerIdList GROUP BY b.webAppServer.id)")
    List<Alert> findByWebAppServerIdIn(@Param("webAppServerIdList") List<Long> webAppServerIdList);

    /**
     * Alerts whose level is anything but OK, newest id first, with the Pageable capping how many
     * are returned.
     */
    @Query("SELECT a FROM Alert a WHERE a.level <> 'OK' ORDER BY a.id desc")
    List<Alert> getRecentAlertAll(Pageable pageable);

    /**
     * An alert qualifies if either its host or its app server is listed, so both lists are bound
     * even when only one matters.
     */
    @Query("SELECT a FROM Alert a WHERE a.level <> 'OK' AND (a.host.id IN :hostIdList OR a.webAppServer.id IN :webAppServerIdList) ORDER BY a.id desc")
    List<Alert> getRecentAlert(@Param("hostIdList") List<Long> hostIdList, @Param("webAppServerIdList") List<Long> webAppServerIdList, Pageable pageable);

    @Query("SELECT a FROM Alert a WHERE a.level <> 'OK' AND a.host.id IN :hostIdList ORDER BY a.id desc")
    List<Alert> getRecentAlertHostOnly(@Param("hostIdList") List<Long> hostIdList, Pageable pageable);

    @Query("SELECT a FROM Alert a WHERE a.level <> 'OK' AND a.webAppServer.id IN :webAppServerIdList ORDER BY a.id desc")
    List<Alert> getRecentAlertAppServerOnly(@Param("webAppServerIdList") List<Long> webAppServerIdList, Pageable pageable);

    @Transactional
    @Modifying
    @Query("DELETE FROM Alert a where a.id <= :minId")
    void deleteFromCnt(long minId);

    /**
     * Removes alerts whose monitorDate is strictly earlier than the given date.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM Alert a where a.monitorDate < :date")
    void deleteFromDay(Date date);
}
