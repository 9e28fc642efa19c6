/*
 * Manages JDBC datasource definitions. It creates, edits, clones and soft-deletes them, stores
 * uploaded driver jars under the configured repository path, tests connections, and assigns
 * datasources to web application servers. Every mutating method generates a random UUID that
 * serves as the history's process id and, when a jar is uploaded, also names the directory holding
 * that jar. Each of those methods saves a History row with a status and end date and returns it,
 * so most failures surface as a "Failed" history rather than as an exception. Server assignment
 * only builds per-server add and delete lists and hands them to the thread pool as
 * DatasourceDeployTask jobs.
 */
package com.cynotor.wasup.api.service.impl;

import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.AppServerRepository;
import com.cynotor.wasup.api.repository.DatasourceRepository;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.service.DatasourceService;
import com.cynotor.wasup.api.threadpool.executor.WasupThreadPoolExecutor;
import com.cynotor.wasup.api.threadpool.task.DatasourceDeployTask;
import com.cynotor.wasup.api.util.GeneralCipherUtil;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.constant.WasupConstants;
import com.cynotor.wasup.common.domain.Datasource;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.jcl.JarClassLoader;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Public methods run in a transaction that also rolls back when a WasupException or
 * NoPermissionException escapes. Failures the methods catch themselves never escape, so they do
 * not trigger this rollback.
 */
@Service
@Transactional(rollbackFor = {WasupException.class, NoPermissionException.class})
public class DatasourceServiceImpl implements DatasourceService {

    private static final Logger logger = LoggerFactory.getLogger(DatasourceServiceImpl.class);

    @Autowired
    private DatasourceRepository datasourceRepository;

    @Autowired
    private AppServerRepository appServerRepository;

    @Autowired
    private WasupSessionListener sessionListener;

    @Autowired
    private HistoryRepository historyRepository;

    @Autowired
    private WasupThreadPoolExecutor threadPoolExecutor;

    // Base directory for stored driver jars. Relative paths are appended by plain string
    // concatenation, so "/data/repo/" plus "drivers/..." gives "/data/repo/drivers/...".
    @Value("${wasup.repository.path}")
    private String repositoryPath;

    @Override
    public List<Datasource> getDatasourceList() throws WasupException {
        return datasourceRepository.findAll();
    }

    @Override
    public History createDatasource(Datasource datasource, MultipartFile driverFile) throws WasupException {

        // The same value names the jar's directory and becomes the history's process id, which
        // links the two.
        String uuid = UUID.randomUUID().toString();
        History history = new History();

        try {
            // Create processUUID
            history.setProcessUUID(uuid);
            // 303 is the history code for creation, reused by cloneDatasource.
            history.setCode(303);
            history.setTaskUser(WebUtil.getId());
            history.setReadYn("Y");
            history.setCreateDate(new Date());

            // Store driver file
            if (driverFile != null && driverFile.getSize() > 0) {
                // An upload named "lib/ojdbc8.jar" yields "drivers/<uuid>/ojdbc8.jar" on a system
                // whose separator is "/", because getDriverFileName keeps only the last path
                // element.
                String driverFilePath = "drivers" + File.separator + uuid + File.separator + getDriverFileName(driverFile);
                File file = new File(repositoryPath + driverFilePath);

                // The directory is new on each call because uuid is random, so it normally has to
                // be created before transferTo can write into it.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }

                driverFile.transferTo(file);

                // Stores the path with the "/static/repository/" prefix instead of the disk
                // location. connectionTest strips that prefix again and prepends repositoryPath to
                // find the jar.
                datasource.setDriverFilePath("/static/repository/" + driverFilePath);
            } else {
                // Thrown inside the try, so the catch below turns it into a "Failed" history
                // instead of passing it to the caller.
                throw new WasupException("Driver file is empty.");
            }

            // Reassigned to the saved entity so its generated id is available for the history.
            datasource = datasourceRepository.save(datasource);

            // create history
            history.setStatusCode("Success");
            history.setTitle("Datasource(" + datasource.getName() + ") has been created.");
            history.setDatasourceId(datasource.getId());
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while create datasource.", e);
            // Uses the caller's datasource for the name, because the save above either failed or
            // was never reached.
            history.setTitle("Datasource(" + datasource.getName() + ") create failed.");

            // create history
            history.setStatusCode("Failed");
            history.setMessage(e.getMessage());
        } finally {
            history.setEndDate(new Date());
            // Runs on success and failure alike, so every call leaves exactly one saved History.
            // The returned saved instance replaces the local one.
            history = historyRepository.save(history);
        }
        return history;
    }

