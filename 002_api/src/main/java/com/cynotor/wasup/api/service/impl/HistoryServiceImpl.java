/*
 * Reads and writes operation history records, using Querydsl over JPA for the filtered searches
 * and Spring Data repositories for the simpler lookups and writes. The two search methods turn a
 * HistorySearchDto into one BooleanBuilder and narrow it to the caller's permitted domains through
 * WebUtil. They then run a projection that left-joins History to member, cluster, domain, host,
 * server, datasource, application and access-control rows, so names come back next to ids. The
 * failure lookups load the current children of an app server or web server and sort failed history
 * rows into add and remove buckets keyed by operation code. Public methods share the class-level
 * transaction, so flags set on managed entities are written at commit.
 */
package com.cynotor.wasup.api.service.impl;

import com.cynotor.wasup.api.dto.HistorySearchDto;
import com.cynotor.wasup.api.repository.AppServerRepository;
import com.cynotor.wasup.api.repository.DomainRepository;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.WebServerRepository;
import com.cynotor.wasup.api.service.HistoryService;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.domain.AccessControl;
import com.cynotor.wasup.common.domain.Application;
import com.cynotor.wasup.common.domain.Datasource;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.QAccessControl;
import com.cynotor.wasup.common.domain.QApplication;
import com.cynotor.wasup.common.domain.QCluster;
import com.cynotor.wasup.common.domain.QDatasource;
import com.cynotor.wasup.common.domain.QDomain;
import com.cynotor.wasup.common.domain.QHistory;
import com.cynotor.wasup.common.domain.QHost;
import com.cynotor.wasup.common.domain.QMember;
import com.cynotor.wasup.common.domain.QSessionServer;
import com.cynotor.wasup.common.domain.QWebAppServer;
import com.cynotor.wasup.common.domain.QWebServer;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.domain.WebServer;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;
import com.querydsl.core.BooleanBuilder;
import com.querydsl.core.QueryResults;
import com.querydsl.core.types.Order;
import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.PathBuilder;
import com.querydsl.jpa.JPQLQuery;
import com.querydsl.jpa.impl.JPAQueryFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.support.QuerydslRepositorySupport;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring rolls back on unchecked exceptions by default; rollbackFor adds these two exception
 * types, so throwing either one undoes the method's writes instead of committing them.
 */
@Service
@Transactional(rollbackFor = {WasupException.class, NoPermissionException.class})
public class HistoryServiceImpl extends QuerydslRepositorySupport implements HistoryService {

    @Autowired
    private DomainRepository domainRepository;

    // Backs the single-record writes, the per-process counts, the latest-failure lookups and the
    // unread lists; addHistory saves through it and removeHistory loads the managed row from it.
    @Autowired
    private HistoryRepository historyRepository;

    // Supplies the app server whose attached applications and datasources form the "currently
    // present" sets in the two deploy-failure methods.
    @Autowired
    private AppServerRepository appServerRepository;

    // Supplies the web server whose attached access controls form the present set in
    // getAccessControlFailedHistoryList.
    @Autowired
    private WebServerRepository webServerRepository;

    @Autowired
    private EntityManager entityManager;

    // Builds every multi-join query in this class; only these queries return the joined names such
    // as hostName or domainName.
    @Autowired
    private JPAQueryFactory queryFactory;

    // QuerydslRepositorySupport needs its domain type at construction, and History.class binds the
    // inherited support to the history entity; the queries below are built through queryFactory.
    public HistoryServiceImpl() {
        super(History.class);
    }

