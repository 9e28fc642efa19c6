/*
 * Spring Data JPA repository for ConfigFile records. Each config file belongs to one of six
 * owners: app server, web server, session server, scouter server, host or Atlassian server. For
 * each owner there is a derived finder for all of its files, paged finders by name or by file
 * path, and a JPQL query listing the distinct non-deleted files. Callers use the list query to
 * show one entry per file and the paged finders to fetch particular stored rows of that file.
 */
package com.cynotor.wasup.api.repository;

import com.cynotor.wasup.common.domain.ConfigFile;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ConfigFileRepository extends JpaRepository<ConfigFile, Long> {
    List<ConfigFile> findByWebAppServerId(long webAppServerId);
    /**
     * Name and file-path lookups take a Pageable, so a caller can cap the number of matching rows
     * returned, for example to just one.
     */
    List<ConfigFile> findByWebAppServerIdAndName(long webAppServerId, String name, Pageable pageable);
    List<ConfigFile> findByWebAppServerIdAndFilePath(long webAppServerId, String filePath, Pageable pageable);

    List<ConfigFile> findByWebServerId(long webServerId);
    List<ConfigFile> findByWebServerIdAndName(long webServerId, String name, Pageable pageable);
    List<ConfigFile> findByWebServerIdAndFilePath(long webServerId, String filePath, Pageable pageable);

    List<ConfigFile> findBySessionServerId(long sessionServerId);
    List<ConfigFile> findBySessionServerIdAndName(long sessionServerId, String name, Pageable pageable);
    List<ConfigFile> findBySessionServerIdAndFilePath(long sessionServerId, String filePath, Pageable pageable);

    List<ConfigFile> findByScouterServerId(long scouterServerId);
    List<ConfigFile> findByScouterServerIdAndName(long scouterServerId, String name, Pageable pageable);
    List<ConfigFile> findByScouterServerIdAndFilePath(long scouterServerId, String filePath, Pageable pageable);

    List<ConfigFile> findByHostId(long hostId);
    List<ConfigFile> findByHostIdAndName(long hostId, String name, Pageable pageable);
    List<ConfigFile> findByHostIdAndFilePath(long hostId, String filePath, Pageable pageable);

    List<ConfigFile> findByAtlassianServerId(long atlassianServerId);
    List<ConfigFile> findByAtlassianServerIdAndName(long atlassianServerId, String name, Pageable pageable);
    List<ConfigFile> findByAtlassianServerIdAndFilePath(long atlassianServerId, String filePath, Pageable pageable);

    /**
     * Groups the owner's rows that are not marked deleted by name and file path, then builds a
     * ConfigFile from each group through a (minimum id, name, filePath) constructor. For example,
     * rows 3 and 8 for a.xml at /x and row 5 for b.xml at /y give (3, a.xml, /x) and then (5,
     * b.xml, /y), ordered by that smallest id.
     */
    @Query("SELECT distinct new ConfigFile(min(a.id), a.name, a.filePath) " +
            "FROM ConfigFile a " +
            "WHERE a.webAppServer.id = :serverId " +
            "AND a.deleteYn = 'N' " +
            "group by a.name, a.filePath " +
            "order by min(a.id)")
    List<ConfigFile> getWebAppServerConfigList(@Param("serverId") long serverId);

    /**
     * Same grouping as the app server query, but for rows owned by a web server.
     */
    @Query("SELECT distinct new ConfigFile(min(a.id), a.name, a.filePath) " +
            "FROM ConfigFile a " +
            "WHERE a.webServer.id = :serverId " +
            "AND a.deleteYn = 'N' " +
            "group by a.name, a.filePath " +
            "order by min(a.id)")
    List<ConfigFile> getWebServerConfigList(@Param("serverId") long serverId);

    /**
     * Same grouping, for session server rows.
     */
    @Query("SELECT distinct new ConfigFile(min(a.id), a.name, a.filePath) " +
            "FROM ConfigFile a " +
            "WHERE a.sessionServer.id = :serverId " +
            "AND a.deleteYn = 'N' " +
            "group by a.name, a.filePath " +
            "order by min(a.id)")
    List<ConfigFile> getSessionServerConfigList(@Param("serverId") long serverId);

    /**
     * Same grouping, for scouter server rows.
     */
    @Query("SELECT distinct new ConfigFile(min(a.id), a.name, a.filePath) " +
            "FROM ConfigFile a " +
            "WHERE a.scouterServer.id = :serverId " +
            "AND a.deleteYn = 'N' " +
            "group by a.name, a.filePath " +
            "order by min(a.id)")
    List<ConfigFile> getScouterServerConfigList(@Param("serverId") long serverId);

    /**
     * Same grouping, for rows owned directly by a host; the parameter is still named serverId.
     */
    @Query("SELECT distinct new ConfigFile(min(a.id), a.name, a.filePath) " +
            "FROM ConfigFile a " +
            "WHERE a.host.id = :serverId " +
            "AND a.deleteYn = 'N' " +
            "group by a.name, a.filePath " +
            "order by min(a.id)")
    List<ConfigFile> getHostConfigList(@Param("serverId") long serverId);

    /**
     * Same grouping, for Atlassian server rows.
     */
    @Query("SELECT distinct new ConfigFile(min(a.id), a.name, a.filePath) " +
            "FROM ConfigFile a " +
            "WHERE a.atlassianServer.id = :serverId " +
            "AND a.deleteYn = 'N' " +
            "group by a.name, a.filePath " +
            "order by min(a.id)")
    List<ConfigFile> getAtlassianServerConfigList(@Param("serverId") long serverId);
}
