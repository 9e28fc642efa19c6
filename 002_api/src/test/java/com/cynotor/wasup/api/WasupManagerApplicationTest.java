package com.cynotor.wasup.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.api.initializer.SettingsInitializer;
import com.cynotor.wasup.api.repository.ClusterRepository;
import com.cynotor.wasup.api.repository.DomainRepository;
import com.cynotor.wasup.api.repository.MemberRepository;
import com.cynotor.wasup.api.repository.RoleRepository;
import com.cynotor.wasup.common.domain.Member;
import com.cynotor.wasup.common.domain.MembersRolesDomains;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.transaction.annotation.Transactional;

class WasupManagerApplicationTest extends JobTestSupport {

    @Autowired
    private MemberRepository memberRepository;

    @Autowired
    private RoleRepository roleRepository;

    @Autowired
    private ClusterRepository clusterRepository;

    @Autowired
    private DomainRepository domainRepository;

    @Test
    void adminLogsInWithTheResetPasswordAndReadsTheUsers() {
        Map<String, Object> login = login("admin", ADMIN_PASSWORD);
        assertEquals("success", login.get("status"));

        Map<String, Object> users = get("/api/admin/user");

        assertEquals("success", users.get("status"));
        assertEquals("admin", ((Map<?, ?>) ((List<?>) users.get("data")).get(0)).get("userId"));
    }

    @Test
    void wrongPasswordIsRefused() {
        Map<String, Object> login = login("admin", "not-the-password");

        assertEquals("fail", login.get("status"));
        assertTrue(login.get("message").toString().contains("Password is incorrect"));
    }

    @Test
    void blockedMemberIsRefusedEvenWithTheRightPassword() {
        Member member = newMember("blocked", "right");
        member.setBlockYn("Y");
        memberRepository.save(member);

        Map<String, Object> login = login("blocked", "right");

        assertEquals("fail", login.get("status"));
        assertTrue(login.get("message").toString().contains("blocked"));
    }

    @Test
    void fifthWrongPasswordBlocksTheMember() {
        Member member = newMember("careless", "right");
        member.setFailLimitCount(4L);
        memberRepository.save(member);

        Map<String, Object> login = login("careless", "wrong");

        assertEquals("fail", login.get("status"));
        assertEquals("Y", memberRepository.findByUserId("careless").getBlockYn());
        assertEquals("fail", login("careless", "right").get("status"));
    }

    @Test
    void callWithoutTokenIsRefused() {
        ResponseEntity<String> response = restTemplate.getForEntity("/api/admin/user", String.class);

        assertEquals(HttpStatus.UNAUTHORIZED, response.getStatusCode());
    }

    @Test
    void settingsMapIsFilledAfterStart() {
        assertEquals("INFO", SettingsInitializer.getSettingsValue("wasup.notification.send.level"));
        assertEquals("22", SettingsInitializer.getSettingsValue("wasup.host.ssh.port"));
    }

    @Test
    @Transactional
    void seedRowsArePresent() {
        Member admin = memberRepository.findById(1L).get();
        assertEquals("admin", admin.getUserId());
        assertEquals("admin", roleRepository.findById(1L).get().getName());
        assertEquals("user", roleRepository.findById(2L).get().getName());
        assertNotNull(clusterRepository.findById(1L).orElse(null));
        assertEquals(1L, domainRepository.findById(1L).get().getCluster().getId());

        MembersRolesDomains membersRolesDomains = admin.getMembersRolesDomains().get(0);
        assertEquals(1L, membersRolesDomains.getRole().getId());
        assertEquals(1L, membersRolesDomains.getDomain().getId());
    }

    private Member newMember(String userId, String password) {
        Member member = new Member();
        member.setUserId(userId);
        member.setPassword(new BCryptPasswordEncoder().encode(password));
        return member;
    }
}
