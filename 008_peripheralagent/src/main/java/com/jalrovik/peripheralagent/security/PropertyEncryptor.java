/*
 * Once the Spring application is ready, rewrites the application properties file so that each
 * listed sensitive property holds an encrypted value wrapped in ENC(...). It looks for the file at
 * the configured path and then one directory up, reads every line, and encrypts plain values of
 * the listed keys with the injected StringEncryptor. It writes the file back only when a line
 * changed. Read and write failures are logged rather than thrown, so they do not stop the
 * application.
 */
package com.jalrovik.peripheralagent.security;

import com.jalrovik.peripheralagent.config.ApplicationPropertiesKeys;
import com.jalrovik.peripheralagent.util.Constants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jasypt.encryption.StringEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class PropertyEncryptor implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger logger = LoggerFactory.getLogger(PropertyEncryptor.class);

    private final StringEncryptor encryptor;

    /**
     * The qualifier selects the bean named jasyptStringEncryptor when more than one
     * StringEncryptor exists.
     */
    public PropertyEncryptor(@Qualifier("jasyptStringEncryptor") StringEncryptor encryptor) {
        this.encryptor = encryptor;
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        Path filePath = Path.of(Constants.APPLICATION_PROPERTIES_FILEPATH);
        if (!Files.exists(filePath)) {
            // Both paths are relative to the working directory, so the fallback covers starting
            // the process from a subfolder.
            filePath = Path.of("../" + Constants.APPLICATION_PROPERTIES_FILEPATH);
        }
        if (!Files.exists(filePath)) {
            logger.error("File application.properties not found in the 'config' folder!");
            return;
        }
        try {
            List<String> lines = Files.readAllLines(filePath);
            boolean needsUpdate = false;
            List<String> propertiesToEncrypt = List.of(
                    ApplicationPropertiesKeys.PROPERTY_SERVER_SSL_BUNDLE_KEYSTORE_PASSWORD
            );
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                for (String property : propertiesToEncrypt) {
                    // A line that already contains ENC( anywhere is skipped, so repeated runs
                    // never encrypt a value twice. Requiring "=" right after the key keeps a
                    // longer key that shares the prefix from matching. A line written as "key =
                    // value", with a space before "=", is not matched at all.
                    if (line.startsWith(property + "=") && !line.contains("ENC(")) {
                        // For example, "key=abc " gives "abc", and the line becomes
                        // "key=ENC(<cipher text>)".
                        String originalValue = line.substring((property + "=").length()).trim();
                        String encryptedValue = encryptor.encrypt(originalValue);
                        lines.set(i, property + "=ENC(" + encryptedValue + ")");
                        needsUpdate = true;
                    }
                }
            }
            if (needsUpdate) {
                // The whole file is rewritten from the in-memory lines, so every trimmed line
                // loses its leading whitespace as well.
                Files.write(filePath, lines);
                logger.warn("Sensitive credentials encrypted and saved to config/application.properties");
            } else {
                logger.info("Sensitive credentials are already encrypted.");
            }
        } catch (IOException e) {
            logger.error("Error while trying to encrypt sensitive credentials!", e);
        }
    }
}
