/*
 * Looks up application servers with domain-permission filtering, and runs create, update, delete,
 * deploy, start, kill, restart and shutdown operations on them. Create, update, delete and the
 * application and datasource deploys save a History row first. They then queue a task on the
 * shared thread pool that carries that row or its process UUID, and return before the task
 * finishes. Start, kill and shutdown instead send a command message to the requesting session on
 * the host's queue. They then poll CommandResultHelper under a fresh UUID until a reply arrives or
 * about four seconds pass. Public methods run in a Spring transaction that rolls back when a
 * WasupException or NoPermissionException escapes.
 */
package com.cynotor.wasup.api.service.impl;

import com.cynotor.wasup.api.controller.helper.CommandResultHelper;
import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.AppServerRepository;
import com.cynotor.wasup.api.repository.ApplicationRepository;
import com.cynotor.wasup.api.repository.DatasourceRepository;
import com.cynotor.wasup.api.repository.EngineRepository;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.HostsEnginesRepository;
import com.cynotor.wasup.api.service.AppServerService;
import com.cynotor.wasup.api.service.ClusterService;
import com.cynotor.wasup.api.service.HistoryService;
import com.cynotor.wasup.api.threadpool.executor.WasupThreadPoolExecutor;
import com.cynotor.wasup.api.threadpool.task.AppServerDeleteTask;
import com.cynotor.wasup.api.threadpool.task.AppServerInstallTask;
import com.cynotor.wasup.api.threadpool.task.AppServerUpdateTask;
import com.cynotor.wasup.api.threadpool.task.ApplicationDeployTask;
import com.cynotor.wasup.api.threadpool.task.DatasourceDeployTask;
import com.cynotor.wasup.api.threadpool.task.SessionClusteringTask;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.constant.WasupConstants;
import com.cynotor.wasup.common.domain.Application;
import com.cynotor.wasup.common.domain.Datasource;
import com.cynotor.wasup.common.domain.Domain;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.HostsEngines;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.domain.WebAppServerAlarm;
import com.cynotor.wasup.common.dto.WasApplicationDto;
import com.cynotor.wasup.common.dto.WasDatasourceDto;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.UsageInfo;
import com.cynotor.wasup.common.model.UsageSummary;
import com.cynotor.wasup.common.model.WasupMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = {WasupException.class, NoPermissionException.class})
public class AppServerServiceImpl implements AppServerService {

    private static final Logger logger = LoggerFactory.getLogger(AppServerServiceImpl.class);

    // Supplies the failed application, datasource and session-clustering histories that
    // startServer replays before sending a start command.
    @Autowired
    private HistoryService historyService;

    // Used only by startServer, to fetch the hotrod server list for the cluster of the server's
    // domain when clustering is run again.
    @Autowired
    private ClusterService clusterService;

    @Autowired
    private AppServerRepository appServerRepository;

    @Autowired
    private ApplicationRepository applicationRepository;

    @Autowired
    private DatasourceRepository datasourceRepository;

    @Autowired
    private EngineRepository engineRepository;

    // Links hosts to installed engines. A missing link blocks create and update, and an existing
    // link supplies the install path given to their tasks.
    @Autowired
    private HostsEnginesRepository hostsEnginesRepository;

    // Persists the History row that each create, update, delete, deploy and server command method
    // saves.
    @Autowired
    private HistoryRepository historyRepository;

    // Sends start, kill and shutdown commands to the given session under /queue/host/{hostId}. The
    // reply is not returned by the send and is read back through CommandResultHelper by UUID.
    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    // Supplies the headers passed with each command send for the target session id.
    @Autowired
    private WasupSessionListener sessionListener;

    // Runs install, update, delete, deploy and clustering tasks off the calling thread, so methods
    // that submit here return before the task completes.
    @Autowired
    private WasupThreadPoolExecutor threadPoolExecutor;

    // Builds a probe whose Domain and Host exist but have null ids. The filtered overload
    // therefore takes its findAll branch and then drops the servers the caller may not read.
    @Override
    public List<WebAppServer> getAppServerList() throws WasupException {
        WebAppServer webAppServer = new WebAppServer();
        webAppServer.setDomain(new Domain());
        webAppServer.setHost(new Host());

        return this.getAppServerList(webAppServer);
    }

    @Override
    public List<WebAppServer> getAppServerList(WebAppServer webAppServer) throws WasupException {
        List<WebAppServer> appServerList = null;

        // A null probe means no filter. A non-null probe must carry non-null Domain and Host
        // objects, because their ids, not the objects, decide the query.
        Long domainId = webAppServer == null ? null : webAppServer.getDomain().getId();
        Long hostId = webAppServer == null ? null : webAppServer.getHost().getId();

        // Picks one of four queries by which ids are present. With neither, every server is read;
        // with only hostId, that host's servers; with only domainId, that domain's; with both,
        // servers matching both. For example, domain 4 with a null host id reads
        // findByDomainId(4).
        if(domainId == null && hostId == null) {
            appServerList = appServerRepository.findAll();
        } else if(domainId == null) {
            appServerList = appServerRepository.findByHostId(hostId);
        } else if(hostId == null) {
            appServerList = appServerRepository.findByDomainId(domainId);
        } else {
            appServerList = appServerRepository.findByDomainIdAndHostId(domainId, hostId);
        }

        // Removes in place, through the iterator, each server whose domain the current user has no
        // read permission for. The list returned is the list the repository produced.
        Iterator<WebAppServer> it = appServerList.iterator();

        while (it.hasNext()) {
            WebAppServer was = it.next();
            if (!WebUtil.hasReadPermission(was.getDomain().getId())) {
                it.remove();
            }
        }

        return appServerList;
    }

