/*
 * Querydsl metamodel for ConfigFile: scalar paths for name, filePath, contents and version, plus
 * six reference paths to the entities a file can belong to (atlassianServer, host, scouterServer,
 * sessionServer, webAppServer, webServer). All public constructors route to the three-argument
 * one, which creates each reference path only when the PathInits mark it as initialised.
 * Uninitialised references stay null, so predicates may only dereference paths that the init depth
 * covers.
 */
package com.cynotor.wasup.common.domain;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

import java.util.Date;

/**
 * QConfigFile is a Querydsl query type for ConfigFile
 */
public class QConfigFile extends EntityPathBase<ConfigFile> {

    private static final long serialVersionUID = -514942662L;

    /**
     * DIRECT2 means that configFile.webServer is created, along with one level of references below
     * it; paths three levels down stay null.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QConfigFile configFile = new QConfigFile("configFile");

    public final QAuditBaseDomain _super = new QAuditBaseDomain(this);

    public final QAtlassianServer atlassianServer;

    public final StringPath contents = createString("contents");

    //inherited
    public final DateTimePath<Date> createDate = _super.createDate;

    //inherited
    public final NumberPath<Long> createUser = _super.createUser;

    //inherited
    public final StringPath deleteYn = _super.deleteYn;

    public final StringPath filePath = createString("filePath");

    public final QHost host;

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath name = createString("name");

    public final QScouterServer scouterServer;

    public final QSessionServer sessionServer;

    //inherited
    public final DateTimePath<Date> updateDate = _super.updateDate;

    //inherited
    public final NumberPath<Long> updateUser = _super.updateUser;

    /**
     * Long-typed, so comparisons such as greater-than or maximum bind Long values.
     */
    public final NumberPath<Long> version = createNumber("version", Long.class);

    public final QWebAppServer webAppServer;

    public final QWebServer webServer;

    /**
     * Uses the default INITS unchanged, since a root alias has no parent metadata to adapt to.
     */
    public QConfigFile(String variable) {
        this(ConfigFile.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    /**
     * The init depth is derived from the given path's metadata, so a ConfigFile reached as a
     * property gets the depth that applies at that point.
     */
    public QConfigFile(Path<? extends ConfigFile> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QConfigFile(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QConfigFile(PathMetadata metadata, PathInits inits) {
        this(ConfigFile.class, metadata, inits);
    }

    /**
     * Each of the six references is built only if inits marks its property as initialised, and
     * each receives inits.get(property) so its own references follow the remaining depth. For
     * example, under DIRECT2 configFile.atlassianServer gets direct inits, which in turn build its
     * engine, host and scouterServer paths.
     */
    public QConfigFile(Class<? extends ConfigFile> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        this.atlassianServer = inits.isInitialized("atlassianServer") ? new QAtlassianServer(forProperty("atlassianServer"), inits.get("atlassianServer")) : null;
        this.host = inits.isInitialized("host") ? new QHost(forProperty("host"), inits.get("host")) : null;
        this.scouterServer = inits.isInitialized("scouterServer") ? new QScouterServer(forProperty("scouterServer"), inits.get("scouterServer")) : null;
        this.sessionServer = inits.isInitialized("sessionServer") ? new QSessionServer(forProperty("sessionServer"), inits.get("sessionServer")) : null;
        this.webAppServer = inits.isInitialized("webAppServer") ? new QWebAppServer(forProperty("webAppServer"), inits.get("webAppServer")) : null;
        this.webServer = inits.isInitialized("webServer") ? new QWebServer(forProperty("webServer"), inits.get("webServer")) : null;
    }

}
