/*
 * Serves engine lookups under /api/servers/engine: a filtered list, one engine by id, and a
 * filtered list limited to one host. The list handlers let Spring bind query parameters onto an
 * Engine that acts as a filter and pass it to EngineService's permission-aware methods. Every
 * handler wraps either the result or the WasupException text in the returned WasupMessage. The
 * init binder converts enum query strings case-insensitively, and this conversion happens before
 * any handler body runs.
 */
package com.cynotor.wasup.api.controller;

import com.cynotor.wasup.api.service.EngineService;
import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.enums.EngineCategory;
import com.cynotor.wasup.common.domain.enums.EngineType;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.Status;
import com.cynotor.wasup.common.model.WasupMessage;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.beans.PropertyEditorSupport;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

/**
 * Engine REST Controller
 */
@RestController
@RequestMapping("/api/servers")
@Api(tags = "Servers", description = "REST APIs for Servers Menu")
public class EngineController {

    private static final Logger logger = LoggerFactory.getLogger(EngineController.class);

    @Autowired
    private EngineService engineService;

    @ApiOperation(value = "엔진 목록 조회", notes = "엔진 목록을 조회한다.")
    @ApiImplicitParams({
            // These implicit params only document the query fields for Swagger. The actual binding
            // comes from the ignored Engine argument, whose matching properties are filled by
            // parameter name.
            @ApiImplicitParam(name = "type", value = "Engine Type (WAS / WS / SS / APM / JIRA / CONFLUENCE / CROWD / BITBUCKET / BAMBOO)", required = false, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "category", value = "Engine Category (ENGINE / TEMPLATE)", required = false, dataType = "string", paramType = "query")
    })
    @RequestMapping(value = "/engine", method = RequestMethod.GET)
    public WasupMessage getEngineList(@ApiIgnore WasupMessage message, @ApiIgnore Engine engine) {
        try {
            List<Engine> engineList = engineService.getEngineListWithPermission(engine);

            message.setStatus(Status.success);
            message.setData(engineList);

        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch engine list.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT fetch engine list. [Reason] : " + e.getMessage());
        }

        return message;
    }

    @ApiOperation(value = "엔진 상세 정보 조회", notes = "엔진 상세 정보를 조회한다. (해당 엔진이 설치된 호스트 목록 조회 기능 포함)")
    @RequestMapping(value = "/engine/{id}", method = RequestMethod.GET)
    public WasupMessage getEngineListByHost(@ApiIgnore WasupMessage message, @PathVariable Long id) {
        try {
            Engine engine = engineService.getEngineWithPermission(id);

            message.setStatus(Status.success);
            message.setData(engine);

        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch engine detail.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT fetch engine detail. [Reason] : " + e.getMessage());
        }

        return message;
    }

    @ApiOperation(value = "Host에 설치된 엔진 목록 조회", notes = "Host에 설치된 엔진 목록을 조회한다.")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "type", value = "Engine Type (WAS / WS / SS / APM / JIRA / CONFLUENCE / CROWD / BITBUCKET / BAMBOO)", required = false, dataType = "string", paramType = "query")
    })
    @RequestMapping(value = "/engine/host/{hostId}", method = RequestMethod.GET)
    public WasupMessage getEngineListByHost(@ApiIgnore WasupMessage message, @ApiIgnore Engine engine, @PathVariable Long hostId) {
        try {
            List<Engine> engineList = engineService.getEngineListWithPermission(engine, hostId);

            message.setStatus(Status.success);
            message.setData(engineList);

        } catch (WasupException e) {
            logger.error("Unhandled exception occurred while fetch engine list.", e);
            message.setStatus(Status.fail);
            message.setMessage("Can NOT fetch engine list. [Reason] : " + e.getMessage());
        }

        return message;
    }

    /**
     * Both editors upper-case the incoming text before calling Enum.valueOf, so type=was binds to
     * WAS and category=template binds to TEMPLATE. They apply to every EngineType and
     * EngineCategory value bound in this controller.
     */
    @InitBinder
    public void initBinder(final WebDataBinder binder) {
        binder.registerCustomEditor(EngineType.class, new PropertyEditorSupport() {
            @Override
            public void setAsText(final String text) throws IllegalArgumentException {
                // An unknown name such as type=foo makes valueOf throw IllegalArgumentException.
                // This surfaces as a binding failure before the handler body runs, so the
                // handler's catch block never sees it.
                super.setValue(EngineType.valueOf(text.toUpperCase()));
            }
        });

        binder.registerCustomEditor(EngineCategory.class, new PropertyEditorSupport() {
            @Override
            public void setAsText(final String text) throws IllegalArgumentException {
                // Category follows the same rule. toUpperCase without an argument uses the JVM's
                // default locale.
                super.setValue(EngineCategory.valueOf(text.toUpperCase()));
            }
        });
    }
}
