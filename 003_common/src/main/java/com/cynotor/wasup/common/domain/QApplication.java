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
 * QApplication is a Querydsl query type for Application
 */
public class QApplication extends EntityPathBase<Application> {

    private static final long serialVersionUID = -402279004L;

    public static final QApplication application = new QApplication("application");

    public final QAuditBaseDomain _super = new QAuditBaseDomain(this);

    public final StringPath context = createString("context");

    //inherited
    public final DateTimePath<java.util.Date> createDate = _super.createDate;

    //inherited
    public final NumberPath<Long> createUser = _super.createUser;

    //inherited
    public final StringPath deleteYn = _super.deleteYn;

    public final StringPath description = createString("description");

    public final StringPath docBase = createString("docBase");

    public final StringPath filePath = createString("filePath");

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final StringPath name = createString("name");

    //inherited
    public final DateTimePath<java.util.Date> updateDate = _super.updateDate;

    //inherited
    public final NumberPath<Long> updateUser = _super.updateUser;

    public final StringPath version = createString("version");

    public final ListPath<WebAppServer, QWebAppServer> webAppServers = this.<WebAppServer, QWebAppServer>createList("webAppServers", WebAppServer.class, QWebAppServer.class, PathInits.DIRECT2);

    public QApplication(String variable) {
        super(Application.class, PathMetadataFactory.forVariable(variable));
    }

    public QApplication(Path<? extends Application> path) {
        super(path.getType(), path.getMetadata());
    }

    public QApplication(PathMetadata metadata) {
        super(Application.class, metadata);
    }

}
