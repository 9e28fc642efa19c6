/*
 * Exposes the History entity's columns as typed QueryDSL paths for predicates, orderings and
 * projections. Every reference to a related record here, such as engineId or hostId, is a plain
 * Long id path rather than an entity path. Filtering history by engine, host or server therefore
 * compares ids directly and needs no join. With no nested entity paths, the class needs no
 * PathInits, and its constructors only pass type and metadata to EntityPathBase.
 */
package com.cynotor.wasup.common.domain;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QHistory extends EntityPathBase<History> {

    private static final long serialVersionUID = -238869320L;

    /**
     * Default alias; create another QHistory with a different variable when history appears twice
     * in one query.
     */
    public static final QHistory history = new QHistory("history");

    public final NumberPath<Long> accessControlId = createNumber("accessControlId", Long.class);

    public final NumberPath<Long> applicationId = createNumber("applicationId", Long.class);

    public final NumberPath<Long> atlassianServerId = createNumber("atlassianServerId", Long.class);

    public final NumberPath<Long> clusterId = createNumber("clusterId", Long.class);

    /**
     * Integer path, so comparisons take an int; statusCode below is a separate string column and
     * is not derived from this one.
     */
    public final NumberPath<Integer> code = createNumber("code", Integer.class);

    public final StringPath configFile = createString("configFile");

    public final DateTimePath<java.util.Date> createDate = createDateTime("createDate", java.util.Date.class);

    public final NumberPath<Long> datasourceId = createNumber("datasourceId", Long.class);

    /**
     * Plain string path, not a boolean; flag checks must compare against the stored text, and the
     * same holds for readYn.
     */
    public final StringPath deleteYn = createString("deleteYn");

    public final NumberPath<Long> domainId = createNumber("domainId", Long.class);

    public final DateTimePath<java.util.Date> endDate = createDateTime("endDate", java.util.Date.class);

    public final NumberPath<Long> engineId = createNumber("engineId", Long.class);

    public final NumberPath<Long> hostId = createNumber("hostId", Long.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath message = createString("message");

    public final StringPath processUUID = createString("processUUID");

    public final StringPath readYn = createString("readYn");

    public final NumberPath<Long> scouterServerId = createNumber("scouterServerId", Long.class);

    public final NumberPath<Long> sessionServerId = createNumber("sessionServerId", Long.class);

    public final StringPath statusCode = createString("statusCode");

    /**
     * Numeric path, so filtering by user compares a Long id here, not a name.
     */
    public final NumberPath<Long> taskUser = createNumber("taskUser", Long.class);

    public final StringPath title = createString("title");

    public final NumberPath<Long> webAppServerId = createNumber("webAppServerId", Long.class);

    public final NumberPath<Long> webServerId = createNumber("webServerId", Long.class);

    public final NumberPath<Long> wizardId = createNumber("wizardId", Long.class);

    /**
     * Root alias built from the variable name, as the static instance uses.
     */
    public QHistory(String variable) {
        super(History.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Reuses the type and metadata of an existing History path.
     */
    public QHistory(Path<? extends History> path) {
        super(path.getType(), path.getMetadata());
    }

    /**
     * Used when history is reached as a property of another path.
     */
    public QHistory(PathMetadata metadata) {
        super(History.class, metadata);
    }

}
