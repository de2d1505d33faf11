/*
 * Boots the agent's Spring Boot context with scheduling enabled. Before Spring starts, main checks
 * the encryption key from the environment. That same key becomes the password of the jasypt
 * encryptor bean used for ENC(...) property values. A RuntimeException from startup is caught, and
 * its cause chain is searched, so decryption failures get a short dedicated message instead of a
 * stack trace.
 */
package com.jalrovik.peripheralagent;

import com.jalrovik.peripheralagent.security.EncryptionHelper;
import com.jalrovik.peripheralagent.util.Constants;
import com.jalrovik.util.Utils;

import java.util.List;

import org.jasypt.encryption.StringEncryptor;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.jasypt.iv.RandomIvGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class PeripheralAgentApplication {

    private static final Logger LOGGER = LoggerFactory.getLogger(PeripheralAgentApplication.class);
    private static final String APPLICATION_STARTUP_FAILURE = "Application failed to start!";
    private static final String ENCRYPTION_FAILURE = "Failed to encrypt sensitive credentials from application.properties file!" + APPLICATION_STARTUP_FAILURE;

    public static void main(String[] args) {
        // Runs before Spring starts, so a bad key is caught before any encrypted property is read.
        EncryptionHelper.validateEncryptionKey(System.getenv(Constants.ENV_ENCRYPTION_KEY));
        try {
            SpringApplication.run(PeripheralAgentApplication.class, args);
        } catch (RuntimeException e) {
            logStartupFailure(e);
        }
    }

    /**
     * Encrypts and decrypts the ENC(...) values of the settings, keyed by ABS_INSTANCE_ID.
     */
    @Bean("jasyptStringEncryptor")
    public StringEncryptor jasyptStringEncryptor() {
        // Uses AES-256 keyed by PBE with HMAC-SHA512. With a random IV, encrypting the same value
        // twice gives different ciphertexts, and both still decrypt.
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setAlgorithm("PBEWITHHMACSHA512ANDAES_256");
        encryptor.setIvGenerator(new RandomIvGenerator());
        encryptor.setPassword(System.getenv(Constants.ENV_ENCRYPTION_KEY));
        return encryptor;
    }

    private static void logStartupFailure(RuntimeException ex) {
        // Every exception in the cause chain is checked, not only the top one, since Spring wraps
        // decryption errors in its own exceptions.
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
