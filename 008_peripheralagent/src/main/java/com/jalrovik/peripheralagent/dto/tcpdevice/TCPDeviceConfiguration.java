/*
 * Serializable bean holding the connection settings of one TCP barcode device: which host and port
 * to open, the socket protocol to speak and the operating mode, under a peripheral device id.
 * Values are stored and returned through the accessors exactly as given, with no checks.
 */
package com.jalrovik.peripheralagent.dto.tcpdevice;

import com.jalrovik.SocketProtocol;
import com.jalrovik.device.OperatingMode;

import java.io.Serializable;

/**
 * The settings of one TCP barcode device.
 */
public class TCPDeviceConfiguration implements Serializable {

    /**
     * Id of the device; the connect requests in the integration tests send the same number that
     * then keys the device's entry in the returned connection status map.
     */
    private int peripheralDeviceID;

    private String hostname;

    private int portNumber;

    private SocketProtocol socketProtocol;

    /**
     * Mode the connect requests send as SINGLE or MULTI.
     */
    private OperatingMode operatingMode;

    public int getPeripheralDeviceID() {
        return peripheralDeviceID;
    }

    public void setPeripheralDeviceID(int peripheralDeviceID) {
        this.peripheralDeviceID = peripheralDeviceID;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public SocketProtocol getSocketProtocol() {
        return socketProtocol;
    }

    public void setSocketProtocol(SocketProtocol socketProtocol) {
        this.socketProtocol = socketProtocol;
    }

    public OperatingMode getOperatingMode() {
        return operatingMode;
    }

    public void setOperatingMode(OperatingMode operatingMode) {
        this.operatingMode = operatingMode;
    }
}
