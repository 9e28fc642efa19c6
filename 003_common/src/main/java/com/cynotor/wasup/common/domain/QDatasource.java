/*
 * Querydsl metamodel for the Datasource entity, with paths for the connection settings (JDBC URL,
 * driver class and file, credentials, JNDI name), the pool sizing numbers, the validation query,
 * the dbType enum and the list of web application servers. The audit paths come from the embedded
 * _super on this same path. The entity has no single-valued references, so the three constructors
 * take no PathInits.
 */
package com.cynotor.wasup.common.domain;

import com.cynotor.wasup.common.domain.enums.DBType;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.EnumPath;
import com.querydsl.core.types.dsl.ListPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

import java.util.Date;

/**
 * QDatasource is a Querydsl query type for Datasource
 */
public class QDatasource extends EntityPathBase<Datasource> {

    private static final long serialVersionUID = 842567073L;

    public static final QDatasource datasource = new QDatasource("datasource");

    /**
     * Bound to this, so the audit paths resolve under the datasource alias.
     */
    public final QAuditBaseDomain _super = new QAuditBaseDomain(this);

    //inherited
    public final DateTimePath<Date> createDate = _super.createDate;

    //inherited
    public final NumberPath<Long> createUser = _super.createUser;

    /**
     * Typed as DBType, so filters compare against enum constants rather than raw strings.
     */
    public final EnumPath<DBType> dbType = createEnum("dbType", DBType.class);

    //inherited
    public final StringPath deleteYn = _super.deleteYn;

    public final StringPath description = createString("description");

    public final StringPath driverClassName = createString("driverClassName");

    public final StringPath driverFilePath = createString("driverFilePath");

    public final NumberPath<Long> id = createNumber("id", Long.class);

    /**
     * The pool sizing paths (initialSize through minIdle) are Integer-typed, so range predicates
     * bind Integer values.
     */
    public final NumberPath<Integer> initialSize = createNumber("initialSize", Integer.class);

    public final StringPath jdbcUrl = createString("jdbcUrl");

    public final StringPath jndiName = createString("jndiName");

    public final NumberPath<Integer> maxIdle = createNumber("maxIdle", Integer.class);

    public final NumberPath<Integer> maxTotal = createNumber("maxTotal", Integer.class);

    public final NumberPath<Integer> maxWait = createNumber("maxWait", Integer.class);

    public final NumberPath<Integer> minIdle = createNumber("minIdle", Integer.class);

    public final StringPath name = createString("name");

    public final StringPath password = createString("password");

    //inherited
    public final DateTimePath<Date> updateDate = _super.updateDate;

    //inherited
    public final NumberPath<Long> updateUser = _super.updateUser;

    public final StringPath username = createString("username");

    public final StringPath validationQuery = createString("validationQuery");

    /**
     * Collection of WebAppServer elements, each typed as QWebAppServer with DIRECT2 depth for the
     * element's references.
     */
    public final ListPath<WebAppServer, QWebAppServer> webAppServers = this.<WebAppServer, QWebAppServer>createList("webAppServers", WebAppServer.class, QWebAppServer.class, PathInits.DIRECT2);

    /**
     * Creates a root path with the given alias; the other two constructors reuse metadata from an
     * existing path, for example when Datasource is reached from another entity.
     */
    public QDatasource(String variable) {
        super(Datasource.class, PathMetadataFactory.forVariable(variable));
    }

    public QDatasource(Path<? extends Datasource> path) {
        super(path.getType(), path.getMetadata());
    }

    public QDatasource(PathMetadata metadata) {
        super(Datasource.class, metadata);
    }

}
