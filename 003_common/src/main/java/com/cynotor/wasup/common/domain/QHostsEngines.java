/*
 * Maps the HostsEngines entity, which links one host to one engine with an install path, to
 * QueryDSL paths. The audit columns come from QAuditBaseDomain through _super and are re-exposed
 * under their own names, so queries use them as if they were declared here. The final constructor
 * builds the engine and host paths when the inits include them. Engine and host are built
 * differently: engine gets no inits, and host gets the remaining depth.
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

public class QHostsEngines extends EntityPathBase<HostsEngines> {

    private static final long serialVersionUID = 470749826L;

    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QHostsEngines hostsEngines = new QHostsEngines("hostsEngines");

    /**
     * Must stay above the inherited fields: Java runs field initializers in textual order, so
     * moving it lower would make those fields read a null _super.
     */
    public final QAuditBaseDomain _super = new QAuditBaseDomain(this);

    //inherited
    public final DateTimePath<java.util.Date> createDate = _super.createDate;

    //inherited
    public final NumberPath<Long> createUser = _super.createUser;

    //inherited
    public final StringPath deleteYn = _super.deleteYn;

    /**
     * Null when the inits exclude engine.
     */
    public final QEngine engine;

    /**
     * Null when the inits exclude host.
     */
    public final QHost host;

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath installPath = createString("installPath");

    //inherited
    public final DateTimePath<java.util.Date> updateDate = _super.updateDate;

    //inherited
    public final NumberPath<Long> updateUser = _super.updateUser;

    public QHostsEngines(String variable) {
        this(HostsEngines.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QHostsEngines(Path<? extends HostsEngines> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QHostsEngines(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QHostsEngines(PathMetadata metadata, PathInits inits) {
        this(HostsEngines.class, metadata, inits);
    }

    public QHostsEngines(Class<? extends HostsEngines> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // QEngine takes no inits because all of its properties are scalar or list paths, so
        // nothing inside it needs initializing.
        this.engine = inits.isInitialized("engine") ? new QEngine(forProperty("engine")) : null;
        // QHost receives inits.get("host") so its own references are built only to the remaining
        // depth.
        this.host = inits.isInitialized("host") ? new QHost(forProperty("host"), inits.get("host")) : null;
    }

}
