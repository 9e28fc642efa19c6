/*
 * At bean initialization, when the JVM system property wasup.manager.admin.password.reset holds a
 * non-empty value, loads the member with id 1, replaces its password with a BCrypt hash of that
 * value, sets its fail count to 0 and its block flag to "N", and saves it through the repository.
 * Without the property nothing is touched; a WasupException raised inside the reset is logged and
 * startup goes on.
 */
package com.cynotor.wasup.api.initializer;

import com.cynotor.wasup.api.repository.MemberRepository;
import com.cynotor.wasup.api.service.MemberService;
import com.cynotor.wasup.common.domain.Member;
import com.cynotor.wasup.common.exception.WasupException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Component;

@Component
public class AdminPasswordResetInitializer implements InitializingBean {

    private Logger logger = LoggerFactory.getLogger(AdminPasswordResetInitializer.class);

    @Autowired
    private MemberService memberService;

    @Autowired
    private MemberRepository memberRepository;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Read from JVM system properties (for example a -D option at launch), not from Spring's
        // environment; the result is null when the property is not set.
        String value = System.getProperty("wasup.manager.admin.password.reset");

        // isNotEmpty rejects both null and "", so the reset runs only when a real value is
        // supplied.
        if (StringUtils.isNotEmpty(value)) {
            init(value);
        }
    }

    /**
     * Resets the admin (member id 1) password and unblocks the account.
     */
    private void init(String value) {
        try {
            Member member = memberService.getMember(1L);

            // Default-strength encoder; each encode uses a fresh random salt, so the same input
            // yields a different stored hash on every restart.
            BCryptPasswordEncoder encoder = new BCryptPasswordEncoder();
            member.setPassword(encoder.encode(value));
            member.setFailLimitCount(0L);
            member.setBlockYn("N");

            memberRepository.save(member);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while initialize reset password.", e);
        }
    }
}
