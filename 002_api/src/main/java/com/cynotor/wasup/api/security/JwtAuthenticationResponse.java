package com.cynotor.wasup.api.security;

/**
 * The member and the token pair handed out at login and refresh.
 */
public class JwtAuthenticationResponse {

    private Long id;

    private String userId;

    private String displayName;

    private String token;

    private String refreshToken;

    public JwtAuthenticationResponse(Long id, String userId, String displayName, String token, String refreshToken) {
        this.id = id;
        this.userId = userId;
        this.displayName = displayName;
        this.token = token;
        this.refreshToken = refreshToken;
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

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
