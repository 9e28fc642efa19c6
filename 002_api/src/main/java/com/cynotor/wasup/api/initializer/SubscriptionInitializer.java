/*
 * At bean initialization, checks whether a subscription is already stored and, if not, reads a key
 * from the file .wasup_subscription in the user's home directory. It builds a Subscription from
 * that key with SubscriptionUtil, records the raw key and the current time on it, and saves it.
 * When a subscription exists or the file is absent, nothing happens; any exception is logged and
 * startup goes on.
 */
package com.cynotor.wasup.api.initializer;

import com.cynotor.wasup.api.repository.SubscriptionRepository;
import com.cynotor.wasup.api.service.SubscriptionService;
import com.cynotor.wasup.api.util.SubscriptionUtil;
import com.cynotor.wasup.common.domain.Subscription;

import java.io.File;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SubscriptionInitializer implements InitializingBean {

    private Logger logger = LoggerFactory.getLogger(SubscriptionInitializer.class);

    @Autowired
    private SubscriptionService subscriptionService;

    @Autowired
    private SubscriptionRepository subscriptionRepository;

    @Override
    public void afterPropertiesSet() throws Exception {
        init();
    }

    /**
     * Registers the subscription key from ~/.wasup_subscription when none is stored yet.
     */
    private void init() {
        try {
            Subscription subscription = subscriptionService.getSubscription();

            // Only a missing subscription triggers the file read, so an existing one is never
            // replaced by the file's key.
            if (subscription == null) {
                File file = new File(System.getProperty("user.home"), ".wasup_subscription");

                if (file.exists()) {
                    // The whole file content is used as the key; nothing trims it, so a trailing
                    // newline stays part of the stored key.
                    String key = FileUtils.readFileToString(file, "UTF-8");

                    subscription = SubscriptionUtil.getSubscription(key);
                    // The raw file text is set on the object after parsing, so the saved key is
                    // exactly what the file held.
                    subscription.setSubscriptionKey(key);
                    subscription.setRegisterDate(new Date());

                    subscriptionRepository.save(subscription);
                }
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while initialize subscription.", e);
        }
    }
}
