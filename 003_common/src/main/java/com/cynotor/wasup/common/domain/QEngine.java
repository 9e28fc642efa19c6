/*
 * Describes the Engine entity's properties as QueryDSL paths, so queries name them with checked
 * types instead of property-name strings. A query starts from the static engine instance or a new
 * alias. It reads scalar properties through the string, number, enum and date-time paths. It
 * reaches the related server collections and host links through list paths whose elements are
 * typed as their own Q-classes. The class holds no state beyond these final path objects.
 */
package com.cynotor.wasup.common.domain;

import com.cynotor.wasup.common.domain.enums.EngineCategory;
import com.cynotor.wasup.common.domain.enums.EngineType;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.EnumPath;
import com.querydsl.core.types.dsl.ListPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

public class QEngine extends EntityPathBase<Engine> {

    /**
     * Kept fixed because EntityPathBase is serializable; changing it breaks deserialization of
     * path objects serialized with the old value.
     */
    private static final long serialVersionUID = -1336269410L;

    /**
     * Shared default alias named engine; a query that uses the entity twice, such as a self-join,
     * needs a second instance with another variable, or both sides resolve to the same alias.
     */
    public static final QEngine engine = new QEngine("engine");

    /**
     * Element paths reached through any() or get() are QAtlassianServer instances created with
     * PathInits.DIRECT2, so their direct references can be navigated without extra setup.
     */
    public final ListPath<AtlassianServer, QAtlassianServer> atlassianServers = this.<AtlassianServer, QAtlassianServer>createList("atlassianServers", AtlassianServer.class, QAtlassianServer.class, PathInits.DIRECT2);

    public final EnumPath<EngineCategory> category = createEnum("category", EngineCategory.class);

    public final StringPath filePath = createString("filePath");

    public final ListPath<HostsEngines, QHostsEngines> hostsEngines = this.<HostsEngines, QHostsEngines>createList("hostsEngines", HostsEngines.class, QHostsEngines.class, PathInits.DIRECT2);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath name = createString("name");

    public final NumberPath<Long> refId = createNumber("refId", Long.class);

    public final DateTimePath<java.util.Date> releaseDate = createDateTime("releaseDate", java.util.Date.class);

    public final ListPath<ScouterServer, QScouterServer> scouterServers = this.<ScouterServer, QScouterServer>createList("scouterServers", ScouterServer.class, QScouterServer.class, PathInits.DIRECT2);

    public final ListPath<SessionServer, QSessionServer> sessionServers = this.<SessionServer, QSessionServer>createList("sessionServers", SessionServer.class, QSessionServer.class, PathInits.DIRECT2);

    public final EnumPath<EngineType> type = createEnum("type", EngineType.class);

    public final DateTimePath<java.util.Date> uploadDate = createDateTime("uploadDate", java.util.Date.class);

    public final StringPath version = createString("version");

    public final ListPath<WebAppServer, QWebAppServer> webAppServers = this.<WebAppServer, QWebAppServer>createList("webAppServers", WebAppServer.class, QWebAppServer.class, PathInits.DIRECT2);

    public final ListPath<WebServer, QWebServer> webServers = this.<WebServer, QWebServer>createList("webServers", WebServer.class, QWebServer.class, PathInits.DIRECT2);

    /**
     * Creates a root path whose alias is the given variable; used by the static instance and for
     * extra aliases.
     */
    public QEngine(String variable) {
        super(Engine.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Wraps an existing Engine path, keeping its concrete type and metadata, so a path obtained
     * elsewhere gains these typed properties.
     */
    public QEngine(Path<? extends Engine> path) {
        super(path.getType(), path.getMetadata());
    }

    /**
     * Used when an engine is reached as a property of another entity, as QHostsEngines does; no
     * inits are needed because every property here is scalar or a list.
     */
    public QEngine(PathMetadata metadata) {
        super(Engine.class, metadata);
    }

}
