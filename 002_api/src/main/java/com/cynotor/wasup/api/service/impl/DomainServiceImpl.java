/*
 * Manages domains and the servers assigned to them. It lists and reads domains under the caller's
 * permissions, creates, renames, re-clusters and soft-deletes them, moves application, web and
 * session servers into a domain, and moves member role rows off a domain. Each write operation
 * records its outcome as History entities and returns one. The register methods save one
 * process-level history first and then one history per server, all sharing a process UUID. Work on
 * the servers themselves is submitted as deploy, web-server-config and session-clustering tasks to
 * the thread pool, and the HotRod and JGroups server lists from ClusterService are compared as
 * strings to decide whether clustering must be pushed.
 */
package com.cynotor.wasup.api.service.impl;

import com.cynotor.wasup.api.listener.WasupSessionListener;
import com.cynotor.wasup.api.repository.AppServerRepository;
import com.cynotor.wasup.api.repository.ApplicationRepository;
import com.cynotor.wasup.api.repository.ClusterRepository;
import com.cynotor.wasup.api.repository.DatasourceRepository;
import com.cynotor.wasup.api.repository.DomainRepository;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.HostRepository;
import com.cynotor.wasup.api.repository.MemberRepository;
import com.cynotor.wasup.api.repository.MembersRolesDomainsRepository;
import com.cynotor.wasup.api.repository.SessionServerRepository;
import com.cynotor.wasup.api.repository.WebServerRepository;
import com.cynotor.wasup.api.service.ClusterService;
import com.cynotor.wasup.api.service.DomainService;
import com.cynotor.wasup.api.threadpool.executor.WasupThreadPoolExecutor;
import com.cynotor.wasup.api.threadpool.task.ApplicationDeployTask;
import com.cynotor.wasup.api.threadpool.task.DatasourceDeployTask;
import com.cynotor.wasup.api.threadpool.task.SessionClusteringTask;
import com.cynotor.wasup.api.threadpool.task.WebServerConfigTask;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.constant.WasupConstants;
import com.cynotor.wasup.common.domain.Application;
import com.cynotor.wasup.common.domain.Cluster;
import com.cynotor.wasup.common.domain.Datasource;
import com.cynotor.wasup.common.domain.Domain;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.Member;
import com.cynotor.wasup.common.domain.MembersRolesDomains;
import com.cynotor.wasup.common.domain.SessionServer;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.domain.WebServer;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.LoadBalanceInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a transaction that rolls back on the two checked exceptions listed
 * here as well as on Spring's default runtime exceptions. Most write methods catch Exception
 * inside their bodies. So only the guard exceptions thrown before those try blocks, and a failing
 * history save in a finally block, reach this rollback rule.
 */
@Service
@Transactional(rollbackFor = {WasupException.class, NoPermissionException.class})
public class DomainServiceImpl implements DomainService {

    private static final Logger logger = LoggerFactory.getLogger(DomainServiceImpl.class);

    // Supplies the HotRod and JGroups server-list strings; comparing them decides whether session
    // clustering tasks are submitted.
    @Autowired
    private ClusterService clusterService;

    @Autowired
    private DomainRepository domainRepository;

    @Autowired
    private ClusterRepository clusterRepository;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private AppServerRepository appServerRepository;

    @Autowired
    private WebServerRepository webServerRepository;

    @Autowired
    private SessionServerRepository sessionServerRepository;

    @Autowired
    private DatasourceRepository datasourceRepository;

    @Autowired
    private ApplicationRepository applicationRepository;

    @Autowired
    private MemberRepository memberRepository;

    @Autowired
    private HistoryRepository historyRepository;

    @Autowired
    private MembersRolesDomainsRepository membersRolesDomainsRepository;

    @Autowired
    private WasupSessionListener sessionListener;

    // Runs deploy, configuration and clustering tasks on other threads, and execute returns at
    // once. The Success histories written in this class therefore report that a task was
    // submitted, not that it completed.
    @Autowired
    private WasupThreadPoolExecutor threadPoolExecutor;

    // A caller holding role 1 gets every domain, and any other caller gets only the domains whose
    // ids WebUtil lists for them. Both results are sorted by name.
    @Override
    public List<Domain> getDomainList() throws WasupException {
        if (WebUtil.hasRole(1L)) {
            return domainRepository.findAllByOrderByNameAsc();
        } else {
            return domainRepository.findByIdInOrderByNameAsc(WebUtil.getDomaindIdList());
        }
    }

