/*
 * REST handlers under /api/resources/application that list, create, read, deploy, edit, delete and
 * clone applications. Each handler fills a WasupMessage and delegates the real work to
 * ApplicationService. Write operations first require role 1. Each service call returns a History;
 * if that History is still "Running", the handler swaps in the result from HistoryResultHelper,
 * and a "Failed" result is rethrown as a WasupException. Caught failures become a fail status with
 * a reason text instead of an error response. A NOT_FOUND or FORBIDDEN code is set on the message
 * before throwing, so it survives into the reply. Read handlers drop web application servers whose
 * domain the caller cannot read.
 */
package com.cynotor.wasup.api.controller;

import com.cynotor.wasup.api.controller.helper.HistoryResultHelper;
import com.cynotor.wasup.api.service.AppServerService;
import com.cynotor.wasup.api.service.ApplicationService;
import com.cynotor.wasup.api.service.DomainService;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.domain.Application;
import com.cynotor.wasup.common.domain.Domain;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import springfox.documentation.annotations.ApiIgnore;

/**
 * Every response, success or failure, is a WasupMessage body. Callers must check its status and
 * code rather than the HTTP status.
 */
@Api(tags = { "Resources" }, description = "REST APIs for Resources Menu")
@RestController
@RequestMapping("/api/resources")
public class ApplicationController {

    private static final Logger logger = LoggerFactory.getLogger(ApplicationController.class);

    @Autowired
    private DomainService domainService;

    @Autowired
    private AppServerService appServerService;

    @Autowired
    private ApplicationService applicationService;

    // Resolves a History whose status is still "Running" into the result that the write handlers
    // then check for "Failed".
    @Autowired
    private HistoryResultHelper historyResultHelper;

