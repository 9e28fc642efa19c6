package com.cynotor.wasup.api.service.impl;

import com.cynotor.wasup.api.exception.PasswordIncorrectLimitException;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.MemberRepository;
import com.cynotor.wasup.api.repository.MembersRolesDomainsRepository;
import com.cynotor.wasup.api.service.MemberService;
import com.cynotor.wasup.api.util.GeneralCipherUtil;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.constant.WasupConstants;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.Member;
import com.cynotor.wasup.common.domain.MembersRolesDomains;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.sql.init.dependency.DependsOnDatabaseInitialization;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Members and their domain roles. Passwords arrive encrypted with GeneralCipherUtil and are
 * stored as BCrypt hashes. Created after data.sql has run, so that AdminPasswordResetInitializer
 * finds member 1.
 */
@Service
@DependsOnDatabaseInitialization
@Transactional(rollbackFor = {WasupException.class, NoPermissionException.class})
public class MemberServiceImpl implements MemberService {

    private static final Logger logger = LoggerFactory.getLogger(MemberServiceImpl.class);

    // The wrong password that reaches this count blocks the member.
    private static final long PASSWORD_INCORRECT_LIMIT = 5L;

    @Autowired
    private MemberRepository memberRepository;

    @Autowired
    private MembersRolesDomainsRepository membersRolesDomainsRepository;

    @Autowired
    private HistoryRepository historyRepository;

    @Override
    public List<Member> getMemberList() throws WasupException {
        return memberRepository.findAll();
    }

    @Override
    public Member getMember(Long id) throws WasupException {
        return memberRepository.findById(id).orElse(null);
    }

    @Override
    public Member getMember(String userId) throws WasupException {
        return memberRepository.findByUserId(userId);
    }

    @Override
    public History createMember(Member member) throws WasupException {
        History history = new History();

        try {
            history.setCode(WasupConstants.HISTORY_CODE_ADMIN_USER_CREATE);
            history.setTitle("Create a user(" + member.getUserId() + ")");
            history.setProcessUUID(UUID.randomUUID().toString());
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setMessage("User created successfully.");
            history.setStatusCode(WasupConstants.HISTORY_STATUS_SUCCESS);

            member.setPassword(new BCryptPasswordEncoder().encode(GeneralCipherUtil.decrypt(member.getPassword())));
            member = memberRepository.save(member);

            saveMembersRolesDomains(member, member.getMembersRolesDomains());

            history = historyRepository.save(history);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while create a user.", e);
            history.setStatusCode(WasupConstants.HISTORY_STATUS_FAILED);
            history.setMessage("User create failed. [Reason] : " + e.getMessage());
        } finally {
            history.setReadYn("Y");
            history.setEndDate(new Date());
            if (history.getId() == null) {
                history = historyRepository.save(history);
            }
        }

        return history;
    }

    // The userId stays. A new password is set only when one is given, and the domain roles are
    // replaced only when a list is given. Setting blockYn back to N also clears the failure count.
    @Override
    public History modifyMember(Member originMember, Member newMember) throws WasupException {
        History history = new History();

        try {
            history.setCode(WasupConstants.HISTORY_CODE_ADMIN_USER_UPDATE);
            history.setTitle("Update a user(" + originMember.getUserId() + ")");
            history.setProcessUUID(UUID.randomUUID().toString());
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setMessage("User updated successfully.");
            history.setStatusCode(WasupConstants.HISTORY_STATUS_SUCCESS);

            originMember.setDisplayName(newMember.getDisplayName());
            if (StringUtils.isNotEmpty(newMember.getPassword())) {
                originMember.setPassword(new BCryptPasswordEncoder().encode(GeneralCipherUtil.decrypt(newMember.getPassword())));
            }
            originMember.setBlockYn(newMember.getBlockYn());
            if ("N".equals(newMember.getBlockYn())) {
                originMember.setFailLimitCount(0L);
            }

            originMember = memberRepository.save(originMember);

            if (newMember.getMembersRolesDomains() != null) {
                for (MembersRolesDomains membersRolesDomains : originMember.getMembersRolesDomains()) {
                    membersRolesDomainsRepository.deleteById(membersRolesDomains.getId());
                }

                saveMembersRolesDomains(originMember, newMember.getMembersRolesDomains());
                originMember.setMembersRolesDomains(newMember.getMembersRolesDomains());
            }

            history = historyRepository.save(history);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while update a user.", e);
            history.setStatusCode(WasupConstants.HISTORY_STATUS_FAILED);
            history.setMessage("User update failed. [Reason] : " + e.getMessage());
        } finally {
            history.setReadYn("Y");
            history.setEndDate(new Date());
            if (history.getId() == null) {
                history = historyRepository.save(history);
            }
        }

        return history;
    }

