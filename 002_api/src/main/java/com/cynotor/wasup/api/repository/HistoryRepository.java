package com.cynotor.wasup.api.repository;

import com.cynotor.wasup.common.domain.History;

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
public interface HistoryRepository extends JpaRepository<History, Long> {

    List<History> findByProcessUUID(String processUUID);

    History findByProcessUUIDAndWebAppServerIdAndDatasourceId(String processUUID, Long webAppServerId, Long datasourceId);

    History findByProcessUUIDAndWebAppServerIdAndApplicationId(String processUUID, Long webAppServerId, Long applicationId);

    History findByProcessUUIDAndClusterIdAndSessionServerId(String processUUID, Long clusterId, Long sessionServerId);

    List<History> findByWebAppServerIdAndStatusCodeAndApplicationIdNotNull(long webAppServerId, String statusCode);

    List<History> findByWebAppServerIdAndStatusCodeAndDatasourceIdNotNull(long webAppServerId, String statusCode);

    List<History> findByWebServerIdAndStatusCodeAndAccessControlIdNotNull(long webServerId, String statusCode);

    List<History> findByWebAppServerIdAndCode(long webAppServerId, int code, Pageable pageable);

    List<History> findByWebServerIdAndCode(long webServerId, int code, Pageable pageable);

    List<History> findBySessionServerIdAndCode(long sessionServerId, int code, Pageable pageable);

    /**
     * One id per process: the first row of each processUUID.
     */
    @Query("SELECT MIN(h.id) FROM History h GROUP BY h.processUUID")
    List<Long> findByHistoryIdList();

    /**
     * One id per process with unread rows that are no longer running.
     */
    @Query("SELECT MIN(h.id) FROM History h WHERE h.readYn = 'N' AND h.statusCode <> 'Running' GROUP BY h.processUUID")
    List<Long> getUnreadHistoryIdList();

    @Query("SELECT h FROM History h WHERE h.readYn = 'N' AND h.taskUser = :memberId ORDER BY h.id desc")
    List<History> findByUnreadHistoryList(@Param("memberId") Long memberId);

    /**
     * Marks every row of the process read.
     */
    @Transactional
    @Modifying
    @Query("UPDATE History h SET h.readYn = 'Y' WHERE h.processUUID = :processUUID")
    void setReadYn(@Param("processUUID") String processUUID);

    @Transactional
    @Modifying
    @Query("DELETE FROM History h where h.id <= :minId")
    void deleteFromCnt(@Param("minId") long minId);

    @Transactional
    @Modifying
    @Query("DELETE FROM History h where h.createDate < :date")
    void deleteFromDay(@Param("date") Date date);
}
