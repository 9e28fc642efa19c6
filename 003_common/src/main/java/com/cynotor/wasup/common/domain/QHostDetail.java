/*
 * Maps the HostDetail entity to QueryDSL paths for hardware and network facts about a host. Counts
 * and sizes are Integer or Long number paths, and names and addresses are string paths, so
 * predicates compare with the matching Java types. The host link is an entity path built in the
 * final constructor, which all other constructors reach. It exists only when the inits in force
 * include host.
 */
package com.cynotor.wasup.common.domain;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

public class QHostDetail extends EntityPathBase<HostDetail> {

    private static final long serialVersionUID = 1401960821L;

    /**
     * Depth used for root instances and given to PathInits.getFor as the root setting for the
     * other constructors.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QHostDetail hostDetail = new QHostDetail("hostDetail");

    public final StringPath architecture = createString("architecture");

    public final NumberPath<Integer> cores = createNumber("cores", Integer.class);

    public final NumberPath<Integer> cpu = createNumber("cpu", Integer.class);

    public final NumberPath<Long> disk = createNumber("disk", Long.class);

    public final StringPath dns = createString("dns");

    public final StringPath gateway = createString("gateway");

    /**
     * Null if the inits exclude host; code that navigates hostDetail.host from a nested path must
     * check or widen the inits first.
     */
    public final QHost host;

    public final StringPath hostname = createString("hostname");

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath ipAddress = createString("ipAddress");

    public final StringPath kernel = createString("kernel");

    public final NumberPath<Long> memory = createNumber("memory", Long.class);

    public final StringPath os = createString("os");

    public final NumberPath<Long> swap = createNumber("swap", Long.class);

    public final StringPath vendor = createString("vendor");

    public QHostDetail(String variable) {
        this(HostDetail.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QHostDetail(Path<? extends HostDetail> path) {
        // Computes the inits from the wrapped path's metadata and INITS, so the depth follows
        // where the path sits.
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    /**
     * Entry point for nested use; picks inits the same way as the path constructor.
     */
    public QHostDetail(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    /**
     * Fixes the entity type to HostDetail and defers to the full constructor.
     */
    public QHostDetail(PathMetadata metadata, PathInits inits) {
        this(HostDetail.class, metadata, inits);
    }

    public QHostDetail(Class<? extends HostDetail> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // Only the remaining depth from inits.get("host") goes to QHost, which keeps
        // initialization from recursing without bound.
        this.host = inits.isInitialized("host") ? new QHost(forProperty("host"), inits.get("host")) : null;
    }

}
