/*
 * Maps the Wizard entity to Querydsl paths: a domain id, a process UUID, a restart flag, three
 * lists of Long ids, and two maps keyed by Long whose values are lists of Long. Audit columns come
 * from the QAuditBaseDomain path in _super. No field is a nested entity type, so the constructors
 * pass metadata straight to EntityPathBase with no PathInits.
 */
package com.cynotor.wasup.common.domain;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.ListPath;
import com.querydsl.core.types.dsl.MapPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;

import java.util.List;

public class QWizard extends EntityPathBase<Wizard> {

    private static final long serialVersionUID = -825003833L;

    public static final QWizard wizard = new QWizard("wizard");

    /**
     * Must stay ahead of the five audit fields, which read their paths from it during field
     * initialization.
     */
    public final QAuditBaseDomain _super = new QAuditBaseDomain(this);

    /**
     * Java has no class literal for List<Long>, so the raw List.class is cast to Class to fit the
     * generic signature. Map values are therefore exposed only as SimplePath, which supports
     * equality checks and not list operations.
     */
    public final MapPath<Long, List<Long>, SimplePath<List<Long>>> applications = this.<Long, List<Long>, SimplePath<List<Long>>>createMap("applications", Long.class, (Class) List.class, SimplePath.class);

    public final DateTimePath<java.util.Date> createDate = _super.createDate;

    public final NumberPath<Long> createUser = _super.createUser;

    public final MapPath<Long, List<Long>, SimplePath<List<Long>>> datasources = this.<Long, List<Long>, SimplePath<List<Long>>>createMap("datasources", Long.class, (Class) List.class, SimplePath.class);

    public final StringPath deleteYn = _super.deleteYn;

    public final NumberPath<Long> domainId = createNumber("domainId", Long.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath processUUID = createString("processUUID");

    public final StringPath restartYn = createString("restartYn");

    /**
     * Elements are plain Long values rather than entities, so each element path is a NumberPath
     * and no init depth applies even though DIRECT2 is passed.
     */
    public final ListPath<Long, NumberPath<Long>> ss = this.<Long, NumberPath<Long>>createList("ss", Long.class, NumberPath.class, PathInits.DIRECT2);

    public final DateTimePath<java.util.Date> updateDate = _super.updateDate;

    public final NumberPath<Long> updateUser = _super.updateUser;

    public final ListPath<Long, NumberPath<Long>> was = this.<Long, NumberPath<Long>>createList("was", Long.class, NumberPath.class, PathInits.DIRECT2);

    public final ListPath<Long, NumberPath<Long>> ws = this.<Long, NumberPath<Long>>createList("ws", Long.class, NumberPath.class, PathInits.DIRECT2);

    /**
     * With no nested entity paths, this passes the variable metadata directly to EntityPathBase.
     */
    public QWizard(String variable) {
        super(Wizard.class, PathMetadataFactory.forVariable(variable));
    }

    public QWizard(Path<? extends Wizard> path) {
        super(path.getType(), path.getMetadata());
    }

    public QWizard(PathMetadata metadata) {
        super(Wizard.class, metadata);
    }

}
