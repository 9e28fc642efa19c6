package com.cynotor.wasup.api.repository;

import com.cynotor.wasup.common.domain.WebServer;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface WebServerRepository extends JpaRepository<WebServer, Long> {

    List<WebServer> findByHostId(Long hostId);

    List<WebServer> findByDomainId(Long domainId);

    List<WebServer> findByDomainIdAndHostId(Long domainId, Long hostId);

    /**
     * Matches through the accessControls collection.
     */
    List<WebServer> findByAccessControlsId(Long accessControlsId);

    List<WebServer> findByAccessControlsIdAndIdNotIn(Long accessControlsId, List<Long> ids);
}
