/*
 * Querydsl metamodel for the Cluster entity: scalar paths for id, name and description, list paths
 * for its domains and session servers, and the audit paths. The audit paths are read from the
 * embedded _super bound to this same path, so they resolve under the cluster alias. Without
 * single-valued references, the constructors pass no PathInits; the static cluster instance is the
 * default alias.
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

import java.util.Date;

/**
 * QCluster is a Querydsl query type for Cluster
 */
public class QCluster extends EntityPathBase<Cluster> {

    private static final long serialVersionUID = -293711330L;

    public static final QCluster cluster = new QCluster("cluster");

    /**
     * Built on this so createDate, deleteYn and the other audit paths are properties of the
     * cluster path.
     */
    public final QAuditBaseDomain _super = new QAuditBaseDomain(this);

    //inherited
    public final DateTimePath<Date> createDate = _super.createDate;

    //inherited
    public final NumberPath<Long> createUser = _super.createUser;

    //inherited
    public final StringPath deleteYn = _super.deleteYn;

    public final StringPath description = createString("description");

    /**
     * Collection of Domain elements, each typed as QDomain, with DIRECT2 depth for the element's
     * references.
     */
    public final ListPath<Domain, QDomain> domain = this.<Domain, QDomain>createList("domain", Domain.class, QDomain.class, PathInits.DIRECT2);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath name = createString("name");

    /**
     * Same pattern as domain: elements are QSessionServer paths at DIRECT2 depth.
     */
    public final ListPath<SessionServer, QSessionServer> sessionServers = this.<SessionServer, QSessionServer>createList("sessionServers", SessionServer.class, QSessionServer.class, PathInits.DIRECT2);

    //inherited
    public final DateTimePath<Date> updateDate = _super.updateDate;

    //inherited
    public final NumberPath<Long> updateUser = _super.updateUser;

    /**
     * Creates a root path with the given alias; the other two constructors reuse existing path
     * metadata, for example when Cluster is reached as a property of another entity.
     */
    public QCluster(String variable) {
        super(Cluster.class, PathMetadataFactory.forVariable(variable));
    }

    public QCluster(Path<? extends Cluster> path) {
        super(path.getType(), path.getMetadata());
    }

    public QCluster(PathMetadata metadata) {
        super(Cluster.class, metadata);
    }

}
