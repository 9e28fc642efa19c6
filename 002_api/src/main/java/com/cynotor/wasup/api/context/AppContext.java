package com.cynotor.wasup.api.context;

import org.springframework.context.ApplicationContext;

/**
 * Static holder of the Spring context for classes that are not beans, e.g. the tasks.
 */
public class AppContext {

    private static ApplicationContext applicationContext;

    public static void setApplicationContext(ApplicationContext applicationContext) {
        AppContext.applicationContext = applicationContext;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }
}
