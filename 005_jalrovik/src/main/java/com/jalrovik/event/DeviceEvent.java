/*
 * EventObject carrying a serial device's raw message, a formatted form of that message and a
 * disconnected flag, each set through a setter after construction. status has a getter but no
 * setter, so it always reads 0.
 */
package com.jalrovik.event;

import java.util.EventObject;

/**
 * A message read from a serial device, or a change of its connection (disconnected flag).
 */
public class DeviceEvent extends EventObject {
    private String message;
    private String formattedMessage;
    private boolean disconnected;
    private int status;

    /**
     * The source must not be null, since EventObject throws IllegalArgumentException for a null
     * source.
     */
    public DeviceEvent(Object source) {
        super(source);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFormattedMessage() {
        return formattedMessage;
    }

    public void setFormattedMessage(String formattedMessage) {
        this.formattedMessage = formattedMessage;
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    public void setDisconnected(boolean disconnected) {
        this.disconnected = disconnected;
    }

    public int getStatus() {
        return status;
    }
}
