/*
 * Serves GET /api/servers/alert by fetching an alert summary from the alert service and wrapping
 * the outcome in the message object Spring binds from the request. On success the message gets
 * status success and the summary as data. A WasupException is logged and turned into a fail status
 * whose text includes the exception's message, so it reaches the client as a normal response.
 */
package com.cynotor.wasup.api.controller;

import com.cynotor.wasup.api.service.AlertService;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.AlertSummary;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

/**
 * Alert 내역을 관리하는 API Controller
 *
 */
@RestController
@RequestMapping("/api/servers")
@Api(tags = {"Servers"}, description = "REST APIs for Servers Menu")
public class AlertController {
    private static final Logger logger = LoggerFactory.getLogger(AlertController.class);

    @Autowired
    private AlertService alertService;

    /**
     * Alert 요약정보를 조회한다.
     */
    @ApiOperation(value = "Alert 요약정보 조회", notes = "Alert 요약정보를 조회한다.")
    @RequestMapping(value = "/alert", method = RequestMethod.GET)
    public WasupMessage getAlertSummary(@ApiIgnore WasupMessage message) {
        try {
            AlertSummary alertSummary = alertService.getAlertSummary();
            message.setStatus(Status.success);
            message.setData(alertSummary);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch alert summary.", e);
            // Only WasupException is handled here; any other exception propagates out of the
            // method.
            message.setStatus(Status.fail);
            message.setMessage("Can NOT fetch alert summary. [Reason] : " + e.getMessage());
        }
        // The same message instance that was passed in is returned, now filled.
        return message;
    }
}