    // Returns null for an unknown id without any permission check, so callers must handle null
    // themselves. For an existing domain, writable selects the write check and otherwise the read
    // check. Failing either check throws NoPermissionException, which the class-level rule rolls
    // back.
    @Override
    public Domain getDomain(Long id, boolean writable) throws WasupException {
        Domain domain = domainRepository.findById(id).orElse(null);

        if (domain != null) {
            // 권한 Check
            if (writable) {
                // Write 권한 Check.
                if (!WebUtil.hasWritePermission(id)) {
                    throw new NoPermissionException("You don’t have permission to domain.");
                }
            } else {
                // Read 권한 Check.
                if (!WebUtil.hasReadPermission(id)) {
                    throw new NoPermissionException("You don’t have permission to domain.");
                }
            }

        }

        return domain;
    }

    // Returns a list, so several domains or none may match the name; no permission filter is
    // applied here.
    @Override
    public List<Domain> getDomainByName(String name) throws WasupException {
        return domainRepository.findByName(name);
    }

    // A failed save never throws to the caller. The outcome is reported only through the returned
    // history's status and message. It runs outside the class's transaction, which a failed save
    // would mark rollback-only, so that history is still committed.
    @Override
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public History createDomain(Domain domain) throws WasupException {
        String uuid = UUID.randomUUID().toString();
        History history = new History();

        try {
            // 데이터베이스에 Domain 정보 등록.
            domain = domainRepository.save(domain);

            // History
            history.setProcessUUID(uuid);
            // These fields are set only after the save returns. A failed save therefore leaves the
            // history without process UUID, code, title, domain id, task user and create date,
            // carrying only the Failed status, message, read flag and end date.
            history.setCode(323);
            history.setTitle("Domain(" + domain.getName() + ") has been created.");
            history.setDomainId(domain.getId());
            history.setTaskUser(WebUtil.getId());
            history.setStatusCode("Success");
            history.setCreateDate(new Date());
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while create domain.", e);
            history.setStatusCode("Failed");
            history.setMessage(e.getMessage());
        } finally {
            // Runs on both paths, so every call writes one history row; an exception thrown by
            // this save itself is not caught and reaches the caller.
            history.setReadYn("Y");
            history.setEndDate(new Date());
            history = historyRepository.save(history);
        }

        return history;
    }

    // An unknown domain and domain 1 are refused by throwing before any history exists, so those
    // refusals leave no history row and roll back. Past those guards, any failure becomes a Failed
    // history instead of an exception.
    @Override
    public History modifyDomain(Domain domain, Long afterClusterId) throws WasupException {
        String uuid = UUID.randomUUID().toString();

        // 기존 Domain 정보 Get.
        Domain originDomain = domainRepository.findById(domain.getId()).orElse(null);

        // Domain 정보가 없으면 Exception 처리.
        if (originDomain == null) {
            throw new WasupException("Domain does not exists.");
        }

        // 기본 Domain인 경우 Exception 처리.
        if (originDomain.getId() == 1) {
            throw new WasupException("Can NOT update Default domain.");
        }

        // History
        History history = new History();
        history.setProcessUUID(uuid);
        history.setCode(325);
        history.setTitle("Domain(" + originDomain.getName() + ") has been updated.");
        history.setDomainId(originDomain.getId());
        history.setTaskUser(WebUtil.getId());

        try {
            // Cluster가 변경된 경우 Session Clustering 설정.
            Long beforeClusterId = originDomain.getCluster().getId();

            // Both ids are compared as primitive longs, so equal values held in different Long
            // objects count as unchanged. A null afterClusterId throws here and ends as a Failed
            // history.
            if (beforeClusterId.longValue() != afterClusterId.longValue()) {

                for (WebAppServer webAppServer : originDomain.getWebAppServer()) {
                    // Cluster Check
                    String beforeClusterServerList = clusterService.getHotrodServerList(beforeClusterId);
                    // Both lists are fetched again for every application server of the domain. If,
                    // say, clusters 3 and 5 yield the same HotRod list, no server gets a task even
                    // though the cluster id changed.
                    String afterClusterServerList = clusterService.getHotrodServerList(afterClusterId);

                    // before, after Cluster가 다른 경우에만 Update.
                    if (StringUtils.compare(beforeClusterServerList, afterClusterServerList) != 0) {
                        // Each task receives the new cluster's HotRod list. Tasks are queued
                        // before the domain fields below change, and they stay queued even if a
                        // later step fails and the history ends as Failed.
                        threadPoolExecutor.execute(new SessionClusteringTask(WebUtil.getId(), webAppServer, null, afterClusterServerList, uuid));
                    }
                }
            }

            // Domain 정보를 Update.
            originDomain.setName(domain.getName());
            // No save call follows: the entity loaded by findById is changed in place and written
            // when the class-level transaction commits. Only name, description, cluster, update
            // user and update date come from the input, and the cluster is a reference built from
            // the id alone.
            originDomain.setDescription(domain.getDescription());
            originDomain.setCluster(new Cluster(afterClusterId));
            originDomain.setUpdateUser(domain.getUpdateUser());
            originDomain.setUpdateDate(new Date());

            // History
            history.setStatusCode("Success");
            history.setCreateDate(new Date());
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while update domain.", e);
            history.setStatusCode("Failed");
            history.setMessage(e.getMessage());
        } finally {
            // Saved whether the update succeeded or failed, so every call that passes the guards
            // leaves one history row.
            history.setReadYn("Y");
            history.setEndDate(new Date());
            history = historyRepository.save(history);
        }

        return history;
    }

