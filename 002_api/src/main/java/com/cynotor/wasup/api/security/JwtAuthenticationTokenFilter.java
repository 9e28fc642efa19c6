package com.cynotor.wasup.api.security;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates a request that carries "Bearer <token>" in the token header. A missing, invalid
 * or expired token leaves the request unauthenticated.
 */
public class JwtAuthenticationTokenFilter extends OncePerRequestFilter {

    private static final Logger logger = LoggerFactory.getLogger(JwtAuthenticationTokenFilter.class);

    private static final String HEADER_PREFIX = "Bearer ";

    private UserDetailsService userDetailsService;

    private JwtTokenUtil jwtTokenUtil;

    private String tokenHeader;

    public JwtAuthenticationTokenFilter(UserDetailsService userDetailsService, JwtTokenUtil jwtTokenUtil, String tokenHeader) {
        this.userDetailsService = userDetailsService;
        this.jwtTokenUtil = jwtTokenUtil;
        this.tokenHeader = tokenHeader;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        String header = request.getHeader(tokenHeader);

        if (header != null && header.startsWith(HEADER_PREFIX)) {
            String authToken = header.substring(HEADER_PREFIX.length());

            try {
                UserDetails userDetails = userDetailsService.loadUserByUsername(jwtTokenUtil.getUsernameFromToken(authToken));

                // A refresh token authenticates only the call that renews the tokens.
                if (jwtTokenUtil.validateToken(authToken, userDetails)
                        && (!"REFRESH_TOKEN".equals(jwtTokenUtil.getAuthFromToken(authToken)) || "/api/users/refresh".equals(request.getServletPath()))) {
                    UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(userDetails, null, userDetails.getAuthorities());
                    authentication.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));

                    SecurityContextHolder.getContext().setAuthentication(authentication);
                }
            } catch (Exception e) {
                logger.debug("Token is not accepted. [Reason] : {}", e.getMessage());
            }
        }

        chain.doFilter(request, response);
    }
}
