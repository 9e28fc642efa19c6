package com.cynotor.wasup.common.domain;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QAlert is a Querydsl query type for Alert
 */
public class QAlert extends EntityPathBase<Alert> {

    private static final long serialVersionUID = 1723533488L;

    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QAlert alert = new QAlert("alert");

    public final QHost host;

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath level = createString("level");

    public final StringPath message = createString("message");

    public final DateTimePath<java.util.Date> monitorDate = createDateTime("monitorDate", java.util.Date.class);

    public final NumberPath<Integer> threshold = createNumber("threshold", Integer.class);

    public final StringPath type = createString("type");

    public final NumberPath<Double> value = createNumber("value", Double.class);

    public final QWebAppServer webAppServer;

    public QAlert(String variable) {
        this(Alert.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QAlert(Path<? extends Alert> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QAlert(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QAlert(PathMetadata metadata, PathInits inits) {
        this(Alert.class, metadata, inits);
    }

    public QAlert(Class<? extends Alert> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        this.host = inits.isInitialized("host") ? new QHost(forProperty("host"), inits.get("host")) : null;
        this.webAppServer = inits.isInitialized("webAppServer") ? new QWebAppServer(forProperty("webAppServer"), inits.get("webAppServer")) : null;
    }

}
