package com.cynotor.wasup.common.model;

import java.util.Map;

/**
 * <pre>
 *  Host Summary 차트 class
 * </pre>
 *
 */
class HostMonitors {
    private Long label;
    /**
     * resultMap is nested: each outer key maps to an inner map of named values of any type.
     */
    private Map<String, Map<String, Object>> resultMap;
}
