package com.cynotor.wasup.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.api.security.JwtUser;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

class WebUtilTest {

    @AfterEach
    void tearDown() {
        SecurityContextHolder.clearContext();
        ThreadLocalUtil.clear();
    }

    private void login(Long id, String userId, Map<Long, Set<Long>> domainRoles) {
        JwtUser user = new JwtUser(id, userId, "hash", userId, true, domainRoles);
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
    }

    @Test
    void adminMayReadAndWriteEveryDomain() {
        login(1L, "admin", Collections.singletonMap(1L, Collections.singleton(1L)));

        assertEquals(1L, WebUtil.getId());
        assertEquals("admin", WebUtil.getUserId());
        assertTrue(WebUtil.hasRole(1L));
        assertTrue(WebUtil.hasReadPermission(7L));
        assertTrue(WebUtil.hasWritePermission(7L));
    }

    @Test
    void userMayReadAndWriteOnlyItsOwnDomains() {
        Map<Long, Set<Long>> domainRoles = new HashMap<>();
        domainRoles.put(1L, new HashSet<>(Arrays.asList(2L)));
        domainRoles.put(3L, new HashSet<>(Arrays.asList(2L)));
        login(5L, "user", domainRoles);

        assertEquals(5L, WebUtil.getId());
        assertFalse(WebUtil.hasRole(1L));
        assertTrue(WebUtil.hasRole(2L));
        assertTrue(WebUtil.hasReadPermission(3L));
        assertTrue(WebUtil.hasWritePermission(3L));
        assertFalse(WebUtil.hasReadPermission(2L));
        assertFalse(WebUtil.hasWritePermission(2L));
        List<Long> domainIds = WebUtil.getDomaindIdList();
        assertEquals(new HashSet<>(Arrays.asList(1L, 3L)), new HashSet<>(domainIds));
    }

    @Test
    void strangerWithoutDomainsGetsNothing() {
        login(6L, "stranger", new HashMap<>());

        assertFalse(WebUtil.hasRole(1L));
        assertFalse(WebUtil.hasReadPermission(1L));
        assertFalse(WebUtil.hasWritePermission(1L));
        assertTrue(WebUtil.getDomaindIdList().isEmpty());
    }

    @Test
    void nobodyAuthenticatedGivesNullAndFalseAndTheWorkerMemberId() {
        assertNull(WebUtil.getId());
        assertNull(WebUtil.getUserId());
        assertFalse(WebUtil.hasRole(1L));
        assertFalse(WebUtil.hasReadPermission(1L));
        assertFalse(WebUtil.hasWritePermission(1L));
        assertTrue(WebUtil.getDomaindIdList().isEmpty());

        ThreadLocalUtil.add("MEMBER_ID", 9L);
        assertEquals(9L, WebUtil.getId());
    }
}
