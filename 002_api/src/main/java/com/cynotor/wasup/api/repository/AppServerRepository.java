/*
 * Spring Data JPA repository for WebAppServer. Each finder is derived from its name, filtering by
 * domain, host, linked datasource or application, or host and RMI port.
 */
package com.cynotor.wasup.api.repository;

import com.cynotor.wasup.common.domain.WebAppServer;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AppServerRepository extends JpaRepository<WebAppServer, Long> {

    List<WebAppServer> findByDomainIdAndName(Long domainId, String name);

    List<WebAppServer> findByDomainIdAndHostId(Long domainId, Long hostId);

    List<WebAppServer> findByDomainId(Long domainId);

    List<WebAppServer> findByHostId(Long hostId);

    /**
     * Datasources and Applications are collection associations, so these return every app server
     * that holds the given datasource or application.
     */
    List<WebAppServer> findByDatasourcesId(Long datasourcesId);

    List<WebAppServer> findByApplicationsId(Long applicationsId);

    List<WebAppServer> findByDomainIdIn(List<Long> domainIds);

    /**
     * Lists the app servers in a domain, leaving out the given ids. The datasource and application
     * variants below work the same way.
     */
    List<WebAppServer> findByDomainIdAndIdNotIn(Long domainId, Set<Long> ids);

    List<WebAppServer> findByDatasourcesIdAndIdNotIn(Long datasourcesId, List<Long> ids);

    List<WebAppServer> findByApplicationsIdAndIdNotIn(Long applicationsId, List<Long> ids);

    List<WebAppServer> findByHostIdAndRmiPort(Long hostId, int rmiPort);
}
