/*
 * Serves the admin REST endpoints under /api/admin: roles and members, the subscription key, alarm
 * thresholds and alarm search with CSV export, patch upload, access-control rules, batch
 * host/server registration, table data purging, settings properties and config sync. Every handler
 * receives a WasupMessage as an argument, fills in its status, data and sometimes a code or text,
 * and returns it. Writes first check WebUtil.hasRole(1L) and then call a service that returns a
 * History. A History still marked Running is resolved through historyResultHelper before the
 * Failed check. Errors are caught per handler and turned into a fail status with a "[Reason]"
 * text, so no exception leaves the controller.
 */
package com.cynotor.wasup.api.controller;

import com.opencsv.bean.StatefulBeanToCsv;
import com.opencsv.bean.StatefulBeanToCsvBuilder;
import com.cynotor.wasup.api.controller.helper.HistoryResultHelper;
import com.cynotor.wasup.api.dto.AlertSearchDto;
import com.cynotor.wasup.api.service.AccessControlService;
import com.cynotor.wasup.api.service.AdminService;
import com.cynotor.wasup.api.service.AlertService;
import com.cynotor.wasup.api.service.AppServerService;
import com.cynotor.wasup.api.service.AtlassianServerService;
import com.cynotor.wasup.api.service.EngineService;
import com.cynotor.wasup.api.service.HostService;
import com.cynotor.wasup.api.service.MemberService;
import com.cynotor.wasup.api.service.RoleService;
import com.cynotor.wasup.api.service.ScouterServerService;
import com.cynotor.wasup.api.service.SessionServerService;
import com.cynotor.wasup.api.service.SettingsService;
import com.cynotor.wasup.api.service.SubscriptionService;
import com.cynotor.wasup.api.service.WebServerService;
import com.cynotor.wasup.api.util.SubscriptionUtil;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.api.util.support.CustomMappingStrategy;
import com.cynotor.wasup.common.domain.AccessControl;
import com.cynotor.wasup.common.domain.Alert;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.Host;
import com.cynotor.wasup.common.domain.HostAlarm;
import com.cynotor.wasup.common.domain.Member;
import com.cynotor.wasup.common.domain.Role;
import com.cynotor.wasup.common.domain.Settings;
import com.cynotor.wasup.common.domain.Subscription;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.domain.WebAppServerAlarm;
import com.cynotor.wasup.common.domain.enums.EngineCategory;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.AlertCsv;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import springfox.documentation.annotations.ApiIgnore;

/**
 * <pre>
 * Admin Menu를 위한 API를 제공한다.
 * </pre>
 */
@RestController
@RequestMapping(value = "/api/admin")
@Api(tags = {"Admin"}, description = "REST APIs for Admin Menu")
public class AdminController {
    private static final Logger logger = LoggerFactory.getLogger(AdminController.class);

    // Every service below is field-injected by Spring. The controller keeps no other state, so
    // each handler works only on its own arguments and these shared collaborators.
    @Autowired
    private MemberService memberService;

    @Autowired
    private RoleService roleService;

    @Autowired
    private SubscriptionService subscriptionService;

    @Autowired
    private HostService hostService;

    @Autowired
    private AppServerService appServerService;

    @Autowired
    private WebServerService webServerService;

    @Autowired
    private SessionServerService sessionServerService;

    @Autowired
    private ScouterServerService scouterServerService;

    @Autowired
    private AtlassianServerService atlassianServerService;

    @Autowired
    private AlertService alertService;

    @Autowired
    private EngineService engineService;

    @Autowired
    private AccessControlService accessControlService;

    @Autowired
    private AdminService adminService;

    @Autowired
    private SettingsService settingsService;

    // Turns a History that is still Running into the result fetched by its id. The create, modify,
    // delete, apply, subscription and patch handlers all call it before their Failed check, so
    // that check never sees only the initial Running state.
    @Autowired
    private HistoryResultHelper historyResultHelper;

    // Returns every role from roleService as the message data. Any WasupException sets the status
    // to fail and appends the exception text after a fixed prefix.
    @ApiOperation(value = "Role 목록 조회", notes = "Role 목록을 조회한다.")
    @RequestMapping(value = "/role", method = RequestMethod.GET)
    public WasupMessage getRoleList(@ApiIgnore WasupMessage message, @ApiIgnore @PageableDefault(size = Integer.MAX_VALUE) Pageable pageable) {
        try {
            List<Role> roleList = roleService.getRoleList();

            message.setStatus(Status.success);
            message.setData(roleList);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch role list.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT fetch role list. [Reason] : " + e.getMessage());
        }

        return message;
    }

    @ApiOperation(value = "사용자 목록 조회", notes = "사용자 목록을 조회한다.")
    @RequestMapping(value = "/user", method = RequestMethod.GET)
    public WasupMessage getMemberList(@ApiIgnore WasupMessage message, @ApiIgnore @PageableDefault(size = Integer.MAX_VALUE) Pageable pageable) {
        try {
            List<Member> memberList = memberService.getMemberList();
            // The password is set to null on each member before the list goes into the response,
            // so stored passwords are never sent back to the caller.
            for (Member member : memberList) {
                member.setPassword(null);
            }

            message.setStatus(Status.success);
            message.setData(memberList);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch member list.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT fetch member list. [Reason] : " + e.getMessage());
        }

        return message;
    }