    // Runs in one of two modes, chosen by processUUID. Without it, one page is fetched with limit
    // and offset and each row gets a historyCnt. With it, every matching row of that process is
    // fetched and sorted by raw property paths. Id lists within one column group combine with OR,
    // and separate groups combine with AND.
    @Override
    public Page<History> getHistoryList(HistorySearchDto history, Pageable pageable) throws WasupException {
        BooleanBuilder builder = new BooleanBuilder();
        // The alias "history" must equal the PathBuilder alias used for sorting in the process
        // branch, or the raw sort paths would name a variable the query lacks; each joined entity
        // gets its own alias so all of them can appear in one statement.
        QHistory qHistory = new QHistory("history");
        QMember qMember = new QMember("member1");
        QCluster qCluster = new QCluster("cluster");
        QDomain qDomain = new QDomain("domain");
        QHost qHost = new QHost("host");
        QWebAppServer qWebAppServer = new QWebAppServer("webAppServer");
        QWebServer qWebServer = new QWebServer("webServer");
        QSessionServer qSessionServer = new QSessionServer("sessionServer");
        QDatasource qDatasource = new QDatasource("datasource");
        QApplication qApplication = new QApplication("application");
        QAccessControl qAccessControl = new QAccessControl("accessControl");

        // A non-empty processUUID adds an exact match here and, further down, also switches the
        // method to the unpaged branch.
        if (!StringUtils.isEmpty(history.getProcessUUID())) {
            builder.and(qHistory.processUUID.eq(history.getProcessUUID()));
        }

        // A null list means no filter; any non-null list is applied as an IN condition and counts
        // as an active filter in the later checks.
        if (history.getHostIds() != null) {
            builder.and(qHistory.hostId.in(history.getHostIds()));
        }

        // The three server-id lists collapse into a single disjunction. With appServerIds [3] and
        // webServerIds [7], a row passes when webAppServerId is 3 or webServerId is 7, and that
        // one expression is then ANDed into the builder. expr stays null when none of the three
        // lists is given, so nothing is added for this group.
        BooleanExpression expr = null;
        if (history.getAppServerIds() != null) {
            expr = qHistory.webAppServerId.in(history.getAppServerIds());
        }
        if (history.getWebServerIds() != null) {
            if (expr == null) {
                expr = qHistory.webServerId.in(history.getWebServerIds());
            } else {
                expr = expr.or(qHistory.webServerId.in(history.getWebServerIds()));
            }
        }
        if (history.getSessionServerIds() != null) {
            if (expr == null) {
                expr = qHistory.sessionServerId.in(history.getSessionServerIds());
            } else {
                expr = expr.or(qHistory.sessionServerId.in(history.getSessionServerIds()));
            }
        }
        // Adding the group only when non-null keeps an absent group from becoming a condition.
        if (expr != null) {
            builder.and(expr);
        }


        // Resetting expr starts the second group empty. Datasource, application and cluster ids
        // form their own OR group, which is ANDed with the server group. With appServerIds [3] and
        // datasourceIds [12], a row needs webAppServerId 3 and datasourceId 12 together.
        expr = null;
        if (history.getDatasourceIds() != null) {
            expr = qHistory.datasourceId.in(history.getDatasourceIds());
        }
        if (history.getApplicationIds() != null) {
            if (expr == null) {
                expr = qHistory.applicationId.in(history.getApplicationIds());
            } else {
                expr = expr.or(qHistory.applicationId.in(history.getApplicationIds()));
            }
        }
        if (history.getClusterIds() != null) {
            if (expr == null) {
                expr = qHistory.clusterId.in(history.getClusterIds());
            } else {
                expr = expr.or(qHistory.clusterId.in(history.getClusterIds()));
            }
        }
        if (expr != null) {
            builder.and(expr);
        }

        // Any of the listed status values matches.
        if (history.getStatusCode() != null) {
                builder.and(qHistory.statusCode.in(history.getStatusCode()));
        }
        // A record passes when its createDate or its endDate falls in the requested window, so
        // operations that started before the window but finished inside it are kept. With start
        // 10:00 and end 11:00, a record created 09:50 and ended 10:05 passes the start test
        // through endDate and the end test through createDate. With only one bound given, just
        // that side is tested.
        if (history.getSearchStartDate() != null || history.getSearchEndDate() != null) {
            if (history.getSearchStartDate() == null) {
                builder.and(qHistory.createDate.lt(history.getSearchEndDate()).or(qHistory.endDate.loe(history.getSearchEndDate())));
            } else if (history.getSearchEndDate() == null) {
                builder.and(qHistory.createDate.goe(history.getSearchStartDate()).or(qHistory.endDate.goe(history.getSearchStartDate())));
            } else {
                builder.and(
                    qHistory.createDate.goe(history.getSearchStartDate()).or(qHistory.endDate.goe(history.getSearchStartDate())).and(qHistory.createDate.lt(history.getSearchEndDate()).or(qHistory.endDate.lt(history.getSearchEndDate())))
                );
            }
        }

        // Lower-casing both sides makes the match ignore case. The keyword can hit the record's
        // own title, message or processUUID, any joined name, or the member userId. id, createDate
        // and endDate are compared through stringValue(), so the text they match is the string
        // form the database produces for those columns. A missing related row from a left join
        // simply adds no match.
        if (StringUtils.isNotEmpty(history.getKeyword())) {
            String lowerKeyword = history.getKeyword().toLowerCase();

            builder.and(qHistory.title.toLowerCase().contains(lowerKeyword)
                .or(qHost.name.toLowerCase().contains(lowerKeyword)
                    .or(qCluster.name.toLowerCase().contains(lowerKeyword)
                        .or(qDomain.name.toLowerCase().contains(lowerKeyword)
                            .or(qWebAppServer.name.toLowerCase().contains(lowerKeyword)
                                .or(qWebServer.name.toLowerCase().contains(lowerKeyword)
                                    .or(qSessionServer.name.toLowerCase().contains(lowerKeyword)
                                        .or(qDatasource.name.toLowerCase().contains(lowerKeyword)
                                            .or(qApplication.name.toLowerCase().contains(lowerKeyword)
                                                .or(qHistory.message.toLowerCase().contains(lowerKeyword)
                                                    .or(qMember.userId.toLowerCase().contains(lowerKeyword)
                                                        .or(qHistory.processUUID.toLowerCase().contains(lowerKeyword)
                                                            .or(qHistory.id.stringValue().contains(lowerKeyword)
                                                                .or(qHistory.createDate.stringValue().contains(lowerKeyword)
                                                                    .or(qHistory.endDate.stringValue().contains(lowerKeyword))))))))))))))));
        }

        // 도메인 허용 범위내 도메인 반환
        if (!WebUtil.hasRole(1L)) {
            // Callers without role 1 are limited to the domain ids WebUtil returns for them.
            List<Long> domainIdList = WebUtil.getDomaindIdList();

            if (history.getDomainIds() != null) {
                // Requested domains outside the allowed list are removed in place, which changes
                // the DTO's own list. Requesting [1, 4] with allowed [1, 2] leaves [1]. The list
                // stays non-null, so the later checks still treat it as a domain filter: the id
                // restriction is skipped and historyCnt becomes 1.
                history.getDomainIds().removeIf(domainId -> !domainIdList.contains(domainId));

                builder.and(qHistory.domainId.in((history.getDomainIds())));
            } else {
                // When no domains are requested, the caller sees the allowed domains plus rows
                // whose domainId is null, that is, records tied to no domain.
                builder.and(qHistory.domainId.in(domainIdList).or(qHistory.domainId.isNull()));
            }
        } else if (history.getDomainIds() != null) {
            // Role 1 callers get no domain restriction and are filtered only when they ask for
            // specific domains.
            builder.and(qHistory.domainId.in(history.getDomainIds()));
        }

        if (history.getUserIds() != null) {
            // Matches the joined member's id, which the join ties to history.taskUser, so these
            // are task-user ids rather than login names.
            builder.and(qMember.id.in(history.getUserIds()));
        }

        JPQLQuery<History> query = null;
        QueryResults<History> historyQueryResults = null;

        // Paged branch, used whenever no processUUID was given.
        if (StringUtils.isEmpty(history.getProcessUUID())) {
            // When no field filter is set, the result is narrowed to the ids returned by
            // historyRepository.findByHistoryIdList. Neither the date range nor processUUID is
            // part of this test, so a search with only a date range also gets this restriction.
            if (history.getHostIds() == null && history.getDomainIds() == null && history.getAppServerIds() == null && StringUtils.isEmpty(history.getKeyword())
                    && history.getWebServerIds() == null && history.getSessionServerIds() == null && history.getDatasourceIds() == null && history.getApplicationIds() == null
                    && history.getClusterIds() == null && history.getUserIds() == null && history.getStatusCode() == null) {
                List<Long> historyIdList = historyRepository.findByHistoryIdList();
                builder.and(qHistory.id.in(historyIdList));
            }

            // Projections.fields fills a new History by field name, so every alias here must match
            // a field of History, including the joined name fields and userId. Left joins on plain
            // id columns keep a history row even when its referenced row no longer exists, and the
            // name then comes back null. limit and offset cut out exactly the requested page.
            query = queryFactory
                    .select(Projections.fields(History.class,
                            qHistory.id.as("id"),
                            qHistory.processUUID.as("processUUID"),
                            qHistory.code.as("code"),
                            qHistory.title.as("title"),
                            qHistory.wizardId.as("wizardId"),
                            qHistory.clusterId.as("clusterId"),
                            qHistory.domainId.as("domainId"),
                            qHistory.hostId.as("hostId"),
                            qHistory.engineId.as("engineId"),
                            qHistory.webAppServerId.as("webAppServerId"),
                            qHistory.webServerId.as("webServerId"),
                            qHistory.sessionServerId.as("sessionServerId"),
                            qHistory.datasourceId.as("datasourceId"),
                            qHistory.applicationId.as("applicationId"),
                            qHistory.accessControlId.as("accessControlId"),
                            qHistory.configFile.as("configFile"),
                            qHistory.statusCode.as("statusCode"),
                            qHistory.message.as("message"),
                            qHistory.taskUser.as("taskUser"),
                            qHistory.readYn.as("readYn"),
                            qHistory.deleteYn.as("deleteYn"),
                            qHistory.createDate.as("createDate"),
                            qHistory.endDate.as("endDate"),
                            qMember.userId.as("userId"),
                            qCluster.name.as("clusterName"),
                            qDomain.name.as("domainName"),
                            qHost.name.as("hostName"),
                            qWebAppServer.name.as("webAppServerName"),
                            qWebServer.name.as("webServerName"),
                            qSessionServer.name.as("sessionServerName"),
                            qDatasource.name.as("datasourceName"),
                            qApplication.name.as("applicationName"),
                            qAccessControl.name.as("accessControlName")
                    ))
                    .from(qHistory)
                    .leftJoin(qMember).on(qHistory.taskUser.eq(qMember.id))
                    .leftJoin(qCluster).on(qHistory.clusterId.eq(qCluster.id))
                    .leftJoin(qDomain).on(qHistory.domainId.eq(qDomain.id))
                    .leftJoin(qHost).on(qHistory.hostId.eq(qHost.id))
                    .leftJoin(qWebAppServer).on(qHistory.webAppServerId.eq(qWebAppServer.id))
                    .leftJoin(qWebServer).on(qHistory.webServerId.eq(qWebServer.id))
                    .leftJoin(qSessionServer).on(qHistory.sessionServerId.eq(qSessionServer.id))
                    .leftJoin(qDatasource).on(qHistory.datasourceId.eq(qDatasource.id))
                    .leftJoin(qApplication).on(qHistory.applicationId.eq(qApplication.id))
                    .leftJoin(qAccessControl).on(qHistory.accessControlId.eq(qAccessControl.id))
                    .where(builder)
                    .limit(pageable.getPageSize())
                    .offset(pageable.getOffset());

            PathBuilder<History> entityPath = new PathBuilder<>(History.class, "history");
            // Each Sort.Order becomes an ORDER BY through toOrder, in the order the pageable lists
            // them, so the first order is the primary key. Properties toOrder does not recognise
            // add no ordering.
            for (Sort.Order o : pageable.getSort()) {
                PathBuilder<Object> path = entityPath.get(o.getProperty());
                toOrder(o, query, qHistory, qMember, qCluster, qDomain, qHost, qWebAppServer,
                        qWebServer, qSessionServer, qDatasource, qApplication);
            }

            // fetchResults runs a count query with the same where clause besides the row query,
            // and that count becomes the page total.
            historyQueryResults = query.fetchResults();

            for (History h : historyQueryResults.getResults()) {
                // With any field filter active, each row counts as a single record. Otherwise each
                // row's count is the number of records sharing its processUUID, fetched with one
                // repository query per row, so a 20-row page triggers 20 extra lookups.
                if ((history.getHostIds() != null || history.getDomainIds() != null || history.getAppServerIds() != null || !StringUtils.isEmpty(history.getKeyword())
                        || history.getWebServerIds() != null || history.getSessionServerIds() != null || history.getDatasourceIds() != null || history.getApplicationIds() != null
                        || history.getClusterIds() != null || history.getUserIds() != null || history.getStatusCode() != null)) {

                    h.setHistoryCnt(1L);
                } else {
                    // The whole list is loaded just to take its size.
                    List<History> historyList = historyRepository.findByProcessUUID(h.getProcessUUID());
                    h.setHistoryCnt(Long.valueOf(historyList.size()));
                }
            }
        } else {
            // Process branch: same projection and joins but no limit or offset, so every record of
            // the process that passes the other filters comes back at once.
            query = queryFactory
                    .select(Projections.fields(History.class,
                            qHistory.id.as("id"),
                            qHistory.processUUID.as("processUUID"),
                            qHistory.code.as("code"),
                            qHistory.title.as("title"),
                            qHistory.wizardId.as("wizardId"),
                            qHistory.clusterId.as("clusterId"),
                            qHistory.domainId.as("domainId"),
                            qHistory.hostId.as("hostId"),
                            qHistory.engineId.as("engineId"),
                            qHistory.webAppServerId.as("webAppServerId"),
                            qHistory.webServerId.as("webServerId"),
                            qHistory.sessionServerId.as("sessionServerId"),
                            qHistory.datasourceId.as("datasourceId"),
                            qHistory.applicationId.as("applicationId"),
                            qHistory.accessControlId.as("accessControlId"),
                            qHistory.configFile.as("configFile"),
                            qHistory.statusCode.as("statusCode"),
                            qHistory.message.as("message"),
                            qHistory.taskUser.as("taskUser"),
                            qHistory.readYn.as("readYn"),
                            qHistory.deleteYn.as("deleteYn"),
                            qHistory.createDate.as("createDate"),
                            qHistory.endDate.as("endDate"),
                            qMember.userId.as("userId"),
                            qCluster.name.as("clusterName"),
                            qDomain.name.as("domainName"),
                            qHost.name.as("hostName"),
                            qWebAppServer.name.as("webAppServerName"),
                            qWebServer.name.as("webServerName"),
                            qSessionServer.name.as("sessionServerName"),
                            qDatasource.name.as("datasourceName"),
                            qApplication.name.as("applicationName"),
                            qAccessControl.name.as("accessControlName")
                    ))
                    .from(qHistory)
                    .leftJoin(qMember).on(qHistory.taskUser.eq(qMember.id))
                    .leftJoin(qCluster).on(qHistory.clusterId.eq(qCluster.id))
                    .leftJoin(qDomain).on(qHistory.domainId.eq(qDomain.id))
                    .leftJoin(qHost).on(qHistory.hostId.eq(qHost.id))
                    .leftJoin(qWebAppServer).on(qHistory.webAppServerId.eq(qWebAppServer.id))
                    .leftJoin(qWebServer).on(qHistory.webServerId.eq(qWebServer.id))
                    .leftJoin(qSessionServer).on(qHistory.sessionServerId.eq(qSessionServer.id))
                    .leftJoin(qDatasource).on(qHistory.datasourceId.eq(qDatasource.id))
                    .leftJoin(qApplication).on(qHistory.applicationId.eq(qApplication.id))
                    .leftJoin(qAccessControl).on(qHistory.accessControlId.eq(qAccessControl.id))
                    .where(builder);

            PathBuilder<History> entityPath = new PathBuilder<>(History.class, "history");
            // Sort properties are resolved as raw paths under the "history" alias, so only
            // History's own properties resolve here; joined names like hostName, which toOrder
            // handles, do not.
            for (Sort.Order o : pageable.getSort()) {
                PathBuilder<Object> path = entityPath.get(o.getProperty());
                // Sort.Direction names ASC and DESC match Querydsl's Order constants, which is
                // what valueOf relies on.
                query.orderBy(new OrderSpecifier(
                        Order.valueOf(o.getDirection().name()), path));
            }

            // As in the paged branch, the total comes from the separate count query.
            historyQueryResults = query.fetchResults();
            if (!historyQueryResults.getResults().isEmpty()) {
                historyQueryResults.getResults().remove(historyQueryResults.getResults().size() - 1);
            }
        }
        // PageImpl takes page number and size from pageable and the page count from the query
        // total; in the process branch the content holds the whole matching set rather than one
        // page.
        return new PageImpl<>(historyQueryResults.getResults(), pageable, historyQueryResults.getTotal());
    }