    // Applies the permission-filtered lookup first, then, when scouterServerId is positive, keeps
    // only servers linked to that scouter server.
    @Override
    public List<WebAppServer> getAppServerList(WebAppServer webAppServer, Long scouterServerId) throws WasupException {
        List<WebAppServer> appServerList = getAppServerList(webAppServer);

        // A null, zero or negative id leaves the list as is. With id 3, a server with no scouter
        // server or with scouter server 5 is removed, and one with scouter server 3 stays.
        if(scouterServerId != null && scouterServerId > 0) {
            Iterator<WebAppServer> it = appServerList.iterator();

            while (it.hasNext()) {
                WebAppServer was = it.next();
                if (was.getScouterServer() != null && was.getScouterServer().getId().equals(scouterServerId)) {
                    continue;
                }

                it.remove();
            }
        }

        return appServerList;
    }

    // Reads by id with no permission check and no heap data, returning null when no row exists.
    @Override
    public WebAppServer getAppServer(Long id) throws WasupException {
        return appServerRepository.findById(id).orElse(null);
    }

    // Returns null for an unknown id without any check. Otherwise the domain permission is checked
    // before heap data is attached, and a missing permission throws NoPermissionException.
    @Override
    public WebAppServer getAppServer(Long id, boolean writable) throws WasupException {
        WebAppServer webAppServer = getAppServer(id);

        if (webAppServer != null) {
            // writable selects the write check instead of the read check. The domain-wide deploy
            // methods below call this with true.
            if(writable) {
                if (!WebUtil.hasWritePermission(webAppServer.getDomain().getId())) {
                    throw new NoPermissionException("You don\u2019t have permission to servers in domain.");
                }
            } else {
                if (!WebUtil.hasReadPermission(webAppServer.getDomain().getId())) {
                    throw new NoPermissionException("You don\u2019t have permission to servers in domain.");
                }
            }

            // Heap usage is read from UsageSummary by server id. When none is recorded, both the
            // heap value and its alarm level on the alarm object are set to null.
            UsageInfo heapUsage = UsageSummary.getHeap(webAppServer.getId());

            WebAppServerAlarm appAlarm = webAppServer.getAlarm();
            // The value must be stored before calcAlarmLevel runs, because that method reads the
            // heap value back from the alarm object, not from heapUsage.
            appAlarm.setHeapValue(heapUsage == null ? null : heapUsage.getValue());
            appAlarm.setHeapAlarmLevel(heapUsage == null ? null : calcAlarmLevel(appAlarm));
        }

        return webAppServer;
    }

    // Finds a server by host and RMI port. No match gives null, one match gives that server, and
    // two or more throw WasupException naming both values.
    @Override
    public WebAppServer getAppServer(Long hostId, int rmiPort) throws WasupException {
        List<WebAppServer> webAppServerList = appServerRepository.findByHostIdAndRmiPort(hostId, rmiPort);

        if(webAppServerList == null || webAppServerList.size() == 0) {
            return null;
        } else if (webAppServerList.size() == 1) {
            return webAppServerList.get(0);
        } else {
            throw new WasupException("Duplicated web app server exists. HOST_ID : [" + hostId + "], RMI_PORT : [" + rmiPort + "]");
        }
    }

    // Saves through the repository without any permission check and returns the entity that save
    // returns.
    @Override
    public WebAppServer setAppServer(WebAppServer webAppServer) {
        return appServerRepository.save(webAppServer);
    }

    // Checks that the engine is installed on the target host, records a Running history and queues
    // the install. The returned history shows the state at submission, not the outcome of the
    // install.
    @Override
    public History createAppServer(WebAppServer webAppServer, String sessionId) throws WasupException {
        // The engine row is fetched by a reference id equal to the requested engine's id, and its
        // file path forms the end of the download URL below.
        Engine engine = engineRepository.findByRefId(webAppServer.getEngine().getId());
        HostsEngines hostsEngines = hostsEnginesRepository.findByHostIdAndEngineId(webAppServer.getHost().getId(), webAppServer.getEngine().getId());

        // Without a host-engine link there is no install path to hand to the task, so the request
        // is refused before any history is written.
        if (hostsEngines == null) {
            throw new WasupException("Engine not installed on selected host.");
        }

        String uuid = UUID.randomUUID().toString();
        String downloadUrl = "http://" + WasupConstants.getManagerUrl(true) + engine.getFilePath();

        History history = new History();
        history.setCode(201);
        history.setTitle("Create an application server(" + webAppServer.getName() + ")");
        history.setHostId(webAppServer.getHost().getId());
        history.setDomainId(webAppServer.getDomain().getId());
        history.setEngineId(webAppServer.getEngine().getId());
        history.setProcessUUID(uuid);
        history.setCreateDate(new Date());
        history.setTaskUser(WebUtil.getId());
        history.setStatusCode("Running");
        // The scouter server is optional, and its id is stored on the history only when one is
        // set.
        if(webAppServer.getScouterServer() != null) {
            history.setScouterServerId(webAppServer.getScouterServer().getId());
        }

        // Saved before the task is queued, so the task receives the row returned by save, the same
        // object returned to the caller.
        history = historyRepository.save(history);

        // The install path comes from the host-engine link, not from the server object.
        AppServerInstallTask task = new AppServerInstallTask(webAppServer, history, sessionId, downloadUrl, hostsEngines.getInstallPath());
        threadPoolExecutor.execute(task);

        return history;
    }

    // Delegates with a null UUID, so the three-argument version generates a new process UUID.
    @Override
    public History updateAppServer(WebAppServer webAppServer, String sessionId) throws WasupException {
        return updateAppServer(webAppServer, sessionId, null);
    }

