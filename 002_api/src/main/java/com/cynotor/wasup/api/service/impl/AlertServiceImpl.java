/*
 * Serves alert data for the monitoring API: the latest alert of one host or application server,
 * saving alerts, a dashboard summary that sorts hosts and servers into critical, warning and ok
 * groups, filtered paged searches built with Querydsl, and the five newest alerts for given ids.
 * Callers for whom WebUtil.hasRole(1L) is false are limited to application servers in the domains
 * from WebUtil.getDomaindIdList. The summary applies that limit to servers only, while hosts are
 * never filtered. Both search methods build the same predicate. The paged one adds limit, offset
 * and client sorting mapped through getOrderFilters, while the CSV one returns every matching row
 * ordered by id descending.
 */
package com.cynotor.wasup.api.service.impl;

import com.cynotor.wasup.api.dto.AlertSearchDto;
import com.cynotor.wasup.api.repository.AlertRepository;
import com.cynotor.wasup.api.repository.AppServerRepository;
import com.cynotor.wasup.api.repository.HostRepository;
import com.cynotor.wasup.api.service.AlertService;
import com.cynotor.wasup.api.service.HostService;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.domain.Alert;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.QAlert;
import com.cynotor.wasup.common.domain.QHost;
import com.cynotor.wasup.common.domain.QWebAppServer;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.AlertInfo;
import com.cynotor.wasup.common.model.AlertSummary;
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
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Rollback is declared for WasupException and NoPermissionException on every public method of this
 * service.
 */
@Service
@Transactional(rollbackFor = {WasupException.class, NoPermissionException.class})
public class AlertServiceImpl implements AlertService {

    // Used by the summary to reload each alerting host with its current alarm levels.
    @Autowired
    private HostService hostService;

    @Autowired
    private AlertRepository alertRepository;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private AppServerRepository appServerRepository;

    // Builds the Querydsl JPQL queries used by both alert searches.
    @Autowired
    private JPAQueryFactory queryFactory;

    @Override
    public Alert getAlertByHostId(long hostId) throws WasupException {
        // A first page of size one sorted by id descending yields only the alert with the highest
        // id for the host. An empty result gives null instead of throwing.
        List<Alert> alertList = alertRepository.findByHostId(hostId, PageRequest.of(0, 1, Sort.by("id").descending()));
        if ((alertList != null) && (alertList.size() == 1)) {
            return alertList.get(0);
        } else {
            return null;
        }
    }

    @Override
    public Alert getAlertByAppServerId(long webAppServerId) throws WasupException {
        // Same lookup as for hosts, keyed by application server id, and it returns null when the
        // server has no alert.
        List<Alert> alertList = alertRepository.findByWebAppServerId(webAppServerId, PageRequest.of(0, 1, Sort.by("id").descending()));
        if ((alertList != null) && (alertList.size() == 1)) {
            return alertList.get(0);
        } else {
            return null;
        }
    }

    @Override
    public void createAlert(Alert alert) throws WasupException {
        alertRepository.save(alert);
    }

