/*
 * Handles member login, token refresh and password change over REST. Login decrypts the
 * client-encrypted password with GeneralCipherUtil, checks it through MemberService, and issues a
 * JWT access token and a refresh token for the loaded JwtUser. Refresh reads a Bearer token from
 * the configured header, requires a refresh token that validates for the current user, and issues
 * a new pair. Password change compares the decrypted old password with the stored BCrypt hash
 * before saving a new hash. Every result is wrapped in a WasupMessage with success or fail status.
 */
package com.cynotor.wasup.api.controller;

import com.cynotor.wasup.api.security.JwtAuthenticationResponse;
import com.cynotor.wasup.api.security.JwtTokenUtil;
import com.cynotor.wasup.api.security.JwtUser;
import com.cynotor.wasup.api.service.MemberService;
import com.cynotor.wasup.api.util.GeneralCipherUtil;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.domain.Member;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@RestController
@RequestMapping(value = "/api/users")
@Api(tags = "Users", description = "REST APIs for Users Menu")
public class MemberController {

    private static final Logger logger = LoggerFactory.getLogger(MemberController.class);

    @Autowired
    private MemberService memberService;

    @Autowired
    private JwtTokenUtil jwtTokenUtil;

    /**
     * The qualified JWT implementation is used because login and refresh cast its UserDetails to
     * JwtUser; any other type would throw there and end in a fail message.
     */
    @Autowired
    @Qualifier("jwtUserDetailsServiceImpl")
    private UserDetailsService userDetailsService;

    /**
     * Name of the request header that refresh reads the token from, taken from the jwt.header
     * property.
     */
    @Value("${jwt.header}")
    private String tokenHeader;

    /**
     * Includes the trailing space, so extract strips exactly "Bearer " and the match is
     * case-sensitive.
     */
    private static final String HEADER_PREFIX = "Bearer ";

    @ApiOperation(value = "로그인", notes = "userId와 암호화된 password로 로그인한다.")
    @RequestMapping(value = "/login", method = RequestMethod.POST, consumes = "application/json")
    public WasupMessage login(@ApiIgnore WasupMessage message, @RequestBody HashMap<String, String> member) {
        try {
            // The password arrives encrypted and is decrypted before MemberService.login checks
            // it; any exception from decryption or the check becomes a fail message below.
            Member m = memberService.login(member.get("userId"), GeneralCipherUtil.decrypt(member.get("password")));

            // Details are loaded by the userId on the returned member, and both tokens are
            // generated from those details.
            UserDetails userDetails = userDetailsService.loadUserByUsername(m.getUserId());

            String token = jwtTokenUtil.generateToken(userDetails);
            String refreshToken = jwtTokenUtil.generateRefreshToken(userDetails);

            message.setStatus(Status.success);
            message.setData(new JwtAuthenticationResponse(((JwtUser)userDetails).getId(), ((JwtUser)userDetails).getUserId(), ((JwtUser)userDetails).getDisplayName(), token, refreshToken));

        } catch(Exception e) {
            logger.error("Unhandled exception occurred while login.", e);
            message.setStatus(Status.fail);
            message.setMessage("Login failed. [Reason] : " + e.getMessage());
        }

        return message;
    }

    @RequestMapping(value = "/refresh", method = RequestMethod.POST)
    public WasupMessage refreshToken(HttpServletRequest request) {
        // Builds its own response message instead of taking one as a parameter like the other
        // endpoints.
        WasupMessage jsonRes = new WasupMessage();

        try {
            // extract yields null when the header is absent or lacks the Bearer prefix, and that
            // null is passed on to getAuthFromToken.
            String refreshToken = extract(request.getHeader(tokenHeader));

            // Only a token whose getAuthFromToken value is REFRESH_TOKEN is accepted here, so an
            // access token sent to this endpoint is rejected.
            if(!"REFRESH_TOKEN".equals(jwtTokenUtil.getAuthFromToken(refreshToken))) {
                throw new WasupException("Invalid refresh token");
            }

            // The user comes from WebUtil.getUserId(), not from the token, and validateToken then
            // checks the token against that user's details.
            UserDetails userDetails = userDetailsService.loadUserByUsername(WebUtil.getUserId());
            if(!jwtTokenUtil.validateToken(refreshToken, userDetails)) {
                throw new WasupException("Invalid refresh token");
            }

            // Puts an authenticated token with the user's authorities and the request details into
            // the security context for the rest of this request; no credentials are kept.
            UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(userDetails, null, userDetails.getAuthorities());
            authentication.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));

