package com.cynotor.wasup.common.domain;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.ListPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QHost is a Querydsl query type for Host
 */
public class QHost extends EntityPathBase<Host> {

    private static final long serialVersionUID = 1441283028L;

    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QHost host = new QHost("host");

    public final QAuditBaseDomain _super = new QAuditBaseDomain(this);

    public final StringPath agentInstallPath = createString("agentInstallPath");

    public final QHostAlarm alarm;

    public final ListPath<AtlassianServer, QAtlassianServer> atlassianServers = this.<AtlassianServer, QAtlassianServer>createList("atlassianServers", AtlassianServer.class, QAtlassianServer.class, PathInits.DIRECT2);

    //inherited
    public final DateTimePath<java.util.Date> createDate = _super.createDate;

    //inherited
    public final NumberPath<Long> createUser = _super.createUser;

    //inherited
    public final StringPath deleteYn = _super.deleteYn;

    public final StringPath description = createString("description");

    public final QHostDetail detail;

    public final ListPath<HostsEngines, QHostsEngines> hostsEngines = this.<HostsEngines, QHostsEngines>createList("hostsEngines", HostsEngines.class, QHostsEngines.class, PathInits.DIRECT2);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath ipAddress = createString("ipAddress");

    public final StringPath monitoringYn = createString("monitoringYn");

    public final StringPath name = createString("name");

    public final NumberPath<Long> originHostId = createNumber("originHostId", Long.class);

    public final StringPath password = createString("password");

    public final NumberPath<Integer> port = createNumber("port", Integer.class);

    public final QScouterServer scouterServer;

    public final ListPath<SessionServer, QSessionServer> sessionServers = this.<SessionServer, QSessionServer>createList("sessionServers", SessionServer.class, QSessionServer.class, PathInits.DIRECT2);

    public final StringPath sudoerYn = createString("sudoerYn");

    //inherited
    public final DateTimePath<java.util.Date> updateDate = _super.updateDate;

    //inherited
    public final NumberPath<Long> updateUser = _super.updateUser;

    public final StringPath username = createString("username");

    public final ListPath<WebAppServer, QWebAppServer> webAppServers = this.<WebAppServer, QWebAppServer>createList("webAppServers", WebAppServer.class, QWebAppServer.class, PathInits.DIRECT2);

    public final ListPath<WebServer, QWebServer> webServers = this.<WebServer, QWebServer>createList("webServers", WebServer.class, QWebServer.class, PathInits.DIRECT2);

    public QHost(String variable) {
        this(Host.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QHost(Path<? extends Host> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QHost(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QHost(PathMetadata metadata, PathInits inits) {
        this(Host.class, metadata, inits);
    }

    public QHost(Class<? extends Host> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        this.alarm = inits.isInitialized("alarm") ? new QHostAlarm(forProperty("alarm"), inits.get("alarm")) : null;
        this.detail = inits.isInitialized("detail") ? new QHostDetail(forProperty("detail"), inits.get("detail")) : null;
        this.scouterServer = inits.isInitialized("scouterServer") ? new QScouterServer(forProperty("scouterServer"), inits.get("scouterServer")) : null;
    }

}