    @ApiOperation(value = "사용자 상세 조회", notes = "사용자 상세 정보를 조회한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "Member ID", required = true, dataType = "int", paramType = "path"),
    })
    @RequestMapping(value = "/user/{id}", method = RequestMethod.GET)
    public WasupMessage getMemberDetail(@ApiIgnore WasupMessage message, @PathVariable Long id) {
        try {
            Member member = memberService.getMember(id);
            // A missing member sets code 404 and then throws, so the catch below marks the message
            // as failed while the 404 stays on it.
            if (member == null) {
                message.setCode(404);
                throw new WasupException("User does not exists.");
            }

            // The password is cleared here too, as in the list endpoint, so detail responses also
            // leave it out.
            member.setPassword(null);

            message.setStatus(Status.success);
            message.setData(member);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch member detail.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT fetch member detail. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Creates a member in stages: a role check, a duplicate check on userId, the service call that
    // returns a History, resolution of a Running History, and then a reload of the stored member
    // for the response. A Failed History becomes a WasupException whose text is the History
    // message.
    @ApiOperation(value = "사용자 생성", notes = "신규 사용자를 생성한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "member", value = "Member", required = true, dataType = "Member", paramType = "body"),
    })
    @RequestMapping(value = "/user", method = RequestMethod.POST)
    public WasupMessage createMember(@ApiIgnore WasupMessage message, @RequestBody Member member) {
        try {
            // Callers without role 1 get code 403 and the same fail path as every other error. The
            // code is set before the throw, and the catch does not touch it.
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to create user.");
            }

            // The duplicate check uses the userId from the request body, not a numeric id. An
            // existing match sets code 409 before anything is written.
            Member m = memberService.getMember(member.getUserId());
            if (m != null) {
                message.setCode(409);
                throw new WasupException("User already exists.");
            }

            History history = memberService.createMember(member);
            // The service may hand back a History that is still Running. Resolving it here means
            // the Failed check below acts on the outcome rather than on the start state.
            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }

            // Only the exact string "Failed" counts as failure. Any other final status falls
            // through to the success branch.
            if (history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            } else {
                // The member is read again by userId so the response carries the stored record,
                // for example its generated id, rather than the request body. Its password is then
                // nulled.
                member = memberService.getMember(member.getUserId());

                member.setPassword(null);

                message.setStatus(Status.success);
                message.setData(member);
            }
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while create member.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT create member. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Updates an existing member. It loads the current record by the path id, passes both the old
    // and new objects to memberService.modifyMember, resolves the History, and returns the
    // reloaded record without its password.
    @ApiOperation(value = "사용자 수정", notes = "사용자를 수정한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "newMember", value = "Member", required = true, dataType = "Member", paramType = "body"),
    })
    @RequestMapping(value = "/user/{id}", method = RequestMethod.PUT)
    public WasupMessage modifyMember(@ApiIgnore WasupMessage message, @PathVariable Long id, @RequestBody Member newMember) {
        try {
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to edit user.");
            }

            // An unknown id sets code 404 before any write, so modifyMember is only ever called
            // with an existing originMember.
            Member originMember = memberService.getMember(id);
            if (originMember == null) {
                message.setCode(404);
                throw new WasupException("User does not exists.");
            }

            // The path id is copied onto the body object, so an id sent inside the JSON body is
            // replaced by the id from the URL.
            newMember.setId(id);

            History history = memberService.modifyMember(originMember, newMember);
            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }

            if (history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            } else {
                // The reload uses the userId of the record read before the update, not the one in
                // newMember.
                newMember = memberService.getMember(originMember.getUserId());

                newMember.setPassword(null);

                message.setStatus(Status.success);
                message.setData(newMember);
            }
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while update member.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT update member. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Deletes a member after three checks in order: role 1 (403), existence (404) and the
    // default-user guard (405). An unknown id therefore gets 404 even when it is 1.
    @ApiOperation(value = "사용자 삭제", notes = "사용자를 삭제한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "Member ID", required = true, dataType = "int", paramType = "path"),
    })
    @RequestMapping(value = "/user/{id}", method = RequestMethod.DELETE)
    public WasupMessage deleteMember(@ApiIgnore WasupMessage message, @PathVariable long id) {
        try {
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to delete user.");
            }

            Member member = memberService.getMember(id);
            if (member == null) {
                message.setCode(404);
                throw new WasupException("User does not exists.");
            }

            // The member with id 1 is never deleted through this endpoint. The check comes before
            // deleteMember, so nothing is written for it.
            if (id == 1) {
                message.setCode(405);
                throw new WasupException("You can't delete default user.");
            }

            // On success, the message carries no data, only the success status.
            History history = memberService.deleteMember(id);

            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }

            if (history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            } else {
                message.setStatus(Status.success);
            }
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while remove member.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT remove member. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Reads the stored subscription and adds two values to it that are not stored: currentCores,
    // from hostService.getTotalCores(), and a status worked out at request time. With no
    // subscription stored, data is null and the status is still success.
    @ApiOperation(value = "Subscription 조회", notes = "Subscription 정보를 조회한다.")
    @RequestMapping(value = "/subscription", method = RequestMethod.GET)
    public WasupMessage getSubscription(@ApiIgnore WasupMessage message) {
        try {
            Subscription subscription = subscriptionService.getSubscription();
            if (subscription != null) {
                Date currentDate = new Date();
                Date expireDate = subscription.getExpireDate();
                int cores = subscription.getCores();
                int totalCores = hostService.getTotalCores();

                subscription.setCurrentCores(totalCores);
                // The status starts as Active and is overwritten by each later check, so Cores
                // Exceeded wins over Expired. Example: an expired key with cores 8 and totalCores
                // 12 ends as Cores Exceeded. With totalCores 8 it ends as Expired, because 8 > 8
                // is false.
                subscription.setStatus("Active");

                // Key Status Expired : 날짜 비교
                if (expireDate.before(currentDate)) {
                    subscription.setStatus("Expired");
                }

                // Key Status Cores Exceeded : core 비교
                if (cores >= 0 && totalCores > cores) {
                    // A negative cores value skips this check entirely, so such a key never
                    // reaches Cores Exceeded, whatever the host core total.
                    subscription.setStatus("Cores Exceeded");
                }
            }

            message.setStatus(Status.success);
            message.setData(subscription);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while set subscription.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT set subscription. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Stores a new subscription key. Only the key is taken from the body. The other fields are
    // decoded from it by SubscriptionUtil, then the key is stored and the status is rebuilt with
    // the same rules as getSubscription.
    @ApiOperation(value = "Subscription Key 등록", notes = "신규 Subscription Key를 등록한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "Subscription", value = "Subscription Key", required = true, dataType = "Subscription", paramType = "body")
    })
    @RequestMapping(value = "/subscription", method = {RequestMethod.POST, RequestMethod.PUT})
    public WasupMessage setSubscription(@ApiIgnore WasupMessage message, @RequestBody @ApiIgnore Subscription subscription) {
        try {
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to set subscription.");
            }

            // The key is read before the variable is reassigned below, because the decoded object
            // replaces the request body object.
            String key = subscription.getSubscriptionKey();
            Subscription currentSubscription = subscriptionService.getSubscription();
            // Decoding errors surface as exceptions. Those whose text holds "Decryption error" are
            // reported further down as an invalid key instead of the raw text.
            subscription = SubscriptionUtil.getSubscription(key);
            if (currentSubscription != null) {
                // The id of the current record is carried onto the decoded object, so
                // setSubscription receives the existing id rather than an empty one when a key is
                // already stored.
                subscription.setId(currentSubscription.getId());
            }
            // The raw key and the registration time are set after decoding, so they do not depend
            // on what the key itself contains.
            subscription.setSubscriptionKey(key);
            subscription.setRegisterDate(new Date());

            History history = subscriptionService.setSubscription(subscription);
            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }
            if (history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            }

            // The response is built from a fresh read after the save, not from the decoded object.
            // This repeats the Active, Expired and Cores Exceeded rules of getSubscription.
            subscription = subscriptionService.getSubscription();
            if (subscription != null) {
                Date currentDate = new Date();
                Date expireDate = subscription.getExpireDate();
                int cores = subscription.getCores();
                int totalCores = hostService.getTotalCores();

                subscription.setCurrentCores(totalCores);
                subscription.setStatus("Active");

                // Key Status Expired : 날짜 비교
                if (expireDate.before(currentDate)) {
                    subscription.setStatus("Expired");
                }

                // Key Status Cores Exceeded : core 비교
                if (cores >= 0 && totalCores > cores) {
                    subscription.setStatus("Cores Exceeded");
                }
            }

            message.setStatus(Status.success);
            message.setData(subscription);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while set subscription.", e);
            message.setStatus(Status.fail);

            // The null check guards indexOf, because an exception may have no message. Any other
            // text is passed through unchanged after the prefix.
            if (e.getMessage() != null && e.getMessage().indexOf("Decryption error") > -1) {
                message.setMessage("Can NOT set subscription. [Reason] : Subscription key is not valid.");
            } else {
                message.setMessage("Can NOT set subscription. [Reason] : " + e.getMessage());
            }
        }

        return message;
    }

    // Searches alerts page by page. Comma-separated id and status lists, epoch-millisecond or
    // yyyy-MM-dd bounds and a keyword are collected into an AlertSearchDto for
    // alertService.getAlertList. The default page is 15 rows, newest id first.
    @ApiOperation(value = "Alarm 목록 조회", notes = "Alarm 목록을 조회한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "page", value = "page", required = false, dataType = "int", paramType = "query"),
            @ApiImplicitParam(name = "size", value = "size", required = false, dataType = "int", paramType = "query"),
            @ApiImplicitParam(name = "sort", value = "sort", required = false, dataType = "string", paramType = "query"),
    })
    @RequestMapping(value = "/alarm", method = RequestMethod.GET)
    public WasupMessage getAlarmList(@ApiIgnore WasupMessage message,
                                     @RequestParam(required = false) String hostIds,
                                     @RequestParam(required = false) String appServerIds,
                                     @RequestParam(required = false) String statusCode,
                                     @RequestParam(required = false) Long searchStartTime,
                                     @RequestParam(required = false) Long searchEndTime,
                                     @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date searchStartDate,
                                     @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date searchEndDate,
                                     @RequestParam(required = false) String keyword,
                                     @ApiIgnore @PageableDefault(size = 15, sort = "id", direction = Sort.Direction.DESC) Pageable pageable) {
        try {
            AlertSearchDto dto = new AlertSearchDto();
            if (StringUtils.isNotEmpty(hostIds)) {
                // Ids are split on commas and parsed as longs. "3,7" becomes [3, 7], while "3,x"
                // throws NumberFormatException, which the catch of Exception below reports as a
                // fail message.
                dto.setHostIds(Arrays.stream(hostIds.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }

            if (StringUtils.isNotEmpty(appServerIds)) {
                dto.setAppServerIds(Arrays.stream(appServerIds.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }

            if (StringUtils.isNotEmpty(statusCode)) {
                // Status codes are split the same way but kept as strings, with no trimming, so
                // "a, b" yields "a" and " b".
                dto.setStatusCode(Arrays.stream(statusCode.split(",")).collect(Collectors.toList()));
            }

            // Without role 1 and with neither id filter given, the search is narrowed to every
            // host and app server id those services return. With role 1 and no filters, both id
            // lists stay unset.
            if (!WebUtil.hasRole(1L) && StringUtils.isEmpty(hostIds) && StringUtils.isEmpty(appServerIds)) {
                List<Host> hostList = hostService.getHostList();
                dto.setHostIds(hostList.stream().map(Host::getId).collect(Collectors.toList()));

                List<WebAppServer> appServerList = appServerService.getAppServerList(null);
                dto.setAppServerIds(appServerList.stream().map(WebAppServer::getId).collect(Collectors.toList()));
            }

            if (searchStartTime != null) {
                // An epoch-millisecond start overrides any searchStartDate, because the Date is
                // replaced before it is copied into the dto below.
                searchStartDate = new Date(searchStartTime);
            }
            if (searchEndTime != null) {
                // An epoch-millisecond end is used exactly as given. It takes priority over
                // searchEndDate, which is then ignored.
                searchEndDate = new Date(searchEndTime);
                dto.setSearchEndDate(searchEndDate);
            } else if (searchEndDate != null) {
                // 검색 기간 설정을 위해 끝 날짜에 하루 를 더한다.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(searchEndDate);
                // A yyyy-MM-dd end date parses to midnight at the start of that day. Adding one
                // day moves the bound to the next midnight, so alerts from any time on the chosen
                // day are still included.
                calendar.add(Calendar.DATE, 1);

                dto.setSearchEndDate(calendar.getTime());
            }

            // The start date is set only here, after the epoch override, so both ways of giving it
            // end up in the same dto field.
            dto.setSearchStartDate(searchStartDate);
            dto.setKeyword(keyword);

            Page<Alert> alertList = alertService.getAlertList(dto, pageable);

            message.setStatus(Status.success);
            message.setData(alertList);
        } catch (Exception e) {
            // This handler catches Exception, not only WasupException, so number-parsing errors
            // from the id lists also come back as fail messages.
            logger.error("Unhandled exception occurred while fetch alarm list.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT fetch alarm list. [Reason] : " + e.getMessage());
        }

        return message;
    }

    @ApiOperation(value = "Host Alarm 설정 조회", notes = "Host Alarm 설정 정보를 조회한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "Host ID", required = true, dataType = "int", paramType = "path"),
    })
    @RequestMapping(value = "/alarm/host/{id}", method = RequestMethod.GET)
    public WasupMessage getHostAlarm(@ApiIgnore WasupMessage message, @PathVariable long id) {
        try {
            Host host = hostService.getHost(id);
            if (host == null) {
                message.setCode(404);
                throw new WasupException("Host does not exists.");
            }

            // The alarm settings are read from the Host entity itself. A host with no alarm
            // returns null data with a success status.
            HostAlarm hostAlarm = host.getAlarm();

            message.setStatus(Status.success);
            message.setData(hostAlarm);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while get host alarm.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT get host alarm. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Replaces a host's alarm thresholds. The HostAlarm is bound from the query parameters listed
    // above rather than from a JSON body, then attached to the host and saved through
    // hostService.setHost.
    @ApiOperation(value = "Host Alarm 설정 변경", notes = "Host Alarm 설정 정보를 변경한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "cpuCritical", value = "CPU Critical Threshold", required = true, dataType = "int", paramType = "query", defaultValue = "90"),
            @ApiImplicitParam(name = "cpuWarning", value = "CPU Warning Threshold", required = true, dataType = "int", paramType = "query", defaultValue = "70"),
            @ApiImplicitParam(name = "cpuAlarmYn", value = "CPU Alarm Enabled", required = true, dataType = "string", paramType = "query", defaultValue = "Y"),
            @ApiImplicitParam(name = "memCritical", value = "Memory Critical Threshold", required = true, dataType = "int", paramType = "query", defaultValue = "90"),
            @ApiImplicitParam(name = "memWarning", value = "Memory Warning Threshold", required = true, dataType = "int", paramType = "query", defaultValue = "70"),
            @ApiImplicitParam(name = "memAlarmYn", value = "Memory Alarm Enabled", required = true, dataType = "string", paramType = "query", defaultValue = "Y"),
            @ApiImplicitParam(name = "diskCritical", value = "Disk Critical Threshold", required = true, dataType = "int", paramType = "query", defaultValue = "90"),
            @ApiImplicitParam(name = "diskWarning", value = "Disk Warning Threshold", required = true, dataType = "int", paramType = "query", defaultValue = "70"),
            @ApiImplicitParam(name = "diskAlarmYn", value = "Disk Alarm Enabled", required = true, dataType = "string", paramType = "query", defaultValue = "Y"),
            @ApiImplicitParam(name = "id", value = "Host ID", required = true, dataType = "int", paramType = "path"),
    })
    @RequestMapping(value = "/alarm/host/{id}", method = RequestMethod.PUT)
    public WasupMessage setHostAlarm(@ApiIgnore WasupMessage message, @PathVariable long id, @ApiIgnore HostAlarm hostAlarm) {
        try {
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to set subscription.");
            }

            Host host = hostService.getHost(id);
            if (host == null) {
                message.setCode(404);
                throw new WasupException("Host does not exists.");
            }

            // Both sides of the host–alarm link are set before saving, so the saved host and its
            // new alarm point at each other.
            hostAlarm.setHost(host);

            host.setAlarm(hostAlarm);
            hostService.setHost(host);

            message.setStatus(Status.success);
            // The response holds the alarm as it was bound from the request, not one read back
            // after the save.
            message.setData(hostAlarm);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while set host alarm.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT set host alarm. [Reason] : " + e.getMessage());
        }

        return message;
    }

    @ApiOperation(value = "Web Application Server Alarm 설정 조회", notes = "Web Application Server Alarm 설정 정보를 조회한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "Web Application Server ID", required = true, dataType = "int", paramType = "path"),
    })
    @RequestMapping(value = "/alarm/app/{id}", method = RequestMethod.GET)
    public WasupMessage getAppServerAlarm(@ApiIgnore WasupMessage message, @PathVariable long id) {
        try {
            // The second argument is false here but true in the matching PUT handler. The lookup
            // otherwise works the same way, returning null for an unknown id.
            WebAppServer webAppServer = appServerService.getAppServer(id, false);
            if (webAppServer == null) {
                message.setCode(404);
                throw new WasupException("Web App Server does not exists.");
            }

            WebAppServerAlarm webAppServerAlarm = webAppServer.getAlarm();

            message.setStatus(Status.success);
            message.setData(webAppServerAlarm);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while get web app server alarm.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT get web app server alarm. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Replaces a web application server's heap alarm settings. It works like setHostAlarm: it
    // binds query parameters into a WebAppServerAlarm, links it to the server, and saves the
    // server through appServerService.setAppServer.
    @ApiOperation(value = "Web Application Server Alarm 설정 변경", notes = "Web Application Server Alarm 설정 정보를 변경한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "heapCritical", value = "Heap Critical Threshold", required = true, dataType = "int", paramType = "query", defaultValue = "90"),
            @ApiImplicitParam(name = "heapWarning", value = "Heap Warning Threshold", required = true, dataType = "int", paramType = "query", defaultValue = "70"),
            @ApiImplicitParam(name = "heapAlarmYn", value = "Heap Alarm Enabled", required = true, dataType = "string", paramType = "query", defaultValue = "Y"),
            @ApiImplicitParam(name = "id", value = "Web Application Server ID", required = true, dataType = "int", paramType = "path"),
    })
    @RequestMapping(value = "/alarm/app/{id}", method = RequestMethod.PUT)
    public WasupMessage setAppServerAlarm(@ApiIgnore WasupMessage message, @PathVariable long id, @ApiIgnore WebAppServerAlarm webAppServerAlarm) {
        try {
            WebAppServer webAppServer = appServerService.getAppServer(id, true);
            if (webAppServer == null) {
                message.setCode(404);
                throw new WasupException("Web App Server does not exists.");
            }

            // As with hosts, the alarm and the server are linked in both directions before
            // setAppServer is called.
            webAppServerAlarm.setWebAppServer(webAppServer);

            webAppServer.setAlarm(webAppServerAlarm);
            appServerService.setAppServer(webAppServer);

            message.setStatus(Status.success);
            message.setData(webAppServerAlarm);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while set web app server alarm.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT set web app server alarm. [Reason] : " + e.getMessage());
        }

        return message;
    }

    /**
     * Alarm 목록을 CSV 다운로드한다.
     *
     * @param response
     * @param hostIds
     * @param appServerIds
     * @param statusCode
     * @param searchStartTime
     * @param searchEndTime
     * @param searchStartDate
     * @param searchEndDate
     * @param keyword
     * @param pageable
     */
    @ApiOperation(value = "Alarm CSV 다운로드", notes = "Alarm 목록을 CSV 파일로 다운로드 한다.")
    @RequestMapping(value = "/alarm/csv", method = RequestMethod.GET)
    public void alarmCsvView(HttpServletResponse response,
                             @RequestParam(required = false) String hostIds,
                             @RequestParam(required = false) String appServerIds,
                             @RequestParam(required = false) String statusCode,
                             @RequestParam(required = false) Long searchStartTime,
                             @RequestParam(required = false) Long searchEndTime,
                             @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date searchStartDate,
                             @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date searchEndDate,
                             @RequestParam(required = false) String keyword,
                             @ApiIgnore @PageableDefault(sort = "id", direction = Sort.Direction.DESC) Pageable pageable) {
        // Builds the same AlertSearchDto as getAlarmList, including the role-based id narrowing
        // and the end-date adjustment. It then writes the matching alerts straight to the servlet
        // response as alarmList.csv instead of returning a WasupMessage. Paging falls back to the
        // PageableDefault size when the request gives none, sorted by id descending.
        try {
            AlertSearchDto dto = new AlertSearchDto();
            if (StringUtils.isNotEmpty(hostIds)) {
                dto.setHostIds(Arrays.stream(hostIds.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }

            if (StringUtils.isNotEmpty(appServerIds)) {
                dto.setAppServerIds(Arrays.stream(appServerIds.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            }

            if (StringUtils.isNotEmpty(statusCode)) {
                dto.setStatusCode(Arrays.stream(statusCode.split(",")).collect(Collectors.toList()));
            }

            if (!WebUtil.hasRole(1L) && StringUtils.isEmpty(hostIds) && StringUtils.isEmpty(appServerIds)) {
                List<Host> hostList = hostService.getHostList();
                dto.setHostIds(hostList.stream().map(Host::getId).collect(Collectors.toList()));

                List<WebAppServer> appServerList = appServerService.getAppServerList(null);
                dto.setAppServerIds(appServerList.stream().map(WebAppServer::getId).collect(Collectors.toList()));
            }

            if (searchStartTime != null) {
                searchStartDate = new Date(searchStartTime);
            }
            if (searchEndTime != null) {
                searchEndDate = new Date(searchEndTime);
                dto.setSearchEndDate(searchEndDate);
            } else if (searchEndDate != null) {
                // 검색 기간 설정을 위해 끝 날짜에 하루 를 더한다.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(searchEndDate);
                calendar.add(Calendar.DATE, 1);

                dto.setSearchEndDate(calendar.getTime());
            }

            dto.setSearchStartDate(searchStartDate);
            dto.setKeyword(keyword);

            // getAlertListForCsv takes the same dto and pageable as the paged list call, but it is
            // a separate service method.
            Page<Alert> alertList = alertService.getAlertListForCsv(dto, pageable);

            String csvFileName = "alarmList.csv";

            // The content type and attachment header must be set before getWriter is first used
            // below, so that they reach the client.
            response.setContentType("text/csv");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + csvFileName + "\"");

            // AlertCsv rows are mapped through CustomMappingStrategy. Column naming and order
            // therefore come from that strategy and the AlertCsv class, not from this loop.
            CustomMappingStrategy<AlertCsv> mappingStrategy = new CustomMappingStrategy<>();
            mappingStrategy.setType(AlertCsv.class);

            StatefulBeanToCsv<AlertCsv> writer = new StatefulBeanToCsvBuilder(response.getWriter())
                    .withMappingStrategy(mappingStrategy)
                    .withSeparator(',')
                    .withOrderedResults(false)
                    .build();

            // Each Alert is copied field by field into a flat AlertCsv row. The monitor date is
            // turned into text because the CSV column holds a string.
            for (Alert a : alertList.getContent()) {
                AlertCsv ac = new AlertCsv();

                ac.setHost(a.getHost());
                ac.setHostName(a.getHostName());
                ac.setId(a.getId());
                ac.setLevel(a.getLevel());
                ac.setMessage(a.getMessage());
                ac.setThreshold(a.getThreshold());
                ac.setType(a.getType());
                ac.setValue(a.getValue());
                ac.setWebAppServer(a.getWebAppServer());
                ac.setWebAppServerName(a.getWebAppServerName());

                // The first two space-separated parts of the date's string form are joined with ",
                // ". A string with no space would throw ArrayIndexOutOfBoundsException, which the
                // catch below only logs.
                String time = a.getMonitorDate().toString();
                String[] times = time.split(" ");
                time = times[0] + ", " + times[1];
                ac.setMonitorDate(time);

                writer.write(ac);
            }

        } catch (Exception e) {
            // Failures are only logged. The client gets whatever part of the CSV, possibly none,
            // was already written to the response.
            logger.error("Unhandled exception occurred while download csv for alarm list.", e);
        }
    }

    // Uploads a patch package through engineService.createEngine. It resolves the returned History
    // and, on success, replies with the engine list filtered to the ENGINE category and a text
    // naming the uploaded file.
    @ApiOperation(value = "패치 등록", notes = "패치 파일을 등록한다.")
    @RequestMapping(value = "/patch", method = RequestMethod.POST, consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public WasupMessage uploadPatch(@ApiIgnore WasupMessage message, @ApiParam(name = "patchFile", value = "Select the file to Upload", required = true) @RequestPart("patchFile") MultipartFile patchFile) {
        try {
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to upload patch file.");
            }

            // The multipart file goes to the service as is. Nothing is saved or checked in this
            // handler before the call.
            History history = engineService.createEngine(patchFile);
            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }

            // 실행 완료 상태가 Failed인 경우 예외처리
            if (history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            } else {
                // An Engine used only as a filter: its category alone selects which engines
                // getEngineListWithPermission returns.
                Engine engine = new Engine();
                engine.setCategory(EngineCategory.ENGINE);
                List<Engine> engineList = engineService.getEngineListWithPermission(engine);

                message.setStatus(Status.success);
                message.setMessage(patchFile.getOriginalFilename() + " registered successfully.");
                message.setData(engineList);
            }
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while upload patch file.", e);
            message.setStatus(Status.fail);

            // Both a decryption failure and a missing-file error are reported as a missing or
            // invalid package.info. Any other exception text is passed through after the prefix.
            if (e.getMessage() != null && (e.getMessage().indexOf("Decryption error") > -1 || e.getMessage().indexOf("No such file or directory") > -1)) {
                message.setMessage("Can NOT upload patch file. [Reason] : package.info file does not exist or not valid.");
            } else {
                message.setMessage("Can NOT upload patch file. [Reason] : " + e.getMessage());
            }
        }

        return message;
    }

    // Returns every access-control rule from accessControlService with a success status. A
    // WasupException gives the usual fail message.
    @ApiOperation(value = "AccessControl 목록 조회", notes = "AccessControl 목록을 조회한다.")
    @RequestMapping(value = "/acl", method = RequestMethod.GET)
    public WasupMessage getAccessControl(@ApiIgnore WasupMessage message) {
        try {
            List<AccessControl> accessControlList = accessControlService.getAccessControlList();

            message.setStatus(Status.success);
            message.setData(accessControlList);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch access control list.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT fetch access control list. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // An unknown id sets code 404 and fails. Otherwise the rule is returned as loaded.
    @ApiOperation(value = "AccessControl 상세 조회", notes = "AccessControl 상세 정보를 조회한다.")
    @RequestMapping(value = "/acl/{id}", method = RequestMethod.GET)
    public WasupMessage getAccessControlDetail(@ApiIgnore WasupMessage message, @PathVariable Long id) {
        try {
            AccessControl accessControl = accessControlService.getAccessControl(id);
            if (accessControl == null) {
                message.setCode(404);
                throw new WasupException("AccessControl does not exists.");
            }

            message.setStatus(Status.success);
            message.setData(accessControl);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch an access control.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT fetch an access control. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Creates an access-control rule whose name must be unused. On success, the response holds the
    // rule read back by the id recorded in the History.
    @ApiOperation(value = "AccessControl 등록", notes = "AccessControl을 등록한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "accessControl", value = "AccessControl", required = true, dataType = "AccessControl", paramType = "body"),
    })
    @RequestMapping(value = "/acl", method = RequestMethod.POST)
    public WasupMessage createAccessControl(@ApiIgnore WasupMessage message, @RequestBody AccessControl accessControl) {
        try {
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to create an access control.");
            }

            // 이름 중복 확인
            List<AccessControl> ac = accessControlService.getAccessControlByName(accessControl.getName());
            // Any existing rule with the same name, found through getAccessControlByName, means a
            // 409 and no write. An empty list lets creation go ahead.
            if (ac.size() > 0) {
                message.setCode(409);
                throw new WasupException("access control name is duplicated.");
            } else {
                History history = accessControlService.createAccessControl(accessControl);

                if (history.getStatusCode().equals("Running")) {
                    history = historyResultHelper.getHistoryResult(history.getId());
                }

                if (history.getStatusCode().equals("Failed")) {
                    throw new WasupException(history.getMessage());
                } else {
                    message.setStatus(Status.success);

                    // The rule is read back through history.getAccessControlId() because the
                    // request body carries no id for the new rule.
                    accessControl = accessControlService.getAccessControl(history.getAccessControlId());
                    message.setData(accessControl);
                }
            }
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while create an access control.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT create an access control. [Reason] : " + e.getMessage());
        }

        return message;
    }

    @ApiOperation(value = "AccessControl 수정", notes = "AccessControl을 수정한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "accessControl", value = "AccessControl", required = true, dataType = "AccessControl", paramType = "body"),
    })
    @RequestMapping(value = "/acl/{id}", method = RequestMethod.PUT)
    public WasupMessage updateAccessControl(@ApiIgnore WasupMessage message, @PathVariable Long id, @RequestBody AccessControl accessControl) {
        try {
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to update an access control.");
            }

            // The stored rule is loaded first. It is both the 404 check and the first argument
            // passed to updateAccessControl along with the request body.
            AccessControl origAccessControl = accessControlService.getAccessControl(id);

            if (origAccessControl == null) {
                message.setCode(404);
                throw new WasupException("AccessControl does not exists.");
            } else {
                // access control rule 수정
                History history = accessControlService.updateAccessControl(origAccessControl, accessControl);

                if (history.getStatusCode().equals("Running")) {
                    history = historyResultHelper.getHistoryResult(history.getId());
                }

                if (history.getStatusCode().equals("Failed")) {
                    throw new WasupException(history.getMessage());
                } else {
                    message.setStatus(Status.success);

                    // The response reads the rule again by the path id, so it shows the stored
                    // state after the update rather than the request body.
                    accessControl = accessControlService.getAccessControl(id);
                    message.setData(accessControl);
                }
            }
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while update an access control.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT update an access control. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Deletes an access-control rule unless web servers still use it. On success, the History
    // itself is returned as data.
    @ApiOperation(value = "AccessControl 삭제", notes = "AccessControl을 삭제한다.")
    @RequestMapping(value = "/acl/{id}", method = RequestMethod.DELETE)
    public WasupMessage deleteAccessControl(@ApiIgnore WasupMessage message, @PathVariable Long id) {
        try {
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to delete an access control.");
            }

            AccessControl accessControl = accessControlService.getAccessControl(id);

            if (accessControl == null) {
                message.setCode(404);
                throw new WasupException("AccessControl does not exists.");
            } else {
                // A rule linked to any web server is refused before deleteAccessControl runs. No
                // code is set for this case, only the fail status and the reason text.
                if (accessControl.getWebServers().size() > 0) {
                    throw new WasupException("This access control rule still used by the web server(s).");
                } else {

                    History history = accessControlService.deleteAccessControl(id);

                    if (history.getStatusCode().equals("Running")) {
                        history = historyResultHelper.getHistoryResult(history.getId());
                    }

                    if (history.getStatusCode().equals("Failed")) {
                        throw new WasupException(history.getMessage());
                    } else {
                        message.setStatus(Status.success);
                        message.setData(history);
                    }
                }
            }
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while delete an access control.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT delete an access control. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Applies a rule to the web servers named in webServerIds, a comma-separated list. An absent
    // or empty list passes null to the service. This handler catches Exception, so a bad id number
    // also becomes a fail message.
    @ApiOperation(value = "AccessControl 적용", notes = "선택된 웹 서버에 AccessControl Rule을 적용한다.")
    @RequestMapping(value = "/acl/{id}/apply", method = RequestMethod.PUT)
    public WasupMessage applyWebServers(@ApiIgnore WasupMessage message, @PathVariable Long id, @RequestParam(required = false) String webServerIds) {
        try {
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to access control.");
            }

            AccessControl accessControl = accessControlService.getAccessControl(id);

            if (accessControl == null) {
                message.setCode(404);
                throw new WasupException("AccessControl does not exists.");
            } else {
                List<Long> serverIds = null;
                // Spring's StringUtils is written out in full because the commons-lang3
                // StringUtils is the one imported. Both treat null and "" as empty here.
                if (!org.springframework.util.StringUtils.isEmpty(webServerIds)) {
                    serverIds = Arrays.stream(webServerIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
                }
                // serverIds stays null when webServerIds is empty. applyWebServers is called in
                // either case, so the service receives null rather than an empty list.
                History history = accessControlService.applyWebServers(accessControl, serverIds);

                if (history.getStatusCode().equals("Running")) {
                    history = historyResultHelper.getHistoryResult(history.getId());
                }

                if (history.getStatusCode().equals("Failed")) {
                    throw new WasupException(history.getMessage());
                } else {
                    message.setStatus(Status.success);
                    message.setData(history);
                }
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while apply access control rule to web servers.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT apply access control rule to web servers. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Registers hosts and servers from an uploaded workbook. The upload is written to a temporary
    // file, opened with Apache POI, and the message built by adminService.batchRegister is
    // returned as the response.
    @ApiOperation(value = "호스트 / 서버 일괄 등록", notes = "호스트 / 서버를 일괄 등록한다.")
    @RequestMapping(value = "/batch", method = RequestMethod.POST, consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public WasupMessage registerHostAndServer(@ApiIgnore WasupMessage message,
                                              @ApiParam(name = "template", value = "Select the file to Upload", required = true) @RequestPart("template") MultipartFile template) {
        try {
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to batch register.");
            }

            // A missing or zero-byte upload skips all work and returns the message unchanged, with
            // no status set by this handler.
            if (template != null && template.getSize() > 0) {
                // The temporary file gets a random UUID name plus the upload's original extension.
                // transferTo then writes the multipart content into it.
                File file = File.createTempFile(UUID.randomUUID().toString(), "." + FilenameUtils.getExtension(template.getOriginalFilename()));
                template.transferTo(file);

                logger.debug("[{}] file saved to [{}]", template.getOriginalFilename(), file.getAbsolutePath());

                // 파일을 입력받아 워크북 생성
                XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file));

                // The whole message is replaced by the one the service builds, so the status and
                // data come from batchRegister. XSSFWorkbook reads only the OOXML .xlsx format,
                // and other files fail while opening and land in the catch.
                message = adminService.batchRegister(workbook);

            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while batch register.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT batch register. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Purges rows from one of three tables at once. It keeps either the newest remainRows rows or
    // the last remainDays days, as adminService.deleteTableData decides, after checking the table
    // name and the monitoring limits here.
    @ApiOperation(value = "DB 테이블 데이터 즉시 삭제", notes = "DB 테이블 데이터를 즉시 삭제한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "table", value = "Table Name (ALERT, HISTORY, MONITORING)", required = true, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "remainRows", value = "Heap Warning Threshold", required = false, dataType = "long", paramType = "query", defaultValue = "10000"),
            @ApiImplicitParam(name = "remainDays", value = "Heap Alarm Enabled", required = false, dataType = "int", paramType = "query", defaultValue = "14"),
    })
    @RequestMapping(value = "/table", method = RequestMethod.DELETE)
    public WasupMessage deleteTableData(@ApiIgnore WasupMessage message, @RequestParam String table,
                                        @RequestParam(required = false) Long remainRows,
                                        @RequestParam(required = false) Integer remainDays) {
        try {
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to delete table data.");
            }

            // The table name is compared without regard to case, so "alert" is accepted. The
            // original spelling, not the upper-cased one, is what reaches the service.
            if (!("ALERT".equals(table.toUpperCase()) || "HISTORY".equals(table.toUpperCase()) || "MONITORING".equals(table.toUpperCase()))) {
                throw new WasupException("[" + table + "] is unsupported table name.");
            }
            
            // MONITORING data may only be trimmed by days. A remainRows value is refused outright,
            // whatever its size.
            if ("MONITORING".equals(table.toUpperCase())) {
                if (remainRows != null) {
                    throw new IllegalArgumentException("Monitoring data can not be delete by remainRows.");
                }

                // A null remainDays passes this check. Any value under 14 is refused, so 13 fails
                // while 14 is allowed.
                if (remainDays != null && remainDays < 14) {
                    throw new IllegalArgumentException("Monitoring data have to remain at least 2 weeks.");
                }
            }

            // The reply is the message built by the service, which replaces the one passed in.
            message = adminService.deleteTableData(table, remainRows, remainDays);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while delete table data.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT delete table data. [Reason] : " + e.getMessage());
        }

        return message;
    }
    
    // Returns the full list of settings from settingsService. This handler catches Exception, so
    // any failure becomes a fail message.
    @ApiOperation(value = "Settings 전체 목록 조회", notes = "Settings 전체 목록을 조회한다.")
    @RequestMapping(value = "/settings", method = RequestMethod.GET)
    public WasupMessage getSettings(@ApiIgnore WasupMessage message) {
        try {
            List<Settings> settingsList = settingsService.getSettingsList();

            message.setStatus(Status.success);
            message.setData(settingsList);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while fetch settings list.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT fetch settings list. [Reason] : " + e.getMessage());
        }

        return message;
    }

    @ApiOperation(value = "Settings 상세 조회", notes = "Settings 상세 정보를 조회한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "property", value = "Property", required = true, dataType = "string", paramType = "query"),
    })
    @RequestMapping(value = "/settings/property", method = RequestMethod.GET)
    public WasupMessage getSettingsDetail(@ApiIgnore WasupMessage message, @RequestParam(name = "property") String property) {
        try {
            // Looks up a single setting by its property name. A null result is reported as 404.
            Settings settings = settingsService.getSettingsListByProperty(property);
            if (settings == null) {
                message.setCode(404);
                throw new WasupException("Settings property does not exists.");
            }

            message.setStatus(Status.success);
            message.setData(settings);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while fetch settings detail.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT fetch settings detail. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Updates one setting through settingsService and returns the History it produces. Unlike the
    // other writes, the History is not resolved or checked for Failed here, so the status is
    // success whenever the call itself returns.
    @ApiOperation(value = "Settings property 수정", notes = "Settings property 정보를 수정한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "property", value = "Property", required = true, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "value", value = "Value", required = true, dataType = "string", paramType = "query"),
    })
    @RequestMapping(value = "/settings/property", method = RequestMethod.PUT)
    public WasupMessage modifySettingsProperty(@ApiIgnore WasupMessage message, @RequestParam(name = "property") String property,
                                               @RequestParam(name = "value") String value) {
        try {
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to update settings property.");
            }

            History history = settingsService.modifySettingsProperty(property, value);

            message.setStatus(Status.success);
            message.setData(history);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while update a settings property.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT update settings property. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Updates several settings in one call. properties and values are pipe-separated lists matched
    // by position. Turning off a server feature is refused while servers of that kind still exist.
    @ApiOperation(value = "Settings properties 수정", notes = "Settings Properties 정보를 수정한다. (properties 및 values는 \\| 를 통해 구분한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "properties", value = "Properties", required = true, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "values", value = "Values", required = true, dataType = "string", paramType = "query"),
    })
    @RequestMapping(value = "/settings/properties", method = RequestMethod.PUT)
    public WasupMessage modifySettingsProperties(@ApiIgnore WasupMessage message,
                                                 @RequestParam(name = "properties") String properties,
                                                 @RequestParam(name = "values") String values) {
        List<String> propertyList = new ArrayList<>();
        List<String> valueList = new ArrayList<>();

        try {
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to update settings properties.");
            }

            if (StringUtils.isNotEmpty(properties)) {
                // The pipe is escaped because split takes a regex. Without a limit argument,
                // trailing empty names are dropped, so "a|b|" yields [a, b].
                propertyList = Arrays.asList(properties.split("\\|"));
            }

            if (StringUtils.isNotEmpty(values)) {
                // The limit of -1 keeps trailing empty values, so each property still lines up
                // with a value. Example: values "x|" gives [x, ""] and the second property is set
                // to an empty string.
                valueList = Arrays.asList(values.split("\\|", -1));
            }

            // 사용 중인 서버 여부 확인
            boolean isUsed = false;
            // These checks compare the raw, unsplit strings. They fire only when the request holds
            // exactly one of these properties and the value is exactly "False", case included.
            if ("wasup.web.server.enabled".equals(properties) && "False".equals(values)) {
                if (webServerService.getWebServerList().size() > 0) {
                    isUsed = true;
                }
            } else if ("wasup.session.server.enabled".equals(properties) && "False".equals(values)) {
                if (sessionServerService.getSessionServerList().size() > 0) {
                    isUsed = true;
                }
            }else if ("wasup.scouter.server.enabled".equals(properties) && "False".equals(values)) {
                // For the scouter server, the lookup passes null and "create" to
                // getScouterServerList. Any entry in the result counts as in use.
                if (scouterServerService.getScouterServerList(null, "create").size() > 0) {
                    isUsed = true;
                }
            }else if ("wasup.atlassian.server.enabled".equals(properties) && "False".equals(values)) {
                if (atlassianServerService.getAtlassianServerList(null, null, null).size() > 0) {
                    isUsed = true;
                }
            }

            // A refusal throws before any setting is written, so none of the listed properties
            // change.
            if (isUsed) {
                throw new WasupException("One or more servers already exists.");
            }

            // propertyList and valueList are passed as parsed, and the service returns one History
            // per update, which is sent back as the data.
            List<History> historyList = settingsService.updateSettingsProperties(propertyList, valueList);

            message.setStatus(Status.success);
            message.setData(historyList);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while update settings properties.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT update settings properties. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // Asks adminService to sync the config files of every host. Callers without role 1 are refused
    // with code 403, and the message built by the service becomes the response.
    @ApiOperation(value = "전체 호스트 config file 동기화", notes = "전체의 호스트의 config file들을 동기화한다. (현재 Running 상태인 서버만 실행)")
    @RequestMapping(value = "/configfiles/sync", method = RequestMethod.PUT)
    public WasupMessage syncAllConfigFiles(@ApiIgnore WasupMessage message){
        try {
            if (!WebUtil.hasRole(1L)) {
                message.setCode(403);
                // This check throws a plain WasupException rather than NoPermissionException. It
                // is caught by the Exception handler below all the same, and code 403 stays on the
                // message.
                throw new WasupException("Yon don't have a permission to sync all config files.");
            } else {
                message = adminService.syncHostAllConfigFiles();
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while syn all config files.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT sync all config files. [Reason] : " + e.getMessage());
        }

        return message;
    }
}
