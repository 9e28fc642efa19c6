package com.cynotor.wasup.api.repository;

import com.cynotor.wasup.common.domain.Settings;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SettingsRepository extends JpaRepository<Settings, Long> {

    /**
     * Returns a single row or null.
     */
    Settings findByProperty(String property);

    List<Settings> findByMainCategory(String mainCategory);
}