    // Follows the same steps as createAppServer, but links the history to the existing server id
    // and accepts a caller-supplied UUID, so several operations can share one process UUID. No
    // download URL is passed to the update task.
    @Override
    public History updateAppServer(WebAppServer webAppServer, String sessionId, String uuid) throws WasupException {
        engineRepository.findByRefId(webAppServer.getEngine().getId());
        HostsEngines hostsEngines = hostsEnginesRepository.findByHostIdAndEngineId(webAppServer.getHost().getId(), webAppServer.getEngine().getId());

        if (hostsEngines == null) {
            throw new WasupException("Engine not installed on selected host.");
        }

        // Only null is replaced here. An empty string is kept as given, unlike the
        // StringUtils.isEmpty check used by the deploy and command methods.
        if(uuid == null) {
            uuid = UUID.randomUUID().toString();
        }

        History history = new History();
        history.setCode(207);
        history.setTitle("Update an application server(" + webAppServer.getName() + ")");
        history.setHostId(webAppServer.getHost().getId());
        history.setDomainId(webAppServer.getDomain().getId());
        history.setEngineId(webAppServer.getEngine().getId());
        history.setWebAppServerId(webAppServer.getId());
        history.setProcessUUID(uuid);
        history.setCreateDate(new Date());
        history.setTaskUser(WebUtil.getId());
        history.setStatusCode("Running");
        if(webAppServer.getScouterServer() != null) {
            history.setScouterServerId(webAppServer.getScouterServer().getId());
        }

        history = historyRepository.save(history);

        AppServerUpdateTask task = new AppServerUpdateTask(webAppServer, history, sessionId, hostsEngines.getInstallPath());
        threadPoolExecutor.execute(task);

        return history;
    }

    // Deletion needs no host-engine check. It records a Running history that carries the server
    // id, and unlike create and update it stores no scouter server id. It then queues the delete
    // task and returns at once.
    @Override
    public History removeAppServer(WebAppServer webAppServer, String sessionId) throws WasupException {
        String uuid = UUID.randomUUID().toString();

        History history = new History();
        history.setCode(202);
        history.setTitle("Delete an application server(" + webAppServer.getName() + ")");
        history.setHostId(webAppServer.getHost().getId());
        history.setDomainId(webAppServer.getDomain().getId());
        history.setEngineId(webAppServer.getEngine().getId());
        history.setWebAppServerId(webAppServer.getId());
        history.setProcessUUID(uuid);
        history.setCreateDate(new Date());
        history.setTaskUser(WebUtil.getId());
        history.setStatusCode("Running");

        history = historyRepository.save(history);

        // The delete task receives the server and the saved history; nothing in this method
        // removes the server row itself.
        AppServerDeleteTask task = new AppServerDeleteTask(webAppServer, history, sessionId);
        threadPoolExecutor.execute(task);

        return history;
    }

    // Applies a domain-wide datasource assignment. The DTO maps each datasource id to the ids of
    // the servers that should use it, and every server in the domain is brought into line. Servers
    // of the domain the DTO does not name lose all their datasources.
    @Override
    public History registerDatasources(Domain domain, WasDatasourceDto datasources, String processUUID) throws WasupException {
        // Unlike createAppServer, no file path is appended; the deploy task receives only the
        // scheme and the manager URL.
        String downloadUrl = "http://" + WasupConstants.getManagerUrl(true);

        // A null or empty process UUID is replaced, so the returned history and every task queued
        // below share one UUID.
        if(StringUtils.isEmpty(processUUID)) {
            processUUID = UUID.randomUUID().toString();
        }

        // Get unique ids of was list
        List<Long> webApps = datasources.getDatasources().values()
                .stream()
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());

        // Make new map that was id as key and datasource id's as value.
        Map<Long, List<Long>> webAppServers = webApps.stream()
                .collect(Collectors.toMap(
                        Function.identity(),
                        webApp -> datasources.getDatasources().entrySet().stream()
                                .filter(entry -> entry.getValue().contains(webApp))
                                .map(Map.Entry::getKey)
                                .collect(Collectors.toList())
                ));

        // All WAS that uses deleted datasources including not deleted datasources.
        Map<Long, Map<String, Object>> refreshByServerIdhMap = new HashMap<>();
        Map<String, Object> refreshMap = null;

        // webAppServers inverts the DTO. For example, {10:[1,2], 11:[2]} gives webApps [1,2] and
        // the map {1:[10], 2:[10,11]}. Because webApps is distinct, toMap never sees a duplicate
        // key. Each server is loaded with a write-permission check, so one unwritable server
        // throws NoPermissionException before any history is saved or task queued.
        for(Long webAppServerId : webAppServers.keySet()) {
            WebAppServer webAppServer = getAppServer(webAppServerId, true);

            // A missing server id likewise stops the whole request before anything is saved or
            // queued.
            if(webAppServer == null) {
                throw new WasupException("Web application server does not exists.");
            }

            // These are the server's currently attached datasources whose ids are outside its new
            // list, which become the DELETE entry below.
            List<Datasource> beforeDatasourceList = datasourceRepository.findByWebAppServersIdAndIdNotIn(webAppServer.getId(),
                    webAppServers.get(webAppServerId));
            List<Long> beforeDatasourceIdList = new ArrayList<>();
            for(Datasource ds : beforeDatasourceList) {
                beforeDatasourceIdList.add(ds.getId());
            }

            // Both sides become comma-joined id strings. Take server 2 above, which currently
            // holds datasources 10 and 12. before is "12" and after is "10,11"; they differ, so an
            // entry with DELETE [12] and ADD [10,11] is built.
            String before = beforeDatasourceIdList.stream().map(String::valueOf).collect(Collectors.joining(","));
            String after = webAppServers.get(webAppServer.getId()).stream().map(String::valueOf).collect(Collectors.joining(","));

            if (StringUtils.compare(before, after) != 0) {
                refreshMap = new HashMap<>();

                // Datasources to add.
                List<Datasource> afterDatasourceList = datasourceRepository.findByIdIn(webAppServers.get(webAppServer.getId()));

                // The dispatch loop reads these fixed keys back with unchecked casts, so the key
                // names and value types here must match what it expects.
                refreshMap.put("DELETE", beforeDatasourceList);
                refreshMap.put("ADD", afterDatasourceList);
                refreshMap.put("webAppServer", webAppServer);

                refreshByServerIdhMap.put(webAppServerId, refreshMap);
                // The server object handed to the task already carries its new datasource list.
                webAppServer.setDatasources(afterDatasourceList);
            }
        }

