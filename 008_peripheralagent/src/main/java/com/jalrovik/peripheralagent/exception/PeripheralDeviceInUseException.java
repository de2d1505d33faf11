/*
 * Checked exception that carries only a message string, with no cause attached.
 */
package com.jalrovik.peripheralagent.exception;

public class PeripheralDeviceInUseException extends Exception {

    public PeripheralDeviceInUseException(String message) {
        super(message);
    }
}
