/*
 * Rejects an encryption key that is null or shorter than 32 characters, logging the error before
 * throwing EncryptionKeyException.
 */
package com.jalrovik.peripheralagent.security;

import com.jalrovik.peripheralagent.exception.EncryptionKeyException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class EncryptionHelper {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final int ENCRYPTION_KEY_MIN_LENGTH = 32;

    private static final String ERR_ENCRYPTION_KEY_MISSING = "Environment variable ABS_INSTANCE_ID is missing!";
    private static final String ERR_ENCRYPTION_TOO_SHORT = "Environment variable ABS_INSTANCE_ID should have at least 32 characters!";

    private EncryptionHelper() {
    }

    /**
     * Returns normally only for a non-null key of at least 32 characters. The null test comes
     * first, so length() is never called on null. For example, a 31-character key passes the first
     * test and fails the second.
     */
    public static void validateEncryptionKey(String encryptionKey) {
        if (encryptionKey == null) {
            LOGGER.error(ERR_ENCRYPTION_KEY_MISSING);
            throw new EncryptionKeyException(ERR_ENCRYPTION_KEY_MISSING);
        } else if (encryptionKey.length() < ENCRYPTION_KEY_MIN_LENGTH) {
            LOGGER.error(ERR_ENCRYPTION_TOO_SHORT);
            throw new EncryptionKeyException(ERR_ENCRYPTION_TOO_SHORT);
        }
    }
}