    // Uses the same projection and joins as the search, filtered by id alone, so the returned
    // History carries the joined names as well as the ids. Each join matches on the related
    // entity's id, so the row count is zero or one.
    @Override
    public History getHistory(long id) throws WasupException {
        BooleanBuilder builder = new BooleanBuilder();
        QHistory qHistory = new QHistory("history");
        QMember qMember = new QMember("member1");
        QCluster qCluster = new QCluster("cluster");
        QDomain qDomain = new QDomain("domain");
        QHost qHost = new QHost("host");
        QWebAppServer qWebAppServer = new QWebAppServer("webAppServer");
        QWebServer qWebServer = new QWebServer("webServer");
        QSessionServer qSessionServer = new QSessionServer("sessionServer");
        QDatasource qDatasource = new QDatasource("datasource");
        QApplication qApplication = new QApplication("application");
        QAccessControl qAccessControl = new QAccessControl("accessControl");

        builder.and(qHistory.id.eq(id));

        JPQLQuery<History> query = null;
        History history = null;
        query = queryFactory
                .select(Projections.fields(History.class,
                        qHistory.id.as("id"),
                        qHistory.processUUID.as("processUUID"),
                        qHistory.code.as("code"),
                        qHistory.title.as("title"),
                        qHistory.wizardId.as("wizardId"),
                        qHistory.clusterId.as("clusterId"),
                        qHistory.domainId.as("domainId"),
                        qHistory.hostId.as("hostId"),
                        qHistory.engineId.as("engineId"),
                        qHistory.webAppServerId.as("webAppServerId"),
                        qHistory.webServerId.as("webServerId"),
                        qHistory.sessionServerId.as("sessionServerId"),
                        qHistory.datasourceId.as("datasourceId"),
                        qHistory.applicationId.as("applicationId"),
                        qHistory.accessControlId.as("accessControlId"),
                        qHistory.configFile.as("configFile"),
                        qHistory.statusCode.as("statusCode"),
                        qHistory.message.as("message"),
                        qHistory.taskUser.as("taskUser"),
                        qHistory.readYn.as("readYn"),
                        qHistory.deleteYn.as("deleteYn"),
                        qHistory.createDate.as("createDate"),
                        qHistory.endDate.as("endDate"),
                        qMember.userId.as("userId"),
                        qCluster.name.as("clusterName"),
                        qDomain.name.as("domainName"),
                        qHost.name.as("hostName"),
                        qWebAppServer.name.as("webAppServerName"),
                        qWebServer.name.as("webServerName"),
                        qSessionServer.name.as("sessionServerName"),
                        qDatasource.name.as("datasourceName"),
                        qApplication.name.as("applicationName"),
                        qAccessControl.name.as("accessControlName")
                ))
                .from(qHistory)
                .leftJoin(qMember).on(qHistory.taskUser.eq(qMember.id))
                .leftJoin(qCluster).on(qHistory.clusterId.eq(qCluster.id))
                .leftJoin(qDomain).on(qHistory.domainId.eq(qDomain.id))
                .leftJoin(qHost).on(qHistory.hostId.eq(qHost.id))
                .leftJoin(qWebAppServer).on(qHistory.webAppServerId.eq(qWebAppServer.id))
                .leftJoin(qWebServer).on(qHistory.webServerId.eq(qWebServer.id))
                .leftJoin(qSessionServer).on(qHistory.sessionServerId.eq(qSessionServer.id))
                .leftJoin(qDatasource).on(qHistory.datasourceId.eq(qDatasource.id))
                .leftJoin(qApplication).on(qHistory.applicationId.eq(qApplication.id))
                .leftJoin(qAccessControl).on(qHistory.accessControlId.eq(qAccessControl.id))
                .where(builder);
        // fetchOne returns null when no history has this id, so callers must handle a null result.
        history = query.fetchOne();
        return history;
    }

