/*
 * Pairs the inherited ConnectRequest data with one SerialDeviceConfiguration. Since the
 * no-argument constructor leaves the field unset, it stays null until the setter is called.
 */
package com.jalrovik.peripheralagent.dto.serialdevice;

import com.jalrovik.peripheralagent.dto.ConnectRequest;

public class SerialDeviceConnectRequest extends ConnectRequest {

    private SerialDeviceConfiguration serialDeviceConfiguration;

    public SerialDeviceConnectRequest() {
    }

    public SerialDeviceConfiguration getSerialDeviceConfiguration() {
        return serialDeviceConfiguration;
    }

    public void setSerialDeviceConfiguration(SerialDeviceConfiguration serialDeviceConfiguration) {
        this.serialDeviceConfiguration = serialDeviceConfiguration;
    }
}
