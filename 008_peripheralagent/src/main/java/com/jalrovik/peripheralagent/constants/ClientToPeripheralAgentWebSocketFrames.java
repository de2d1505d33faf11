/*
 * Maps each command a client sends the peripheral agent over a WebSocket to its text frame, such
 * as "start" or "ping".
 */
package com.jalrovik.peripheralagent.constants;

public enum ClientToPeripheralAgentWebSocketFrames {
    START("start"),
    STOP("stop"),
    DISCONNECT("disconnect"),
    PING("ping");

    private String frame;

    ClientToPeripheralAgentWebSocketFrames(String frame) {
        this.frame = frame;
    }

    public String getFrame() {
        return frame;
    }
}
