/*
 * Maps the MembersRolesDomains entity, which ties a member, a role and a domain together, to
 * QueryDSL paths. Apart from its id, the entity is three references. All three are built in the
 * final constructor and each is null unless the inits include it. Queries typically start from the
 * static instance, whose DIRECT2 inits make all three navigable, and filter on any one side to
 * reach the other two.
 */
package com.cynotor.wasup.common.domain;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;

public class QMembersRolesDomains extends EntityPathBase<MembersRolesDomains> {

    private static final long serialVersionUID = 1735891087L;

    /**
     * Root depth; PathInits.getFor takes it as the root setting for nested uses.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QMembersRolesDomains membersRolesDomains = new QMembersRolesDomains("membersRolesDomains");

    /**
     * Null when the inits exclude domain, and likewise for member and role below.
     */
    public final QDomain domain;

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final QMember member;

    public final QRole role;

    public QMembersRolesDomains(String variable) {
        this(MembersRolesDomains.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QMembersRolesDomains(Path<? extends MembersRolesDomains> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QMembersRolesDomains(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QMembersRolesDomains(PathMetadata metadata, PathInits inits) {
        this(MembersRolesDomains.class, metadata, inits);
    }

    public QMembersRolesDomains(Class<? extends MembersRolesDomains> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // Only QDomain receives inits.get("domain"), so only it can initialize references below
        // itself.
        this.domain = inits.isInitialized("domain") ? new QDomain(forProperty("domain"), inits.get("domain")) : null;
        // QMember and QRole are built with just their property metadata and no inits argument.
        this.member = inits.isInitialized("member") ? new QMember(forProperty("member")) : null;
        this.role = inits.isInitialized("role") ? new QRole(forProperty("role")) : null;
    }

}
