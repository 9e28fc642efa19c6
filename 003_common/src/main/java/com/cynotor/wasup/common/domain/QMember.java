package com.cynotor.wasup.common.domain;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.ListPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QMember is a Querydsl query type for Member
 */
public class QMember extends EntityPathBase<Member> {

    private static final long serialVersionUID = -2067728954L;

    public static final QMember member = new QMember("member");

    public final StringPath blockYn = createString("blockYn");

    public final StringPath displayName = createString("displayName");

    public final NumberPath<Long> failLimitCount = createNumber("failLimitCount", Long.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final ListPath<MembersRolesDomains, QMembersRolesDomains> membersRolesDomains = this.<MembersRolesDomains, QMembersRolesDomains>createList("membersRolesDomains", MembersRolesDomains.class, QMembersRolesDomains.class, PathInits.DIRECT2);

    public final StringPath password = createString("password");

    public final StringPath userId = createString("userId");

    public QMember(String variable) {
        super(Member.class, PathMetadataFactory.forVariable(variable));
    }

    public QMember(Path<? extends Member> path) {
        super(path.getType(), path.getMetadata());
    }

    public QMember(PathMetadata metadata) {
        super(Member.class, metadata);
    }

}
