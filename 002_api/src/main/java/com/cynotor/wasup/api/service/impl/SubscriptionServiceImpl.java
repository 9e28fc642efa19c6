package com.cynotor.wasup.api.service.impl;

import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.SubscriptionRepository;
import com.cynotor.wasup.api.service.SubscriptionService;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.constant.WasupConstants;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.Subscription;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * One subscription is kept. A new key is saved over the stored row, whose id the caller copies
 * onto it.
 */
@Service
@Transactional(rollbackFor = {WasupException.class, NoPermissionException.class})
public class SubscriptionServiceImpl implements SubscriptionService {

    private static final Logger logger = LoggerFactory.getLogger(SubscriptionServiceImpl.class);

    @Autowired
    private SubscriptionRepository subscriptionRepository;

    @Autowired
    private HistoryRepository historyRepository;

    // Null when no subscription is stored.
    @Override
    public Subscription getSubscription() throws WasupException {
        List<Subscription> subscriptionList = subscriptionRepository.findAll();

        return subscriptionList.isEmpty() ? null : subscriptionList.get(subscriptionList.size() - 1);
    }

    @Override
    public History setSubscription(Subscription subscription) throws WasupException {
        History history = new History();

        try {
            history.setCode(WasupConstants.HISTORY_CODE_ADMIN_SUBSCRIPTION_UPDATE);
            history.setTitle("Update a subscription(" + subscription.getType() + ")");
            history.setProcessUUID(UUID.randomUUID().toString());
            history.setCreateDate(new Date());
            history.setTaskUser(WebUtil.getId());
            history.setMessage("Subscription updated successfully.");
            history.setStatusCode(WasupConstants.HISTORY_STATUS_SUCCESS);

            subscriptionRepository.save(subscription);

            history = historyRepository.save(history);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while update a subscription.", e);
            history.setStatusCode(WasupConstants.HISTORY_STATUS_FAILED);
            history.setMessage("Subscription update failed. [Reason] : " + e.getMessage());
        } finally {
            history.setReadYn("Y");
            history.setEndDate(new Date());
            if (history.getId() == null) {
                history = historyRepository.save(history);
            }
        }

        return history;
    }
}
