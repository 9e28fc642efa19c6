/*
 * Spring Data JPA repository for Datasource; finders select datasources by a linked app server,
 * optionally leaving out given ids, or by an id list.
 */
package com.cynotor.wasup.api.repository;

import com.cynotor.wasup.common.domain.Datasource;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DatasourceRepository extends JpaRepository<Datasource, Long> {

    List<Datasource> findByWebAppServersId(Long webAppServersId);

    List<Datasource> findByIdIn(List<Long> ids);

    List<Datasource> findByWebAppServersIdAndIdNotIn(Long webAppServersId, List<Long> ids);
}
