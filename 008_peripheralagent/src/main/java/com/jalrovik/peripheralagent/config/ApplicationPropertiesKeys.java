/*
 * Property names read from the application properties. ApplicationProperties uses them as @Value
 * placeholders, so renaming a key here changes which setting is read.
 */
package com.jalrovik.peripheralagent.config;

public interface ApplicationPropertiesKeys {
    String PROPERTY_SERVER_PORT = "server.port";
    String PROPERTY_LANGUAGE = "abs.language";
    String PROPERTY_SERVER_ALLOWED_ORIGINS = "server.allowed.origins";
    String PROPERTY_TAG_RETENTION_PERIOD_FOR_MULTI_READ = "abs.tag.retention.period.for.multiread";
    /**
     * Unlike the other keys, this one sits in Spring's SSL bundle namespace, so Spring reads it
     * directly as well.
     */
    String PROPERTY_SERVER_SSL_BUNDLE_KEYSTORE_PASSWORD = "spring.ssl.bundle.jks.absbundle.keystore.password";
    String PROPERTY_SERVER_USES_SSL = "abs.server.uses.ssl";
    String PROPERTY_SERVER_SSL_PORT = "abs.server.ssl.port";
    String PROPERTY_SERVER_KEYSTORE_FILE = "abs.server.keystore.file";
    String PROPERTY_SERVER_KEYSTORE_TYPE = "abs.server.keystore.type";
    String PROPERTY_SERVER_KEYSTORE_ALIAS = "abs.server.keystore.alias";
    String PROPERTY_ENABLE_OCTANE_SDK_LOGGING = "abs.enable.octane.sdk.logging";
}
