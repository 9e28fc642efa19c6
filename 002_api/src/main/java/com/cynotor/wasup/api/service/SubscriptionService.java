package com.cynotor.wasup.api.service;

import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.Subscription;
import com.cynotor.wasup.common.exception.WasupException;

/**
 * Reads and replaces a single subscription. No id is passed.
 */
public interface SubscriptionService {
    /**
     * <pre>
     * get subscription.
     * </pre>
     *
     * @return
     *            the subscription
     * @throws WasupException
     *            the wasup exception
     */
    Subscription getSubscription() throws WasupException;
    /**
     * <pre>
     * update subscription.
     * </pre>
     *
     * @return
     *          the history
     * @throws WasupException
     *          the wasup exception
     */
    public History setSubscription(Subscription subscription) throws WasupException;
}
