/*
 * Spring Data JPA repository for AtlassianServer. Each finder filters on host id, engine type and
 * scouter server id.
 */
package com.cynotor.wasup.api.repository;

import com.cynotor.wasup.common.domain.AtlassianServer;
import com.cynotor.wasup.common.domain.enums.EngineType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AtlassianServerRepository extends JpaRepository<AtlassianServer, Long> {

    List<AtlassianServer> findByHostId(Long hostId);

    List<AtlassianServer> findByType(EngineType type);

    List<AtlassianServer> findByScouterServerId(Long scouterServerId);

    /**
     * Together these cover every combination of the three filters, so a caller calls the method
     * that matches the filters it actually has.
     */
    List<AtlassianServer> findByHostIdAndType(Long hostId, EngineType type);

    List<AtlassianServer> findByHostIdAndScouterServerId(Long hostId, Long scouterServerId);

    List<AtlassianServer> findByTypeAndScouterServerId(EngineType type, Long scouterServerId);

    List<AtlassianServer> findByHostIdAndTypeAndScouterServerId(Long hostId, EngineType type, Long scouterServerId);
}
