/*
 * Serves two JSON endpoints under /api/wizard that wrap their outcome in a WasupMessage. Saving
 * checks write permission on the wizard's domain, stamps a fresh random UUID as its process id and
 * the caller's id as creator, then hands it to WizardService for creation. The state query loads
 * the wizard, checks read permission on its domain and returns the service's string map of states.
 * In both, a caught WasupException is logged and turned into a fail status whose message carries
 * the exception text, while a code set before the throw stays in the response.
 */
package com.cynotor.wasup.api.controller;

import com.cynotor.wasup.api.service.WizardService;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.domain.Wizard;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/wizard")
@Api(tags = "Wizard", description = "REST APIs for Wizard Menu")
public class WizardController {
    private static final Logger logger = LoggerFactory.getLogger(WizardController.class);

    @Autowired
    private WizardService wizardService;

    @ApiOperation(value = "위자드 목록 저장", notes = "위자드 목록을 저장한다.")
    @RequestMapping(value = "", method= RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
    public WasupMessage saveWizard(@RequestBody Wizard wizard) {
        WasupMessage message = new WasupMessage();
        // A new UUID is drawn on every call, so repeated saves of the same body each get a
        // distinct process id.
        String uuid = UUID.randomUUID().toString();

        try {
            if (!WebUtil.hasWritePermission(wizard.getDomainId())) {
                // The code is set before throwing, so if the exception is caught, the returned
                // message still carries 403 alongside the fail status.
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to launch wizard.");
            }

            wizard.setProcessUUID(uuid);

            wizard.setCreateUser(WebUtil.getId());

            // The request object is replaced by what the service returns, so the response data is
            // the created wizard rather than the posted body.
            wizard = wizardService.createWizard(wizard);

            message.setStatus(Status.success);
            message.setData(wizard);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while create wizard.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT create wizard. [Reason] : " + e.getMessage());
        }

        return message;
    }

    @ApiOperation(value = "위자드 상태 조회", notes = "위자드의 서버, 리소스 상태를 조회한다.")
    @RequestMapping(value = "/state", method= RequestMethod.GET)
    public WasupMessage getState(@RequestParam(name = "wizardId", value = "wizardId", required = true, defaultValue = "0") long wizardId) {
        WasupMessage message = new WasupMessage();

        try {
            Wizard wizard = wizardService.getWizard(wizardId);

            if (wizard == null) {
                message.setCode(404);
                throw new WasupException("Wizard does not exists.");
            }

            if (!WebUtil.hasReadPermission(wizard.getDomainId())) {
                message.setCode(403);
                throw new NoPermissionException("You don’t have permission to domain.");
            }

            Map<String, String> result = wizardService.getWizardState(wizardId);

            message.setStatus(Status.success);
            message.setData(result);
        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while get wizard state.", e);

            message.setStatus(Status.fail);
            message.setMessage("Can NOT get wizard state. [Reason] : " + e.getMessage());
        }

        return message;
    }
}
