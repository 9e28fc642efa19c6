package com.cynotor.wasup.common.domain;

import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.hibernate.annotations.GenericGenerator;

/**
 * Role 1 is admin, role 2 the default user role.
 */
@Entity
public class Role extends BaseDomain {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "role_generator")
    @GenericGenerator(name = "role_generator", strategy = "native")
    @ApiModelProperty(hidden = true)
    private Long id;

    @Column(nullable = false)
    private String name;

    public Role() {
    }

    public Role(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
