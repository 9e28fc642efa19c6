package com.cynotor.wasup.api.service;

import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.ScouterServer;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.List;

/**
 * <pre>
 * Scouter service
 * </pre>
 *
 */
public interface ScouterServerService {

    /**
     * Lists scouter servers by host id, or else by type.
     */
    List<ScouterServer> getScouterServerList(Long hostId, String type) throws WasupException;

    ScouterServer getScouterServer(Long id) throws WasupException;

    /**
     * Start, kill, restart and shutdown all take the agent's web socket session id and the process
     * uuid with the server object.
     */
    WasupMessage serverStart(ScouterServer scouterServer, String sessionId, String processUUID) throws WasupException;

    WasupMessage serverKill(ScouterServer scouterServer, String sessionId, String processUUID) throws WasupException;

    WasupMessage serverRestart(ScouterServer scouterServer, String sessionId, String processUUID) throws WasupException;

    WasupMessage serverShutdown(ScouterServer scouterServer, String sessionId, String processUUID) throws WasupException;

    /**
     * Installs the server through the agent of the given web socket session.
     */
    History createScouterServer(ScouterServer scouterServer, String sessionId) throws WasupException;

    /**
     * Overload without a session id: the server is only recorded.
     */
    History createScouterServer(ScouterServer scouterServer) throws WasupException;

    History updateScouterServer(ScouterServer scouterServer, String sessionId) throws WasupException;

    /**
     * Overload without a session id: the server is only recorded.
     */
    History updateScouterServer(ScouterServer scouterServer) throws WasupException;

    History removeScouterServer(Long id) throws WasupException;

}
