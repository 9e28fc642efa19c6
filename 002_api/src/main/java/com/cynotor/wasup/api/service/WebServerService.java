package com.cynotor.wasup.api.service;

import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.WebServer;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.LoadBalanceInfo;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.List;

/**
 * <pre>
 * Web server service
 * </pre>
 *
 */
public interface WebServerService {

    List<WebServer> getWebServerList() throws WasupException;

    /**
     * The WebServer argument serves as a search filter.
     */
    List<WebServer> getWebServerList(WebServer search) throws WasupException;

    /**
     * Keeps only the servers linked to that access control id.
     */
    List<WebServer> getWebServerList(WebServer search, Long accessControlId) throws WasupException;

    WebServer getWebServer(Long id) throws WasupException;

    /**
     * With writable set, the caller needs write permission on the server's domain.
     */
    WebServer getWebServer(Long id, boolean writable) throws WasupException;

    /**
     * Load balance entries are passed with the server on create and update.
     */
    History createWebServer(WebServer webServer, List<LoadBalanceInfo> loadBalanceInfo, String sessionId) throws WasupException;

    History updateWebServer(WebServer webServer, List<LoadBalanceInfo> loadBalanceInfo, String sessionId) throws WasupException;

    /**
     * Same as the update above, but under the caller's process uuid.
     */
    History updateWebServer(WebServer webServer, List<LoadBalanceInfo> loadBalanceInfo, String sessionId, String uuid) throws WasupException;

    /**
     * All server control calls take the agent's web socket session id and the process uuid.
     */
    WasupMessage serverStart(WebServer webServer, String sessionId, String processUUID) throws WasupException;

    WasupMessage serverKill(WebServer webServer, String sessionId, String processUUID) throws WasupException;

    WasupMessage serverRestart(WebServer webServer, String sessionId, String processUUID) throws WasupException;

    WasupMessage serverShutdown(WebServer webServer, String sessionId, String processUUID) throws WasupException;

    History removeWebServer(WebServer webServer, String sessionId) throws WasupException;

    /**
     * Reload is a separate action from restart.
     */
    WasupMessage serverReload(WebServer webServer, String sessionId, String processUUID) throws WasupException;
}
