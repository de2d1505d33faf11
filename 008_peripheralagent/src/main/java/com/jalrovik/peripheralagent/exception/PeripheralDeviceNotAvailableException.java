/*
 * Checked exception that carries only a message string, with no cause attached.
 */
package com.jalrovik.peripheralagent.exception;

public class PeripheralDeviceNotAvailableException extends Exception {

    public PeripheralDeviceNotAvailableException(String message) {
        super(message);
    }
}