    // Picks the source list in one of three ways. Domain only gives all applications on the
    // domain's servers. Server only, or server plus domain, gives that server's applications,
    // limited to the domain's when both are set. No filter, or showAll "Y" in any case, gives
    // every application. The pageable default is Integer.MAX_VALUE, so one page holds everything.
    @ApiOperation(value = "어플리케이션 목록 조회", notes = "어플리케이션 목록을 조회한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "domainId", value = "Domain Id", dataType = "long", paramType = "query", required = false),
            @ApiImplicitParam(name = "appServerId", value = "Application Server Id", dataType = "long", paramType = "query", required = false),
            @ApiImplicitParam(name = "showAll", value = "Show All Applications", dataType = "string", paramType = "query", required=false, defaultValue="N")
    })
    @RequestMapping(value = "/application", method = RequestMethod.GET)
    public WasupMessage getApplicationList(@RequestParam(required = false) Long domainId,
                                           @RequestParam(required = false) Long appServerId,
                                           @RequestParam(required = false) String showAll,
                                           @ApiIgnore @PageableDefault(size = Integer.MAX_VALUE) Pageable pageable) {
        WasupMessage message = new WasupMessage();
        try {
            // Keyed by application id, so an application deployed on two servers of the same
            // domain appears once. With a server filter as well, the map only serves as a
            // membership set.
            Map<Long, Application> applicationMap = new HashMap<>();
            List<Application> applicationList = new ArrayList<>();

            // With showAll set to "Y", both filter blocks are skipped, even when ids are given.
            if (domainId != null && !"Y".equalsIgnoreCase(showAll)) {
                Domain domain = domainService.getDomain(domainId, false);
                if (domain == null) {
                    // The 404 code is set before throwing, so the catch below keeps it on the
                    // failure message.
                    message.setCode(HttpStatus.NOT_FOUND.value());
                    throw new WasupException("Domain not exists.");
                } else {
                    for (WebAppServer webAppServer : domain.getWebAppServer()) {
                        for (Application app : webAppServer.getApplications()) {
                            applicationMap.put(app.getId(), app);
                        }
                    }

                    // If appServerId is also given, the list stays empty here and the next block
                    // fills it with the intersection.
                    if (appServerId == null) {
                        applicationList = new ArrayList<>(applicationMap.values());
                    }
                }
            }

            if (appServerId != null && !"Y".equalsIgnoreCase(showAll)) {
                WebAppServer webAppServer = appServerService.getAppServer(appServerId, false);
                if (webAppServer == null) {
                    message.setCode(HttpStatus.NOT_FOUND.value());
                    throw new WasupException("Web application server not exists.");
                } else {
                    for (Application app : webAppServer.getApplications()) {
                        if (domainId != null) {
                            // Worked example: the domain's applications are ids {3,5} and the
                            // server's are {5,9}. Only application 5 is added.
                            if (applicationMap.get(app.getId()) != null) {
                                // If web application server & domain is selected
                                applicationList.add(app);
                            }
                        } else {
                            // If web application server is selected only.
                            applicationList.add(app);
                        }
                    }
                }
            }

            // Overwrites anything gathered above. This covers the unfiltered case and every
            // showAll "Y" request.
            if ((domainId == null && appServerId == null) || "Y".equalsIgnoreCase(showAll)) {
                applicationList = applicationService.getApplicationList();
            }

            // 읽기 권한에 따라 server 목록 필터링
            for (Application application : applicationList) {
                // Removal goes through the iterator, so the server collection can shrink while it
                // is being walked without a ConcurrentModificationException. An application stays
                // in the list even if all its servers are removed.
                Iterator<WebAppServer> iterator = application.getWebAppServers().iterator();
                while (iterator.hasNext()) {
                    WebAppServer webAppServer = iterator.next();

                    if (!WebUtil.hasReadPermission(webAppServer.getDomain().getId()))  {
                        iterator.remove();
                    } else {
                        // When a domainId was given, servers of other domains are also stripped,
                        // so each application only shows servers of the requested domain. This
                        // holds even when showAll is "Y".
                        if (domainId != null) {
                            if (!webAppServer.getDomain().getId().equals(domainId)) {
                                iterator.remove();
                            }
                        }
                    }
                }
            }

            message.setStatus(Status.success);
            message.setData(applicationList);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch application list.", e);

            message.setStatus(Status.fail);
            message.setMessage("Can NOT fetch application list. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // The form fields are bound onto a new Application. The uploaded file is optional and goes to
    // the service unchanged.
    @ApiOperation(value = "신규 어플리케이션 생성", notes = "어플리케이션을 생성한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "name", value = "Name", dataType = "string", paramType = "formData", required=true),
            @ApiImplicitParam(name = "context", value = "Context", dataType = "string", paramType = "formData", required=true),
            @ApiImplicitParam(name = "docBase", value = "Doc Base", dataType = "string", paramType = "formData", required=true),
            @ApiImplicitParam(name = "description", value = "Description", dataType = "string", paramType = "formData", required=false),
            @ApiImplicitParam(name = "version", value = "Version", dataType = "string", paramType = "formData", required=false)
    })
    @RequestMapping(value = "/application", method = RequestMethod.POST, consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public WasupMessage createApplication(@ApiIgnore Application application,
                                          @ApiParam(name="applicationFile", value = "Select the file to Upload", required = false) @RequestPart(name="applicationFile", required = false) MultipartFile applicationFile) {
        WasupMessage message = new WasupMessage();
        try {
            // Only users with role id 1 can create an application
            if (!WebUtil.hasRole(1L)) {
                message.setCode(HttpStatus.FORBIDDEN.value());
                throw new NoPermissionException("You don’t have permission to create application.");
            }

            // The caller's id is stamped as both creator and last updater before the service
            // persists the application.
            application.setCreateUser(WebUtil.getId());
            application.setUpdateUser(WebUtil.getId());

            History history = applicationService.createApplication(application, applicationFile);
            // A History still "Running" is swapped for the resolved one, so the "Failed" check
            // below sees the final state.
            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }

            // A failed history turns into a fail response carrying the history's message. The
            // success branch is skipped.
            if (history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            }

            message.setStatus(Status.success);
            message.setData(history);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while insert application.", e);

            message.setStatus(Status.fail);
            message.setMessage("Can NOT insert application. [Reason] : " + e.getMessage());
        }

        return message;

    }

    // The message object is supplied by Spring's argument binding rather than created here. The
    // code is set only on a missing application.
    @ApiOperation(value = "어플리케이션 상세정보 조회", notes = "어플리케이션 상세정보를 조회한다.")
    @RequestMapping(value = "/application/{id}", method = RequestMethod.GET)
    public WasupMessage getApplicationDetail(@ApiIgnore WasupMessage message,
                                             @PathVariable long id) {
        try {
            Application application = applicationService.getApplication(id);
            if (application == null) {
                message.setCode(HttpStatus.NOT_FOUND.value());
                throw new WasupException("Application does not exists.");
            }
            // 읽기 권한에 따라 server 목록 필터링
            Iterator<WebAppServer> iterator = application.getWebAppServers().iterator();
            while (iterator.hasNext()) {
                WebAppServer webAppServer = iterator.next();
                if (!WebUtil.hasReadPermission(webAppServer.getDomain().getId()))  {
                    iterator.remove();
                }
            }

            message.setStatus(Status.success);
            message.setData(application);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch application.", e);

            message.setStatus(Status.fail);
            message.setMessage("Can NOT fetch application. [Reason] : " + e.getMessage());
        }
        return message;
    }

    // appServerIds is a comma-separated list of server ids with no spaces: "1,4" becomes [1, 4],
    // while "1, 4" makes Long.parseLong throw. An empty or absent value passes null to the
    // service.
    @ApiOperation(value = "특정 애플리케이션을 사용하는 웹 애플리케이션 서버 배포/삭제", notes = "특정 애플리케이션을 사용하는 웹 애플리케이션 서버를 배포/삭제한다.")
    @RequestMapping(value = "/application/{id}/deploy", method = RequestMethod.PUT)
    public WasupMessage registerApplications(@ApiIgnore WasupMessage message,
                                             @PathVariable Long id,
                                             @RequestParam(required = false) String appServerIds) {
        // This handler catches every Exception, so a bad id string also becomes a fail response
        // rather than an error.
        try {
            // Only users with role id 1 can register web application server / application.
            if (!WebUtil.hasRole(1L)) {
                message.setCode(HttpStatus.FORBIDDEN.value());
                throw new NoPermissionException("You don’t have permission to application.");
            }

            Application application = applicationService.getApplication(id);
            if (application == null) {
                message.setCode(HttpStatus.NOT_FOUND.value());
                throw new WasupException("Application does not exists.");
            }

            List<Long> serverIds = null;
            if (!StringUtils.isEmpty(appServerIds)) {
                // Each piece goes through Long.parseLong. A non-numeric piece throws
                // NumberFormatException, which the broad catch below reports.
                serverIds = Arrays.stream(appServerIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
            }

            // The service receives the application and the id list, or null, and returns the
            // History of the deploy or removal job.
            History history = applicationService.registerAppServers(application, serverIds);
            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }

            if (history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            }

            message.setStatus(Status.success);
            message.setData(history);
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while register web application server and application.", e);

            message.setStatus(Status.fail);
            message.setMessage("Can NOT register web application server and application. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // newApplication holds the submitted fields, while the stored original is loaded by id.
    // fileDeleteYn is passed to the service as given, without interpretation here.
    @ApiOperation(value = "애플리케이션 수정", notes = "애플리케이션을 수정한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "name", value = "Name", dataType = "string", paramType = "formData", required=true),
            @ApiImplicitParam(name = "context", value = "Context", dataType = "string", paramType = "formData", required=true),
            @ApiImplicitParam(name = "docBase", value = "Doc Base", dataType = "string", paramType = "formData", required=true),
            @ApiImplicitParam(name = "description", value = "Description", dataType = "string", paramType = "formData", required=false),
            @ApiImplicitParam(name = "version", value = "Version", dataType = "string", paramType = "formData", required=false),
            @ApiImplicitParam(name = "fileDeleteYn", value = "Origin File Delete Yn", dataType = "string", paramType = "formData", required=false, defaultValue="N")
    })
    @RequestMapping(value = "/application/{id}/edit", method = RequestMethod.POST, consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public WasupMessage editApplication(@ApiIgnore WasupMessage message,
                                        @PathVariable Long id,
                                        @ApiIgnore Application newApplication,
                                        @RequestParam(required=false) String fileDeleteYn,
                                        @ApiParam(name="applicationFile", value = "Select the file to Upload", required = false) @RequestPart(value="applicationFile", required = false) MultipartFile applicationFile) {
        try {
            // Only users with role id 1 can edit an application
            if (!WebUtil.hasRole(1L)) {
                message.setCode(HttpStatus.FORBIDDEN.value());
                throw new NoPermissionException("You don’t have permission to edit application.");
            }

            // The stored application is looked up before anything else, so a missing id fails with
            // 404 before the service call.
            Application originApplication = applicationService.getApplication(id);
            if (originApplication == null) {
                message.setCode(HttpStatus.NOT_FOUND.value());
                throw new WasupException("Application does not exists.");
            }

            // Both the stored and the submitted application go to the service, along with the
            // optional new file and the delete flag.
            History history = applicationService.modifyApplication(originApplication, newApplication, applicationFile, fileDeleteYn);
            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }

            if (history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            }

            message.setStatus(Status.success);
            message.setData(history);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while update application.", e);

            message.setStatus(Status.fail);
            message.setMessage("Can NOT update application. [Reason] : " + e.getMessage());
        }
        return message;
    }

    // Deletion runs only after the role check, the existence check and the in-use check all pass,
    // in that order.
    @ApiOperation(value = "애플리케이션 삭제", notes = "애플리케이션을 삭제한다.")
    @RequestMapping(value = "/application/{id}", method = RequestMethod.DELETE)
    public WasupMessage removeApplication(@ApiIgnore WasupMessage message,
                                          @PathVariable Long id) {
        try {
            // Only users with role id 1 can remove an application
            if (!WebUtil.hasRole(1L)) {
                message.setCode(HttpStatus.FORBIDDEN.value());
                throw new NoPermissionException("You don’t have permission to remove application.");
            }

            Application application = applicationService.getApplication(id);
            if (application == null) {
                message.setCode(HttpStatus.NOT_FOUND.value());
                throw new WasupException("Application does not exists.");
            }

            // An application still attached to any web application server is refused before the
            // service is called. No code is set, so the failure carries only the message.
            if (application.getWebAppServers().size() > 0) {
                throw new WasupException("This application still used by the web application server(s).");
            }

            // The returned History goes through the same "Running" resolution and "Failed" check
            // as the other write handlers.
            History history = applicationService.removeApplication(application);
            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }

            if (history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            }

            message.setStatus(Status.success);
            message.setData(history);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while delete application.", e);

            message.setStatus(Status.fail);
            message.setMessage("Can NOT delete an application. [Reason] : " + e.getMessage());
        }

        return message;
    }

    // The path id names the source application. The form fields describe the copy, and the file is
    // optional.
    @ApiOperation(value = "애플리케이션 복제", notes = "선택된 특정 애플리케이션을 복제한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "name", value = "Name", dataType = "string", paramType = "formData", required=true),
            @ApiImplicitParam(name = "context", value = "Context", dataType = "string", paramType = "formData", required=true),
            @ApiImplicitParam(name = "docBase", value = "Doc Base", dataType = "string", paramType = "formData", required=true),
            @ApiImplicitParam(name = "description", value = "Description", dataType = "string", paramType = "formData", required=false),
            @ApiImplicitParam(name = "version", value = "Version", dataType = "string", paramType = "formData", required=false)
    })
    @RequestMapping(value = "/application/{id}/clone", method = RequestMethod.POST)
    public WasupMessage cloneApplication(@ApiIgnore WasupMessage message,
                                         @PathVariable Long id,
                                         @ApiIgnore Application newApplication,
                                         @ApiParam(name="applicationFile", value = "Select the file to Upload", required = false) @RequestPart(value="applicationFile", required = false) MultipartFile applicationFile) {
        try {
            // Only users with role id 1 can clone an application
            if (!WebUtil.hasRole(1L)) {
                message.setCode(HttpStatus.FORBIDDEN.value());
                throw new NoPermissionException("You don’t have permission to clone application.");
            }

            // The source must exist. Otherwise the request fails with 404 before any copy is
            // attempted.
            Application originApplication = applicationService.getApplication(id);
            if (originApplication == null) {
                message.setCode(HttpStatus.NOT_FOUND.value());
                throw new WasupException("Application does not exists.");
            }
            // The copy is stamped with the caller as creator and updater, as in createApplication.
            newApplication.setCreateUser(WebUtil.getId());
            newApplication.setUpdateUser(WebUtil.getId());

            // The service receives the source, the new field values and the optional file, and
            // returns the History of the clone job.
            History history = applicationService.cloneApplication(originApplication, newApplication, applicationFile);
            if (history.getStatusCode().equals("Running")) {
                history = historyResultHelper.getHistoryResult(history.getId());
            }

            if (history.getStatusCode().equals("Failed")) {
                throw new WasupException(history.getMessage());
            }

            message.setStatus(Status.success);
            message.setData(history);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while clone application.", e);

            message.setStatus(Status.fail);
            message.setMessage("Can NOT clone application. [Reason] : " + e.getMessage());
        }
        return message;
    }
}