    // Performs a soft delete: the row stays, and only its delete flag, update user and update date
    // change, taken from the input domain. Before writing any history it throws for an unknown id,
    // for domain 1, and for a domain that still owns application servers or web servers.
    @Override
    public History removeDomain(Domain domain) throws WasupException {
        String uuid = UUID.randomUUID().toString();

        // 기존 Domain 정보 Get.
        Domain d = domainRepository.findById(domain.getId()).orElse(null);

        // Domain 정보가 없으면 Exception 처리.
        if (d == null) {
            throw new WasupException("Domain does not exists.");
        }

        // 기본 Domain인 경우 Exception 처리.
        if (d.getId() == 1) {
            throw new WasupException("Can NOT delete Default domain.");
        }

        List<WebAppServer> webAppServers = appServerRepository.findByDomainId(d.getId());
        List<WebServer> webServers = webServerRepository.findByDomainId(d.getId());

        // Application servers are checked first, so a domain holding both kinds reports only the
        // application-server message.
        if (webAppServers.size() > 0) {
            throw new WasupException("This domain still has web application servers.");
        } else if (webServers.size() > 0) {
            throw new WasupException("This domain still has web servers.");
        }

        // History
        History history = new History();

        try {
            // History
            history.setProcessUUID(uuid);
            // History fields are filled before the domain is changed, so a failure in the steps
            // below still leaves a titled Failed record.
            history.setCode(324);
            history.setTitle("Domain(" + d.getName() + ") has been deleted.");
            history.setDomainId(d.getId());
            history.setTaskUser(WebUtil.getId());
            history.setStatusCode("Success");
            history.setCreateDate(new Date());

            // 데이터베이스의 Domain 삭제 처리.
            d.setDeleteYn(domain.getDeleteYn());
            d.setUpdateUser(domain.getUpdateUser());
            d.setUpdateDate(new Date());
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while delete domain.", e);
            history.setStatusCode("Failed");
            history.setMessage(e.getMessage());
        } finally {
            history.setReadYn("Y");
            history.setEndDate(new Date());
            history = historyRepository.save(history);
        }

        return history;
    }

