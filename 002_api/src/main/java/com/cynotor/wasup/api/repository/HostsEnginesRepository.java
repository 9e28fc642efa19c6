package com.cynotor.wasup.api.repository;

import com.cynotor.wasup.common.domain.HostsEngines;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface HostsEnginesRepository extends JpaRepository<HostsEngines, Long> {

    /**
     * Returns a single row or null. More than one row for the pair throws.
     */
    HostsEngines findByHostIdAndEngineId(Long hostId, Long engineId);

    List<HostsEngines> findByHostId(Long hostId);
}
