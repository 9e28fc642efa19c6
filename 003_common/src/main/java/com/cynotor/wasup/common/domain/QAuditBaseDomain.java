/*
 * Querydsl paths for the five audit columns shared by every entity that extends AuditBaseDomain.
 * Subclass query types embed an instance as _super with themselves as parent, so these paths
 * resolve under the subclass's alias. There are no associations here, so no PathInits are
 * involved.
 */
package com.cynotor.wasup.common.domain;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import java.util.Date;

/**
 * QAuditBaseDomain is a Querydsl query type for AuditBaseDomain
 */
public class QAuditBaseDomain extends EntityPathBase<AuditBaseDomain> {

    private static final long serialVersionUID = -1170070188L;

    public static final QAuditBaseDomain auditBaseDomain = new QAuditBaseDomain("auditBaseDomain");

    public final DateTimePath<Date> createDate = createDateTime("createDate", Date.class);

    public final NumberPath<Long> createUser = createNumber("createUser", Long.class);

    /**
     * Soft-delete flag; HostsEngines filters on delete_yn='N', and queries on other entities can
     * do the same through this path.
     */
    public final StringPath deleteYn = createString("deleteYn");

    public final DateTimePath<Date> updateDate = createDateTime("updateDate", Date.class);

    public final NumberPath<Long> updateUser = createNumber("updateUser", Long.class);

    public QAuditBaseDomain(String variable) {
        super(AuditBaseDomain.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Used for the _super embedding: it takes the parent path's type and metadata, so the audit
     * paths share the parent's variable.
     */
    public QAuditBaseDomain(Path<? extends AuditBaseDomain> path) {
        super(path.getType(), path.getMetadata());
    }

    public QAuditBaseDomain(PathMetadata metadata) {
        super(AuditBaseDomain.class, metadata);
    }

}
