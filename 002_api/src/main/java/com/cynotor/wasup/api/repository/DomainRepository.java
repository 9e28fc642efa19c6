package com.cynotor.wasup.api.repository;

import com.cynotor.wasup.common.domain.Domain;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DomainRepository extends JpaRepository<Domain, Long> {

    List<Domain> findAllByOrderByNameAsc();

    List<Domain> findByIdInOrderByNameAsc(List<Long> ids);

    List<Domain> findByName(String name);

    List<Domain> findByClusterId(Long clusterId);
}
