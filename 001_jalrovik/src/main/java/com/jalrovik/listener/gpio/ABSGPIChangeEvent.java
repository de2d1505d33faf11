package com.jalrovik.listener.gpio;

/**
 * A GPI port of a UHF reader changed its state.
 */
public class ABSGPIChangeEvent {
    private int port;
    private boolean state;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }
}
