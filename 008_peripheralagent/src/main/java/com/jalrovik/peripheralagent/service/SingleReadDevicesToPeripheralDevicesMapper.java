/*
 * Collects every device of a single-read request into one list by delegating to the serial, TCP
 * and UHF reader mappers.
 */
package com.jalrovik.peripheralagent.service;

import com.jalrovik.peripheralagent.device.PeripheralDevice;
import com.jalrovik.peripheralagent.dto.SingleReadDevicesRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SingleReadDevicesToPeripheralDevicesMapper {

    @Autowired
    private SerialDeviceToPeripheralDeviceMapper serialDeviceMapper;

    @Autowired
    private TCPDeviceToPeripheralDeviceMapper tcpDeviceMapper;

    @Autowired
    private UHFReaderToPeripheralDeviceMapper uhfReaderMapper;

    /**
     * Each section is converted only when it is present. The list holds serial devices first, then
     * at most one TCP device, then at most one UHF reader, and an empty request yields an empty
     * list. The UHF mapper also receives the request's tag filters.
     */
    public List<PeripheralDevice> convert(SingleReadDevicesRequest singleReadDevicesConnectRequest) {
        List<PeripheralDevice> singleReadPeripheralDevices = new ArrayList<>();

        if (singleReadDevicesConnectRequest.getSerialDevices() != null) {
            singleReadPeripheralDevices.addAll(serialDeviceMapper.convertForSingleRead(singleReadDevicesConnectRequest));
        }
        if (singleReadDevicesConnectRequest.getTcpDeviceConfiguration() != null) {
            singleReadPeripheralDevices.add(tcpDeviceMapper.convertForSingleRead(
                    singleReadDevicesConnectRequest.getTcpDeviceConfiguration()));
        }
        if (singleReadDevicesConnectRequest.getUhfReaderConfiguration() != null) {
            singleReadPeripheralDevices.add(uhfReaderMapper.convertForSingleRead(
                    singleReadDevicesConnectRequest.getUhfReaderConfiguration(),
                    singleReadDevicesConnectRequest.getUhfTagFilters()));
        }

        return singleReadPeripheralDevices;
    }
}
