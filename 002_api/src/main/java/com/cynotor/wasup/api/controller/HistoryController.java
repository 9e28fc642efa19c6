/*
 * Serves the history REST endpoints: a paged and filtered history list, one record by id, the
 * unread list, deletion by id, and a CSV export of the filtered list. The list and CSV endpoints
 * parse their requests the same way. Comma-separated id strings become Long lists and status codes
 * become a string list. Epoch-millisecond times take precedence over yyyy-MM-dd dates, and
 * everything is gathered into a HistorySearchDto for HistoryService. The JSON endpoints fill the
 * passed WasupMessage with success and data, or with fail and a reason. The CSV endpoint writes
 * rows straight into the servlet response instead.
 */
package com.cynotor.wasup.api.controller;

import com.opencsv.bean.StatefulBeanToCsv;
import com.opencsv.bean.StatefulBeanToCsvBuilder;
import com.cynotor.wasup.api.dto.HistorySearchDto;
import com.cynotor.wasup.api.service.HistoryService;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.api.util.support.CustomMappingStrategy;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.HistoryCsv;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

/**
 * <pre>
 * 히스토리 관련 API 요청을 처리하는 컨트롤러 클래스.
 * </pre>
 */
@RestController
@RequestMapping(value = "/api/history")
@Api(tags = "History", description = "REST APIs for History Menu")
public class HistoryController {

    private static final Logger logger = LoggerFactory.getLogger(HistoryController.class);

    /**
     * Every read and the delete go through this service; the controller only turns request
     * parameters into service arguments and wraps the results.
     */
    @Autowired
    private HistoryService historyService;

