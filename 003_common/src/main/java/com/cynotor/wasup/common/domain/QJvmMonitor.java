/*
 * Maps the JvmMonitor entity to QueryDSL paths for one JVM monitoring record of a web application
 * server. Metrics are average and maximum pairs or totals for classes, cpu, heap and threads, plus
 * gc count and time. A monitorDate date-time path and a string type column stamp each record.
 * Queries usually filter by server and date range and then aggregate the metric paths. The final
 * constructor builds the webAppServer path only when the inits include it.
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

public class QJvmMonitor extends EntityPathBase<JvmMonitor> {

    private static final long serialVersionUID = 360877781L;

    /**
     * Depth applied to root instances; other constructors give it to PathInits.getFor as the root
     * setting.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QJvmMonitor jvmMonitor = new QJvmMonitor("jvmMonitor");

    /**
     * Class and thread averages and maxima are Integer paths while their totals are Long, so
     * comparing an average with a total mixes number types.
     */
    public final NumberPath<Integer> classLoadedAvg = createNumber("classLoadedAvg", Integer.class);

    public final NumberPath<Integer> classLoadedMax = createNumber("classLoadedMax", Integer.class);

    public final NumberPath<Long> classTotal = createNumber("classTotal", Long.class);

    public final NumberPath<Double> cpuAvg = createNumber("cpuAvg", Double.class);

    public final NumberPath<Double> cpuMax = createNumber("cpuMax", Double.class);

    /**
     * Long counters; summing them over many records stays in Long.
     */
    public final NumberPath<Long> gcCount = createNumber("gcCount", Long.class);

    public final NumberPath<Long> gcTime = createNumber("gcTime", Long.class);

    /**
     * Heap figures, including heapTotal, are Double paths, unlike the Long totals for classes and
     * threads.
     */
    public final NumberPath<Double> heapAvg = createNumber("heapAvg", Double.class);

    public final NumberPath<Double> heapMax = createNumber("heapMax", Double.class);

    public final NumberPath<Double> heapTotal = createNumber("heapTotal", Double.class);

    public final NumberPath<Double> heapUsageAvg = createNumber("heapUsageAvg", Double.class);

    public final NumberPath<Double> heapUsageMax = createNumber("heapUsageMax", Double.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    /**
     * Use between, before or after on this path for time-range queries; ordering by it gives
     * chronological order.
     */
    public final DateTimePath<java.util.Date> monitorDate = createDateTime("monitorDate", java.util.Date.class);

    public final NumberPath<Integer> threadLiveAvg = createNumber("threadLiveAvg", Integer.class);

    public final NumberPath<Integer> threadLiveMax = createNumber("threadLiveMax", Integer.class);

    public final NumberPath<Long> threadTotal = createNumber("threadTotal", Long.class);

    public final StringPath type = createString("type");

    /**
     * Null unless the inits include webAppServer; the static jvmMonitor instance uses DIRECT2, so
     * jvmMonitor.webAppServer is available there.
     */
    public final QWebAppServer webAppServer;

    public QJvmMonitor(String variable) {
        this(JvmMonitor.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QJvmMonitor(Path<? extends JvmMonitor> path) {
        // Inits come from the wrapped path's metadata together with INITS.
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QJvmMonitor(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QJvmMonitor(PathMetadata metadata, PathInits inits) {
        this(JvmMonitor.class, metadata, inits);
    }

    /**
     * Final constructor; super stores type, metadata and inits before the reference path is built.
     */
    public QJvmMonitor(Class<? extends JvmMonitor> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // QWebAppServer receives only the remaining depth from inits.get("webAppServer").
        this.webAppServer = inits.isInitialized("webAppServer") ? new QWebAppServer(forProperty("webAppServer"), inits.get("webAppServer")) : null;
    }

}
