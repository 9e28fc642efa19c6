package com.cynotor.wasup.common.domain.enums;

/**
 * ENGINE is an installable package; TEMPLATE is the per-major-version template an engine refers to
 * through Engine.refId.
 */
public enum EngineCategory {
    ENGINE,
    TEMPLATE
}