    // Moves each listed application server into the domain and submits the tasks the move
    // requires. A failure for one server marks its own history and the process history Failed, and
    // the loop continues. With three servers where only the second fails, the first and third end
    // Success and the process history ends Failed with the second's message. A later failure would
    // overwrite that message.
    @Override
    public History registerAppServers(Domain domain, List<WebAppServer> webAppServerList, boolean isAutoscaled, String processUUID) throws WasupException {
        String downloadUrl = "http://" + WasupConstants.getManagerUrl(true);

        // A null or empty UUID is replaced with a fresh one; a caller passing its own UUID groups
        // these histories with its other records for that process.
        if (StringUtils.isEmpty(processUUID)) {
            processUUID = UUID.randomUUID().toString();
        }

        // Process History
        History mainHistory = new History();
        mainHistory.setProcessUUID(processUUID);
        mainHistory.setCode(321);
        mainHistory.setTitle("Application server(s) register to domain(" + domain.getName() + ")");
        mainHistory.setDomainId(domain.getId());
        mainHistory.setTaskUser(WebUtil.getId());
        mainHistory.setReadYn("Y");
        mainHistory.setStatusCode("Success");
        mainHistory.setCreateDate(new Date());
        mainHistory.setEndDate(new Date());
        // Saved first, already marked Success with an end date. A later failure only changes this
        // saved entity's status and message, and this method makes no further save call for it.
        mainHistory = historyRepository.save(mainHistory);

        // History
        History history = null;
        Long beforeClusterId = null;
        Long afterClusterId = domain.getCluster().getId();

        List<Application> applicationList = null;
        List<Datasource> datasourceList = null;
        List<WebServer> webServerList = null;

        // Application Server별 Domain Register
        for (WebAppServer webAppServer : webAppServerList) {
            try {
                // The old cluster is read from the domain attached to the passed object. The
                // applications and datasources are read by server id. All three reads happen
                // before the server is reassigned below.
                beforeClusterId = webAppServer.getDomain().getCluster().getId();
                applicationList = applicationRepository.findByWebAppServersId(webAppServer.getId());
                datasourceList = datasourceRepository.findByWebAppServersId(webAppServer.getId());

                /*****************************************************/
                /* Application Server 등록 History                  */
                /*****************************************************/
                history = new History();
                history.setProcessUUID(processUUID);
                history.setCode(321);
                history.setTitle("Application server(" + webAppServer.getName() + ") register to domain(" + domain.getName() + ")");
                history.setHostId(webAppServer.getHost().getId());
                history.setDomainId(domain.getId());
                history.setWebAppServerId(webAppServer.getId());
                history.setTaskUser(WebUtil.getId());
                history.setStatusCode("Running");
                history.setCreateDate(new Date());
                // Saved as Running so that the record gets an id before any task is submitted.
                history = historyRepository.save(history);

                // AutoScaled가 아닌 경우에만 실행.
                if (!isAutoscaled) {
                    /*****************************************************/
                    /* Application Server에 Domain 정보 Update           */
                    /*****************************************************/
                    webAppServer = appServerRepository.findById(webAppServer.getId()).orElse(null);
                    // The server is reloaded from the database before the domain is set, and its
                    // application, datasource and web-server associations are cleared. The lists
                    // read above still hold the previous applications and datasources for the
                    // deploy tasks.
                    webAppServer.setDomain(domain);
                    webAppServer.setApplications(null);
                    webAppServer.setDatasources(null);
                    webAppServer.setWebServers(null);

                    // Deploy tasks are submitted only for non-empty lists, and each receives the
                    // reloaded server carrying the new domain.
                    if (applicationList.size() > 0) {
                        threadPoolExecutor.execute(new ApplicationDeployTask(WebUtil.getId(), webAppServer, null, applicationList, processUUID, downloadUrl));
                    }

                    if (datasourceList.size() > 0) {
                        threadPoolExecutor.execute(new DatasourceDeployTask(WebUtil.getId(), webAppServer, null, datasourceList, processUUID, downloadUrl));
                    }
                }

                /*****************************************************/
                /* Cluster가 변경된 경우 Session Clustering 설정.     */
                /*****************************************************/
                if (isAutoscaled || !Objects.equals(beforeClusterId, afterClusterId)) {
                    // Cluster Check
                    String beforeServerList = clusterService.getHotrodServerList(beforeClusterId);
                    // Reached when autoscaled or when the old and new cluster ids differ;
                    // Objects.equals treats two null ids as equal. Autoscaled servers always get a
                    // clustering task. Others get one only when the HotRod lists differ, and
                    // StringUtils.compare treats two nulls as equal and null as smaller than any
                    // string.
                    String afterServerList = clusterService.getHotrodServerList(afterClusterId);

                    if (isAutoscaled || StringUtils.compare(beforeServerList, afterServerList) != 0) {
                        threadPoolExecutor.execute(new SessionClusteringTask(WebUtil.getId(), webAppServer, null, afterServerList, processUUID));
                    }
                }

                // Success means every task for this server was submitted, not that any has run.
                history.setStatusCode("Success");
            } catch (Exception e) {
                logger.error("Unhandled exception occurred while register app server in domain.", e);
                history.setStatusCode("Failed");
                history.setMessage(e.getMessage());

                // 에러 발생 시 Process History에도 메시지 설정
                mainHistory.setStatusCode("Failed");
                mainHistory.setMessage(e.getMessage());
            } finally {
                history.setEndDate(new Date());

                // The record normally already has an id from the Running save, so it is saved here
                // only when that save was not reached. Its Success or Failed status and end date
                // are not passed to any other save call.
                if (history.getId() == null) {
                    history = historyRepository.save(history);
                }
            }
        }

        return mainHistory;
    }

