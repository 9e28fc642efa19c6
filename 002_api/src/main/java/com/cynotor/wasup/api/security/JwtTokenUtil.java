package com.cynotor.wasup.api.security;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

/**
 * Issues and reads the HS512 tokens. The subject is Member.userId; the "auth" claim tells an
 * access token from a refresh token. Expirations are in seconds.
 */
@Component
public class JwtTokenUtil {

    private static final String CLAIM_KEY_AUTH = "auth";
    private static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    private static final String REFRESH_TOKEN = "REFRESH_TOKEN";

    @Value("${jwt.secret:wasup-jwt-secret}")
    private String secret;

    @Value("${jwt.expiration:3600}")
    private long expiration;

    @Value("${jwt.refresh.expiration:86400}")
    private long refreshExpiration;

    public String getUsernameFromToken(String token) {
        return getClaimsFromToken(token).getSubject();
    }

    public String getAuthFromToken(String token) {
        return getClaimsFromToken(token).get(CLAIM_KEY_AUTH, String.class);
    }

    /**
     * True when the token is signed with our secret, not expired, and issued to this user.
     */
    public boolean validateToken(String token, UserDetails userDetails) {
        try {
            return userDetails.getUsername().equals(getUsernameFromToken(token));
        } catch (JwtException | IllegalArgumentException e) {
            return false;
        }
    }

    public String generateToken(UserDetails userDetails) {
        return generateToken(userDetails.getUsername(), ACCESS_TOKEN, expiration);
    }

    public String generateRefreshToken(UserDetails userDetails) {
        return generateToken(userDetails.getUsername(), REFRESH_TOKEN, refreshExpiration);
    }

    private String generateToken(String subject, String auth, long expirationSeconds) {
        Date now = new Date();
        return Jwts.builder()
                .setSubject(subject)
                .claim(CLAIM_KEY_AUTH, auth)
                .setIssuedAt(now)
                .setExpiration(new Date(now.getTime() + expirationSeconds * 1000))
                .signWith(SignatureAlgorithm.HS512, secret.getBytes(StandardCharsets.UTF_8))
                .compact();
    }

    /**
     * Throws a JwtException for a token that is malformed, wrongly signed or expired.
     */
    private Claims getClaimsFromToken(String token) {
        return Jwts.parser()
                .setSigningKey(secret.getBytes(StandardCharsets.UTF_8))
                .parseClaimsJws(token)
                .getBody();
    }
}