    @Override
    public AlertSummary getAlertSummary() throws WasupException {

        // WASUP 관리자인지 확인
        boolean isAdmin = WebUtil.hasRole(1L);

        // 호스트 ID 목록 가져오기
        List<Host> hostList = hostRepository.findAll();

        // Ids of all hosts, with no domain filter for any caller; the same list later supplies the
        // host total count.
        List<Long> hostIdList = hostList.stream().map(Host::getId).collect(Collectors.toList());
        List<Long> webAppServerIdList = new ArrayList<>();

        // Stays null for administrators, so the check inside the loop depends on !isAdmin
        // short-circuiting before domainIdList is touched.
        List<Long> domainIdList = null;
        if(!isAdmin) {
            domainIdList = WebUtil.getDomaindIdList();
        }

        // WebAppServer ID 목록 가져오기
        List<WebAppServer> webAppServerList = appServerRepository.findAll();
        // Removing out-of-domain servers through the iterator keeps webAppServerList and
        // webAppServerIdList in step. For example, with servers 1, 2 and 3 and only server 2 in
        // the caller's domains, both lists end up holding just server 2, and only server 2 can
        // reach the ok list below.
        Iterator<WebAppServer> iterator = webAppServerList.iterator();
        while(iterator.hasNext()) {
            WebAppServer webAppServer = iterator.next();

            if(!isAdmin && !domainIdList.contains(webAppServer.getDomain().getId())) {
                iterator.remove();
                continue;
            }

            webAppServerIdList.add(webAppServer.getId());
        }

        List<Alert> hostAlertList = new ArrayList<>();
        // An empty id list leaves the alert list empty without calling the repository.
        if((hostIdList != null) && (hostIdList.size() > 0)) {
            hostAlertList = alertRepository.findByHostIdIn(hostIdList);
        }

        List<Alert> wasAlertList = new ArrayList<>();
        if((webAppServerIdList != null) && (webAppServerIdList.size() > 0)) {
            wasAlertList = alertRepository.findByWebAppServerIdIn(webAppServerIdList);
        }

        AlertSummary alertSummary = new AlertSummary();

        AlertInfo hostSummary;
        // A host's group is decided by its current CPU, memory and disk alarm levels, not by the
        // alert's own level. Critical in any of the three wins over Warning: CPU "Warning" plus
        // disk "Critical" files the alert as critical. Each alert of the same host is added again,
        // so one host can appear several times in a list.
        for(Alert alert : hostAlertList) {
            // The host is reloaded through hostService for every alert, so its alarm levels
            // reflect the stored host rather than the alert row.
            Host host = hostService.getHost(alert.getHost().getId());

            // 경보 Level 정보가 null인 경우 건너뜀
            if(host.getAlarm().getCpuAlarmLevel() == null ||
                    host.getAlarm().getMemAlarmLevel() == null ||
                    host.getAlarm().getDiskAlarmLevel() == null
            ) {
                // A host with any missing level is skipped here but stays in hostList, so it is
                // later counted as ok.
                continue;
            }

            if(host.getAlarm().getCpuAlarmLevel().equals("Critical") ||
                    host.getAlarm().getMemAlarmLevel().equals("Critical") ||
                    host.getAlarm().getDiskAlarmLevel().equals("Critical")) {

                alertSummary.getHost().getCriticalList().add(alert);
                // Matching is by host id. Once removed, the host cannot appear in the ok list even
                // if its other alerts fall through both branches.
                hostList.removeIf(hosts -> hosts.getId().equals( alert.getHost().getId() ) );

            } else if(host.getAlarm().getCpuAlarmLevel().equals("Warning") ||
                    host.getAlarm().getMemAlarmLevel().equals("Warning") ||
                    host.getAlarm().getDiskAlarmLevel().equals("Warning")) {

                alertSummary.getHost().getWarningList().add(alert);
                hostList.removeIf(hosts -> hosts.getId().equals( alert.getHost().getId() ) );
            }
        }

        // Hosts left here had no critical or warning alert in this pass; only their names are
        // stored.
        for(Host host : hostList) {
            hostSummary = alertSummary.getHost();
            hostSummary.getOkList().add(host.getName());
        }

        alertSummary.getHost().setTotalCnt(hostIdList.size());

        AlertInfo webAppServerSummary;
        // Servers use the alert's own level with exact, case-sensitive matches. The constant-first
        // equals keeps a null level from throwing, and such an alert is simply ignored.
        for(Alert alert : wasAlertList) {
            if("Critical".equals(alert.getLevel())) {
                alertSummary.getWebAppServer().getCriticalList().add(alert);
                webAppServerList.removeIf(app -> app.getId().equals( alert.getWebAppServer().getId() ) );

            } else if("Warning".equals(alert.getLevel())) {
                alertSummary.getWebAppServer().getWarningList().add(alert);
                webAppServerList.removeIf(app -> app.getId().equals( alert.getWebAppServer().getId() ) );
            }
        }

        // Only in-domain servers remain in this list, so the ok group never includes a server the
        // caller may not see.
        for(WebAppServer webApp : webAppServerList) {
            webAppServerSummary = alertSummary.getWebAppServer();
            webAppServerSummary.getOkList().add(webApp.getName());
        }

        // The total is the number of permitted servers, so for a non-admin it equals critical,
        // warning and ok servers together only if each server has at most one listed alert.
        alertSummary.getWebAppServer().setTotalCnt(webAppServerIdList.size());

        return alertSummary;
    }