    // Assigns each listed web server to the domain and queues a configuration task carrying the
    // load-balance targets of its application servers. Unlike the other register methods, the
    // per-server history is never saved as Running. The finally block is its only save, so its
    // status and end date are already set when it is written.
    @Override
    public History registerWebServer(Domain domain, List<WebServer> webServerList, String processUUID) throws WasupException {
        if (StringUtils.isEmpty(processUUID)) {
            processUUID = UUID.randomUUID().toString();
        }

        // Process History
        History mainHistory = new History();
        mainHistory.setProcessUUID(processUUID);
        mainHistory.setCode(322);
        mainHistory.setTitle("Web server(s) register to domain(" + domain.getName() + ")");
        mainHistory.setDomainId(domain.getId());
        mainHistory.setTaskUser(WebUtil.getId());
        mainHistory.setReadYn("Y");
        mainHistory.setStatusCode("Success");
        mainHistory.setCreateDate(new Date());
        mainHistory.setEndDate(new Date());
        mainHistory = historyRepository.save(mainHistory);

        // History
        History history = null;

        // Web Server별 Domain Register
        for (WebServer webServer : webServerList) {
            try {
                // 최신 상태의 Web Server 정보를 DB에서 가져온다.
                webServer = webServerRepository.findById(webServer.getId()).orElse(null);
                // Reloaded from the database so the domain, engine and application-server data are
                // current, and the change is made on the loaded entity.
                webServer.setDomain(domain);

                // Copies the engine's name onto the web server itself; like the domain change, no
                // save call follows here.
                webServer.setEngineName(webServer.getEngine().getName());

                /*****************************************************/
                /* Web Server 등록 History                          */
                /*****************************************************/
                history = new History();
                history.setProcessUUID(processUUID);
                history.setCode(322);
                // The title names the web server by id, and the domain name is read back from the
                // domain just assigned, which is the one passed in.
                history.setTitle("Web server(" + webServer.getId() + ") register to domain(" + webServer.getDomain().getName() + ")");
                history.setHostId(webServer.getHost().getId());
                history.setDomainId(domain.getId());
                history.setWebServerId(webServer.getId());
                history.setTaskUser(WebUtil.getId());
                history.setCreateDate(new Date());

                // Load Balance List
                List<LoadBalanceInfo> loadBalanceInfos = new ArrayList<>();

                // Builds one entry per application server attached to this web server, holding its
                // id, name, host IP, HTTP port and AJP port. With no attached servers the list
                // stays empty, and the task is still submitted with it.
                if (webServer.getWebAppServers().size() > 0) {
                    LoadBalanceInfo loadBalanceInfo = null;
                    
                    for (WebAppServer app : webServer.getWebAppServers()) {
                        loadBalanceInfo = new LoadBalanceInfo();
                        loadBalanceInfo.setWebAppServerId(app.getId());
                        loadBalanceInfo.setName(app.getName());
                        loadBalanceInfo.setIpAddress(app.getHost().getIpAddress());
                        loadBalanceInfo.setHttpPort(app.getHttpPort());
                        loadBalanceInfo.setAjpPort(app.getAjpPort());

                        loadBalanceInfos.add(loadBalanceInfo);
                    }
                }

                // Web Server Configuration Task 요청.
                threadPoolExecutor.execute(new WebServerConfigTask(WebUtil.getId(), webServer.getDomain(), webServer, loadBalanceInfos, processUUID));

                history.setStatusCode("Success");
            } catch (Exception e) {
                logger.error("Unhandled exception occurred while register web server in domain.", e);
                history.setStatusCode("Failed");
                history.setMessage(e.getMessage());

                // 에러 발생 시 Process History에도 메시지 설정
                mainHistory.setStatusCode("Failed");
                mainHistory.setMessage(e.getMessage());
            } finally {
                history.setEndDate(new Date());

                // With no earlier save in the try block, this is where each per-server record is
                // written, whether Success or Failed.
                if (history.getId() == null) {
                    history = historyRepository.save(history);
                }
            }
        }

        return mainHistory;
    }

