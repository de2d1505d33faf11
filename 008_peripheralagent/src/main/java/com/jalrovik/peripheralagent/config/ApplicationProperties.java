package com.jalrovik.peripheralagent.config;

import static com.jalrovik.peripheralagent.config.ApplicationPropertiesKeys.PROPERTY_LANGUAGE;
import static com.jalrovik.peripheralagent.config.ApplicationPropertiesKeys.PROPERTY_SERVER_ALLOWED_ORIGINS;
import static com.jalrovik.peripheralagent.config.ApplicationPropertiesKeys.PROPERTY_SERVER_PORT;
import static com.jalrovik.peripheralagent.config.ApplicationPropertiesKeys.PROPERTY_TAG_RETENTION_PERIOD_FOR_MULTI_READ;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * Contains the values of properties as set in the application properties, with defaults
 * for properties that are not set.
 */
@Configuration
public class ApplicationProperties {
    /**
     * The part after the colon is the default used when the property is absent, here port 50177.
     */
    @Value("${" + PROPERTY_SERVER_PORT + ":50177}")
    public int serverPort;

    /**
     * Defaults to "*" when server.allowed.origins is not set.
     */
    @Value("${" + PROPERTY_SERVER_ALLOWED_ORIGINS + ":*}")
    public String allowedOrigins;
    
    @Value("${" + PROPERTY_LANGUAGE + ":EN}")
    public String language;

    /**
     * Defaults to 1800 when the property is not set.
     */
    @Value("${" + PROPERTY_TAG_RETENTION_PERIOD_FOR_MULTI_READ + ":1800}")
    public long tagRetentionPeriodForMultiRead;
}
