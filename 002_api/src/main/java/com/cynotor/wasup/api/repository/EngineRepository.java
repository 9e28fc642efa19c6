package com.cynotor.wasup.api.repository;

import com.cynotor.wasup.common.domain.Engine;
import com.cynotor.wasup.common.domain.enums.EngineCategory;
import com.cynotor.wasup.common.domain.enums.EngineType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Spring Data JPA repository for Engine, with finders derived from type, category, refId and id
 * lists.
 */
@Repository
public interface EngineRepository extends JpaRepository<Engine, Long> {

    /**
     * findByType is overloaded with a String form and an EngineType form, and Java picks one by
     * the argument's static type.
     */
    List<Engine> findByType(String type);

    List<Engine> findByTypeAndCategory(EngineType type, EngineCategory category);

    List<Engine> findByCategory(EngineCategory category);

    List<Engine> findByType(EngineType type);

    List<Engine> findByTypeAndIdIn(EngineType type, List<Long> ids);

    /**
     * Returns a single Engine: null when nothing matches, and Spring Data throws when more than
     * one row matches.
     */
    Engine findByRefId(Long refId);

    List<Engine> findByIdIn(List<Long> ids);
}
