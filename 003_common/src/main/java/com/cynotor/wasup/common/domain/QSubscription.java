/*
 * Maps the Subscription entity to Querydsl paths for its key, type, core count and register and
 * expire dates. It has no _super, so no audit or deleteYn columns are available to queries. With
 * no entity references, each constructor hands metadata straight to EntityPathBase.
 */
package com.cynotor.wasup.common.domain;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QSubscription extends EntityPathBase<Subscription> {

    private static final long serialVersionUID = -414609543L;

    public static final QSubscription subscription = new QSubscription("subscription");

    public final NumberPath<Integer> cores = createNumber("cores", Integer.class);

    /**
     * Date-time path, so it supports before, after and between comparisons against java.util.Date
     * values in queries.
     */
    public final DateTimePath<java.util.Date> expireDate = createDateTime("expireDate", java.util.Date.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final DateTimePath<java.util.Date> registerDate = createDateTime("registerDate", java.util.Date.class);

    public final StringPath subscriptionKey = createString("subscriptionKey");

    public final StringPath type = createString("type");

    /**
     * The variable name becomes the query alias used for this entity.
     */
    public QSubscription(String variable) {
        super(Subscription.class, PathMetadataFactory.forVariable(variable));
    }

    public QSubscription(Path<? extends Subscription> path) {
        super(path.getType(), path.getMetadata());
    }

    public QSubscription(PathMetadata metadata) {
        super(Subscription.class, metadata);
    }

}
