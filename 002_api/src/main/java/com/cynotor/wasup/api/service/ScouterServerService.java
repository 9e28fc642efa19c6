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
     * Lists scouter servers by id and user name.
     */
    List<ScouterServer> getScouterServerList(Long id, String userName) throws WasupException;

    ScouterServer getScouterServer(Long id) throws WasupException;

    /**
     * Start, kill, restart and shutdown all take the user name and password with the server
     * object.
     */
    WasupMessage serverStart(ScouterServer scouterServer, String userName, String password) throws WasupException;

    WasupMessage serverKill(ScouterServer scouterServer, String userName, String password) throws WasupException;

    WasupMessage serverRestart(ScouterServer scouterServer, String userName, String password) throws WasupException;

    WasupMessage serverShutdown(ScouterServer scouterServer, String userName, String password) throws WasupException;

    /**
     * In this service the key file is a String, not a MultipartFile as in HostService.
     */
    History createScouterServer(ScouterServer scouterServer, String uploadKeyFile) throws WasupException;

    /**
     * Overload without a key file.
     */
    History createScouterServer(ScouterServer scouterServer) throws WasupException;

    History updateScouterServer(ScouterServer scouterServer, String uploadKeyFile) throws WasupException;

    /**
     * Overload without a key file.
     */
    History updateScouterServer(ScouterServer scouterServer) throws WasupException;

    History removeScouterServer(Long id) throws WasupException;

}