        // All WAS that uses deleted datasources excluding not deleted datasources.
        List<WebAppServer> webAppServerExcludeList = appServerRepository.findByDomainIdAndIdNotIn(domain.getId(), webAppServers.keySet());

        // Domain servers not named in the DTO get a DELETE of every attached datasource and no ADD
        // key. Their task therefore receives a null add list, and their list on the object is set
        // to null.
        if(webAppServerExcludeList != null) {
            for(WebAppServer webAppServer : webAppServerExcludeList) {
                refreshMap = new HashMap<>();

                refreshMap.put("DELETE", datasourceRepository.findByWebAppServersId(webAppServer.getId()));
                refreshMap.put("webAppServer", webAppServer);

                refreshByServerIdhMap.put(webAppServer.getId(), refreshMap);
                webAppServer.setDatasources(null);
            }
        }

        History history = null;

        // The deploy history is saved as read and Success, with create and end dates set to now,
        // before any task runs. The tasks receive only processUUID, not this row.
        history = new History();
        history.setProcessUUID(processUUID);
        history.setCode(306);
        history.setTitle("Deploy datasource(s)");
        history.setDomainId(domain.getId());
        history.setTaskUser(WebUtil.getId());
        history.setReadYn("Y");
        history.setStatusCode("Success");
        history.setCreateDate(new Date());
        history.setEndDate(new Date());

        history = historyRepository.save(history);

        // One DatasourceDeployTask is queued per entry; a server with no entry in
        // refreshByServerIdhMap gets no task.
        for(Map.Entry<Long, Map<String, Object>> entry : refreshByServerIdhMap.entrySet()) {
            refreshMap = entry.getValue();

            List<Datasource> addList = (List<Datasource>) refreshMap.get("ADD");
            List<Datasource> deleteList = (List<Datasource>) refreshMap.get("DELETE");
            WebAppServer webAppServer = (WebAppServer) refreshMap.get("webAppServer");

            webAppServer.toString();

            threadPoolExecutor.execute(new DatasourceDeployTask(WebUtil.getId(), webAppServer, addList, deleteList, processUUID, downloadUrl));
        }

