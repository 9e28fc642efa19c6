package com.cynotor.wasup.api.repository;

import com.cynotor.wasup.common.domain.Host;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface HostRepository extends JpaRepository<Host, Long> {

    List<Host> findByIpAddress(String ipAddress);
}
