package com.jalrovik.peripheralagent.config;

import static com.jalrovik.peripheralagent.config.ApplicationPropertiesKeys.PROPERTY_ENABLE_OCTANE_SDK_LOGGING;
import static com.jalrovik.peripheralagent.config.ApplicationPropertiesKeys.PROPERTY_LANGUAGE;
import static com.jalrovik.peripheralagent.config.ApplicationPropertiesKeys.PROPERTY_SERVER_ALLOWED_ORIGINS;
import static com.jalrovik.peripheralagent.config.ApplicationPropertiesKeys.PROPERTY_SERVER_KEYSTORE_ALIAS;
import static com.jalrovik.peripheralagent.config.ApplicationPropertiesKeys.PROPERTY_SERVER_KEYSTORE_FILE;
import static com.jalrovik.peripheralagent.config.ApplicationPropertiesKeys.PROPERTY_SERVER_KEYSTORE_TYPE;
import static com.jalrovik.peripheralagent.config.ApplicationPropertiesKeys.PROPERTY_SERVER_PORT;
import static com.jalrovik.peripheralagent.config.ApplicationPropertiesKeys.PROPERTY_SERVER_SSL_BUNDLE_KEYSTORE_PASSWORD;
import static com.jalrovik.peripheralagent.config.ApplicationPropertiesKeys.PROPERTY_SERVER_SSL_PORT;
import static com.jalrovik.peripheralagent.config.ApplicationPropertiesKeys.PROPERTY_SERVER_USES_SSL;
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

    /**
     * HTTPS is off unless switched on; then the server listens on the SSL port with the keystore
     * file of the config folder.
     */
    @Value("${" + PROPERTY_SERVER_USES_SSL + ":false}")
    public boolean serverUsesSSL;

    @Value("${" + PROPERTY_SERVER_SSL_PORT + ":0}")
    public int serverSSLPort;

    @Value("${" + PROPERTY_SERVER_KEYSTORE_FILE + ":}")
    public String serverKeystoreFile;

    /**
     * Read from its ENC(...) form once PropertyEncryptor has encrypted it.
     */
    @Value("${" + PROPERTY_SERVER_SSL_BUNDLE_KEYSTORE_PASSWORD + ":}")
    public String serverKeystorePassword;

    @Value("${" + PROPERTY_SERVER_KEYSTORE_TYPE + ":PKCS12}")
    public String serverKeystoreType;

    @Value("${" + PROPERTY_SERVER_KEYSTORE_ALIAS + ":}")
    public String serverKeystoreAlias;

    /**
     * "Y" sends the LLRP toolkit's logging to its own file; OctaneSDKLoggerChecker rereads it.
     */
    @Value("${" + PROPERTY_ENABLE_OCTANE_SDK_LOGGING + ":N}")
    public String enableOctaneSDKLogging;
}
