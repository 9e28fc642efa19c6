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

/**
 * QDomain is a Querydsl query type for Domain
 */
public class QDomain extends EntityPathBase<Domain> {

    private static final long serialVersionUID = 1978810352L;

    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QDomain domain = new QDomain("domain");

    public final QAuditBaseDomain _super = new QAuditBaseDomain(this);

    public final QCluster cluster;

    //inherited
    public final DateTimePath<java.util.Date> createDate = _super.createDate;

    //inherited
    public final NumberPath<Long> createUser = _super.createUser;

    //inherited
    public final StringPath deleteYn = _super.deleteYn;

    public final StringPath description = createString("description");

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final ListPath<MembersRolesDomains, QMembersRolesDomains> membersRolesDomains = this.<MembersRolesDomains, QMembersRolesDomains>createList("membersRolesDomains", MembersRolesDomains.class, QMembersRolesDomains.class, PathInits.DIRECT2);

    public final StringPath name = createString("name");

    //inherited
    public final DateTimePath<java.util.Date> updateDate = _super.updateDate;

    //inherited
    public final NumberPath<Long> updateUser = _super.updateUser;

    public final ListPath<WebAppServer, QWebAppServer> webAppServer = this.<WebAppServer, QWebAppServer>createList("webAppServer", WebAppServer.class, QWebAppServer.class, PathInits.DIRECT2);

    public final ListPath<WebServer, QWebServer> webServer = this.<WebServer, QWebServer>createList("webServer", WebServer.class, QWebServer.class, PathInits.DIRECT2);

    public QDomain(String variable) {
        this(Domain.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QDomain(Path<? extends Domain> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QDomain(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QDomain(PathMetadata metadata, PathInits inits) {
        this(Domain.class, metadata, inits);
    }

    public QDomain(Class<? extends Domain> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        this.cluster = inits.isInitialized("cluster") ? new QCluster(forProperty("cluster")) : null;
    }

}