    @Override
    public Datasource getDatasource(long id) throws WasupException {
        // Returns null rather than throwing when the id is unknown.
        return datasourceRepository.findById(id).orElse(null);
    }

    /**
     * Test the JDBC connection of a datasource
     *
     * @param id
     * @throws WasupException
     */
    @Override
    public void connectionTest(long id) throws WasupException {
        Datasource datasource = datasourceRepository.findById(id).orElse(null);

        if (datasource == null) {
            throw new WasupException("Unable to find Datasource with id " + id + ".");
        }

        try {
            Driver driver = null;
            try {
                // DriverManager.getDriver throws SQLException when no registered driver accepts
                // the URL. Catching it leaves driver null and sends control into the jar-loading
                // branch. Any "&amp;" in the stored URL becomes "&" both here and in the
                // connection call, so the two see the same URL.
                driver = DriverManager.getDriver(datasource.getJdbcUrl().replaceAll("&amp;", "&"));
            } catch (SQLException se) {
                // No registered driver accepts the URL yet
            }

            /* If driver is not load, Add driver lib to classpath and load driver class */
            if (driver == null) {
                logger.debug("JDBC driver for \"{}\" was not be found.", datasource.getDriverClassName());

                // Reverses the prefix added on upload: "/static/repository/drivers/<uuid>/x.jar"
                // becomes repositoryPath + "drivers/<uuid>/x.jar".
                File driverFile = new File(repositoryPath + datasource.getDriverFilePath().replaceAll("/static/repository/", ""));
                if (driverFile.exists()) {
                    // The jar must be added before Class.forName below, otherwise the driver class
                    // cannot be found.
                    JarClassLoader.addJar(driverFile);
                    logger.debug("Added JDBC driver library \"{}\" to SystemClassLoader.", driverFile.getName());
                } else {
                    // The outer catch wraps this exception too, so callers receive a
                    // WasupException whose cause is this one.
                    throw new WasupException("[" + driverFile.getAbsolutePath() + "] library file does not exists.");
                }
                // Loading a JDBC driver class runs its static initializer. By JDBC convention that
                // initializer registers the driver with DriverManager, which lets getConnection
                // below use it.
                Class.forName(datasource.getDriverClassName());

                logger.debug("[{}] JDBC driver loaded.", datasource.getDriverClassName());
            }

            logger.debug("JDBC connection test will be start. URL : [{}], Username : [{}]", datasource.getJdbcUrl(), datasource.getUsername());
            // The stored password is decrypted only for this call. Try-with-resources closes the
            // connection immediately, so success means only that a connection could be opened.
            try (Connection connection = DriverManager.getConnection(datasource.getJdbcUrl().replaceAll("&amp;", "&"),
                    datasource.getUsername(), GeneralCipherUtil.decrypt(datasource.getPassword()))) {
                // Opening the connection is the test
            }
        } catch (Exception e) {
            // Every failure reaches the caller as a WasupException wrapping the original cause,
            // including driver lookup, class loading, decryption and login errors.
            throw new WasupException(e);
        }
    }

