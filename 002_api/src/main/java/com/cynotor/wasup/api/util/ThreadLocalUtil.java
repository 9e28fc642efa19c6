package com.cynotor.wasup.api.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Values kept per thread, e.g. the member id a worker thread acts for ("MEMBER_ID").
 */
public class ThreadLocalUtil {

    private static final ThreadLocal<Map<String, Object>> values = ThreadLocal.withInitial(HashMap::new);

    public static void add(String key, Object value) {
        values.get().put(key, value);
    }

    public static Object get(String key) {
        return values.get().get(key);
    }

    public static void clear() {
        values.remove();
    }
}
