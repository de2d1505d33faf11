/*
 * Adjusts the embedded web server factory that Spring hands in before startup. When the SSL flag
 * in the injected application properties is set, it moves the server to the SSL port and installs
 * keystore settings built from those properties; otherwise the factory is left unchanged.
 */
package com.jalrovik.peripheralagent.security;

import com.jalrovik.peripheralagent.config.ApplicationProperties;
import com.jalrovik.peripheralagent.util.Constants;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.server.ConfigurableWebServerFactory;
import org.springframework.boot.web.server.Ssl;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.stereotype.Component;

@Component
public class WebServerCustomizer implements WebServerFactoryCustomizer<ConfigurableWebServerFactory> {

    @Autowired
    private ApplicationProperties property;

    @Override
    public void customize(ConfigurableWebServerFactory factory) {
        if(property.serverUsesSSL) {
            factory.setPort(property.serverSSLPort);
            factory.setSsl(createCustomSSL());
        }
    }

    private Ssl createCustomSSL() {
        Ssl ssl = new Ssl();
        // The keystore file is resolved inside the config folder, joined with the platform's
        // separator character.
        ssl.setKeyStore(Constants.CONFIG_FOLDER + File.separatorChar + property.serverKeystoreFile);
        ssl.setKeyStorePassword(property.serverKeystorePassword);
        ssl.setKeyStoreType(property.serverKeystoreType);
        // A null or empty alias leaves the key alias unset rather than setting a blank one.
        if(property.serverKeystoreAlias != null && !property.serverKeystoreAlias.isEmpty()) {
            ssl.setKeyAlias(property.serverKeystoreAlias);
        }
        return ssl;
    }
}
