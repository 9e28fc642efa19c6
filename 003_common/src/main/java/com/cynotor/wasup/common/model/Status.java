package com.cynotor.wasup.common.model;

/**
 * <pre>
 *  Summary (Request/Response) 상태 정보
 * </pre>
 *
 */
public enum Status {
    /**
     * Constant names are lower case, so name() yields "success" or "fail" exactly as written.
     */
    success,
    fail
}
