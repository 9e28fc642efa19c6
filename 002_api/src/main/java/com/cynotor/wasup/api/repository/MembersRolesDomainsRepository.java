package com.cynotor.wasup.api.repository;

import com.cynotor.wasup.common.domain.MembersRolesDomains;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MembersRolesDomainsRepository extends JpaRepository<MembersRolesDomains, Long> {
}