    @Override
    public Page<Alert> getAlertList(AlertSearchDto alert, Pageable pageable) throws WasupException {
        BooleanBuilder builder = new BooleanBuilder();
        // These aliases must match the variable names given to the PathBuilders further down, or
        // sort paths would not refer to the joined entities of this query.
        QAlert qAlert = new QAlert("alert");
        QHost qHost = new QHost("host");
        QWebAppServer qWebAppServer = new QWebAppServer("webAppServer");

        List<Long> webAppServerIdList = null;
        // Non-admins keep alerts whose joined server is null, such as host alerts, or whose server
        // lies in one of their domains.
        if(!WebUtil.hasRole(1l)) {
            List<Long> domainIdList = WebUtil.getDomaindIdList();
            webAppServerIdList = appServerRepository.findByDomainIdIn(domainIdList).stream().map(WebAppServer::getId).collect(Collectors.toList());
            builder.and(qWebAppServer.id.isNull().or(qWebAppServer.id.in(webAppServerIdList)));
        }

        // Host and server id filters are combined here into one expression before being ANDed with
        // the other conditions.
        BooleanExpression expr = null;

        //호스트 분류
        if (alert.getHostIds() != null){
            expr = qAlert.host.id.in(alert.getHostIds());
        }

        //어플리케이션서버 분류
        if (alert.getAppServerIds() != null){
            // For non-admins the requested server ids are still limited to their domains by the
            // filter above. The server filter is ORed with the host filter, so a row matching either
            // list is kept.
            if(expr == null) {
                expr = qAlert.webAppServer.id.in(alert.getAppServerIds());
            } else {
                expr = expr.or(qAlert.webAppServer.id.in(alert.getAppServerIds()));
            }
        }

        if(expr != null) {
            builder.and(expr);
        }

        //경보상태 분류
        if(alert.getStatusCode() != null){
            builder.and(qAlert.level.in(alert.getStatusCode()));
        }

        //시작날짜, 마지막날짜 분류
        if(alert.getSearchStartDate() != null || alert.getSearchEndDate() != null){
            // The range is half-open: monitorDate must be at or after the start and strictly
            // before the end, and either bound may be left out.
            if (alert.getSearchStartDate() == null){
                builder.and(qAlert.monitorDate.lt(alert.getSearchEndDate()));
            } else if(alert.getSearchEndDate() == null){
                builder.and(qAlert.monitorDate.goe(alert.getSearchStartDate()));
            } else {
                builder.and(qAlert.monitorDate.goe(alert.getSearchStartDate())
                        .and(qAlert.monitorDate.lt(alert.getSearchEndDate())));
            }
        }

        //키워드 분류
        if(StringUtils.isNotEmpty(alert.getKeyword())){
            // Only the level, host name, server name and message branches lowercase the column.
            // The type, raw name, id, value and date branches compare the column text as stored
            // against the lowercased keyword.
            String lowerKeyword = alert.getKeyword().toLowerCase();
            builder.and(qAlert.level.toLowerCase().contains(lowerKeyword) //경보 Level
                    .or(qHost.name.toLowerCase().contains(lowerKeyword)  //호스트 이름
                            .or(qWebAppServer.name.toLowerCase().contains(lowerKeyword)  //WAS
                                    .or(qAlert.message.toLowerCase().contains(lowerKeyword) //경보 Message
                                            .or(qAlert.id.stringValue().contains(lowerKeyword)
                                                    .or(qAlert.type.contains(lowerKeyword)
                                                            .or(qAlert.value.stringValue().contains(lowerKeyword)
                                                                    .or(qHost.name.contains(lowerKeyword)
                                                                            .or(qWebAppServer.name.contains(lowerKeyword)
                                                                                    .or(qHost.id.stringValue().contains(lowerKeyword)
                                                                                            .or(qWebAppServer.id.stringValue().contains(lowerKeyword)
                                                                                                    .or(qAlert.monitorDate.stringValue().contains(lowerKeyword)))))))))))));

        }
        // OK alerts are always excluded, even when statusCode asks for "OK".
        builder.and(qAlert.level.ne("OK"));

        JPQLQuery<Alert> query = null;

        QueryResults<Alert> alertQueryResults = null;

        // Rows are projected into new Alert objects by field name, carrying the joined host and
        // server plus their names. The left joins keep alerts that have no host or no server.
        query = queryFactory
                .select(Projections.fields(Alert.class,
                        qAlert.id.as("id"),
                        qAlert.level.as("level"),
                        qAlert.message.as("message"),
                        qAlert.threshold.as("threshold"),
                        qAlert.value.as("value"),
                        qAlert.type.as("type"),
                        qAlert.monitorDate.as("monitorDate"),
                        qHost.as("host"),
                        qHost.name.as("hostName"),
                        qWebAppServer.as("webAppServer"),
                        qWebAppServer.name.as("webAppServerName")))
                .from(qAlert)
                .leftJoin(qHost)
                .on(qAlert.host.id.eq(qHost.id))
                .leftJoin(qWebAppServer)
                .on(qAlert.webAppServer.id.eq(qWebAppServer.id))
                .where(builder)
                .limit(pageable.getPageSize())
                .offset(pageable.getOffset());

        PathBuilder<Alert> entityPath = new PathBuilder<>(Alert.class, "alert");
        PathBuilder<Host> hostEntityPath = new PathBuilder<>(Host.class, "host");
        PathBuilder<WebAppServer> appEntityPath = new PathBuilder<>(WebAppServer.class, "webAppServer");

        // Each requested sort property is translated by getOrderFilters. The Spring direction name
        // ASC or DESC maps directly onto Querydsl's Order constants.
        for(Sort.Order o : pageable.getSort()) {
            PathBuilder<Object> path = getOrderFilters(entityPath, hostEntityPath, appEntityPath, o);
            query.orderBy(new OrderSpecifier(Order.valueOf(o.getDirection().name()), path));
        }

        // fetchResults runs both the content query and a count query, and that count becomes the
        // page total.
        alertQueryResults = query.fetchResults();

        return new PageImpl<Alert>(alertQueryResults.getResults(), pageable, alertQueryResults.getTotal());
    }

