/*
 * Declares one lookup of all roles, which can fail with a WasupException.
 */
package com.cynotor.wasup.api.service;

import com.cynotor.wasup.common.domain.Role;
import com.cynotor.wasup.common.exception.WasupException;

import java.util.List;

public interface RoleService {

    List<Role> getRoleList() throws WasupException;

}