    // Moves each listed session server into the domain's cluster and then queues session
    // clustering tasks. When autoscaled, one pass over the whole new cluster runs once for the
    // entire list. Otherwise, for each server whose cluster id changed, tasks go to that server
    // and to the application and session servers of the old and new clusters; cluster 1 is skipped
    // on either side.
    @Override
    public History registerSessionServers(Domain domain, List<SessionServer> sessionServerList, boolean isAutoscaled, String processUUID) throws WasupException {
        if (StringUtils.isEmpty(processUUID)) {
            processUUID = UUID.randomUUID().toString();
        }

        // Process History
        History mainHistory = new History();
        mainHistory.setProcessUUID(processUUID);
        mainHistory.setCode(261);
        mainHistory.setTitle("Session server(s) register to domain(" + domain.getName() + ")");
        mainHistory.setDomainId(domain.getId());
        mainHistory.setTaskUser(WebUtil.getId());
        mainHistory.setReadYn("Y");
        mainHistory.setStatusCode("Success");
        mainHistory.setCreateDate(new Date());
        mainHistory.setEndDate(new Date());
        mainHistory = historyRepository.save(mainHistory);

        // History
        History history = null;
        Long beforeClusterId = null;
        Long afterClusterId = domain.getCluster().getId();

        // Makes the autoscaled cluster-wide pass below run for the first server that reaches it
        // and be skipped for the rest of the list.
        boolean isDone = false;

        // Session Server별 Cluster Register
        for (SessionServer sessionServer : sessionServerList) {
            // The old cluster is taken from the passed object before the reload. The reload and
            // the cluster change sit outside any try block, so an exception here leaves the method
            // without a history for this server.
            beforeClusterId = sessionServer.getCluster().getId();

            // 최신 상태의 Session Server 정보를 가져와 Cluster를 변경한 뒤 DB에 반영한다.
            sessionServer = sessionServerRepository.findById(sessionServer.getId()).orElse(null);
            sessionServer.setCluster(domain.getCluster());

            try {
                // Flushing makes the new cluster visible to the queries by cluster id below, so
                // the moved server appears among the new cluster's session servers. A failure here
                // is only logged, and the loop carries on.
                sessionServerRepository.saveAndFlush(sessionServer);
            } catch (Exception e) {
                logger.warn("Unhandled exception occurred while flush session server info. [Reason] : " + e.getMessage());
            }

            try {
                /*****************************************************/
                /* Session Server 등록 History                      */
                /*****************************************************/
                history = new History();
                history.setProcessUUID(processUUID);
                history.setCode(261);
                // This history records the cluster id rather than the domain id, and its title
                // names the cluster of the passed domain.
                history.setTitle("Session server(" + sessionServer.getName() + ") register to cluster(" + sessionServer.getCluster().getName() + ")");
                history.setHostId(sessionServer.getHost().getId());
                history.setClusterId(afterClusterId);
                history.setSessionServerId(sessionServer.getId());
                history.setTaskUser(WebUtil.getId());
                history.setStatusCode("Running");
                history.setCreateDate(new Date());
                history = historyRepository.save(history);

                /*****************************************************/
                /* AutoScaling 후 Session Clustering Task Submit    */
                /*****************************************************/
                if (isAutoscaled && !isDone) {
                    // JGroups Server List Get.
                    String serverList = clusterService.getJgroupsServerList(afterClusterId);

                    if (StringUtils.isEmpty(serverList)) {
                        // When the cluster reports no JGroups members, the list falls back to this
                        // server alone. For example, host IP a with JGroups port 7800 gives
                        // a[7800].
                        serverList = sessionServer.getHost().getIpAddress() + "[" + sessionServer.getJgroupsPort() + "]";
                    }

                    // Cluster 정보 Get.
                    Cluster afterCluster = clusterRepository.findById(afterClusterId).orElse(null);
                    // Finds every domain on the new cluster so that the application servers of all
                    // of them receive the cluster's HotRod list, not only those of the passed
                    // domain.
                    List<Domain> domainList = domainRepository.findByClusterId(afterCluster.getId());

                    List<Long> domainIdList = new ArrayList<>();
                    for (Domain domains : domainList) {
                        domainIdList.add(domains.getId());
                    }

                    // Cluster에 속한 Application Server 목록 Get.
                    List<WebAppServer> afterWebAppServerList = appServerRepository.findByDomainIdIn(domainIdList);

                    // 각 Application Server에 Session Clustering Update 요청
                    for (WebAppServer webAppServer: afterWebAppServerList) {
                        // The HotRod list is fetched again for each application server.
                        threadPoolExecutor.execute(new SessionClusteringTask(WebUtil.getId(), webAppServer, null, clusterService.getHotrodServerList(afterClusterId.longValue()), processUUID));
                    }

                    // Cluster 내 Session Server 목록
                    List<SessionServer> afterSessionServerList = sessionServerRepository.findByClusterId(afterClusterId);

                    // 각 Session Server에 Session Clustering Update 요청
                    for (SessionServer ss: afterSessionServerList) {
                        // Every session server now in the cluster gets the JGroups list, including
                        // the server flushed just above. Servers later in the input list have not
                        // been moved yet when this single pass runs.
                        threadPoolExecutor.execute(new SessionClusteringTask(WebUtil.getId(), null, ss, serverList, processUUID));
                    }

                    isDone = true;
                }

                /*****************************************************/
                /* Cluster가 변경된 경우 Session Clustering 설정.     */
                /*****************************************************/
                if (!isAutoscaled && !Objects.equals(beforeClusterId, afterClusterId)) {
                    // JGroups Server List Get.
                    String beforeServerList = clusterService.getJgroupsServerList(beforeClusterId);
                    String afterServerList = clusterService.getJgroupsServerList(afterClusterId);

                    // The moved server gets a task only when the old and new JGroups lists differ.
                    // Its task carries the new list, or the server alone if that list is empty.
                    if (StringUtils.compare(beforeServerList, afterServerList) != 0) {
                        if (StringUtils.isEmpty(afterServerList)) {
                            afterServerList = sessionServer.getHost().getIpAddress() + "[" + sessionServer.getJgroupsPort() + "]";
                        }

                        threadPoolExecutor.execute(new SessionClusteringTask(WebUtil.getId(), null, sessionServer, afterServerList, processUUID));
                    }

                    /*****************************************************/
                    /* Cluster가 변경된 경우 Session Clustering 설정.     */
                    /*****************************************************/
                    String beforeClusterServerList = null;
                    String afterClusterServerList = null;

                    // Cluster가 기본 Cluster가 아닐 경우에만 수행.
                    if (beforeClusterId != 1) {
                        // 이전 Cluster에 대한 Session Clustering 설정.
                        Cluster beforeCluster = clusterRepository.findById(beforeClusterId).orElse(null);
                        // For the old cluster, the application servers of all its domains get the
                        // old HotRod list when the two HotRod lists differ. Its remaining session
                        // servers get the old JGroups list as fetched above, without the
                        // single-server fallback.
                        List<Domain> domainList = domainRepository.findByClusterId(beforeCluster.getId());

                        List<Long> domainIdList = new ArrayList<>();
                        for (Domain domains : domainList) {
                            domainIdList.add(domains.getId());
                        }

                        // Cluster에 속한 Application Server 목록 Get.
                        List<WebAppServer> beforeWebAppServerList = appServerRepository.findByDomainIdIn(domainIdList);

                        // 각 Application Server에 Session Clustering Update 요청
                        for (WebAppServer webAppServer: beforeWebAppServerList) {
                            // Cluster Check
                            beforeClusterServerList = clusterService.getHotrodServerList(beforeClusterId);
                            afterClusterServerList = clusterService.getHotrodServerList(afterClusterId);

                            // before, after Cluster가 다른 경우에만 Update.
                            if (StringUtils.compare(beforeClusterServerList, afterClusterServerList) != 0) {
                                threadPoolExecutor.execute(new SessionClusteringTask(WebUtil.getId(), webAppServer, null, beforeClusterServerList, processUUID));
                            }
                        }

                        // Cluster 내 Session Server 목록
                        List<SessionServer> beforeSessionServerList = sessionServerRepository.findByClusterId(beforeClusterId);

                        // 각 Session Server에 Session Clustering Update 요청
                        for (SessionServer ss: beforeSessionServerList) {
                            threadPoolExecutor.execute(new SessionClusteringTask(WebUtil.getId(), null, ss, beforeServerList, processUUID));
                        }
                    }

                    // Cluster가 기본 Cluster가 아닐 경우에만 수행.
                    if (afterClusterId != 1) {
                        // 이후 Cluster에 대한 Session Clustering 설정.
                        Cluster afterCluster = clusterRepository.findById(afterClusterId).orElse(null);
                        // The new cluster gets the same pass with the new HotRod list. Its session
                        // servers, which include the flushed moved server, get the new JGroups
                        // list. That list carries the single-server fallback only if the two
                        // JGroups lists differed above.
                        List<Domain> domainList = domainRepository.findByClusterId(afterCluster.getId());

                        List<Long> domainIdList = new ArrayList<>();
                        for (Domain domains : domainList) {
                            domainIdList.add(domains.getId());
                        }

                        // Cluster에 속한 Application Server 목록 Get.
                        List<WebAppServer> afterWebAppServerList = appServerRepository.findByDomainIdIn(domainIdList);

                        // 각 Application Server에 Session Clustering Update 요청
                        for (WebAppServer webAppServer: afterWebAppServerList) {
                            // Cluster Check
                            beforeClusterServerList = clusterService.getHotrodServerList(beforeClusterId);
                            afterClusterServerList = clusterService.getHotrodServerList(afterClusterId);

                            // before, after Cluster가 다른 경우에만 Update.
                            if (StringUtils.compare(beforeClusterServerList, afterClusterServerList) != 0) {
                                threadPoolExecutor.execute(new SessionClusteringTask(WebUtil.getId(), webAppServer, null, afterClusterServerList, processUUID));
                            }
                        }

                        // Cluster 내 Session Server 목록
                        List<SessionServer> afterSessionServerList = sessionServerRepository.findByClusterId(afterClusterId);

                        // 각 Session Server에 Session Clustering Update 요청
                        for (SessionServer ss: afterSessionServerList) {
                            threadPoolExecutor.execute(new SessionClusteringTask(WebUtil.getId(), null, ss, afterServerList, processUUID));
                        }
                    }
                }

                // Success means the cluster change was applied and all tasks for this server were
                // queued.
                history.setStatusCode("Success");
            } catch (Exception e) {
                logger.error("Unhandled exception occurred while register session server in domain.", e);
                history.setStatusCode("Failed");
                history.setMessage(e.getMessage());

                // 에러 발생 시 Process History에도 메시지 설정
                mainHistory.setStatusCode("Failed");
                mainHistory.setMessage(e.getMessage());
            } finally {
                history.setEndDate(new Date());

                // As in registerAppServers, the Running save normally gave this record an id, so
                // the final status and end date reach no further save call here.
                if (history.getId() == null) {
                    history = historyRepository.save(history);
                }
            }
        }

        return mainHistory;
    }

