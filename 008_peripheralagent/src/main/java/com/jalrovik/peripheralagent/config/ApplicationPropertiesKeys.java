package com.jalrovik.peripheralagent.config;

public interface ApplicationPropertiesKeys {
    String PROPERTY_SERVER_PORT = "server.port";
    String PROPERTY_LANGUAGE = "abs.language";
    String PROPERTY_SERVER_ALLOWED_ORIGINS = "server.allowed.origins";
    String PROPERTY_TAG_RETENTION_PERIOD_FOR_MULTI_READ = "abs.tag.retention.period.for.multiread";
    String PROPERTY_SERVER_SSL_BUNDLE_KEYSTORE_PASSWORD = "spring.ssl.bundle.jks.absbundle.keystore.password";
}
