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
     * With writable set, the caller needs write permission on the server's domain.
     */
    SessionServer getSessionServer(Long id, boolean writable) throws WasupException;

    History createSessionServer(SessionServer sessionServer, String sessionId) throws WasupException;

    History updateSessionServer(SessionServer sessionServer, String sessionId) throws WasupException;

    /**
     * Same as the update above, but under the caller's process uuid.
     */
    History updateSessionServer(SessionServer sessionServer, String sessionId, String uuid) throws WasupException;

    /**
     * Start, kill, restart and shutdown each take the agent's web socket session id and the
     * process uuid.
     */
    WasupMessage serverStart(SessionServer sessionServer, String sessionId, String processUUID) throws WasupException;

    WasupMessage serverKill(SessionServer sessionServer, String sessionId, String processUUID) throws WasupException;

    WasupMessage serverRestart(SessionServer sessionServer, String sessionId, String processUUID) throws WasupException;

    WasupMessage serverShutdown(SessionServer sessionServer, String sessionId, String processUUID) throws WasupException;

    /**
     * Removal takes the server object and the agent's web socket session id, not an id.
     */
    History removeSessionServer(SessionServer sessionServer, String sessionId) throws WasupException;

}
