package com.cynotor.wasup.api.repository;

import com.cynotor.wasup.common.domain.ScouterServer;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ScouterServerRepository extends JpaRepository<ScouterServer, Long> {

    List<ScouterServer> findByHostId(Long hostId);

    List<ScouterServer> findByHostIsNotNull();

    List<ScouterServer> findByHostIsNull();
}
