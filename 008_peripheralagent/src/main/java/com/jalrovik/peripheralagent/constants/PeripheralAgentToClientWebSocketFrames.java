/*
 * Names the text frames the agent sends back to a client; PONG, carrying "pong", is the only one.
 */
package com.jalrovik.peripheralagent.constants;

public enum PeripheralAgentToClientWebSocketFrames {
    PONG("pong");

    private String frame;

    PeripheralAgentToClientWebSocketFrames(String frame) {
        this.frame = frame;
    }

    public String getFrame() {
        return frame;
    }
}