    // Member has no delete flag, so the member and its domain roles are removed.
    @Override
    public History deleteMember(Long id) throws WasupException {
        History history = new History();

        try {
            history.setCode(WasupConstants.HISTORY_CODE_ADMIN_USER_DELETE);
            history.setProcessUUID(UUID.randomUUID().toString());
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setMessage("User deleted successfully.");
            history.setStatusCode(WasupConstants.HISTORY_STATUS_SUCCESS);

            Member member = memberRepository.findById(id).orElse(null);
            history.setTitle("Delete a user(" + member.getUserId() + ")");

            for (MembersRolesDomains membersRolesDomains : member.getMembersRolesDomains()) {
                membersRolesDomainsRepository.deleteById(membersRolesDomains.getId());
            }

            memberRepository.delete(member);

            history = historyRepository.save(history);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while delete a user.", e);
            history.setStatusCode(WasupConstants.HISTORY_STATUS_FAILED);
            history.setMessage("User delete failed. [Reason] : " + e.getMessage());
        } finally {
            history.setReadYn("Y");
            history.setEndDate(new Date());
            if (history.getId() == null) {
                history = historyRepository.save(history);
            }
        }

        return history;
    }

    @Override
    public Member updateMemberPassword(Member member, String encodedPassword) throws WasupException {
        member.setPassword(encodedPassword);

        return memberRepository.save(member);
    }

    @Override
    public List<Long> getDomainIdList(Long memberId) throws WasupException {
        List<Long> domainIdList = new ArrayList<>();

        Member member = memberRepository.findById(memberId).orElse(null);
        if (member != null && member.getMembersRolesDomains() != null) {
            for (MembersRolesDomains membersRolesDomains : member.getMembersRolesDomains()) {
                if (!domainIdList.contains(membersRolesDomains.getDomain().getId())) {
                    domainIdList.add(membersRolesDomains.getDomain().getId());
                }
            }
        }

        return domainIdList;
    }

    // The failure count must be stored even though an exception follows, so nothing here rolls
    // back.
    @Override
    @Transactional(noRollbackFor = {WasupException.class, PasswordIncorrectLimitException.class})
    public Member login(String userId, String password) throws WasupException {
        Member member = memberRepository.findByUserId(userId);

        if (member == null) {
            throw new WasupException("User does not exists.");
        }

        if ("Y".equals(member.getBlockYn())) {
            throw new WasupException("User is blocked.");
        }

        if (!new BCryptPasswordEncoder().matches(password, member.getPassword())) {
            member.setFailLimitCount(member.getFailLimitCount() + 1);

            if (member.getFailLimitCount() >= PASSWORD_INCORRECT_LIMIT) {
                member.setBlockYn("Y");
                memberRepository.save(member);

                throw new PasswordIncorrectLimitException("User Password is incorrect " + member.getFailLimitCount() + " times. User is blocked.");
            }

            memberRepository.save(member);

            throw new WasupException("User Password is incorrect.");
        }

        member.setFailLimitCount(0L);

        return memberRepository.save(member);
    }

    private void saveMembersRolesDomains(Member member, List<MembersRolesDomains> membersRolesDomainsList) {
        if (membersRolesDomainsList != null) {
            for (MembersRolesDomains membersRolesDomains : membersRolesDomainsList) {
                membersRolesDomains.setId(null);
                membersRolesDomains.setMember(member);
                membersRolesDomainsRepository.save(membersRolesDomains);
            }
        }
    }
}
