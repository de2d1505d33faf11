package com.jalrovik.dtos;

import java.io.Serializable;

/**
 * A frequency channel of a UHF reader; channel indexes are zero-based here and one-based on the wire.
 */
public class UHFFrequency implements Serializable {
    private boolean active;
    private int channelIndex;
    private int hopTableID;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public void setChannelIndex(int channelIndex) {
        this.channelIndex = channelIndex;
    }

    public int getHopTableID() {
        return hopTableID;
    }

    public void setHopTableID(int hopTableID) {
        this.hopTableID = hopTableID;
    }
}
