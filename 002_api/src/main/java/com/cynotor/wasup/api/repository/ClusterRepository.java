/*
 * Spring Data JPA repository for Cluster exposing only the inherited CRUD and paging methods.
 */
package com.cynotor.wasup.api.repository;

import com.cynotor.wasup.common.domain.Cluster;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ClusterRepository extends JpaRepository<Cluster, Long> {
}
