/*
 * Exposes a Querydsl JPAQueryFactory bean built on the container-injected EntityManager, so other
 * beans can inject the factory and build type-safe JPA queries.
 */
package com.cynotor.wasup.api.config;

import com.querydsl.jpa.impl.JPAQueryFactory;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class QuerydslConfig {

    @PersistenceContext
    private EntityManager entityManager;

    @Bean
    public JPAQueryFactory jpaQueryFactory() {
        return new JPAQueryFactory(entityManager);
    }

}
