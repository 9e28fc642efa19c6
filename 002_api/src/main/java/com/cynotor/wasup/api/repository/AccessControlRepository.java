/*
 * Spring Data JPA repository for AccessControl; finders are derived from method names, and
 * findByWebServersId follows the webServers association to its id.
 */
package com.cynotor.wasup.api.repository;

import com.cynotor.wasup.common.domain.AccessControl;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AccessControlRepository extends JpaRepository<AccessControl, Long> {

    List<AccessControl> findByWebServersId(Long webServerId);

    List<AccessControl> findByName(String name);
}
