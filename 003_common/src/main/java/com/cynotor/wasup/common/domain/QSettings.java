/*
 * Exposes the Settings entity's columns as typed Querydsl paths: labels, categories, value bounds,
 * placeholder, tooltip, type and value. The audit columns are taken from the QAuditBaseDomain path
 * in _super. No field refers to another entity, so the constructors pass metadata straight to
 * EntityPathBase without any PathInits.
 */
package com.cynotor.wasup.common.domain;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QSettings is a Querydsl query type for Settings
 */
public class QSettings extends EntityPathBase<Settings> {

    private static final long serialVersionUID = -345538433L;

    public static final QSettings settings = new QSettings("settings");

    /**
     * Field initializers run top to bottom, so this must stay ahead of the five audit fields that
     * read their paths from it.
     */
    public final QAuditBaseDomain _super = new QAuditBaseDomain(this);

    public final DateTimePath<java.util.Date> createDate = _super.createDate;

    public final NumberPath<Long> createUser = _super.createUser;

    public final StringPath deleteYn = _super.deleteYn;

    public final StringPath enumValues = createString("enumValues");

    public final NumberPath<Long> groupIdx = createNumber("groupIdx", Long.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath mainCategory = createString("mainCategory");

    public final StringPath mainLabel = createString("mainLabel");

    /**
     * maxValue and minValue are Long paths, so range checks on them in a query compare numerically
     * rather than as text.
     */
    public final NumberPath<Long> maxValue = createNumber("maxValue", Long.class);

    public final NumberPath<Long> minValue = createNumber("minValue", Long.class);

    public final StringPath placeholder = createString("placeholder");

    public final StringPath property = createString("property");

    public final StringPath requiredYn = createString("requiredYn");

    public final StringPath subCategory = createString("subCategory");

    public final StringPath subLabel = createString("subLabel");

    public final StringPath tooltip = createString("tooltip");

    public final StringPath type = createString("type");

    public final DateTimePath<java.util.Date> updateDate = _super.updateDate;

    public final NumberPath<Long> updateUser = _super.updateUser;

    public final StringPath value = createString("value");

    /**
     * No depth rule is needed here, because there are no nested entity paths to build or leave
     * null.
     */
    public QSettings(String variable) {
        super(Settings.class, PathMetadataFactory.forVariable(variable));
    }

    public QSettings(Path<? extends Settings> path) {
        super(path.getType(), path.getMetadata());
    }

    public QSettings(PathMetadata metadata) {
        super(Settings.class, metadata);
    }

}