    // Removes every member's role row for the given domain. A member with at most one row, such as
    // one who belonged only to domain 7, first gets a new row for domain 1 with role 2 so it keeps
    // a domain. A member with rows for domains 7 and 9 only loses the domain-7 row.
    @Override
    public void updateMemberRolesDomainsByDomainId(Domain domain) {
        Domain d = domainRepository.findById(domain.getId()).orElse(null);

        // A domain whose membership collection is null or empty changes nothing.
        if (d.getMembersRolesDomains() != null && d.getMembersRolesDomains().size() > 0) {
            for (MembersRolesDomains membersRolesDomains : d.getMembersRolesDomains()) {
                // 삭제하려는 MemberId
                Long memberId = membersRolesDomains.getMemberId();

                // 삭제하려는 MemberId에 해당하는 Member 정보
                Member member = memberRepository.findById(memberId).orElse(null);

                // 삭제하려는 MemberId의 Member 정보에 속한 총 갯수를 이용하여 모든 도메인 삭제 및 디폴트 도메인 추가
                if (member.getMembersRolesDomains() != null && member.getMembersRolesDomains().size() <= 1) {
                    // The replacement row is saved before the old one is deleted. A member whose
                    // own membership collection is null takes the other branch and only loses the
                    // row.
                    MembersRolesDomains newMemberRoles = new MembersRolesDomains();
                    newMemberRoles.setDomainId(1L);
                    newMemberRoles.setMemberId(memberId);
                    newMemberRoles.setRoleId(2L);

                    membersRolesDomainsRepository.save(newMemberRoles);
                    membersRolesDomainsRepository.deleteById(membersRolesDomains.getId());
                } else {
                    membersRolesDomainsRepository.deleteById(membersRolesDomains.getId());
                }
            }
        }
    }
}
