package com.cynotor.wasup.api.service.impl;

import com.cynotor.wasup.api.repository.MemberRepository;
import com.cynotor.wasup.api.security.JwtUser;
import com.cynotor.wasup.common.domain.Member;
import com.cynotor.wasup.common.domain.MembersRolesDomains;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Loads a member by userId as a JwtUser, with its roles per domain. A member blocked after too
 * many wrong passwords (blockYn = 'Y') is locked.
 */
@Service
@Transactional(readOnly = true)
public class JwtUserDetailsServiceImpl implements UserDetailsService {

    @Autowired
    private MemberRepository memberRepository;

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        Member member = memberRepository.findByUserId(username);

        if (member == null) {
            throw new UsernameNotFoundException("User does not exists. [" + username + "]");
        }

        Map<Long, Set<Long>> domainRoles = new HashMap<>();
        if (member.getMembersRolesDomains() != null) {
            for (MembersRolesDomains membersRolesDomains : member.getMembersRolesDomains()) {
                domainRoles.computeIfAbsent(membersRolesDomains.getDomain().getId(), k -> new HashSet<>())
                        .add(membersRolesDomains.getRole().getId());
            }
        }

        return new JwtUser(member.getId(), member.getUserId(), member.getPassword(), member.getDisplayName(),
                !"Y".equals(member.getBlockYn()), domainRoles);
    }
}
