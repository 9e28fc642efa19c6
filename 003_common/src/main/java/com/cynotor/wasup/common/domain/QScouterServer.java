/*
 * Describes the ScouterServer entity as a Querydsl path, so queries can name its columns and
 * associations with compile-time checks. Plain columns become string, number and date-time paths.
 * The audit columns are borrowed from the QAuditBaseDomain path kept in _super. The
 * atlassianServers, configFiles, hostAgents and javaAgents collections become list paths. The
 * single-valued engine and host references become nested query types, and whether they are built
 * depends on a PathInits depth rule passed down through the constructor chain.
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

public class QScouterServer extends EntityPathBase<ScouterServer> {

    private static final long serialVersionUID = 730015858L;

    /**
     * "*.*" depth: single-valued references are built for two levels below a root variable, and
     * deeper ones stay null. This keeps the mutual references between this type and QWebAppServer
     * from recursing without end.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    /**
     * Shared root instance whose variable name is used as the query alias. A query that joins this
     * entity twice needs a second instance built with another name.
     */
    public static final QScouterServer scouterServer = new QScouterServer("scouterServer");

    /**
     * Keep this above the audit fields: field initializers run in textual order, so createDate and
     * the rest would read a null _super if it moved below them.
     */
    public final QAuditBaseDomain _super = new QAuditBaseDomain(this);

    public final ListPath<AtlassianServer, QAtlassianServer> atlassianServers = this.<AtlassianServer, QAtlassianServer>createList("atlassianServers", AtlassianServer.class, QAtlassianServer.class, PathInits.DIRECT2);

    public final ListPath<ConfigFile, QConfigFile> configFiles = this.<ConfigFile, QConfigFile>createList("configFiles", ConfigFile.class, QConfigFile.class, PathInits.DIRECT2);

    public final DateTimePath<java.util.Date> createDate = _super.createDate;

    public final NumberPath<Long> createUser = _super.createUser;

    public final StringPath deleteYn = _super.deleteYn;

    public final StringPath description = createString("description");

    public final QEngine engine;

    public final QHost host;

    public final ListPath<Host, QHost> hostAgents = this.<Host, QHost>createList("hostAgents", Host.class, QHost.class, PathInits.DIRECT2);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath ipAddress = createString("ipAddress");

    public final ListPath<WebAppServer, QWebAppServer> javaAgents = this.<WebAppServer, QWebAppServer>createList("javaAgents", WebAppServer.class, QWebAppServer.class, PathInits.DIRECT2);

    public final StringPath name = createString("name");

    public final StringPath paperEmbeddedYn = createString("paperEmbeddedYn");

    public final StringPath paperUrl = createString("paperUrl");

    public final NumberPath<Integer> tcpPort = createNumber("tcpPort", Integer.class);

    public final NumberPath<Integer> udpPort = createNumber("udpPort", Integer.class);

    public final DateTimePath<java.util.Date> updateDate = _super.updateDate;

    public final NumberPath<Long> updateUser = _super.updateUser;

    public QScouterServer(String variable) {
        this(ScouterServer.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QScouterServer(Path<? extends ScouterServer> path) {
        // PathInits.getFor gives a root path the full INITS and a nested path a shallower set, so
        // the eager depth shrinks as paths nest inside one another.
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QScouterServer(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QScouterServer(PathMetadata metadata, PathInits inits) {
        this(ScouterServer.class, metadata, inits);
    }

    public QScouterServer(Class<? extends ScouterServer> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // Both references are set from the inits: QEngine receives only its property path, while
        // QHost also gets inits.get("host") so its own references are built one level shallower.
        // When the inits do not cover a property the field is null, and dereferencing it throws
        // NullPointerException.
        this.engine = inits.isInitialized("engine") ? new QEngine(forProperty("engine")) : null;
        this.host = inits.isInitialized("host") ? new QHost(forProperty("host"), inits.get("host")) : null;
    }

}
