/*
 * Serializable reply mapping each device ID to its connection status, with an optional channel ID.
 */
package com.jalrovik.peripheralagent.dto;

import com.jalrovik.peripheralagent.constants.DeviceConnectionStatus;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SingleReadConnectResponse implements Serializable {

    /**
     * -1 stays in place when the one-argument constructor is used.
     */
    private long channelID = -1;
    private Map<Integer/*deviceID*/, DeviceConnectionStatus> deviceConnectionStatusMap;

    public SingleReadConnectResponse(Map<Integer, DeviceConnectionStatus> deviceConnectionStatusMap) {
        // The map is copied, so later changes to the caller's map don't show here; a null map
        // throws NullPointerException.
        this.deviceConnectionStatusMap = new HashMap<>(deviceConnectionStatusMap);
    }

    public SingleReadConnectResponse(long channelID, Map<Integer, DeviceConnectionStatus> deviceConnectionStatusMap) {
        this.channelID = channelID;
        this.deviceConnectionStatusMap = new HashMap<>(deviceConnectionStatusMap);
    }

    public long getChannelID() {
        return channelID;
    }

    public Map<Integer, DeviceConnectionStatus> getDeviceConnectionStatusMap() {
        // Returns the internal copy itself, so changes made through it alter this response.
        return deviceConnectionStatusMap;
    }
}
