/*
 * Querydsl metamodel for AtlassianServer, with scalar paths for its settings and three reference
 * paths: engine, host and scouterServer. Every public constructor funnels into the three-argument
 * one, which builds the reference paths only as far as the given PathInits allow. References that
 * are not initialised stay null, so a deep path such as atlassianServer.host.name works only when
 * host was initialised.
 */
package com.cynotor.wasup.common.domain;

import com.cynotor.wasup.common.domain.enums.EngineType;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.EnumPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

import java.util.Date;

/**
 * QAtlassianServer is a Querydsl query type for AtlassianServer
 */
public class QAtlassianServer extends EntityPathBase<AtlassianServer> {

    private static final long serialVersionUID = -2054285035L;

    /**
     * DIRECT2 initialises direct references and their references, two levels deep; anything deeper
     * stays null unless a caller passes broader inits.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QAtlassianServer atlassianServer = new QAtlassianServer("atlassianServer");

    public final QAuditBaseDomain _super = new QAuditBaseDomain(this);

    public final StringPath applicationHome = createString("applicationHome");

    //inherited
    public final DateTimePath<Date> createDate = _super.createDate;

    //inherited
    public final NumberPath<Long> createUser = _super.createUser;

    //inherited
    public final StringPath deleteYn = _super.deleteYn;

    public final StringPath description = createString("description");

    /**
     * Null when the inits leave "engine" uninitialised; set only in the full constructor.
     */
    public final QEngine engine;

    public final NumberPath<Integer> heapMax = createNumber("heapMax", Integer.class);

    public final NumberPath<Integer> heapMin = createNumber("heapMin", Integer.class);

    public final QHost host;

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath installPath = createString("installPath");

    public final StringPath javaHome = createString("javaHome");

    public final StringPath name = createString("name");

    public final StringPath runUser = createString("runUser");

    public final QScouterServer scouterServer;

    public final StringPath serverUrl = createString("serverUrl");

    /**
     * Typed as EngineType, so predicates compare against enum constants rather than strings.
     */
    public final EnumPath<EngineType> type = createEnum("type", EngineType.class);

    //inherited
    public final DateTimePath<Date> updateDate = _super.updateDate;

    //inherited
    public final NumberPath<Long> updateUser = _super.updateUser;

    public QAtlassianServer(String variable) {
        this(AtlassianServer.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QAtlassianServer(Path<? extends AtlassianServer> path) {
        // PathInits.getFor adapts the defaults to the given path's metadata, so a path reached
        // from a parent gets the init depth that applies at that position.
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QAtlassianServer(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QAtlassianServer(PathMetadata metadata, PathInits inits) {
        this(AtlassianServer.class, metadata, inits);
    }

    /**
     * Each reference path is created only if inits marks its property as initialised. Host and
     * scouterServer receive the nested inits, so their own references follow the remaining depth:
     * with DIRECT2, atlassianServer.host is built and host's references one level below it too.
     * Engine is built from its property path alone, without nested inits.
     */
    public QAtlassianServer(Class<? extends AtlassianServer> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        this.engine = inits.isInitialized("engine") ? new QEngine(forProperty("engine")) : null;
        this.host = inits.isInitialized("host") ? new QHost(forProperty("host"), inits.get("host")) : null;
        this.scouterServer = inits.isInitialized("scouterServer") ? new QScouterServer(forProperty("scouterServer"), inits.get("scouterServer")) : null;
    }

}
