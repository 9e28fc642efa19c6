/*
 * Spring Data JPA repository for Application; finders select applications by a linked app server,
 * optionally leaving out given ids, or by an id list.
 */
package com.cynotor.wasup.api.repository;

import com.cynotor.wasup.common.domain.Application;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ApplicationRepository extends JpaRepository<Application, Long> {

    List<Application> findByWebAppServersId(Long webAppServersId);

    List<Application> findByWebAppServersIdAndIdNotIn(Long webAppServersId, List<Long> ids);

    List<Application> findByIdIn(List<Long> ids);
}
