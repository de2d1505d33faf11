package com.jalrovik.exception;

/**
 * The UHF reader could not be connected to and configured.
 */
public class UHFReaderNotAvailableException extends Exception {

    public UHFReaderNotAvailableException(String message) {
        super(message);
    }

}
