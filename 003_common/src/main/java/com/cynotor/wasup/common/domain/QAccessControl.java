/*
 * Querydsl metamodel for the AccessControl entity, giving typed paths for building queries over
 * its columns and its webServers collection. The static accessControl instance serves as the
 * default alias. The audit paths are not created here but taken from the embedded _super, which is
 * built on this same path, so createDate and the other audit fields resolve as properties of this
 * entity. With no single-valued associations, the constructors need no PathInits.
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
 * QAccessControl is a Querydsl query type for AccessControl
 */
public class QAccessControl extends EntityPathBase<AccessControl> {

    private static final long serialVersionUID = -1156856707L;

    public static final QAccessControl accessControl = new QAccessControl("accessControl");

    /**
     * Passing this makes the audit paths children of this entity's path rather than of a separate
     * alias.
     */
    public final QAuditBaseDomain _super = new QAuditBaseDomain(this);

    public final StringPath allow = createString("allow");

    //inherited
    public final DateTimePath<Date> createDate = _super.createDate;

    //inherited
    public final NumberPath<Long> createUser = _super.createUser;

    //inherited
    public final StringPath deleteYn = _super.deleteYn;

    public final StringPath deny = createString("deny");

    public final StringPath description = createString("description");

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath name = createString("name");

    public final StringPath position = createString("position");

    public final StringPath type = createString("type");

    //inherited
    public final DateTimePath<Date> updateDate = _super.updateDate;

    //inherited
    public final NumberPath<Long> updateUser = _super.updateUser;

    /**
     * Each element of the collection is typed as a QWebServer; DIRECT2 sets how deeply the
     * element's own references are initialised.
     */
    public final ListPath<WebServer, QWebServer> webServers = this.<WebServer, QWebServer>createList("webServers", WebServer.class, QWebServer.class, PathInits.DIRECT2);

    /**
     * Three entry points: a new alias by variable name, a copy of an existing path's type and
     * metadata, or metadata such as a property of a parent path.
     */
    public QAccessControl(String variable) {
        super(AccessControl.class, PathMetadataFactory.forVariable(variable));
    }

    public QAccessControl(Path<? extends AccessControl> path) {
        super(path.getType(), path.getMetadata());
    }

    public QAccessControl(PathMetadata metadata) {
        super(AccessControl.class, metadata);
    }

}
