/*
 * Maps the WebAppServerAlarm entity, with heap warning and critical thresholds and an on/off flag,
 * to Querydsl paths. It also holds a path back to its owning web application server. That back
 * reference is built only as deep as the PathInits depth rule allows, which stops the loop with
 * QWebAppServer.alarm. There is no audit base path here.
 */
package com.cynotor.wasup.common.domain;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

public class QWebAppServerAlarm extends EntityPathBase<WebAppServerAlarm> {

    private static final long serialVersionUID = -134134907L;

    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QWebAppServerAlarm webAppServerAlarm = new QWebAppServerAlarm("webAppServerAlarm");

    public final StringPath heapAlarmYn = createString("heapAlarmYn");

    /**
     * Integer paths, so threshold comparisons in queries are numeric.
     */
    public final NumberPath<Integer> heapCritical = createNumber("heapCritical", Integer.class);

    public final NumberPath<Integer> heapWarning = createNumber("heapWarning", Integer.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final QWebAppServer webAppServer;

    public QWebAppServerAlarm(String variable) {
        this(WebAppServerAlarm.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QWebAppServerAlarm(Path<? extends WebAppServerAlarm> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QWebAppServerAlarm(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QWebAppServerAlarm(PathMetadata metadata, PathInits inits) {
        this(WebAppServerAlarm.class, metadata, inits);
    }

    public QWebAppServerAlarm(Class<? extends WebAppServerAlarm> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // Starting from the static root, with "*.*", webAppServer is built with one-level inits,
        // so its alarm, host and other references exist. Their own references are null. Reached
        // through QWebAppServer.alarm, this field gets empty inits and its references are all
        // null.
        this.webAppServer = inits.isInitialized("webAppServer") ? new QWebAppServer(forProperty("webAppServer"), inits.get("webAppServer")) : null;
    }

}
