package com.cynotor.wasup.api.service;

import com.cynotor.wasup.common.domain.Application;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.exception.WasupException;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * <pre>
 * Application service
 * </pre>
 *
 */
public interface ApplicationService {

    List<Application> getApplicationList() throws WasupException;

    History createApplication(Application application, MultipartFile applicationFile) throws WasupException;

    Application getApplication(long id) throws WasupException;

    History modifyApplication(Application originApplication, Application newApplication, MultipartFile applicationFile, String fileDeleteYn) throws WasupException;

    History removeApplication(Application application) throws WasupException;

    History registerAppServers(Application application, List<Long> serverIds) throws WasupException;

    History cloneApplication(Application originApplication, Application newApplication, MultipartFile applicationFile) throws WasupException;
}
