package com.cynotor.wasup.api.service.impl;

import com.cynotor.wasup.api.repository.RoleRepository;
import com.cynotor.wasup.api.service.RoleService;
import com.cynotor.wasup.common.domain.Role;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = {WasupException.class, NoPermissionException.class})
public class RoleServiceImpl implements RoleService {

    @Autowired
    private RoleRepository roleRepository;

    @Override
    public List<Role> getRoleList() throws WasupException {
        return roleRepository.findAll();
    }
}
