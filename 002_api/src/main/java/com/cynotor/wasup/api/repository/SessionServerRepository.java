package com.cynotor.wasup.api.repository;

import com.cynotor.wasup.common.domain.SessionServer;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SessionServerRepository extends JpaRepository<SessionServer, Long> {

    List<SessionServer> findByHostId(Long hostId);

    List<SessionServer> findByClusterId(Long clusterId);

    List<SessionServer> findByClusterIdAndHostId(Long clusterId, Long hostId);
}