    @Override
    public Page<Alert> getAlertListForCsv(AlertSearchDto alert, Pageable pageable) throws WasupException {
        BooleanBuilder builder = new BooleanBuilder();
        QAlert qAlert = new QAlert("alert");
        QHost qHost = new QHost("host");
        QWebAppServer qWebAppServer = new QWebAppServer("webAppServer");

        List<Long> webAppServerIdList = null;
        if(!WebUtil.hasRole(1l)) {
            List<Long> domainIdList = WebUtil.getDomaindIdList();
            webAppServerIdList = appServerRepository.findByDomainIdIn(domainIdList).stream().map(WebAppServer::getId).collect(Collectors.toList());
            builder.and(qWebAppServer.id.isNull().or(qWebAppServer.id.in(webAppServerIdList)));
        }

        BooleanExpression expr = null;

        //호스트 분류
        if (alert.getHostIds() != null){
            expr = qAlert.host.id.in(alert.getHostIds());
        }

        //어플리케이션서버 분류
        if (alert.getAppServerIds() != null){
            if(expr == null) {
                expr = qAlert.webAppServer.id.in(alert.getAppServerIds());
            } else {
                expr = expr.or(qAlert.webAppServer.id.in(alert.getAppServerIds()));
            }
        }

        if(expr != null) {
            builder.and(expr);
        }

        //경보상태 분류
        if(alert.getStatusCode() != null){
            builder.and(qAlert.level.in(alert.getStatusCode()));
        }

        //시작날짜, 마지막날짜 분류
        if(alert.getSearchStartDate() != null || alert.getSearchEndDate() != null){
            if (alert.getSearchStartDate() == null){
                builder.and(qAlert.monitorDate.lt(alert.getSearchEndDate()));
            } else if(alert.getSearchEndDate() == null){
                builder.and(qAlert.monitorDate.goe(alert.getSearchStartDate()));
            } else {
                builder.and(qAlert.monitorDate.goe(alert.getSearchStartDate())
                        .and(qAlert.monitorDate.lt(alert.getSearchEndDate())));
            }
        }

        //키워드 분류
        if(StringUtils.isNotEmpty(alert.getKeyword())){
            String lowerKeyword = alert.getKeyword().toLowerCase();
            builder.and(qAlert.level.toLowerCase().contains(lowerKeyword) //경보 Level
                    .or(qHost.name.toLowerCase().contains(lowerKeyword)  //호스트 이름
                            .or(qWebAppServer.name.toLowerCase().contains(lowerKeyword)  //WAS
                                    .or(qAlert.message.toLowerCase().contains(lowerKeyword) //경보 Message
                                            .or(qAlert.id.stringValue().contains(lowerKeyword)
                                                    .or(qAlert.type.contains(lowerKeyword)
                                                            .or(qAlert.value.stringValue().contains(lowerKeyword)
                                                                    .or(qHost.name.contains(lowerKeyword)
                                                                            .or(qWebAppServer.name.contains(lowerKeyword)
                                                                                    .or(qHost.id.stringValue().contains(lowerKeyword)
                                                                                            .or(qWebAppServer.id.stringValue().contains(lowerKeyword)
                                                                                                    .or(qAlert.monitorDate.stringValue().contains(lowerKeyword)))))))))))));

        }
        builder.and(qAlert.level.ne("OK"));

        JPQLQuery<Alert> query = null;

        QueryResults<Alert> alertQueryResults = null;

        // The projection and joins mirror getAlertList, so a CSV export carries the same columns
        // as the paged list.
        query = queryFactory
                .select(Projections.fields(Alert.class,
                        qAlert.id.as("id"),
                        qAlert.level.as("level"),
                        qAlert.message.as("message"),
                        qAlert.threshold.as("threshold"),
                        qAlert.value.as("value"),
                        qAlert.type.as("type"),
                        qAlert.monitorDate.as("monitorDate"),
                        qHost.as("host"),
                        qHost.name.as("hostName"),
                        qWebAppServer.as("webAppServer"),
                        qWebAppServer.name.as("webAppServerName")))
                .from(qAlert)
                .leftJoin(qHost)
                .on(qAlert.host.id.eq(qHost.id))
                .leftJoin(qWebAppServer)
                .on(qAlert.webAppServer.id.eq(qWebAppServer.id))
                .where(builder)
                .orderBy(qAlert.id.desc());

        alertQueryResults = query.fetchResults();

        return new PageImpl<>(alertQueryResults.getResults(), pageable, alertQueryResults.getTotal());
    }

