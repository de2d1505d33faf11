/*
 * Builds TCPDeviceAdapter objects for TCP peripherals by copying hostname, port, socket protocol
 * and operating mode into a new TCPDevice and wrapping it. convert reads the tag validation
 * interval and maximum batch size from the request's workstation configuration.
 * convertForSingleRead passes -1 for both settings and sets the adapter ID from the
 * configuration's peripheral device ID.
 */
package com.jalrovik.peripheralagent.service;

import com.jalrovik.TCPDevice;
import com.jalrovik.peripheralagent.device.scanning.TCPDeviceAdapter;
import com.jalrovik.peripheralagent.dto.tcpdevice.TCPDeviceConfiguration;
import com.jalrovik.peripheralagent.dto.tcpdevice.TCPDeviceConnectRequest;

import org.springframework.stereotype.Service;

@Service
public class TCPDeviceToPeripheralDeviceMapper {

    public TCPDeviceAdapter convert(TCPDeviceConnectRequest tcpDeviceConnectRequest) {
        // Each getter chain needs getTcpDeviceConfiguration() and getWorkstationConfiguration() to
        // return non-null objects, or a NullPointerException is thrown before any adapter exists.
        TCPDevice tcpDevice = new TCPDevice(tcpDeviceConnectRequest.getTcpDeviceConfiguration().getHostname(),
                tcpDeviceConnectRequest.getTcpDeviceConfiguration().getPortNumber(),
                tcpDeviceConnectRequest.getTcpDeviceConfiguration().getSocketProtocol(),
                tcpDeviceConnectRequest.getTcpDeviceConfiguration().getOperatingMode());
        return new TCPDeviceAdapter(tcpDevice,
                tcpDeviceConnectRequest.getWorkstationConfiguration().getTagValidationInterval(),
                tcpDeviceConnectRequest.getWorkstationConfiguration().getTagValidationMaxBatchSize());
    }

    public TCPDeviceAdapter convertForSingleRead(TCPDeviceConfiguration tcpDeviceConfiguration) {
        TCPDevice tcpDevice = new TCPDevice(tcpDeviceConfiguration.getHostname(),
                tcpDeviceConfiguration.getPortNumber(),
                tcpDeviceConfiguration.getSocketProtocol(),
                tcpDeviceConfiguration.getOperatingMode());
        TCPDeviceAdapter tcpDeviceAdapter = new TCPDeviceAdapter(tcpDevice, -1, -1);
        // Only this path assigns the adapter ID; convert leaves whatever ID the adapter
        // constructor sets.
        tcpDeviceAdapter.setId(tcpDeviceConfiguration.getPeripheralDeviceID());
        return tcpDeviceAdapter;
    }
}
