/*
 * Maps the HostMonitor entity to QueryDSL paths for one monitoring record of a host. Each metric
 * is recorded as an average and maximum pair. A date-time path stamps the record, and a string
 * type column and a host link complete it. Queries usually filter by host and a monitorDate range
 * and then read or aggregate the metric paths. The host path is built in the final constructor and
 * stays null unless the inits include host.
 */
package com.cynotor.wasup.common.domain;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

public class QHostMonitor extends EntityPathBase<HostMonitor> {

    private static final long serialVersionUID = 189710518L;

    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QHostMonitor hostMonitor = new QHostMonitor("hostMonitor");

    /**
     * Cpu and usage values are Double paths, while disk, memory and network values are Long, so
     * arithmetic that mixes them in a query has to account for the differing number types.
     */
    public final NumberPath<Double> cpuAvg = createNumber("cpuAvg", Double.class);

    public final NumberPath<Double> cpuMax = createNumber("cpuMax", Double.class);

    public final NumberPath<Long> diskReadAvg = createNumber("diskReadAvg", Long.class);

    public final NumberPath<Long> diskReadMax = createNumber("diskReadMax", Long.class);

    public final NumberPath<Double> diskUsage = createNumber("diskUsage", Double.class);

    public final NumberPath<Long> diskWriteAvg = createNumber("diskWriteAvg", Long.class);

    public final NumberPath<Long> diskWriteMax = createNumber("diskWriteMax", Long.class);

    /**
     * Set when the inits include host; the static hostMonitor instance uses DIRECT2, so
     * hostMonitor.host is available there.
     */
    public final QHost host;

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final NumberPath<Long> memAvg = createNumber("memAvg", Long.class);

    public final NumberPath<Long> memMax = createNumber("memMax", Long.class);

    public final NumberPath<Long> memTotal = createNumber("memTotal", Long.class);

    public final NumberPath<Double> memUsageAvg = createNumber("memUsageAvg", Double.class);

    public final NumberPath<Double> memUsageMax = createNumber("memUsageMax", Double.class);

    /**
     * DateTimePath, so time-range filters use between, before or after, and ordering by it gives
     * chronological order.
     */
    public final DateTimePath<java.util.Date> monitorDate = createDateTime("monitorDate", java.util.Date.class);

    public final NumberPath<Long> netRxAvg = createNumber("netRxAvg", Long.class);

    public final NumberPath<Long> netRxMax = createNumber("netRxMax", Long.class);

    public final NumberPath<Long> netTxAvg = createNumber("netTxAvg", Long.class);

    public final NumberPath<Long> netTxMax = createNumber("netTxMax", Long.class);

    /**
     * Plain string path; filtering records by type compares text.
     */
    public final StringPath type = createString("type");

    public QHostMonitor(String variable) {
        // Root alias with INITS, used by the static instance.
        this(HostMonitor.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QHostMonitor(Path<? extends HostMonitor> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QHostMonitor(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QHostMonitor(PathMetadata metadata, PathInits inits) {
        this(HostMonitor.class, metadata, inits);
    }

    /**
     * Every other constructor ends here; super records the inits before the host path is derived
     * from them.
     */
    public QHostMonitor(Class<? extends HostMonitor> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // Passes the remaining depth to QHost, and leaves host null when not requested.
        this.host = inits.isInitialized("host") ? new QHost(forProperty("host"), inits.get("host")) : null;
    }

}