    @Override
    public History modifyDatasource(Datasource originDatasource, Datasource newDatasource, MultipartFile driverFile) throws WasupException {
        String uuid = UUID.randomUUID().toString();
        History history = new History();

        try {
            // Store driver file
            if (driverFile != null && driverFile.getSize() > 0) {
                // Same layout as in createDatasource. Without an upload the datasource keeps its
                // current driver path.
                String driverFilePath = "drivers" + File.separator + uuid + File.separator + getDriverFileName(driverFile);
                File file = new File(repositoryPath + driverFilePath);

                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }

                driverFile.transferTo(file);

                originDatasource.setDriverFilePath("/static/repository/" + driverFilePath);
            }

            // All editable fields, password included, are copied from newDatasource as given, so a
            // null there overwrites the stored value. Id, driver path and delete flag stay as they
            // are on originDatasource.
            originDatasource.setDbType(newDatasource.getDbType());
            originDatasource.setName(newDatasource.getName());
            originDatasource.setDescription(newDatasource.getDescription());
            originDatasource.setJndiName(newDatasource.getJndiName());
            originDatasource.setUsername(newDatasource.getUsername());
            originDatasource.setPassword(newDatasource.getPassword());
            originDatasource.setJdbcUrl(newDatasource.getJdbcUrl());
            originDatasource.setDriverClassName(newDatasource.getDriverClassName());
            originDatasource.setInitialSize(newDatasource.getInitialSize());
            originDatasource.setMaxTotal(newDatasource.getMaxTotal());
            originDatasource.setMaxIdle(newDatasource.getMaxIdle());
            originDatasource.setMinIdle(newDatasource.getMinIdle());
            originDatasource.setMaxWait(newDatasource.getMaxWait());
            originDatasource.setUpdateUser(WebUtil.getId());
            originDatasource.setUpdateDate(new Date());

            // create history
            history.setProcessUUID(uuid);
            // 305 marks an update. These history fields are set only after the file step, so if
            // storing the file throws, the saved "Failed" history carries just status, message and
            // end date.
            history.setCode(305);
            history.setTitle("Datasource(" + originDatasource.getName() + ") has been updated.");
            history.setDatasourceId(originDatasource.getId());
            history.setTaskUser(WebUtil.getId());
            history.setReadYn("Y");

            // create history
            history.setStatusCode("Success");
            history.setCreateDate(new Date());
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while update datasource.", e);
            // create history
            history.setStatusCode("Failed");
            history.setMessage(e.getMessage());
        } finally {
            history.setEndDate(new Date());
            // As in createDatasource, exactly one history is saved per call.
            history = historyRepository.save(history);
        }
        return history;
    }

    @Override
    public History removeDatasource(Datasource datasource) throws WasupException {
        String uuid = UUID.randomUUID().toString();
        History history = new History();

        try {
            // create history
            history.setProcessUUID(uuid);
            // 304 marks a deletion.
            history.setCode(304);
            history.setTitle("Datasource(" + datasource.getName() + ") has been deleted.");
            history.setDatasourceId(datasource.getId());
            history.setTaskUser(WebUtil.getId());
            history.setReadYn("Y");

            // create history
            history.setStatusCode("Success");
            history.setCreateDate(new Date());

            // This is a soft delete: the row stays and is only flagged with "Y", along with who
            // changed it and when.
            datasource.setDeleteYn("Y");
            datasource.setUpdateUser(WebUtil.getId());
            datasource.setUpdateDate(new Date());
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while delete a datasource.", e);
            // create history
            history.setStatusCode("Failed");
            history.setMessage(e.getMessage());
        } finally {
            history.setEndDate(new Date());
            history = historyRepository.save(history);
        }
        return history;
    }

    @Override
    public History registerAppServers(Datasource datasource, List<Long> serverIds) throws WasupException {
        // Built once and passed unchanged to every deploy task.
        String downloadUrl = "http://" + WasupConstants.getManagerUrl(true);
        String uuid = UUID.randomUUID().toString();
        // Keyed by server id. Each value holds "ADD" and "DELETE" datasource lists plus the
        // "webAppServer" entity, and each entry later becomes one DatasourceDeployTask.
        Map<Long, Map<String, Object>> refreshByServerIdhMap = new HashMap<>();
        Map<String, Object> refreshMap = null;
        String before = null;
        String after = null;

        // 0. 해당 Datasource가 존재하는 모든 Server목록과 매개변수 Datasource 목록을 compare하여 이후 실행할 Task의 삭제할 목록을 생성
        List<WebAppServer> beforeWebAppServerList = null;
        // With serverIds null, every server currently holding the datasource is a removal
        // candidate; otherwise only the servers not in serverIds are.
        if (serverIds == null) {
            beforeWebAppServerList = appServerRepository.findByDatasourcesId(datasource.getId());
        } else {
            beforeWebAppServerList = appServerRepository.findByDatasourcesIdAndIdNotIn(datasource.getId(), serverIds);
        }
        List<Long> beforeWebAppServerIdList = new ArrayList<>();
        if (beforeWebAppServerList != null) {
            for (WebAppServer server : beforeWebAppServerList) {
                beforeWebAppServerIdList.add(server.getId());
            }
            // The id lists are compared as comma-joined text. An empty list gives "", and a null
            // list stays null, which StringUtils.compare orders before any string.
            before = beforeWebAppServerIdList.stream().map(String::valueOf).collect(Collectors.joining(","));
        }
        if (serverIds != null) {
            after = serverIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        }
        // When both strings match (for example both ""), no entry is built and no task is queued,
        // though a history is still saved. With serverIds [3,5] and server 7 holding the
        // datasource, before is "7" and after is "3,5", so work is planned.
        if (StringUtils.compare(before, after) != 0) {
            // 1. 매개변수 Datasource 목록을 각 Server에 추가할 목록 생성
            if (serverIds != null) {
                for (Long addServerId : serverIds) {
                    refreshMap = new HashMap<>();
                    WebAppServer addWebAppServer = appServerRepository.findById(addServerId).orElse(null);
                    // Adds the datasource only when it is absent, so a repeated selection does not
                    // duplicate it.
                    if (!addWebAppServer.getDatasources().contains(datasource)) {
                        addWebAppServer.getDatasources().add(datasource);
                    }
                    // ADD is filled from datasourceRepository.findByWebAppServersId for this
                    // server, not just with the datasource being assigned. DELETE stays null for
                    // servers being added.
                    refreshMap.put("ADD", datasourceRepository.findByWebAppServersId(addWebAppServer.getId()));
                    refreshMap.put("DELETE", null);
                    refreshMap.put("webAppServer", addWebAppServer);
                    refreshByServerIdhMap.put(addWebAppServer.getId(), refreshMap);
                }
            }
            // 2. 해당 Datasource가 존재하는 모든 Server중 매개변수 Datasource 목록에 포함되지 않은 Server에서 Datasource목록을 삭제할 목록 생성
            if (beforeWebAppServerIdList != null) {
                for (Long deleteServerId : beforeWebAppServerIdList) {
                    refreshMap = new HashMap<>();
                    WebAppServer deleteWebAppServer = appServerRepository.findById(deleteServerId).orElse(null);
                    // Removes the datasource from this server's collection before the task is
                    // built, so the removed datasource travels only in DELETE.
                    deleteWebAppServer.getDatasources().remove(datasource);
                    List<Datasource> deleteDatasourceList = new ArrayList<>();
                    deleteDatasourceList.add(datasource);
                    List<Datasource> addList = null;
                    // When serverIds is null, the task also receives the server's remaining
                    // datasources in ADD. With a selection, ADD stays null.
                    if (serverIds == null) {
                        addList = deleteWebAppServer.getDatasources();
                    }
                    refreshMap.put("ADD", addList);
                    refreshMap.put("DELETE", deleteDatasourceList);
                    refreshMap.put("webAppServer", deleteWebAppServer);
                    // With a selection, the NotIn query excludes serverIds, so this put never
                    // overwrites an entry from step 1.
                    refreshByServerIdhMap.put(deleteWebAppServer.getId(), refreshMap);
                }
            }
        }

        // History를 추가
        History history = null;
        history = new History();
        history.setProcessUUID(uuid);
        history.setCode(306);
        history.setTitle("Deploy datasource(s)");
        history.setDatasourceId(datasource.getId());
        history.setTaskUser(WebUtil.getId());
        history.setReadYn("Y");

        // create history
        history.setStatusCode("Success");
        history.setCreateDate(new Date());
        history.setEndDate(new Date());
        // The history is saved as "Success", with equal create and end dates, before any task
        // runs. It therefore records the dispatch, not the outcome of the deployments.
        history = historyRepository.save(history);

        // Map에 쌓여있는 Task List를 실행한다.
        for (Map.Entry<Long, Map<String, Object>> entry : refreshByServerIdhMap.entrySet()) {
            refreshMap = entry.getValue();

            List<Datasource> addList = (List<Datasource>) refreshMap.get("ADD");
            List<Datasource> deleteList = (List<Datasource>) refreshMap.get("DELETE");
            WebAppServer appServer = (WebAppServer) refreshMap.get("webAppServer");

            // The user id is read on the request thread and passed in. Every task shares uuid,
            // which ties its work to this history's process id, and the tasks run asynchronously
            // on the pool.
            threadPoolExecutor.execute(new DatasourceDeployTask(WebUtil.getId(), appServer, addList, deleteList, uuid, downloadUrl));
        }

        return history;
    }

    @Override
    public History cloneDatasource(Datasource originDatasource, Datasource newDatasource, MultipartFile driverFile) throws WasupException {
        String uuid = UUID.randomUUID().toString();
        History history = new History();

        try {
            // create history
            history.setProcessUUID(uuid);
            // Uses the creation code 303, so a clone is recorded like a new datasource.
            history.setCode(303);
            history.setTitle("Datasource(" + newDatasource.getName() + ") has been created.");
            history.setTaskUser(WebUtil.getId());
            history.setReadYn("Y");

            // create history
            history.setStatusCode("Success");
            history.setCreateDate(new Date());

            // Store driver file, or reuse the original one
            if (driverFile != null && driverFile.getSize() > 0) {
                String driverFilePath = "drivers" + File.separator + uuid + File.separator + getDriverFileName(driverFile);
                File file = new File(repositoryPath + driverFilePath);

                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }

                driverFile.transferTo(file);

                newDatasource.setDriverFilePath("/static/repository/" + driverFilePath);
            } else {
                // Without an upload, the clone points at the original's jar path, so both
                // datasources share one stored file.
                newDatasource.setDriverFilePath(originDatasource.getDriverFilePath());
            }

            // create clone Datasource
            newDatasource.setId(null);
            // Clearing the id makes the repository save insert a new row instead of overwriting
            // the original.
            newDatasource = datasourceRepository.save(newDatasource);
            // Set only after the save succeeds, so a failed clone's history has no datasource id.
            history.setDatasourceId(newDatasource.getId());
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while clone datasource.", e);
            // create history
            history.setStatusCode("Failed");
            history.setMessage(e.getMessage());
        } finally {
            history.setEndDate(new Date());
            history = historyRepository.save(history);
        }
        return history;
    }

    private String getDriverFileName(MultipartFile driverFile) throws WasupException {
        // String.valueOf turns a missing original name into "null". getName() drops any directory
        // part, so the file is written directly inside the per-upload directory.
        String name = new File(String.valueOf(driverFile.getOriginalFilename())).getName();
        // These values would name the directory itself or its parent rather than a file, so they
        // are rejected. Every caller catches the exception in its own handler and records a
        // "Failed" history.
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            throw new WasupException("Invalid driver file name.");
        }
        return name;
    }
}
