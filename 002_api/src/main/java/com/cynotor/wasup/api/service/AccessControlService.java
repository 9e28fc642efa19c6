package com.cynotor.wasup.api.service;

import com.cynotor.wasup.common.domain.AccessControl;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.exception.WasupException;

import java.util.List;

/**
 * <pre>
 * Access control service
 * </pre>
 *
 */
public interface AccessControlService {

    List<AccessControl> getAccessControlList() throws WasupException;

    AccessControl getAccessControl(Long id) throws WasupException;

    History createAccessControl(AccessControl accessControl) throws WasupException;

    History updateAccessControl(AccessControl origAccessControl, AccessControl newAccessControl) throws WasupException;

    History deleteAccessControl(Long id) throws WasupException;

    History applyWebServers(AccessControl accessControl, List<Long> serverIds) throws WasupException;

    List<AccessControl> getAccessControlByName(String name);
}
