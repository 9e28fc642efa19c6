/*
 * Describes the WebAppServer entity as a Querydsl path with the most associations of this package.
 * It has ports, install settings and timeouts as typed paths, and audit columns copied from
 * _super. Applications, configFiles, datasources and webServers are list paths. The single-valued
 * alarm, domain, engine, host and scouterServer references become nested query types. Two of them,
 * alarm and scouterServer, point at types that refer back to this one, so the PathInits depth rule
 * passed through the constructors decides where that chain stops.
 */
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

public class QWebAppServer extends EntityPathBase<WebAppServer> {

    private static final long serialVersionUID = 2028192300L;

    /**
     * Builds two levels of single-valued references from a root variable. This is what ends the
     * cycles through QWebAppServerAlarm and QScouterServer.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QWebAppServer webAppServer = new QWebAppServer("webAppServer");

    /**
     * The audit field paths below are copied from this during field initialization, so it has to
     * stay declared first.
     */
    public final QAuditBaseDomain _super = new QAuditBaseDomain(this);

    public final NumberPath<Integer> ajpPort = createNumber("ajpPort", Integer.class);

    public final QWebAppServerAlarm alarm;

    public final ListPath<Application, QApplication> applications = this.<Application, QApplication>createList("applications", Application.class, QApplication.class, PathInits.DIRECT2);

    public final ListPath<ConfigFile, QConfigFile> configFiles = this.<ConfigFile, QConfigFile>createList("configFiles", ConfigFile.class, QConfigFile.class, PathInits.DIRECT2);

    public final DateTimePath<java.util.Date> createDate = _super.createDate;

    public final NumberPath<Long> createUser = _super.createUser;

    public final ListPath<Datasource, QDatasource> datasources = this.<Datasource, QDatasource>createList("datasources", Datasource.class, QDatasource.class, PathInits.DIRECT2);

    public final StringPath deleteYn = _super.deleteYn;

    public final StringPath description = createString("description");

    public final QDomain domain;

    public final QEngine engine;

    public final QHost host;

    public final NumberPath<Integer> httpPort = createNumber("httpPort", Integer.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath installPath = createString("installPath");

    public final StringPath javaHome = createString("javaHome");

    public final StringPath jvmOptions = createString("jvmOptions");

    public final StringPath monitoringYn = createString("monitoringYn");

    public final StringPath name = createString("name");

    public final NumberPath<Integer> portOffset = createNumber("portOffset", Integer.class);

    public final NumberPath<Integer> rmiPort = createNumber("rmiPort", Integer.class);

    public final StringPath runUser = createString("runUser");

    public final QScouterServer scouterServer;

    public final NumberPath<Integer> sessionTimeout = createNumber("sessionTimeout", Integer.class);

    public final NumberPath<Integer> shutdownPort = createNumber("shutdownPort", Integer.class);

    public final DateTimePath<java.util.Date> updateDate = _super.updateDate;

    public final NumberPath<Long> updateUser = _super.updateUser;

    /**
     * Paired with QWebServer.webAppServers; each list path only describes the collection, and its
     * element paths are created when a query uses them.
     */
    public final ListPath<WebServer, QWebServer> webServers = this.<WebServer, QWebServer>createList("webServers", WebServer.class, QWebServer.class, PathInits.DIRECT2);

    public QWebAppServer(String variable) {
        this(WebAppServer.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QWebAppServer(Path<? extends WebAppServer> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QWebAppServer(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QWebAppServer(PathMetadata metadata, PathInits inits) {
        this(WebAppServer.class, metadata, inits);
    }

    public QWebAppServer(Class<? extends WebAppServer> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // The static root passes "*.*", so alarm is built and given inits.get("alarm"), which is
        // the one-level "*". Inside QWebAppServerAlarm that builds webAppServer with no further
        // inits. That inner QWebAppServer leaves alarm null, so
        // webAppServer.alarm.webAppServer.alarm throws NullPointerException.
        this.alarm = inits.isInitialized("alarm") ? new QWebAppServerAlarm(forProperty("alarm"), inits.get("alarm")) : null;
        this.domain = inits.isInitialized("domain") ? new QDomain(forProperty("domain"), inits.get("domain")) : null;
        this.engine = inits.isInitialized("engine") ? new QEngine(forProperty("engine")) : null;
        this.host = inits.isInitialized("host") ? new QHost(forProperty("host"), inits.get("host")) : null;
        // scouterServer gets the same narrowed inits. Its host is built at the second level, but
        // host references below that are null.
        this.scouterServer = inits.isInitialized("scouterServer") ? new QScouterServer(forProperty("scouterServer"), inits.get("scouterServer")) : null;
    }

}
