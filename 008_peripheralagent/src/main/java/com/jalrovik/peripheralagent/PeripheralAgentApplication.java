package com.jalrovik.peripheralagent;

import com.jalrovik.peripheralagent.security.EncryptionHelper;
import com.jalrovik.util.Utils;

import java.util.List;

import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class PeripheralAgentApplication {

    private static final Logger LOGGER = LoggerFactory.getLogger(PeripheralAgentApplication.class);
    private static final String APPLICATION_STARTUP_FAILURE = "Application failed to start!";
    private static final String ENCRYPTION_FAILURE = "Failed to encrypt sensitive credentials from application.properties file!" + APPLICATION_STARTUP_FAILURE;

    public static void main(String[] args) {
        // This runs before the Spring context and outside the try, so a failure here is not
        // handled by logStartupFailure.
        EncryptionHelper.validateEncryptionKey(System.getenv("ABS_INSTANCE_ID"));
        try {
            SpringApplication.run(PeripheralAgentApplication.class, args);
        } catch (RuntimeException e) {
            logStartupFailure(e);
        }
    }

    private static void logStartupFailure(RuntimeException ex) {
        // The whole cause chain is searched, so a wrapped jasypt exception is still recognized.
        List<Throwable> stackExceptions = Utils.retrieveExceptionsList(ex);
        if (stackExceptions.stream().anyMatch(EncryptionOperationNotPossibleException.class::isInstance)) {
            /*
             * A jasypt-related error occurred somewhere in the cause chain.
             */
            LOGGER.error(ENCRYPTION_FAILURE);
        } else {
            LOGGER.error(APPLICATION_STARTUP_FAILURE, ex);
        }
    }
}
