package com.cynotor.wasup.api.service;

import com.cynotor.wasup.api.dto.AlertSearchDto;
import com.cynotor.wasup.common.domain.Alert;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.AlertSummary;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * <pre>
 * Alert service
 * </pre>
 *
 */
public interface AlertService {

    Alert getAlertByHostId(long hostId) throws WasupException;

    Alert getAlertByAppServerId(long webAppServerId) throws WasupException;

    void createAlert(Alert alert) throws WasupException;

    AlertSummary getAlertSummary() throws WasupException;

    Page<Alert> getAlertList(AlertSearchDto alert, Pageable pageable) throws WasupException;

    Page<Alert> getAlertListForCsv(AlertSearchDto alert, Pageable pageable) throws WasupException;

    List<Alert> getRecentAlert(List<Long> hostIds, List<Long> webAppServerIds) throws WasupException;
}