    /**
     * 히스토리 목록 조회.
     */
    @ApiOperation(value = "히스토리 목록 조회", notes = "히스토리 목록을 조회한다.")
    @ApiImplicitParams({
            // page, size and sort are described by hand because the Pageable parameter itself is
            // hidden from Swagger with @ApiIgnore.
            @ApiImplicitParam(name = "page", value = "page", required = false, dataType = "int", paramType = "query"),
            @ApiImplicitParam(name = "size", value = "size", required = false, dataType = "int", paramType = "query"),
            @ApiImplicitParam(name = "sort", value = "sort", required = false, dataType = "string", paramType = "query")
    })
    @RequestMapping(value = "", method = RequestMethod.GET)
    public WasupMessage getHistoryList(@ApiIgnore WasupMessage message,
                                       @RequestParam(required = false) String processUUID,
                                       @RequestParam(required = false) String hostIds,
                                       @RequestParam(required = false) String domainIds,
                                       @RequestParam(required = false) String appServerIds,
                                       @RequestParam(required = false) String webServerIds,
                                       @RequestParam(required = false) String sessionServerIds,
                                       @RequestParam(required = false) String datasourceIds,
                                       @RequestParam(required = false) String applicationIds,
                                       @RequestParam(required = false) String clusterIds,
                                       @RequestParam(required = false) String statusCode,
                                       @RequestParam(required = false) String memberIds,
                                       @RequestParam(required = false) Long searchStartTime,
                                       @RequestParam(required = false) Long searchEndTime,
                                       @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date searchStartDate,
                                       @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date searchEndDate,
                                       @RequestParam(required = false) String keyword,
                                        @ApiIgnore
                                       @PageableDefault(size = 15, sort = "id", direction = Sort.Direction.DESC)
                                               Pageable pageable) {
        // Any exception in parsing or querying lands in the catch below and becomes a fail message
        // rather than an HTTP error, including a NumberFormatException from a malformed id list.
        try {
            // Filters that arrive null or empty are not set on the DTO at all; how an unset filter
            // is treated is up to HistoryService.
            HistorySearchDto dto = new HistorySearchDto();
            dto.setProcessUUID(processUUID);

            // Each id filter is a comma-separated string: "3,7" becomes [3, 7], and a trailing
            // comma as in "3,7," is dropped by split. An inner blank or a space, as in "3,,7" or
            // "3, 7", makes Long.parseLong throw, so the whole request fails.
            if (StringUtils.isNotEmpty(hostIds)) {
                dto.setHostIds(Arrays.stream(hostIds.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }

            if (StringUtils.isNotEmpty(domainIds)) {
                dto.setDomainIds(Arrays.stream(domainIds.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }

            if (StringUtils.isNotEmpty(appServerIds)) {
                dto.setAppServerIds(Arrays.stream(appServerIds.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }

            if (StringUtils.isNotEmpty(webServerIds)) {
                dto.setWebServerIds(Arrays.stream(webServerIds.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }

            if (StringUtils.isNotEmpty(sessionServerIds)) {
                dto.setSessionServerIds(Arrays.stream(sessionServerIds.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }

            if (StringUtils.isNotEmpty(datasourceIds)) {
                dto.setDatasourceIds(Arrays.stream(datasourceIds.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }

            if (StringUtils.isNotEmpty(applicationIds)) {
                dto.setApplicationIds(Arrays.stream(applicationIds.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }

            if (StringUtils.isNotEmpty(clusterIds)) {
                dto.setClusterIds(Arrays.stream(clusterIds.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }

            // The memberIds parameter fills the DTO's userIds filter.
            if (StringUtils.isNotEmpty(memberIds)) {
                dto.setUserIds(Arrays.stream(memberIds.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }

            // status code
            if (StringUtils.isNotEmpty(statusCode)) {
                // Status codes are kept as strings and not parsed, so any token is accepted; "A,B"
                // becomes ["A", "B"].
                dto.setStatusCode(Arrays.stream(statusCode.split(",")).collect(Collectors.toList()));
            }

            // search date
            if(searchStartTime != null){
                // An epoch-millisecond start time replaces any searchStartDate given, so
                // searchStartTime=0 yields Date(0) whatever the date parameter holds.
                searchStartDate = new Date(searchStartTime);
            }

            // The end bound has two forms: an exact epoch-millisecond time is used as it is, while
            // a date-only value is moved to the start of the next calendar day.
            if(searchEndTime != null){
                searchEndDate = new Date(searchEndTime);
                dto.setSearchEndDate(searchEndDate);
            } else if(searchEndDate != null) {
                // Calendar.getInstance() uses the server's default time zone, so a date parsed as
                // midnight of day D becomes midnight of day D+1 and records from anywhere in day D
                // fall before it.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(searchEndDate);
                calendar.add(Calendar.DATE, 1);
                dto.setSearchEndDate(calendar.getTime());
            }

            // Set after the time branch so that the epoch value, when present, is the one that
            // reaches the DTO.
            dto.setSearchStartDate(searchStartDate);

            // keyword
            dto.setKeyword(keyword);

            // Unless page, size or sort come in the query, the pageable asks for 15 rows per page
            // sorted by id descending.
            Page<History> historyList = historyService.getHistoryList(dto, pageable);

            message.setStatus(Status.success);
            message.setData(historyList);

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while fetch history list.", e);

            // Only the exception text reaches the client; the stack trace goes to the log above.
            message.setStatus(Status.fail);
            message.setMessage("Can NOT fetch history list. [Reason] : " + e.getMessage());
        }

        return message;
    }


    /**
     * 히스토리 상세정보 조회.
     */
    @ApiOperation(value = "히스토리 상세정보 조회", notes = "히스토리 상세정보를 조회한다.")
    @RequestMapping(value = "/{id}", method = RequestMethod.GET)
    public WasupMessage getHistoryDetail(@ApiIgnore WasupMessage message, @PathVariable long id) {
        try {
            History history = historyService.getHistory(id);
            // A missing record is turned into a WasupException so it shares the fail path below.
            // Code 404 is set first, so it stays on the message that the catch then marks as
            // failed.
            if (history == null) {
                message.setCode(404);    // history does not exists.
                throw new WasupException("History does not exists.");
            }

            message.setStatus(Status.success);
            message.setData(history);

        } catch (WasupException e) {
            // Only WasupException is caught here, so other runtime exceptions from the service
            // leave the method instead of becoming a fail message.
            logger.error("Unhandled exception occurred while fetch history.", e);

            message.setStatus(Status.fail);
            message.setMessage("Can NOT fetch history. [Reason] : " + e.getMessage());
        }

        return message;
    }

    /**
     * 읽지 않은 히스토리 목록 조회.
     */
    @ApiOperation(value = "읽지 않은 히스토리 목록 조회", notes = "읽지 않은 히스토리 목록을 조회한다.")
    @RequestMapping(value = "/unread", method = RequestMethod.GET)
    public WasupMessage getUnreadHistoryList(@ApiIgnore WasupMessage message) {
        try {
            // WebUtil.getId() supplies the id the unread lookup is keyed on; the result is a plain
            // list, not a page.
            List<History> historyList = historyService.getUnreadHistoryList(WebUtil.getId());

            message.setStatus(Status.success);
            message.setData(historyList);

        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch unread history list.", e);

            message.setStatus(Status.fail);
            message.setMessage("Can NOT fetch unread history list. [Reason] : " + e.getMessage());
        }

        return message;
    }

    /**
     * Deletes one history record. It is looked up first so that a missing id is reported as 404 in
     * the message. The value returned by removeHistory, not the looked-up one, goes into the
     * response.
     */
    @ApiOperation(value = "히스토리 삭제", notes = "히스토리를 삭제한다.")
    @RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
    public WasupMessage removeHistory(@ApiIgnore WasupMessage message, @PathVariable Long id) {
        try {
            History history = historyService.getHistory(id);
            if (history == null) {
                message.setCode(404);    // history does not exists.
                throw new WasupException("History does not exists.");
            }

            // Remove target history
            history = historyService.removeHistory(history);

            message.setStatus(Status.success);
            message.setData(history);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while delete history.", e);

            message.setStatus(Status.fail);
            message.setMessage("Can NOT delete history. [Reason] : " + e.getMessage());
        }

        return message;
    }

    /**
     * 히스토리 목록 csv 파일 다운로드 API
     */
    @ApiOperation(value = "히스토리 CSV 다운로드", notes = "히스토리를 CSV 파일로 다운로드 한다.")
    @RequestMapping(value = "/csv", method = RequestMethod.GET)
    public void historyCsvView(HttpServletResponse response,
                               @RequestParam(required = false) String processUUID,
                               @RequestParam(required = false) String hostIds,
                               @RequestParam(required = false) String domainIds,
                               @RequestParam(required = false) String appServerIds,
                               @RequestParam(required = false) String webServerIds,
                               @RequestParam(required = false) String sessionServerIds,
                               @RequestParam(required = false) String datasourceIds,
                               @RequestParam(required = false) String applicationIds,
                               @RequestParam(required = false) String clusterIds,
                               @RequestParam(required = false) String statusCode,
                               @RequestParam(required = false) String memberIds,
                               @RequestParam(required = false) Long searchStartTime,
                               @RequestParam(required = false) Long searchEndTime,
                               @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date searchStartDate,
                               @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date searchEndDate,
                               @RequestParam(required = false) String keyword,
                               @ApiIgnore @PageableDefault(sort = "id", direction = Sort.Direction.DESC)
                                       Pageable pageable) {

        // Unlike the JSON endpoints this returns nothing: on success the CSV rows are the response
        // body, and on any exception the error is only logged and no fail message is written.
        try {
            // Builds the same HistorySearchDto as getHistoryList, with identical id-list,
            // status-code and date rules.
            HistorySearchDto dto = new HistorySearchDto();
            dto.setProcessUUID(processUUID);

            if (StringUtils.isNotEmpty(hostIds)) {
                dto.setHostIds(Arrays.stream(hostIds.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }

            if (StringUtils.isNotEmpty(domainIds)) {
                dto.setDomainIds(Arrays.stream(domainIds.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }

            if (StringUtils.isNotEmpty(appServerIds)) {
                dto.setAppServerIds(Arrays.stream(appServerIds.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }

            if (StringUtils.isNotEmpty(webServerIds)) {
                dto.setWebServerIds(Arrays.stream(webServerIds.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }

            if (StringUtils.isNotEmpty(sessionServerIds)) {
                dto.setSessionServerIds(Arrays.stream(sessionServerIds.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }

            if (StringUtils.isNotEmpty(datasourceIds)) {
                dto.setDatasourceIds(Arrays.stream(datasourceIds.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }

            if (StringUtils.isNotEmpty(applicationIds)) {
                dto.setApplicationIds(Arrays.stream(applicationIds.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }

            if (StringUtils.isNotEmpty(clusterIds)) {
                dto.setClusterIds(Arrays.stream(clusterIds.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }

            if (StringUtils.isNotEmpty(memberIds)) {
                dto.setUserIds(Arrays.stream(memberIds.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }

            // status code
            if (StringUtils.isNotEmpty(statusCode)) {
                dto.setStatusCode(Arrays.stream(statusCode.split(",")).collect(Collectors.toList()));
            }

            // search date
            if (searchStartTime != null) {
                searchStartDate = new Date(searchStartTime);
            }

            if (searchEndTime != null) {
                searchEndDate = new Date(searchEndTime);
                dto.setSearchEndDate(searchEndDate);
            } else if (searchEndDate != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(searchEndDate);
                calendar.add(Calendar.DATE, 1);
                dto.setSearchEndDate(calendar.getTime());
            }

            dto.setSearchStartDate(searchStartDate);

            // keyword
            dto.setKeyword(keyword);

            // This pageable sorts by id descending but sets no explicit size, so without a size
            // parameter it carries PageableDefault's default of 10; how getHistoryListForCsv
            // applies it is decided in the service.
            Page<History> historyList = historyService.getHistoryListForCsv(dto, pageable);

                String csvFileName = "historyList.csv";

                // Content type and Content-Disposition are set before anything is written to
                // response.getWriter(), since headers can no longer change once the body is
                // committed. The attachment header makes browsers save the body as
                // historyList.csv.
                response.setContentType("text/csv");

                //creating headers
                String headerKey = "Content-Disposition";
                String headerValue = "attachment; filename=\"" + csvFileName + "\"";
                response.setHeader(headerKey, headerValue);


                // The bean type is set on the mapping strategy before the writer is built, because
                // the strategy maps HistoryCsv fields to CSV columns.
                CustomMappingStrategy<HistoryCsv> mappingStrategy = new CustomMappingStrategy<>();
                mappingStrategy.setType(HistoryCsv.class);

                // Writes straight to the servlet writer with comma separators; each write(hc)
                // below emits one record.
                StatefulBeanToCsv<HistoryCsv> writer = new StatefulBeanToCsvBuilder(response.getWriter())
                        .withMappingStrategy(mappingStrategy)
                        .withSeparator(',')
                        .withOrderedResults(false)
                        .build();

                // Only the content of the page returned above is exported. Each History becomes
                // one HistoryCsv with its fields copied one to one, except the two dates.
                for (History h : historyList.getContent()) {
                    HistoryCsv hc = new HistoryCsv();
                    hc.setId(h.getId());
                    hc.setProcessUUID(h.getProcessUUID());
                    hc.setCode(h.getCode());
                    hc.setTitle(h.getTitle());
                    hc.setWizardId(h.getWizardId());
                    hc.setClusterId(h.getClusterId());
                    hc.setDomainId(h.getDomainId());
                    hc.setHostId(h.getHostId());
                    hc.setEngineId(h.getEngineId());
                    hc.setWebAppServerId(h.getWebAppServerId());
                    hc.setWebServerId(h.getWebServerId());
                    hc.setSessionServerId(h.getSessionServerId());
                    hc.setDatasourceId(h.getDatasourceId());
                    hc.setApplicationId(h.getApplicationId());
                    hc.setAccessControlId(h.getAccessControlId());
                    hc.setConfigFile(h.getConfigFile());
                    hc.setStatusCode(h.getStatusCode());
                    hc.setMessage(h.getMessage());
                    hc.setTaskUser(h.getTaskUser());
                    hc.setReadYn(h.getReadYn());
                    hc.setDeleteYn(h.getDeleteYn());
                    hc.setHistoryCnt(h.getHistoryCnt());
                    hc.setClusterName(h.getClusterName());
                    hc.setDomainName(h.getDomainName());
                    hc.setHostName(h.getHostName());
                    hc.setWebAppServerName(h.getWebAppServerName());
                    hc.setWebServerName(h.getWebServerName());
                    hc.setSessionServerName(h.getSessionServerName());
                    hc.setDatasourceName(h.getDatasourceName());
                    hc.setApplicationName(h.getApplicationName());
                    hc.setAccessControlName(h.getAccessControlName());
                    hc.setUserId(h.getUserId());

                    // The date is rendered from toString() by joining the first two
                    // space-separated tokens with ", ", so "A B C" becomes "A, B". A string with
                    // no space makes createTimes[1] throw, which ends the export at that row
                    // through the outer catch.
                    String createTime = h.getCreateDate().toString();
                    String[] createTimes = createTime.split(" ");
                    createTime = createTimes[0] + ", " + createTimes[1];

                    hc.setCreateDate(createTime);

                    // A task still running has no end date yet.
                    if (h.getEndDate() != null) {
                        // Same rendering as the create date; rows without an end date leave that
                        // column unset.
                        String endTime = h.getEndDate().toString();
                        String[] endTimes = endTime.split(" ");
                        endTime = endTimes[0] + ", " + endTimes[1];

                        hc.setEndDate(endTime);
                    }

                    writer.write(hc);
                }

        } catch (Exception e) {
            logger.error("Unhandled exception occurred while download csv for history list.", e);
        }

    }

}
