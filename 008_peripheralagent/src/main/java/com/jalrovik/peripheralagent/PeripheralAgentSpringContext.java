/*
 * Static holder for the Spring ApplicationContext, so code outside Spring-managed beans can look
 * up beans. Spring fills it when this component is created. Until then the context is null, and
 * getBean throws NullPointerException.
 */
package com.jalrovik.peripheralagent;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class PeripheralAgentSpringContext implements ApplicationContextAware {

    private static ApplicationContext context;

    public static <T> T getBean(Class<T> beanClass) {
        return context.getBean(beanClass);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        setContext(applicationContext);
    }

    private static synchronized void setContext(ApplicationContext applicationContext) {
        PeripheralAgentSpringContext.context = applicationContext;
    }

    public static synchronized ApplicationContext getContext() {
        return context;
    }
}
