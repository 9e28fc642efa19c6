package com.cynotor.wasup.api.util;

import com.cynotor.wasup.api.security.JwtUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Answers about the member of the current request, from the JwtUser in the security context.
 * Role 1 (admin) may read and write every domain; role 2 (user) may read and write the domains it
 * is mapped to. With nobody authenticated the answers are null, false or an empty list.
 */
public class WebUtil {

    private static final Long ROLE_ADMIN = 1L;
    private static final Long ROLE_USER = 2L;

    /**
     * On worker threads, which have no security context, the id comes from
     * ThreadLocalUtil("MEMBER_ID").
     */
    public static Long getId() {
        JwtUser user = getJwtUser();
        if (user != null) {
            return user.getId();
        }
        Object memberId = ThreadLocalUtil.get("MEMBER_ID");
        return memberId instanceof Long ? (Long) memberId : null;
    }

    public static String getUserId() {
        JwtUser user = getJwtUser();
        return user == null ? null : user.getUserId();
    }

    /**
     * True when the member holds the role in any of its domains.
     */
    public static boolean hasRole(Long roleId) {
        JwtUser user = getJwtUser();
        if (user == null) {
            return false;
        }
        for (Set<Long> roleIds : user.getDomainRoles().values()) {
            if (roleIds.contains(roleId)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasReadPermission(Long domainId) {
        return hasRole(ROLE_ADMIN) || getDomaindIdList().contains(domainId);
    }

    public static boolean hasWritePermission(Long domainId) {
        JwtUser user = getJwtUser();
        return hasRole(ROLE_ADMIN)
                || (user != null && user.getDomainRoles().getOrDefault(domainId, Collections.emptySet()).contains(ROLE_USER));
    }

    /**
     * The ids of the domains the member is mapped to, with any role.
     */
    public static List<Long> getDomaindIdList() {
        JwtUser user = getJwtUser();
        return user == null ? new ArrayList<>() : new ArrayList<>(user.getDomainRoles().keySet());
    }

    private static JwtUser getJwtUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.getPrincipal() instanceof JwtUser) {
            return (JwtUser) authentication.getPrincipal();
        }
        return null;
    }
}
