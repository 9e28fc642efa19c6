package com.cynotor.wasup.api.service;

import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.Member;
import com.cynotor.wasup.common.exception.WasupException;

import java.util.List;

/**
 * <pre>
 * Member service
 * </pre>
 *
 */
public interface MemberService {

    List<Member> getMemberList() throws WasupException;

    Member getMember(Long id) throws WasupException;

    /**
     * Returns null when no member has this userId.
     */
    Member getMember(String userId) throws WasupException;

    History createMember(Member member) throws WasupException;

    History modifyMember(Member originMember, Member newMember) throws WasupException;

    History deleteMember(Long id) throws WasupException;

    Member updateMemberPassword(Member member, String encodedPassword) throws WasupException;

    List<Long> getDomainIdList(Long memberId) throws WasupException;

    /**
     * Checks the plain password of a member. Each wrong password counts in failLimitCount, and the
     * fifth blocks the member.
     */
    Member login(String userId, String password) throws WasupException;

}
