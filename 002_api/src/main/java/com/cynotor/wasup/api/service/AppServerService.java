package com.cynotor.wasup.api.service;

import com.cynotor.wasup.common.domain.Domain;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.dto.WasApplicationDto;
import com.cynotor.wasup.common.dto.WasDatasourceDto;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.List;

/**
 * <pre>
 * Application server service
 * </pre>
 *
 */
public interface AppServerService {

    List<WebAppServer> getAppServerList() throws WasupException;

    List<WebAppServer> getAppServerList(WebAppServer webAppServer) throws WasupException;

    List<WebAppServer> getAppServerList(WebAppServer webAppServer, Long scouterServerId) throws WasupException;

    WebAppServer getAppServer(Long id) throws WasupException;

    WebAppServer getAppServer(Long id, boolean writable) throws WasupException;

    WebAppServer getAppServer(Long hostId, int rmiPort) throws WasupException;

    WebAppServer setAppServer(WebAppServer webAppServer);

    History createAppServer(WebAppServer webAppServer, String sessionId) throws WasupException;

    History updateAppServer(WebAppServer webAppServer, String sessionId) throws WasupException;

    History updateAppServer(WebAppServer webAppServer, String sessionId, String uuid) throws WasupException;

    History removeAppServer(WebAppServer webAppServer, String sessionId) throws WasupException;

    History registerDatasources(Domain domain, WasDatasourceDto datasources, String processUUID) throws WasupException;

    History registerDatasources(WebAppServer webAppServer, List<Long> datasourceIds) throws WasupException;

    History registerApplications(Domain domain, WasApplicationDto applications, String processUUID) throws WasupException;

    History registerApplications(WebAppServer webAppServer, List<Long> applicationIds) throws WasupException;

    WasupMessage serverStart(WebAppServer webAppServer, String sessionId, String processUUID) throws WasupException;

    WasupMessage serverKill(WebAppServer webAppServer, String sessionId, String processUUID) throws WasupException;

    WasupMessage serverRestart(WebAppServer webAppServer, String sessionId, String processUUID) throws WasupException;

    WasupMessage serverShutdown(WebAppServer webAppServer, String sessionId, String processUUID) throws WasupException;
}