            SecurityContextHolder.getContext().setAuthentication(authentication);

            // Both tokens are reissued, so the client replaces its refresh token as well as its
            // access token.
            String newToken = jwtTokenUtil.generateToken(userDetails);
            String newRefreshToken = jwtTokenUtil.generateRefreshToken(userDetails);

            jsonRes.setStatus(Status.success);
            jsonRes.setData(new JwtAuthenticationResponse(((JwtUser)userDetails).getId(), ((JwtUser)userDetails).getUserId(), ((JwtUser)userDetails).getDisplayName(),  newToken, newRefreshToken));

        } catch(Exception e) {
            logger.error("Unhandled exception occurred while request refresh token.", e);
            jsonRes.setStatus(Status.fail);
            jsonRes.setMessage("Token refresh failed. [Reason] : " + e.getMessage());
        }

        return jsonRes;
    }

    @ApiOperation(value = "유저 패스워드 수정", notes = "유저 패스워드를 수정한다.")
    @RequestMapping(value = "/password/{id}", method = RequestMethod.PUT, consumes = "application/json")
    public WasupMessage modifyPassword(@ApiIgnore WasupMessage message, @PathVariable Long id,
                                       @RequestBody HashMap<String, String> member) {
        // A new BCrypt encoder per call: matches compares a plain password with the stored hash,
        // and encode produces a new salted hash.
        BCryptPasswordEncoder encoder = new BCryptPasswordEncoder();
        Member originMember;

        try {
            originMember = memberService.getMember(id);
            if (originMember == null) {
                // 404 is recorded on the message before throwing so that it survives into the fail
                // response.
                message.setCode(404);
                throw new WasupException("User does not exists.");
            }

            // Both fields are checked before any decryption; a missing or empty one fails with a
            // message naming them.
            if (StringUtils.isEmpty(member.get("originPassword")) || StringUtils.isEmpty(member.get("newPassword"))) {
                throw new WasupException("originPassword and newPassword are required.");
            }

            // The old password is decrypted and compared with the stored hash; only on a match is
            // the decrypted new password hashed and saved.
            if (encoder.matches(GeneralCipherUtil.decrypt(member.get("originPassword")), originMember.getPassword())) {
                originMember = memberService.updateMemberPassword(originMember,
                        encoder.encode(GeneralCipherUtil.decrypt(member.get("newPassword"))));
                // Clears the password on the member placed in the response, so no password value
                // is sent back.
                originMember.setPassword(null);
                message.setStatus(Status.success);
                message.setData(originMember);

            } else {
                throw new WasupException("User Password is incorrect.");
            }

        } catch (WasupException e) {
            // Only WasupException is caught, so exceptions of other types from decryption or the
            // service are not turned into a fail message here.
            logger.error("Unhandled exception occurred while update user password.", e);

            message.setStatus(Status.fail);
            message.setMessage("Can NOT update user password. [Reason] : " + e.getMessage());
        }

        return message;
    }

    /**
     * Returns the token after the prefix: "Bearer abc" gives "abc". A null, empty or differently
     * prefixed header, such as "bearer abc", gives null.
     */
    private String extract(String header) {
        if (StringUtils.isNotEmpty(header) && header.startsWith(HEADER_PREFIX) ) {
            return header.substring(HEADER_PREFIX.length(), header.length());
        }

        return null;
    }
}
