/*
 * Pairs the inherited ConnectRequest data with one TCPDeviceConfiguration, which can be given in
 * the constructor or set afterwards. With the no-argument constructor it stays null until the
 * setter runs.
 */
package com.jalrovik.peripheralagent.dto.tcpdevice;

import com.jalrovik.peripheralagent.dto.ConnectRequest;

public class TCPDeviceConnectRequest extends ConnectRequest {

    private TCPDeviceConfiguration tcpDeviceConfiguration;

    public TCPDeviceConnectRequest() {
    }

    public TCPDeviceConnectRequest(TCPDeviceConfiguration tcpDeviceConfiguration) {
        this.tcpDeviceConfiguration = tcpDeviceConfiguration;
    }

    public TCPDeviceConfiguration getTcpDeviceConfiguration() {
        return tcpDeviceConfiguration;
    }

    public void setTcpDeviceConfiguration(TCPDeviceConfiguration tcpDeviceConfiguration) {
        this.tcpDeviceConfiguration = tcpDeviceConfiguration;
    }
}
