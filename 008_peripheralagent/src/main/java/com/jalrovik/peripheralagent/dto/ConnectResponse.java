/*
 * Serializable value object carrying a channel identifier and a flag for whether the connection is
 * a reconnect. The no-argument constructor leaves channelID at 0 and reconnecting false until the
 * setters fill them in.
 */
package com.jalrovik.peripheralagent.dto;

import java.io.Serializable;

public class ConnectResponse implements Serializable {

    private long channelID;
    private boolean reconnecting;

    public ConnectResponse() {
        super();
    }

    public ConnectResponse(long channelID, boolean reconnecting) {
        super();
        this.channelID = channelID;
        this.reconnecting = reconnecting;
    }

    public long getChannelID() {
        return this.channelID;
    }

    public void setChannelID(long channelID) {
        this.channelID = channelID;
    }

    public boolean isReconnecting() {
        return this.reconnecting;
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    @Override
    public String toString() {
        // For example, channel 5 with reconnecting true prints as ConnectResponse [channelID=5,
        // reconnecting=true].
        return "ConnectResponse [channelID=" + channelID + ", reconnecting=" + reconnecting + "]";
    }

}
