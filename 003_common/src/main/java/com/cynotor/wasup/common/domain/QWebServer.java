/*
 * Describes the WebServer entity as Querydsl paths for its ports, document root, install path,
 * patterns and description. Audit columns come from the QAuditBaseDomain path in _super.
 * accessControls, configFiles and webAppServers are list paths. The domain, engine and host
 * references become nested query types, built by the final constructor under the PathInits depth
 * rule that the other constructors pass along.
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

public class QWebServer extends EntityPathBase<WebServer> {

    private static final long serialVersionUID = -505159973L;

    /**
     * Two eager levels of single-valued references from a root variable; deeper ones stay null.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    /**
     * Root instance with the alias webServer; use a separately named instance to refer to this
     * entity twice in one query.
     */
    public static final QWebServer webServer = new QWebServer("webServer");

    /**
     * Declared before the audit fields because they copy its paths while fields initialize in
     * order.
     */
    public final QAuditBaseDomain _super = new QAuditBaseDomain(this);

    public final ListPath<AccessControl, QAccessControl> accessControls = this.<AccessControl, QAccessControl>createList("accessControls", AccessControl.class, QAccessControl.class, PathInits.DIRECT2);

    public final ListPath<ConfigFile, QConfigFile> configFiles = this.<ConfigFile, QConfigFile>createList("configFiles", ConfigFile.class, QConfigFile.class, PathInits.DIRECT2);

    public final DateTimePath<java.util.Date> createDate = _super.createDate;

    public final NumberPath<Long> createUser = _super.createUser;

    public final StringPath deleteYn = _super.deleteYn;

    public final StringPath description = createString("description");

    public final StringPath documentRoot = createString("documentRoot");

    public final QDomain domain;

    public final QEngine engine;

    public final QHost host;

    public final NumberPath<Integer> httpPort = createNumber("httpPort", Integer.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath installPath = createString("installPath");

    public final StringPath name = createString("name");

    public final StringPath patterns = createString("patterns");

    public final NumberPath<Integer> sslPort = createNumber("sslPort", Integer.class);

    public final DateTimePath<java.util.Date> updateDate = _super.updateDate;

    public final NumberPath<Long> updateUser = _super.updateUser;

    /**
     * The list path only names the collection; element paths for conditions are created when a
     * query calls any() or get() on it.
     */
    public final ListPath<WebAppServer, QWebAppServer> webAppServers = this.<WebAppServer, QWebAppServer>createList("webAppServers", WebAppServer.class, QWebAppServer.class, PathInits.DIRECT2);

    public QWebServer(String variable) {
        this(WebServer.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QWebServer(Path<? extends WebServer> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QWebServer(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QWebServer(PathMetadata metadata, PathInits inits) {
        this(WebServer.class, metadata, inits);
    }

    public QWebServer(Class<? extends WebServer> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // domain and host receive narrowed inits so their own references are built one level
        // shallower, while engine gets only its property path. Each field is null when the inits
        // passed in do not cover it.
        this.domain = inits.isInitialized("domain") ? new QDomain(forProperty("domain"), inits.get("domain")) : null;
        this.engine = inits.isInitialized("engine") ? new QEngine(forProperty("engine")) : null;
        this.host = inits.isInitialized("host") ? new QHost(forProperty("host"), inits.get("host")) : null;
    }

}
