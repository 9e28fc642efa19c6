package com.cynotor.wasup.api.security;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The authenticated member. domainRoles maps each domain id of the member to the role ids the
 * member holds there (MembersRolesDomains); WebUtil answers its permission checks from it.
 */
public class JwtUser implements UserDetails {

    private static final long serialVersionUID = -2471683498150396178L;

    private Long id;

    private String userId;

    private String password;

    private String displayName;

    private boolean accountNonLocked;

    private Map<Long, Set<Long>> domainRoles;

    public JwtUser(Long id, String userId, String password, String displayName, boolean accountNonLocked, Map<Long, Set<Long>> domainRoles) {
        this.id = id;
        this.userId = userId;
        this.password = password;
        this.displayName = displayName;
        this.accountNonLocked = accountNonLocked;
        this.domainRoles = domainRoles;
    }

    public Long getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Map<Long, Set<Long>> getDomainRoles() {
        return domainRoles;
    }

    @Override
    public String getUsername() {
        return userId;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return Collections.emptyList();
    }

    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return accountNonLocked;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