    // Builds a History from the arguments and persists it; the returned instance is what save
    // hands back, so any id generated on save is visible to the caller. accessControlId, readYn
    // and deleteYn are not set here and keep whatever the entity defaults them to.
    @Override
    public History addHistory(String processUUID, int code, String title, Long wizardId, Long clusterId, Long domainId, Long hostId, Long engineId,
                              Long webAppServerId, Long webServerId, Long sessionServerId, Long datasourceId, Long applicationId,
                              String configFile, String statusCode, String message, Long taskUser) throws WasupException {
        History history = new History();
        history.setProcessUUID(processUUID);
        history.setCode(code);
        history.setTitle(title);
        history.setWizardId(wizardId);
        history.setClusterId(clusterId);
        history.setDomainId(domainId);
        history.setHostId(hostId);
        history.setEngineId(engineId);
        history.setWebAppServerId(webAppServerId);
        history.setWebServerId(webServerId);
        history.setSessionServerId(sessionServerId);
        history.setDatasourceId(datasourceId);
        history.setApplicationId(applicationId);
        history.setConfigFile(configFile);
        history.setStatusCode(statusCode);
        history.setMessage(message);
        history.setTaskUser(taskUser);
        // createDate and endDate come from two separate new Date() calls, so a new record starts
        // with a duration of zero or a millisecond.
        history.setCreateDate(new Date());
        history.setEndDate(new Date());

        return historyRepository.save(history);
    }

