package com.cynotor.wasup.api.service;

import com.cynotor.wasup.common.domain.AtlassianServer;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.enums.EngineType;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.List;

/**
 * <pre>
 * Atlassian server service
 * </pre>
 *
 */
public interface AtlassianServerService {

    List<AtlassianServer> getAtlassianServerList(Long hostId, EngineType type, Long scouterServerId) throws WasupException;

    AtlassianServer getAtlassianServer(Long id) throws WasupException;

    WasupMessage serverStart(AtlassianServer atlassianServer, String sessionId, String processUUID) throws WasupException;

    WasupMessage serverKill(AtlassianServer atlassianServer, String sessionId, String processUUID) throws WasupException;

    WasupMessage serverRestart(AtlassianServer atlassianServer, String sessionId, String processUUID) throws WasupException;

    WasupMessage serverShutdown(AtlassianServer atlassianServer, String sessionId, String processUUID) throws WasupException;

    History createAtlassianServer(AtlassianServer atlassianServer, String sessionId) throws WasupException;

    History updateAtlassianServer(AtlassianServer originAtlassianServer, AtlassianServer atlassianServer, String sessionId) throws WasupException;

    History removeAtlassianServer(AtlassianServer atlassianServer, String sessionId) throws WasupException;
}
