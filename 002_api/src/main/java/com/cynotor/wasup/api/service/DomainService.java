package com.cynotor.wasup.api.service;

import com.cynotor.wasup.common.domain.Domain;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.SessionServer;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.domain.WebServer;
import com.cynotor.wasup.common.exception.WasupException;

import java.util.List;

/**
 * <pre>
 * Domain service
 * </pre>
 *
 */
public interface DomainService {

    List<Domain> getDomainList() throws WasupException;

    Domain getDomain(Long id, boolean writable) throws WasupException;

    List<Domain> getDomainByName(String name) throws WasupException;

    History createDomain(Domain domain) throws WasupException;

    History modifyDomain(Domain domain, Long afterClusterId) throws WasupException;

    History removeDomain(Domain domain) throws WasupException;

    History registerAppServers(Domain domain, List<WebAppServer> webAppServerList, boolean isAutoscaled, String processUUID) throws WasupException;

    History registerWebServer(Domain domain, List<WebServer> webServerList, String processUUID) throws WasupException;

    History registerSessionServers(Domain domain, List<SessionServer> sessionServerList, boolean isAutoscaled, String processUUID) throws WasupException;

    void updateMemberRolesDomainsByDomainId(Domain domain);
}