    // Sorts failed application deployment records of one app server into those whose add failed
    // and those whose removal failed, so a caller can see which operations still stand unresolved.
    @Override
    public Map<Integer, List<History>> getApplicationDeployFailedHistoryList(long appServerId) throws WasupException {
        // getOne returns a lazy reference, so an unknown appServerId shows up as an
        // EntityNotFoundException only when getApplications is first read.
        WebAppServer webAppServer = appServerRepository.getOne(appServerId);
        List<Long> applicationIdList = new ArrayList<>();
        // Ids of the applications currently attached to the server; they decide which failures
        // still apply.
        for (Application application : webAppServer.getApplications()) {
            applicationIdList.add(application.getId());
        }

        // Only rows with status "Failed" and a non-null application id for this server are
        // considered.
        List<History> historyList = historyRepository.findByWebAppServerIdAndStatusCodeAndApplicationIdNotNull(appServerId, "Failed");

        Map<Integer, List<History>> historyMap = new HashMap<>();
        List<History> addList = new ArrayList<>();
        List<History> deleteList = new ArrayList<>();
        List<Long> addApplicationIds = new ArrayList<>();
        List<Long> deleteApplicationIds = new ArrayList<>();

        // A failed 181 record is kept only while its application is still attached, and a failed
        // 182 record only once its application is gone. Each application contributes at most its
        // first record in the order the repository returns them. Rows A(181, app 5), B(181, app
        // 5), C(182, app 9), D(182, app 5) with attached {5} give add [A] and delete [C]: B
        // repeats app 5 and D's application is still attached.
        for (History history : historyList) {
            if (history.getCode() == 181 && applicationIdList.contains(history.getApplicationId()) && !addApplicationIds.contains(history.getApplicationId())) {
                addList.add(history);
                addApplicationIds.add(history.getApplicationId());
            } else if (history.getCode() == 182 && !applicationIdList.contains(history.getApplicationId()) && !deleteApplicationIds.contains(history.getApplicationId())) {
                deleteList.add(history);
                deleteApplicationIds.add(history.getApplicationId());
            }
        }

        // Both keys are put unconditionally, possibly with empty lists, so callers can read either
        // key without a null check.
        historyMap.put(181, addList);
        historyMap.put(182, deleteList);

        return historyMap;
    }

    // Applies the same present-versus-failed rule as the application variant, to the datasources
    // attached to an app server, with codes 301 and 302.
    @Override
    public Map<Integer, List<History>> getDatasourceDeployFailedHistoryList(long appServerId) throws WasupException {
        // getOne returns a lazy reference, so a missing app server surfaces only when
        // getDatasources is read.
        WebAppServer webAppServer = appServerRepository.getOne(appServerId);
        List<Long> datasourceIdList = new ArrayList<>();
        for (Datasource datasource : webAppServer.getDatasources()) {
            datasourceIdList.add(datasource.getId());
        }

        List<History> historyList = historyRepository.findByWebAppServerIdAndStatusCodeAndDatasourceIdNotNull(appServerId, "Failed");

        Map<Integer, List<History>> historyMap = new HashMap<>();
        List<History> addList = new ArrayList<>();
        List<History> deleteList = new ArrayList<>();
        List<Long> addDatasourceIds = new ArrayList<>();
        List<Long> deleteDatasourceIds = new ArrayList<>();

        // A 301 failure stays while its datasource is attached, a 302 failure once it is detached,
        // keeping one record per datasource. Rows (301, ds 2), (302, ds 2), (302, ds 8) with
        // attached {2} give add [(301, ds 2)] and delete [(302, ds 8)].
        for (History history : historyList) {
            if (history.getCode() == 301 && datasourceIdList.contains(history.getDatasourceId()) && !addDatasourceIds.contains(history.getDatasourceId())) {
                addList.add(history);
                addDatasourceIds.add(history.getDatasourceId());
            } else if (history.getCode() == 302 && !datasourceIdList.contains(history.getDatasourceId()) && !deleteDatasourceIds.contains(history.getDatasourceId())) {
                deleteList.add(history);
                deleteDatasourceIds.add(history.getDatasourceId());
            }
        }

        // Keys mirror the codes, and both lists are always present.
        historyMap.put(301, addList);
        historyMap.put(302, deleteList);

        return historyMap;
    }

