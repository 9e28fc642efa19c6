package com.cynotor.wasup.api.util;

import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.Subscription;
import com.cynotor.wasup.common.exception.WasupException;

/**
 * Opens subscription keys and the package.info of engine packages. This build holds no key
 * material to open them, so every key and every package.info is refused as not valid.
 */
public class SubscriptionUtil {

    private static final String DECRYPTION_ERROR = "Decryption error";

    public static Subscription getSubscription(String key) throws WasupException {
        throw new WasupException(DECRYPTION_ERROR);
    }

    public static Engine getEngine(String packageInfo) throws WasupException {
        throw new WasupException(DECRYPTION_ERROR);
    }
}
