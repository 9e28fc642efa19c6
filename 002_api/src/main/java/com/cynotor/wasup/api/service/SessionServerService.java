package com.cynotor.wasup.api.service;

import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.SessionServer;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.List;

/**
 * <pre>
 * Session server service
 * </pre>
 *
 */
public interface SessionServerService {

    List<SessionServer> getSessionServerList() throws WasupException;

    /**
     * The SessionServer argument serves as a search filter.
     */
    List<SessionServer> getSessionServerList(SessionServer search) throws WasupException;

    SessionServer getSessionServer(Long id) throws WasupException;

    /**
     * With excludeDeleted set, the lookup leaves out deleted entries.
     */
    SessionServer getSessionServer(Long id, boolean excludeDeleted) throws WasupException;

    History createSessionServer(SessionServer sessionServer, String uploadKeyFile) throws WasupException;

    History updateSessionServer(SessionServer sessionServer, String uploadKeyFile) throws WasupException;

    /**
     * Same as the update above, but the caller also supplies a password.
     */
    History updateSessionServer(SessionServer sessionServer, String uploadKeyFile, String password) throws WasupException;

    /**
     * Start, kill, restart and shutdown each take the key file and the password.
     */
    WasupMessage serverStart(SessionServer sessionServer, String uploadKeyFile, String password) throws WasupException;

    WasupMessage serverKill(SessionServer sessionServer, String uploadKeyFile, String password) throws WasupException;

    WasupMessage serverRestart(SessionServer sessionServer, String uploadKeyFile, String password) throws WasupException;

    WasupMessage serverShutdown(SessionServer sessionServer, String uploadKeyFile, String password) throws WasupException;

    /**
     * Removal takes the server object and the API host, not an id.
     */
    History removeSessionServer(SessionServer tmp, String apiHost) throws WasupException;

}
