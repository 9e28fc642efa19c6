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
     * Narrows the search to one engine id.
     */
    List<WebServer> getWebServerList(WebServer search, Long engineId) throws WasupException;

    WebServer getWebServer(Long id) throws WasupException;

    /**
     * With excludeDeleted set, the lookup leaves out deleted entries.
     */
    WebServer getWebServer(Long id, boolean excludeDeleted) throws WasupException;

    /**
     * Load balance entries are passed with the server on create and update.
     */
    History createWebServer(WebServer webServer, List<LoadBalanceInfo> loadBalanceInfo, String uploadKeyFile) throws WasupException;

    History updateWebServer(WebServer webServer, List<LoadBalanceInfo> loadBalanceInfo, String uploadKeyFile) throws WasupException;

    /**
     * Same as the update above, but the caller also supplies a password.
     */
    History updateWebServer(WebServer webServer, List<LoadBalanceInfo> loadBalanceInfo, String uploadKeyFile, String password) throws WasupException;

    /**
     * All server control calls take the key file and the password.
     */
    WasupMessage serverStart(WebServer webServer, String uploadKeyFile, String password) throws WasupException;

    WasupMessage serverKill(WebServer webServer, String uploadKeyFile, String password) throws WasupException;

    WasupMessage serverRestart(WebServer webServer, String uploadKeyFile, String password) throws WasupException;

    WasupMessage serverShutdown(WebServer webServer, String uploadKeyFile, String password) throws WasupException;

    History removeWebServer(WebServer webServer, String uploadKeyFile) throws WasupException;

    /**
     * Reload is a separate action from restart.
     */
    WasupMessage serverReload(WebServer webServer, String uploadKeyFile, String password) throws WasupException;
}