        return history;
    }

    // Sets one server's datasources to exactly datasourceIds, where null means remove them all. It
    // uses a fresh UUID and makes no permission check of its own.
    @Override
    public History registerDatasources(WebAppServer webAppServer, List<Long> datasourceIds) throws WasupException {
        String downloadUrl = "http://" + WasupConstants.getManagerUrl(true);
        String uuid = UUID.randomUUID().toString();

        // All WAS that uses deleted datasources including not deleted datasources.
        Map<Long, Map<String, Object>> refreshByServerIdhMap = new HashMap<>();
        Map<String, Object> refreshMap = null;
        String before = null;
        String after = null;

        List<Datasource> beforeDatasourceList = null;
        // With null ids, every attached datasource is a removal candidate; otherwise only those
        // outside the new list are.
        if(datasourceIds == null) {
            beforeDatasourceList = datasourceRepository.findByWebAppServersId(webAppServer.getId());
        } else {
            beforeDatasourceList = datasourceRepository.findByWebAppServersIdAndIdNotIn(webAppServer.getId(), datasourceIds);
        }

        List<Long> beforeDatasourceIdList = new ArrayList<>();

        if (beforeDatasourceList != null) {
            for (Datasource ds : beforeDatasourceList) {
                beforeDatasourceIdList.add(ds.getId());
            }

            before = beforeDatasourceIdList.stream().map(String::valueOf).collect(Collectors.joining(","));
        }

        if(datasourceIds != null) {
            after = datasourceIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        }

        // StringUtils.compare treats null as less than any string and two nulls as equal. With
        // null ids and datasources 5 and 6 attached, before is "5,6" and after is null, so a
        // refresh with ADD null runs. Only a null before list with null ids skips the refresh.
        if (StringUtils.compare(before, after) != 0) {
            refreshMap = new HashMap<>();
            List<Datasource> afterDatasourceList = null;

            if(datasourceIds != null) {
                // Datasources to add.
                afterDatasourceList = datasourceRepository.findByIdIn(datasourceIds);
            }

            refreshMap.put("DELETE", beforeDatasourceList);
            refreshMap.put("ADD", afterDatasourceList);
            refreshMap.put("webAppServer", webAppServer);

            refreshByServerIdhMap.put(webAppServer.getId(), refreshMap);
            webAppServer.setDatasources(afterDatasourceList);
        }

        // Same immediate Success history as the domain version, here scoped to the server's own
        // domain.
        History history = null;

        history = new History();
        history.setProcessUUID(uuid);
        history.setCode(306);
        history.setTitle("Deploy datasource(s)");
        history.setDomainId(webAppServer.getDomain().getId());
        history.setTaskUser(WebUtil.getId());
        history.setReadYn("Y");
        history.setStatusCode("Success");
        history.setCreateDate(new Date());
        history.setEndDate(new Date());

        history = historyRepository.save(history);

        // The map holds at most one entry, so at most one task is queued.
        for(Map.Entry<Long, Map<String, Object>> entry : refreshByServerIdhMap.entrySet()) {
            refreshMap = entry.getValue();

            List<Datasource> addList = (List<Datasource>) refreshMap.get("ADD");
            List<Datasource> deleteList = (List<Datasource>) refreshMap.get("DELETE");
            WebAppServer appServer = (WebAppServer) refreshMap.get("webAppServer");
            threadPoolExecutor.execute(new DatasourceDeployTask(WebUtil.getId(), appServer, addList, deleteList, uuid, downloadUrl));
        }

        return history;
    }

    // Runs the domain datasource algorithm on applications instead, using ApplicationDeployTask
    // and history code 221 in place of DatasourceDeployTask and 306.
    @Override
    public History registerApplications(Domain domain, WasApplicationDto applications, String processUUID) throws WasupException {
        String downloadUrl = "http://" + WasupConstants.getManagerUrl(true);

        if(StringUtils.isEmpty(processUUID)) {
            processUUID = UUID.randomUUID().toString();
        }

        // Get unique ids of was list
        List<Long> webApps = applications.getApplications().values()
                .stream()
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());

        // Make new map that was id as key and application id's as value.
        Map<Long, List<Long>> webAppServers = webApps.stream()
                .collect(Collectors.toMap(
                        Function.identity(),
                        webApp -> applications.getApplications().entrySet().stream()
                                .filter(entry -> entry.getValue().contains(webApp))
                                .map(Map.Entry::getKey)
                                .collect(Collectors.toList())
                ));

        // All WAS that uses deleted applications including not deleted applications.
        Map<Long, Map<String, Object>> refreshByServerIdhMap = new HashMap<>();
        Map<String, Object> refreshMap = null;

        // For example, {20:[1], 21:[1,3]} inverts to {1:[20,21], 3:[21]}. Server 1's new list is
        // 20 and 21, and any other application attached to it is deleted. Each server is loaded
        // with a write-permission check.
        for(Long webAppServerId : webAppServers.keySet()) {
            WebAppServer webAppServer = getAppServer(webAppServerId, true);

            if(webAppServer == null) {
                throw new WasupException("Web application server does not exists.");
            }

            List<Application> beforeApplicationList = applicationRepository.findByWebAppServersIdAndIdNotIn(webAppServer.getId(),
                    webAppServers.get(webAppServerId));
            List<Long> beforeApplicationIdList = new ArrayList<>();
            for(Application app : beforeApplicationList) {
                beforeApplicationIdList.add(app.getId());
            }

            String before = beforeApplicationIdList.stream().map(String::valueOf).collect(Collectors.joining(","));
            String after = webAppServers.get(webAppServer.getId()).stream().map(String::valueOf).collect(Collectors.joining(","));

            if (StringUtils.compare(before, after) != 0) {
                refreshMap = new HashMap<>();

                // Applications to add.
                List<Application> afterApplicationList = applicationRepository.findByIdIn(webAppServers.get(webAppServer.getId()));

                refreshMap.put("DELETE", beforeApplicationList);
                refreshMap.put("ADD", afterApplicationList);
                refreshMap.put("webAppServer", webAppServer);

                refreshByServerIdhMap.put(webAppServer.getId(), refreshMap);
                // The server object handed to the task already carries its new application list.
                webAppServer.setApplications(afterApplicationList);
            }
        }

        // All WAS that uses deleted applications excluding not updated applications.
        List<WebAppServer> webAppServerExcludeList = appServerRepository.findByDomainIdAndIdNotIn(domain.getId(), webAppServers.keySet());

        // Domain servers outside the DTO get a DELETE of all attached applications, no ADD key,
        // and their list set to null.
        if(webAppServerExcludeList != null) {
            for(WebAppServer webAppServer : webAppServerExcludeList) {
                refreshMap = new HashMap<>();

                refreshMap.put("DELETE", applicationRepository.findByWebAppServersId(webAppServer.getId()));
                refreshMap.put("webAppServer", webAppServer);

                refreshByServerIdhMap.put(webAppServer.getId(), refreshMap);
                webAppServer.setApplications(null);
            }
        }

        // Saved as Success before any ApplicationDeployTask runs; the tasks share processUUID with
        // it but do not receive the row.
        History history = null;

        history = new History();
        history.setProcessUUID(processUUID);
        history.setCode(221);
        history.setTitle("Deploy application(s)");
        history.setDomainId(domain.getId());
        history.setTaskUser(WebUtil.getId());
        history.setReadYn("Y");
        history.setStatusCode("Success");
        history.setCreateDate(new Date());
        history.setEndDate(new Date());

        history = historyRepository.save(history);

        for(Map.Entry<Long, Map<String, Object>> entry : refreshByServerIdhMap.entrySet()) {
            refreshMap = entry.getValue();

            List<Application> addList = (List<Application>) refreshMap.get("ADD");
            List<Application> deleteList = (List<Application>) refreshMap.get("DELETE");
            WebAppServer webAppServer = (WebAppServer) refreshMap.get("webAppServer");

            threadPoolExecutor.execute(new ApplicationDeployTask(WebUtil.getId(), webAppServer, addList, deleteList, processUUID, downloadUrl));
        }

        return history;
    }

    // Sets one server's applications to exactly applicationIds, where null means remove them all.
    // It uses a fresh UUID and makes no permission check.
    @Override
    public History registerApplications(WebAppServer webAppServer, List<Long> applicationIds) throws WasupException {
        List<Application> addList = new ArrayList<>();
        String downloadUrl = "http://" + WasupConstants.getManagerUrl(true);
        String uuid = UUID.randomUUID().toString();

        // All WAS that uses deleted applications including not deleted applications.
        Map<Long, Map<String, Object>> refreshByServerIdhMap = new HashMap<>();
        Map<String, Object> refreshMap = null;
        String before = null;
        String after = null;

        List<Application> beforeApplicationList = null;

        if(applicationIds == null) {
            beforeApplicationList = applicationRepository.findByWebAppServersId(webAppServer.getId());
        } else {
            beforeApplicationList = applicationRepository.findByWebAppServersIdAndIdNotIn(webAppServer.getId(), applicationIds);
        }

        List<Long> beforeApplicationIdList = new ArrayList<>();

        if (beforeApplicationList != null) {
            for (Application app : beforeApplicationList) {
                beforeApplicationIdList.add(app.getId());
            }
            before = beforeApplicationIdList.stream().map(String::valueOf).collect(Collectors.joining(","));
        }

        if(applicationIds != null) {
            after = applicationIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        }

        // Trace: with applications 4 and 5 attached and ids [5,6], before is "4" and after is
        // "5,6". They differ, so one task is queued with DELETE [4] and ADD [5,6].
        if (StringUtils.compare(before, after) != 0) {
            refreshMap = new HashMap<>();
            List<Application> afterApplicationList = null;

            if(applicationIds != null) {
                // Applications to add.
                afterApplicationList = applicationRepository.findByIdIn(applicationIds);
            }

            refreshMap.put("DELETE", beforeApplicationList);
            refreshMap.put("ADD", afterApplicationList);
            refreshMap.put("webAppServer", webAppServer);

            refreshByServerIdhMap.put(webAppServer.getId(), refreshMap);
            webAppServer.setApplications(afterApplicationList);
        }

        History history = null;

        history = new History();
        history.setProcessUUID(uuid);
        history.setCode(221);
        history.setTitle("Deploy application(s)");
        history.setDomainId(webAppServer.getDomain().getId());
        history.setTaskUser(WebUtil.getId());
        history.setReadYn("Y");
        history.setStatusCode("Success");
        history.setCreateDate(new Date());
        history.setEndDate(new Date());

        history = historyRepository.save(history);

        for(Map.Entry<Long, Map<String, Object>> entry : refreshByServerIdhMap.entrySet()) {
            refreshMap = entry.getValue();

            addList = (List<Application>) refreshMap.get("ADD");
            List<Application> deleteList = (List<Application>) refreshMap.get("DELETE");
            WebAppServer appServer = (WebAppServer) refreshMap.get("webAppServer");
            threadPoolExecutor.execute(new ApplicationDeployTask(WebUtil.getId(), appServer, addList, deleteList, uuid, downloadUrl));
        }

        return history;
    }

    // Before sending SERVER_START, replays failed work recorded for this server. Applications and
    // datasources to add or remove and a failed session clustering are each queued as tasks under
    // the same processUUID. It then sends the command and waits for the reply, leaving the outcome
    // in message. Exceptions propagate to the caller.
    private void startServer(WebAppServer webAppServer, WasupMessage message, String sessionId, String processUUID) throws Exception {
        try {
            // Get Application Install Failed History List.
            Map<Integer, List<History>> applicationHistoryListMap = historyService.getApplicationDeployFailedHistoryList(webAppServer.getId());

            // Get Datasource Install Failed History.
            Map<Integer, List<History>> datasourceHistoryListMap = historyService.getDatasourceDeployFailedHistoryList(webAppServer.getId());

            // Get Session Clustering Install Failed History
            History clusteringHistory = historyService.getSessionClusteringFailedHistoryForApp(webAppServer.getId());

            // Create Add Application List
            Application application = null;
            List<Application> addApplicationList = new ArrayList<>();
            // A non-empty history list under key 181 queues the server's whole stored application
            // list for adding. That list is loaded through getOne, not taken from the object
            // passed in.
            if(applicationHistoryListMap.get(181) != null && applicationHistoryListMap.get(181).size() > 0) {
                addApplicationList = appServerRepository.getOne(webAppServer.getId()).getApplications();
            }

            // Create Delete Application List
            List<Application> deleteApplicationList = new ArrayList<>();
            // Each history under key 182 names an application to remove; ids whose application row
            // no longer exists are skipped.
            for(History h : applicationHistoryListMap.get(182)) {
                application = applicationRepository.findById(h.getApplicationId()).orElse(null);

                if(application != null) {
                    deleteApplicationList.add(application);
                }
            }

            // Create Add Datasource List
            Datasource datasource = null;
            List<Datasource> addDatasourceList = new ArrayList<>();
            // Datasources follow the same pattern: a non-empty list under key 301 queues the full
            // stored list, and histories under key 302 give the ids to remove.
            if(datasourceHistoryListMap.get(301) != null && datasourceHistoryListMap.get(301).size() > 0) {
                addDatasourceList = appServerRepository.getOne(webAppServer.getId()).getDatasources();
            }

            // Create Delete Datasource List
            List<Datasource> deleteDatasourceList = new ArrayList<>();
            for(History h : datasourceHistoryListMap.get(302)) {
                datasource = datasourceRepository.findById(h.getDatasourceId()).orElse(null);

                if(datasource != null) {
                    deleteDatasourceList.add(datasource);
                }
            }

            // Act Application & Datasource Task if needs.
            boolean taskRun = false;
            String downloadUrl = "http://" + WasupConstants.getManagerUrl(true);
            // A deploy task is queued only when there is something to add or remove.
            if(addApplicationList.size() != 0 || deleteApplicationList.size() != 0) {
                threadPoolExecutor.execute(new ApplicationDeployTask(WebUtil.getId(), webAppServer, addApplicationList, deleteApplicationList, processUUID, downloadUrl));
                taskRun = true;
            }

            if(addDatasourceList.size() != 0 || deleteDatasourceList.size() != 0) {
                threadPoolExecutor.execute(new DatasourceDeployTask(WebUtil.getId(), webAppServer, addDatasourceList, deleteDatasourceList, processUUID, downloadUrl));
                taskRun = true;
            }

            // Clustering runs again only when the returned clustering history has status Failed.
            // The hotrod server list comes from the cluster of the server's domain, and the task
            // gets null as its third argument.
            if(clusteringHistory != null && clusteringHistory.getStatusCode().equals("Failed")) {
                String hotrodServerList = clusterService.getHotrodServerList(webAppServer.getDomain().getCluster().getId());

                threadPoolExecutor.execute(new SessionClusteringTask(WebUtil.getId(), webAppServer, null, hotrodServerList, processUUID));
                taskRun = true;
            }

            // If any task was queued, the thread sleeps one second before the start command is
            // sent.
            if(taskRun) {
                Thread.sleep(1000);
            }

            // Every payload value is a string, so the server id and RMI port are converted from
            // numbers.
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("command", "SERVER_START");
            dataMap.put("webAppServerId", Long.toString(webAppServer.getId()));
            dataMap.put("path", webAppServer.getInstallPath());
            dataMap.put("runuser", webAppServer.getRunUser());
            dataMap.put("type", "app");
            dataMap.put("monitoringYn", webAppServer.getMonitoringYn());
            dataMap.put("rmiPort", Integer.toString(webAppServer.getRmiPort()));

            // A fresh UUID, separate from processUUID, ties this command to its reply.
            String uuid = UUID.randomUUID().toString();

            // Request to server.
            message.setStatus(Status.success);
            // The command travels in the caller's message object: code 8, the UUID as its text and
            // the payload as data. The same object is then overwritten with the result.
            message.setCode(8);
            message.setMessage(uuid);
            message.setData(dataMap);
            simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + webAppServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

            WasupMessage result = null;
            int cnt = 0;
            int maxCnt = 20;
            // Polls every 200 ms. cnt is checked at 0 through 20, so after 21 empty polls and 20
            // sleeps, about four seconds, a timeout WasupException is thrown.
            while ((result = CommandResultHelper.getResult(uuid)) == null) {
                if (cnt++ >= maxCnt) {
                    throw new WasupException("Timeout while connecting to agent.");
                }

                Thread.sleep(200);
            }

            // A reply with any status other than success sets fail without throwing, so the caller
            // sees it only through the message status.
            if (result.getStatus().equals(Status.success)) {
                message.setStatus(Status.success);
            } else {
                message.setStatus(Status.fail);
            }

            // The reply data becomes the message text through + "", so null data yields the text
            // "null".
            message.setMessage(result.getData() + "");
        } catch (Exception e) {
            throw e;
        }
    }

    // Sends SERVER_KILL and waits for the reply the same way startServer does. It replays no
    // history, and its payload has no server id or monitoring flag.
    private void stopServer(WebAppServer webAppServer, WasupMessage message, String sessionId) throws Exception {
        try {
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("command", "SERVER_KILL");
            dataMap.put("path", webAppServer.getInstallPath());
            dataMap.put("runuser", webAppServer.getRunUser());
            dataMap.put("type", "app");
            dataMap.put("rmiPort", Integer.toString(webAppServer.getRmiPort()));

            String uuid = UUID.randomUUID().toString();

            // Request to server.
            message.setStatus(Status.success);
            message.setCode(8);
            message.setMessage(uuid);
            message.setData(dataMap);
            simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + webAppServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

            WasupMessage result = null;
            int cnt = 0;
            int maxCnt = 20;
            while ((result = CommandResultHelper.getResult(uuid)) == null) {
                if (cnt++ >= maxCnt) {
                    throw new WasupException("Timeout while connecting to agent.");
                }

                Thread.sleep(200);
            }

            if (result.getStatus().equals(Status.success)) {
                message.setStatus(Status.success);
            } else {
                message.setStatus(Status.fail);
            }

            message.setMessage(result.getData() + "");
        } catch (Exception e) {
            throw e;
        }
    }

    // Records a start history and runs startServer. An exception from startServer is turned into a
    // failed message carrying the reason instead of being thrown to the caller.
    @Override
    public WasupMessage serverStart(WebAppServer webAppServer, String sessionId, String processUUID) throws WasupException {
        WasupMessage message = new WasupMessage();

        // Create a new process UUID if it wasn't insert from parameter.
        if(StringUtils.isEmpty(processUUID)) {
            processUUID = UUID.randomUUID().toString();
        }

        History history = null;
        try {
            // The history is built here but saved only once, in finally, so its Running status is
            // replaced by Success or Failed before it is written.
            history = new History();
            history.setCode(205);
            history.setTitle("Start an application server(" + webAppServer.getName() + ")");
            history.setHostId(webAppServer.getHost().getId());
            history.setDomainId(webAppServer.getDomain().getId());
            history.setWebAppServerId(webAppServer.getId());
            history.setProcessUUID(processUUID);
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setStatusCode("Running");

            startServer(webAppServer, message, sessionId, processUUID);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while start web application server.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT start web application server. [Reason] : " + e.getMessage());
            // Returning from catch still runs finally, which records Failed because the status was
            // just set to fail.
            return message;
        } finally {
            history.setReadYn("Y");
            // Success is recorded only when the reply set Status.success. A fail reply with no
            // exception is recorded as Failed and returned normally.
            if(message != null && Status.success.equals(message.getStatus())) {
                history.setStatusCode("Success");
            } else {
                history.setStatusCode("Failed");
            }

            historyRepository.save(history);
        }

        return message;
    }

    // Wraps stopServer, which sends SERVER_KILL, in the same history and error handling as
    // serverStart; no failed work is replayed.
    @Override
    public WasupMessage serverKill(WebAppServer webAppServer, String sessionId, String processUUID) throws WasupException {
        WasupMessage message = new WasupMessage();

        // Create a new process UUID if it wasn't insert.
        if(StringUtils.isEmpty(processUUID)) {
            processUUID = UUID.randomUUID().toString();
        }

        History history = null;
        try {
            history = new History();
            history.setCode(206);
            history.setTitle("Stop an application server(" + webAppServer.getName() + ")");
            history.setHostId(webAppServer.getHost().getId());
            history.setDomainId(webAppServer.getDomain().getId());
            history.setWebAppServerId(webAppServer.getId());
            history.setProcessUUID(processUUID);
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setStatusCode("Running");

            stopServer(webAppServer, message, sessionId);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while kill web application server.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT kill web application server. [Reason] : " + e.getMessage());
            return message;
        } finally {
            history.setReadYn("Y");
            if(message != null && Status.success.equals(message.getStatus())) {
                history.setStatusCode("Success");
            } else {
                history.setStatusCode("Failed");
            }

            historyRepository.save(history);
        }

        return message;
    }

    // Kills and then starts the server using the same message object. stopServer does not throw on
    // a fail reply, so the start still runs, and the final status and text come from the start
    // reply alone. Only a timeout or exception in the kill step skips the start.
    @Override
    public WasupMessage serverRestart(WebAppServer webAppServer, String sessionId, String processUUID) throws WasupException {
        WasupMessage message = new WasupMessage();

        // Create a new process UUID if it wasn't insert.
        if(StringUtils.isEmpty(processUUID)) {
            processUUID = UUID.randomUUID().toString();
        }

        History history = null;
        try {
            history = new History();
            history.setCode(203);
            history.setTitle("Restart an application server(" + webAppServer.getName() + ")");
            history.setHostId(webAppServer.getHost().getId());
            history.setDomainId(webAppServer.getDomain().getId());
            history.setWebAppServerId(webAppServer.getId());
            history.setProcessUUID(processUUID);
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setStatusCode("Running");

            stopServer(webAppServer, message, sessionId);
            startServer(webAppServer, message, sessionId, processUUID);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while restart web application server.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT Restart web application server. [Reason] : " + e.getMessage());
            return message;
        } finally {
            history.setReadYn("Y");
            if(message != null && Status.success.equals(message.getStatus())) {
                history.setStatusCode("Success");
            } else {
                history.setStatusCode("Failed");
            }

            historyRepository.save(history);
        }

        return message;
    }

    // Sends SERVER_SHUTDOWN inline, with the same request, polling and history pattern as the
    // helpers and no replay. Its history uses code 204 with the same title text as serverKill.
    @Override
    public WasupMessage serverShutdown(WebAppServer webAppServer, String sessionId, String processUUID) throws WasupException {
        WasupMessage message = new WasupMessage();

        // Create a new process UUID if it wasn't insert.
        if(StringUtils.isEmpty(processUUID)) {
            processUUID = UUID.randomUUID().toString();
        }

        History history = null;
        try {
            history = new History();
            history.setCode(204);
            history.setTitle("Stop an application server(" + webAppServer.getName() + ")");
            history.setHostId(webAppServer.getHost().getId());
            history.setDomainId(webAppServer.getDomain().getId());
            history.setWebAppServerId(webAppServer.getId());
            history.setProcessUUID(processUUID);
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setStatusCode("Running");

            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("command", "SERVER_SHUTDOWN");
            dataMap.put("path", webAppServer.getInstallPath());
            dataMap.put("runuser", webAppServer.getRunUser());
            dataMap.put("type", "app");
            dataMap.put("rmiPort", Integer.toString(webAppServer.getRmiPort()));

            String uuid = UUID.randomUUID().toString();

            // Request to server.
            message.setStatus(Status.success);
            message.setCode(8);
            message.setMessage(uuid);
            message.setData(dataMap);
            simpMessagingTemplate.convertAndSendToUser(sessionId, "/queue/host/" + webAppServer.getHost().getId(), message, sessionListener.createHeaders(sessionId));

            WasupMessage result = null;
            int cnt = 0;
            int maxCnt = 20;
            while ((result = CommandResultHelper.getResult(uuid)) == null) {
                if (cnt++ >= maxCnt) {
                    throw new WasupException("Timeout while connecting to agent.");
                }

                Thread.sleep(200);
            }

            if (result.getStatus().equals(Status.success)) {
                message.setStatus(Status.success);
            } else {
                message.setStatus(Status.fail);
            }

            message.setMessage(result.getData() + "");

            // Returning inside try still runs finally, which reads the status set just above.
            return message;
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while shutdown web application server.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT shutdown web application server. [Reason] : " + e.getMessage());
            return message;
        } finally {
            history.setReadYn("Y");
            if(message != null && Status.success.equals(message.getStatus())) {
                history.setStatusCode("Success");
            } else {
                history.setStatusCode("Failed");
            }

            historyRepository.save(history);
        }
    }

    // Returns null unless the heap alarm flag is exactly "Y"; otherwise it compares the heap value
    // with the thresholds. With warning 70 and critical 90, a value of 95 or exactly 90 gives
    // Critical, 80 or exactly 70 gives Warning, and 50 gives OK.
    private String calcAlarmLevel(WebAppServerAlarm appAlarm) {
        String level = null;

        if("Y".equals(appAlarm.getHeapAlarmYn())) {
            if (appAlarm.getHeapValue() >= appAlarm.getHeapCritical()) {
                level = "Critical";
            } else if (appAlarm.getHeapValue() < appAlarm.getHeapCritical() && appAlarm.getHeapValue() >= appAlarm.getHeapWarning()) {
                level = "Warning";
            } else if (appAlarm.getHeapValue() < appAlarm.getHeapWarning()) {
                level = "OK";
            }
        }

        return level;
    }
}