    // A one-row page ordered by id descending fetches only the newest code 461 record of the app
    // server, which is returned only when its status is "Failed". A failure followed by a newer
    // record of the same code with another status therefore yields null.
    @Override
    public History getSessionClusteringFailedHistoryForApp(long appServerId) throws WasupException {
        Pageable pageable = PageRequest.of(0, 1, Sort.by("id").descending());
        List<History> historyList = historyRepository.findByWebAppServerIdAndCode(appServerId, 461, pageable);
        if (historyList != null && historyList.size() != 0) {
            History history = historyList.get(0);
            // The status match is exact and case-sensitive.
            if (history.getStatusCode().equals("Failed")) {
                return history;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    // Same newest-record rule as the app-server lookup, for code 481 on a web server: null unless
    // the latest record of that code failed.
    @Override
    public History getLoadBalanceFailedHistory(long webServerId) throws WasupException {
        Pageable pageable = PageRequest.of(0, 1, Sort.by("id").descending());
        List<History> historyList = historyRepository.findByWebServerIdAndCode(webServerId, 481, pageable);
        if (historyList != null && historyList.size() != 0) {
            History history = historyList.get(0);
            if (history.getStatusCode().equals("Failed")) {
                return history;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    // Applies the present-versus-failed rule to the access controls attached to a web server,
    // using codes 101 for add failures and 104 for removal failures.
    @Override
    public Map<Integer, List<History>> getAccessControlFailedHistoryList(long webServerId) throws WasupException {
        // getOne is lazy here too; an unknown webServerId surfaces when getAccessControls is read.
        WebServer webServer = webServerRepository.getOne(webServerId);
        List<Long> accessControlIdList = new ArrayList<>();
        for (AccessControl accessControl : webServer.getAccessControls()) {
            accessControlIdList.add(accessControl.getId());
        }

        List<History> historyList = historyRepository.findByWebServerIdAndStatusCodeAndAccessControlIdNotNull(webServerId, "Failed");

        Map<Integer, List<History>> historyMap = new HashMap<>();
        List<History> addList = new ArrayList<>();
        List<History> deleteList = new ArrayList<>();
        List<Long> addAccessControlIds = new ArrayList<>();
        List<Long> deleteAccessControlIds = new ArrayList<>();

        // Access control 6 attached with failed rows (101, ac 6) and (104, ac 6) yields add [(101,
        // ac 6)] and an empty delete list, because a 104 failure only counts once the control is
        // gone.
        for (History history : historyList) {
            if (history.getCode() == 101 && accessControlIdList.contains(history.getAccessControlId()) && !addAccessControlIds.contains(history.getAccessControlId())) {
                addList.add(history);
                addAccessControlIds.add(history.getAccessControlId());
            } else if (history.getCode() == 104 && !accessControlIdList.contains(history.getAccessControlId()) && !deleteAccessControlIds.contains(history.getAccessControlId())) {
                deleteList.add(history);
                deleteAccessControlIds.add(history.getAccessControlId());
            }
        }

        // Keys 101 and 104 are put unconditionally.
        historyMap.put(101, addList);
        historyMap.put(104, deleteList);

        return historyMap;
    }

    // Newest-record rule for code 361, keyed by session server: the latest such record is returned
    // only if it failed.
    @Override
    public History getSessionClusteringFailedHistoryForSession(long sessionServerId) throws WasupException {
        Pageable pageable = PageRequest.of(0, 1, Sort.by("id").descending());
        List<History> historyList = historyRepository.findBySessionServerIdAndCode(sessionServerId, 361, pageable);
        if (historyList != null && historyList.size() != 0) {
            History history = historyList.get(0);
            if (history.getStatusCode().equals("Failed")) {
                return history;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    // Delegates to the repository's unread-id query with no filtering here.
    @Override
    public List<Long> getUnreadHistoryIdList() throws WasupException {
        return historyRepository.getUnreadHistoryIdList();
    }

    // Delegates with the given id, unchanged, to the repository's unread-list query.
    @Override
    public List<History> getUnreadHistoryList(Long id) throws WasupException {
        return historyRepository.findByUnreadHistoryList(id);
    }

    // Soft delete: the row stays in the table and only deleteYn changes. When no stored row has
    // the id, just the passed object is flagged and nothing is written.
    @Override
    public History removeHistory(History history) throws WasupException {
        // The passed history is a projection, so the flag is set on the managed row, which is
        // written at commit.
        historyRepository.findById(history.getId()).ifPresent(h -> h.setDeleteYn("Y"));
        // Flagging the passed object too makes the returned value show the new state without
        // reloading it.
        history.setDeleteYn("Y");
        return history;
    }

    // Applies the same filters as getHistoryList but has no processUUID branch, no id-list
    // restriction and no historyCnt. It always sorts by id descending, ignoring the pageable's
    // sort, and applies no limit or offset, so every match is returned; pageable only feeds the
    // PageImpl metadata.
    @Override
    public Page<History> getHistoryListForCsv(HistorySearchDto history, Pageable pageable) throws WasupException {
        BooleanBuilder builder = new BooleanBuilder();
        QHistory qHistory = new QHistory("history");
        QMember qMember = new QMember("member1");
        QCluster qCluster = new QCluster("cluster");
        QDomain qDomain = new QDomain("domain");
        QHost qHost = new QHost("host");
        QWebAppServer qWebAppServer = new QWebAppServer("webAppServer");
        QWebServer qWebServer = new QWebServer("webServer");
        QSessionServer qSessionServer = new QSessionServer("sessionServer");
        QDatasource qDatasource = new QDatasource("datasource");
        QApplication qApplication = new QApplication("application");
        QAccessControl qAccessControl = new QAccessControl("accessControl");

        // Unlike getHistoryList, processUUID here is just one more filter and does not change how
        // the query runs.
        if (!StringUtils.isEmpty(history.getProcessUUID())) {
            builder.and(qHistory.processUUID.eq(history.getProcessUUID()));
        }

        if (history.getHostIds() != null) {
            builder.and(qHistory.hostId.in(history.getHostIds()));
        }

        BooleanExpression expr = null;
        if (history.getAppServerIds() != null) {
            expr = qHistory.webAppServerId.in(history.getAppServerIds());
        }
        if (history.getWebServerIds() != null) {
            if (expr == null) {
                expr = qHistory.webServerId.in(history.getWebServerIds());
            } else {
                expr = expr.or(qHistory.webServerId.in(history.getWebServerIds()));
            }
        }
        if (history.getSessionServerIds() != null) {
            if (expr == null) {
                expr = qHistory.sessionServerId.in(history.getSessionServerIds());
            } else {
                expr = expr.or(qHistory.sessionServerId.in(history.getSessionServerIds()));
            }
        }
        if (expr != null) {
            builder.and(expr);
        }


        // The second OR group of datasource, application and cluster ids is rebuilt from empty and
        // ANDed with the server group, as in the paged search.
        expr = null;
        if (history.getDatasourceIds() != null) {
            expr = qHistory.datasourceId.in(history.getDatasourceIds());
        }
        if (history.getApplicationIds() != null) {
            if (expr == null) {
                expr = qHistory.applicationId.in(history.getApplicationIds());
            } else {
                expr = expr.or(qHistory.applicationId.in(history.getApplicationIds()));
            }
        }

        if (history.getClusterIds() != null) {
            if (expr == null) {
                expr = qHistory.clusterId.in(history.getClusterIds());
            } else {
                expr = expr.or(qHistory.clusterId.in(history.getClusterIds()));
            }
        }

        if (expr != null) {
            builder.and(expr);
        }

        if (history.getStatusCode() != null) {
            builder.and(qHistory.statusCode.in(history.getStatusCode()));
        }

        // Window logic matches the paged search: a record passes when its createDate or endDate
        // falls in range.
        if (history.getSearchStartDate() != null || history.getSearchEndDate() != null) {

            if (history.getSearchStartDate() == null) {
                builder.and(qHistory.createDate.lt(history.getSearchEndDate()).or(qHistory.endDate.loe(history.getSearchEndDate())));
            } else if (history.getSearchEndDate() == null) {
                builder.and(qHistory.createDate.goe(history.getSearchStartDate()).or(qHistory.endDate.goe(history.getSearchStartDate())));
            } else {
                builder.and(
                    qHistory.createDate.goe(history.getSearchStartDate()).or(qHistory.endDate.goe(history.getSearchStartDate()))
                        .and(qHistory.createDate.lt(history.getSearchEndDate()).or(qHistory.endDate.lt(history.getSearchEndDate())))
                );
            }
        }

        // Case-insensitive keyword across the same texts, names and stringified id and dates as
        // the paged search.
        if (StringUtils.isNotEmpty(history.getKeyword())) {

            String lowerKeyword = history.getKeyword().toLowerCase();

            builder.and(qHistory.title.toLowerCase().contains(lowerKeyword)
                .or(qHost.name.toLowerCase().contains(lowerKeyword)
                    .or(qCluster.name.toLowerCase().contains(lowerKeyword)
                        .or(qDomain.name.toLowerCase().contains(lowerKeyword)
                            .or(qWebAppServer.name.toLowerCase().contains(lowerKeyword)
                                .or(qWebServer.name.toLowerCase().contains(lowerKeyword)
                                    .or(qSessionServer.name.toLowerCase().contains(lowerKeyword)
                                        .or(qDatasource.name.toLowerCase().contains(lowerKeyword)
                                            .or(qApplication.name.toLowerCase().contains(lowerKeyword)
                                                .or(qHistory.message.toLowerCase().contains(lowerKeyword)
                                                    .or(qMember.userId.toLowerCase().contains(lowerKeyword)
                                                        .or(qHistory.processUUID.toLowerCase().contains(lowerKeyword)
                                                            .or(qHistory.id.stringValue().contains(lowerKeyword)
                                                                .or(qHistory.createDate.stringValue().contains(lowerKeyword)
                                                                    .or(qHistory.endDate.stringValue().contains(lowerKeyword))))))))))))))));
        }

        // 도메인 허용 범위내 도메인 반환
        if (!WebUtil.hasRole(1L)) {
            // Same domain narrowing as the paged search, including the in-place removal from the
            // DTO's list and the null-domain rows for unfiltered callers.
            List<Long> domainIdList = WebUtil.getDomaindIdList();

            if (history.getDomainIds() != null) {
                history.getDomainIds().removeIf(domainId -> !domainIdList.contains(domainId));

                builder.and(qHistory.domainId.in(history.getDomainIds()));
            } else {
                builder.and(qHistory.domainId.in(domainIdList).or(qHistory.domainId.isNull()));
            }
        } else if (history.getDomainIds() != null) {
            builder.and(qHistory.domainId.in(history.getDomainIds()));
        }

        if (history.getUserIds() != null) {
            builder.and(qMember.id.in(history.getUserIds()));
        }

        JPQLQuery<History> query = null;
        QueryResults<History> historyQueryResults = null;

        // Only exportable columns are selected; all id fields except the record id are left out,
        // so they keep History's default values in the result. The fixed id-descending order lists
        // newest records first when ids grow with insertion.
        query = queryFactory
                .select(Projections.fields(History.class,
                        qHistory.id.as("id"),
                        qHistory.processUUID.as("processUUID"),
                        qHistory.code.as("code"),
                        qHistory.title.as("title"),
                        qHistory.statusCode.as("statusCode"),
                        qHistory.message.as("message"),
                        qHistory.createDate.as("createDate"),
                        qHistory.endDate.as("endDate"),
                        qMember.userId.as("userId"),
                        qCluster.name.as("clusterName"),
                        qDomain.name.as("domainName"),
                        qHost.name.as("hostName"),
                        qWebAppServer.name.as("webAppServerName"),
                        qWebServer.name.as("webServerName"),
                        qSessionServer.name.as("sessionServerName"),
                        qDatasource.name.as("datasourceName"),
                        qApplication.name.as("applicationName"),
                        qAccessControl.name.as("accessControlName")
                ))
                .from(qHistory)
                .leftJoin(qMember).on(qHistory.taskUser.eq(qMember.id))
                .leftJoin(qCluster).on(qHistory.clusterId.eq(qCluster.id))
                .leftJoin(qDomain).on(qHistory.domainId.eq(qDomain.id))
                .leftJoin(qHost).on(qHistory.hostId.eq(qHost.id))
                .leftJoin(qWebAppServer).on(qHistory.webAppServerId.eq(qWebAppServer.id))
                .leftJoin(qWebServer).on(qHistory.webServerId.eq(qWebServer.id))
                .leftJoin(qSessionServer).on(qHistory.sessionServerId.eq(qSessionServer.id))
                .leftJoin(qDatasource).on(qHistory.datasourceId.eq(qDatasource.id))
                .leftJoin(qApplication).on(qHistory.applicationId.eq(qApplication.id))
                .leftJoin(qAccessControl).on(qHistory.accessControlId.eq(qAccessControl.id))
                .where(builder).orderBy(qHistory.id.desc());

        // A count query runs alongside, and its total is reported even though the content already
        // holds every match.
        historyQueryResults = query.fetchResults();
        return new PageImpl<>(historyQueryResults.getResults(), pageable, historyQueryResults.getTotal());
    }

    // Delegates to a repository update keyed by processUUID, so it affects every record of that
    // process at once.
    @Override
    public void setReadYn(String processUUID) throws WasupException {
        historyRepository.setReadYn(processUUID);
    }

    // Maps a sort property name to the matching column, adding one orderBy per call, so repeated
    // calls build a multi-key sort in call order. codeStr sorts by the numeric code column.
    // accessControlName has no branch, and unknown names fall through every test and are silently
    // ignored, leaving the query without that key.
    private void toOrder(Sort.Order o, JPQLQuery<History> query, QHistory qHistory, QMember qMember,
                         QCluster qCluster, QDomain qDomain, QHost qHost, QWebAppServer qWebAppServer, QWebServer qWebServer,
                         QSessionServer qSessionServer, QDatasource qDatasource, QApplication qApplication) {

        if ("id".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qHistory.id.asc());
            } else {
                query.orderBy(qHistory.id.desc());
            }
        } else if ("processUUID".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qHistory.processUUID.asc());
            } else {
                query.orderBy(qHistory.processUUID.desc());
            }
        } else if ("code".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qHistory.code.asc());
            } else {
                query.orderBy(qHistory.code.desc());
            }
        } else if ("codeStr".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qHistory.code.asc());
            } else {
                query.orderBy(qHistory.code.desc());
            }
        } else if ("title".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qHistory.title.asc());
            } else {
                query.orderBy(qHistory.title.desc());
            }
        } else if ("wizardId".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qHistory.wizardId.asc());
            } else {
                query.orderBy(qHistory.wizardId.desc());
            }
        } else if ("clusterId".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qHistory.clusterId.asc());
            } else {
                query.orderBy(qHistory.clusterId.desc());
            }
        } else if ("domainId".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qHistory.domainId.asc());
            } else {
                query.orderBy(qHistory.domainId.desc());
            }
        } else if ("hostId".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qHistory.hostId.asc());
            } else {
                query.orderBy(qHistory.hostId.desc());
            }
        } else if ("engineId".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qHistory.engineId.asc());
            } else {
                query.orderBy(qHistory.engineId.desc());
            }
        } else if ("webAppServerId".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qHistory.webAppServerId.asc());
            } else {
                query.orderBy(qHistory.webAppServerId.desc());
            }
        } else if ("webServerId".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qHistory.webServerId.asc());
            } else {
                query.orderBy(qHistory.webServerId.desc());
            }
        } else if ("sessionServerId".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qHistory.sessionServerId.asc());
            } else {
                query.orderBy(qHistory.sessionServerId.desc());
            }
        } else if ("datasourceId".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qHistory.datasourceId.asc());
            } else {
                query.orderBy(qHistory.datasourceId.desc());
            }
        } else if ("applicationId".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qHistory.applicationId.asc());
            } else {
                query.orderBy(qHistory.applicationId.desc());
            }
        } else if ("statusCode".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qHistory.statusCode.asc());
            } else {
                query.orderBy(qHistory.statusCode.desc());
            }
        } else if ("message".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qHistory.message.asc());
            } else {
                query.orderBy(qHistory.message.desc());
            }
        } else if ("taskUser".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qHistory.taskUser.asc());
            } else {
                query.orderBy(qHistory.taskUser.desc());
            }
        } else if ("readYn".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qHistory.readYn.asc());
            } else {
                query.orderBy(qHistory.readYn.desc());
            }
        } else if ("deleteYn".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qHistory.deleteYn.asc());
            } else {
                query.orderBy(qHistory.deleteYn.desc());
            }
        } else if ("createDate".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qHistory.createDate.asc());
            } else {
                query.orderBy(qHistory.createDate.desc());
            }
        } else if ("endDate".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qHistory.endDate.asc());
            } else {
                query.orderBy(qHistory.endDate.desc());
            }
        } else if ("userId".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qMember.userId.asc());
            } else {
                query.orderBy(qMember.userId.desc());
            }
        } else if ("clusterName".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qCluster.name.asc());
            } else {
                query.orderBy(qCluster.name.desc());
            }
        } else if ("domainName".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qDomain.name.asc());
            } else {
                query.orderBy(qDomain.name.desc());
            }
        } else if ("hostName".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qHost.name.asc());
            } else {
                query.orderBy(qHost.name.desc());
            }
        } else if ("webAppServerName".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qWebAppServer.name.asc());
            } else {
                query.orderBy(qWebAppServer.name.desc());
            }
        } else if ("webServerName".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qWebServer.name.asc());
            } else {
                query.orderBy(qWebServer.name.desc());
            }
        } else if ("sessionServerName".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qSessionServer.name.asc());
            } else {
                query.orderBy(qSessionServer.name.desc());
            }
        } else if ("datasourceName".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qDatasource.name.asc());
            } else {
                query.orderBy(qDatasource.name.desc());
            }
        } else if ("applicationName".equals(o.getProperty())) {
            if (o.getDirection().isAscending()) {
                query.orderBy(qApplication.name.asc());
            } else {
                query.orderBy(qApplication.name.desc());
            }
        }
    }
}
