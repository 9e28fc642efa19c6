package com.cynotor.wasup.api.service;

import com.cynotor.wasup.api.dto.HistorySearchDto;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.exception.WasupException;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * <pre>
 * History service
 * </pre>
 *
 */
public interface HistoryService {

    Page<History> getHistoryList(HistorySearchDto history, Pageable pageable) throws WasupException;

    History getHistory(long id) throws WasupException;

    History addHistory(String processUUID, int code, String title, Long wizardId, Long clusterId, Long domainId, Long hostId, Long engineId, Long webAppServerId, Long webServerId, Long sessionServerId, Long datasourceId, Long applicationId, String configFile, String statusCode, String message, Long taskUser) throws WasupException;

    Map<Integer, List<History>> getApplicationDeployFailedHistoryList(long appServerId) throws WasupException;

    Map<Integer, List<History>> getDatasourceDeployFailedHistoryList(long appServerId) throws WasupException;

    History getSessionClusteringFailedHistoryForApp(long appServerId) throws WasupException;

    History getLoadBalanceFailedHistory(long webServerId) throws WasupException;

    Map<Integer, List<History>> getAccessControlFailedHistoryList(long webServerId) throws WasupException;

    History getSessionClusteringFailedHistoryForSession(long sessionServerId) throws WasupException;

    List<Long> getUnreadHistoryIdList() throws WasupException;

    List<History> getUnreadHistoryList(Long id) throws WasupException;

    History removeHistory(History history) throws WasupException;

    Page<History> getHistoryListForCsv(HistorySearchDto history, Pageable pageable) throws WasupException;

    void setReadYn(String processUUID) throws WasupException;
}
