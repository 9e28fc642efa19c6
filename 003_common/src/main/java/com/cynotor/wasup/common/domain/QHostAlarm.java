/*
 * Maps the HostAlarm entity to QueryDSL paths: an alarm flag, a warning threshold and a critical
 * threshold for each of cpu, disk and memory, plus a link to the owning host. Every constructor
 * funnels into the last one. That constructor lets EntityPathBase record the inits and then builds
 * the host path only when the inits ask for it. The static hostAlarm instance and new aliases use
 * DIRECT2, so hostAlarm.host is ready to navigate, while a HostAlarm reached deeper inside another
 * path may have host set to null.
 */
package com.cynotor.wasup.common.domain;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

public class QHostAlarm extends EntityPathBase<HostAlarm> {

    private static final long serialVersionUID = -95902547L;

    /**
     * Default initialization depth; the variable constructor passes it, and the other constructors
     * give it to PathInits.getFor as the root setting.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QHostAlarm hostAlarm = new QHostAlarm("hostAlarm");

    public final StringPath cpuAlarmYn = createString("cpuAlarmYn");

    public final NumberPath<Integer> cpuCritical = createNumber("cpuCritical", Integer.class);

    public final NumberPath<Integer> cpuWarning = createNumber("cpuWarning", Integer.class);

    public final StringPath diskAlarmYn = createString("diskAlarmYn");

    public final NumberPath<Integer> diskCritical = createNumber("diskCritical", Integer.class);

    public final NumberPath<Integer> diskWarning = createNumber("diskWarning", Integer.class);

    /**
     * Null when the inits in force exclude host; dereferencing it then throws
     * NullPointerException.
     */
    public final QHost host;

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath memAlarmYn = createString("memAlarmYn");

    public final NumberPath<Integer> memCritical = createNumber("memCritical", Integer.class);

    public final NumberPath<Integer> memWarning = createNumber("memWarning", Integer.class);

    public QHostAlarm(String variable) {
        this(HostAlarm.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QHostAlarm(Path<? extends HostAlarm> path) {
        // Derives the inits from the given path's metadata together with INITS instead of always
        // applying INITS.
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QHostAlarm(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QHostAlarm(PathMetadata metadata, PathInits inits) {
        this(HostAlarm.class, metadata, inits);
    }

    public QHostAlarm(Class<? extends HostAlarm> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // inits.get("host") hands down the remaining depth, so QHost initializes its own
        // references only as far as allowed.
        this.host = inits.isInitialized("host") ? new QHost(forProperty("host"), inits.get("host")) : null;
    }

}