    @Override
    public List<Alert> getRecentAlert(List<Long> hostIds, List<Long> webAppServerIds) throws WasupException {
        if(hostIds.size() > 0 && webAppServerIds.size() == 0) {
            return alertRepository.getRecentAlertHostOnly(hostIds, PageRequest.of(0, 5, Sort.by("id").descending()));
        } else if(hostIds.size() == 0 && webAppServerIds.size() > 0) {
            return alertRepository.getRecentAlertAppServerOnly(webAppServerIds, PageRequest.of(0, 5, Sort.by("id").descending()));
        } else if(hostIds.size() > 0 && webAppServerIds.size() > 0) {
            return alertRepository.getRecentAlert(hostIds, webAppServerIds, PageRequest.of(0, 5, Sort.by("id").descending()));
        }

        return new ArrayList<>();
    }

    // Maps client sort keys onto query paths. For example, "time" sorts by alert.monitorDate, and
    // both "name" and "hostName" sort by host name.
    private PathBuilder<Object> getOrderFilters(PathBuilder<Alert> entityPath, PathBuilder<Host> hostEntityPath, PathBuilder<WebAppServer> appEntityPath, Sort.Order o) {

        PathBuilder<Object> pathObject = null;
        String property = o.getProperty();

        if("status".equals(property)) {
            pathObject = entityPath.get("level");

        } else if("name".equals(property)) {
            pathObject = hostEntityPath.get("name");

        } else if("metric".equals(property)) {
            pathObject = entityPath.get("type");

        } else if("alarmDetail".equals(property)) {
            pathObject = entityPath.get("value");

        } else if("time".equals(property)) {
            pathObject = entityPath.get("monitorDate");

        } else if("hostName".equals(property)) {
            pathObject = hostEntityPath.get("name");

        } else if("webAppServerName".equals(property)) {
            pathObject = appEntityPath.get("name");

        } else if("hostId".equals(property)) {
            pathObject = hostEntityPath.get("id");

        } else if("webAppServerId".equals(property)) {
            pathObject = appEntityPath.get("id");

        } else {
            // Any other key is used directly as an Alert property name on the "alert" alias.
            pathObject = entityPath.get(o.getProperty());

        }

        return pathObject;
    }
}
