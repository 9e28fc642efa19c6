/*
 * Describes the SessionServer entity as a Querydsl path, exposing its ports, install settings and
 * description as typed paths for building queries. Audit columns come from the QAuditBaseDomain
 * path in _super, and configFiles is a list path. The cluster, engine and host references become
 * nested query types. They are built in the last constructor only as far as the PathInits depth
 * rule allows; every other constructor funnels into it.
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

public class QSessionServer extends EntityPathBase<SessionServer> {

    private static final long serialVersionUID = -2111280483L;

    /**
     * Two levels of single-valued references are created eagerly from a root variable; anything
     * deeper is left null.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    /**
     * Default root instance; its variable name becomes the alias in the generated JPQL, so
     * self-joins need a separately named instance.
     */
    public static final QSessionServer sessionServer = new QSessionServer("sessionServer");

    /**
     * Must precede createDate, createUser, deleteYn, updateDate and updateUser, which copy paths
     * out of it during field initialization.
     */
    public final QAuditBaseDomain _super = new QAuditBaseDomain(this);

    public final QCluster cluster;

    public final ListPath<ConfigFile, QConfigFile> configFiles = this.<ConfigFile, QConfigFile>createList("configFiles", ConfigFile.class, QConfigFile.class, PathInits.DIRECT2);

    public final DateTimePath<java.util.Date> createDate = _super.createDate;

    public final NumberPath<Long> createUser = _super.createUser;

    public final StringPath deleteYn = _super.deleteYn;

    public final StringPath description = createString("description");

    public final QEngine engine;

    public final QHost host;

    public final NumberPath<Integer> hotrodPort = createNumber("hotrodPort", Integer.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath installPath = createString("installPath");

    public final StringPath javaHome = createString("javaHome");

    public final NumberPath<Integer> jgroupsPort = createNumber("jgroupsPort", Integer.class);

    public final StringPath jvmOptions = createString("jvmOptions");

    public final StringPath name = createString("name");

    public final NumberPath<Integer> rmiPort = createNumber("rmiPort", Integer.class);

    public final DateTimePath<java.util.Date> updateDate = _super.updateDate;

    public final NumberPath<Long> updateUser = _super.updateUser;

    public QSessionServer(String variable) {
        this(SessionServer.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QSessionServer(Path<? extends SessionServer> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QSessionServer(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QSessionServer(PathMetadata metadata, PathInits inits) {
        this(SessionServer.class, metadata, inits);
    }

    public QSessionServer(Class<? extends SessionServer> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // From the static root with DIRECT2, all three references are built. cluster and engine
        // receive only their property paths, and host receives the narrowed inits.get("host").
        // From a path nested two levels down, these fields are null.
        this.cluster = inits.isInitialized("cluster") ? new QCluster(forProperty("cluster")) : null;
        this.engine = inits.isInitialized("engine") ? new QEngine(forProperty("engine")) : null;
        this.host = inits.isInitialized("host") ? new QHost(forProperty("host"), inits.get("host")) : null;
    }

}
