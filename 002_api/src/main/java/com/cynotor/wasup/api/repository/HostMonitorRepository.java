package com.cynotor.wasup.api.repository;

import com.cynotor.wasup.common.domain.HostMonitor;

import java.util.Date;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface HostMonitorRepository extends JpaRepository<HostMonitor, Long> {

    @Transactional
    @Modifying
    @Query("DELETE FROM HostMonitor m where m.monitorDate < :date")
    void deleteFromDay(@Param("date") Date date);
}
