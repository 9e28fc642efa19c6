package com.cynotor.wasup.api.service;

import com.cynotor.wasup.common.domain.ConfigFile;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.enums.EngineType;
import com.cynotor.wasup.common.exception.WasupException;

import java.util.List;
import java.util.Map;

/**
 * <pre>
 * Config file service
 * </pre>
 *
 */
public interface ConfigFileService {

    List<ConfigFile> getConfigFileList(long serverId, EngineType type) throws WasupException;

    List<ConfigFile> getConfigFileVersionList(long serverId, String name, String filePath, EngineType type) throws WasupException;

    ConfigFile getConfigFile(long id) throws WasupException;

    long getMaxVersion(long serverId, String filePath, EngineType type);

    long getMaxVersion(ConfigFile configFile);

    ConfigFile saveConfigFile(ConfigFile configFile, Long userId);

    History saveConfigFile(ConfigFile configFile, Host host, String sessionId, Long userId);

    History restore(ConfigFile configFile, Host host, String sessionId, Long userId) throws WasupException;

    Map<String, String> getCurrentConfigFile(Host host, String fileName) throws WasupException;

    History deleteConfigFile(Long id, ConfigFile configFile, EngineType engineType, String fileDeleteYn, Host host, String sessionId, Long userId);
}
