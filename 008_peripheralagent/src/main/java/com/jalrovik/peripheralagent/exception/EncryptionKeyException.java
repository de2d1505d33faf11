/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.jalrovik.peripheralagent.exception;

public class EncryptionKeyException extends RuntimeException {

    public EncryptionKeyException(String message) {
        super(message);
    }
}
