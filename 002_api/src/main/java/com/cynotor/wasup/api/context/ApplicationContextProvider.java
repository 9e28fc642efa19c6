/*
 * Receives the Spring ApplicationContext once the container creates this component, and passes it
 * to AppContext's static setter so code outside Spring injection can look up beans.
 */
package com.cynotor.wasup.api.context;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ApplicationContextProvider implements ApplicationContextAware {

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        AppContext.setApplicationContext(applicationContext);
    }
}
