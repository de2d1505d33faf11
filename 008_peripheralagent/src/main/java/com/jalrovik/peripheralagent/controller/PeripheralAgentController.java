/*
 * Provides the JSON REST endpoints that clients call to connect to peripheral devices. Each
 * single-device endpoint follows the same path: a mapper turns the request into a
 * PeripheralDevice, and PeripheralDevicesManager connects it for the workstation and returns the
 * device actually in use. A WebSocket channel is then created for that device. The device is
 * registered with the workstation configuration and channel ID, and the channel ID is returned to
 * the client. The single-read endpoint connects several devices at once and shares one channel
 * among those that connected. Exceptions raised on the way are turned into HTTP statuses by
 * RestResponseExceptionHandler.
 */
package com.jalrovik.peripheralagent.controller;

import com.jalrovik.peripheralagent.constants.DeviceConnectionStatus;
import com.jalrovik.peripheralagent.device.PeripheralDevice;
import com.jalrovik.peripheralagent.dto.ClientConnectionDetails;
import com.jalrovik.peripheralagent.dto.ConnectResponse;
import com.jalrovik.peripheralagent.dto.SingleReadConnectResponse;
import com.jalrovik.peripheralagent.dto.SingleReadDevicesRequest;
import com.jalrovik.peripheralagent.dto.WorkstationConfiguration;
import com.jalrovik.peripheralagent.dto.serialdevice.SerialDeviceConnectRequest;
import com.jalrovik.peripheralagent.dto.tcpdevice.TCPDeviceConnectRequest;
import com.jalrovik.peripheralagent.dto.uhfreader.UHFReaderConnectRequest;
import com.jalrovik.peripheralagent.service.PeripheralDevicesManager;
import com.jalrovik.peripheralagent.service.SerialDeviceToPeripheralDeviceMapper;
import com.jalrovik.peripheralagent.service.SingleReadDevicesToPeripheralDevicesMapper;
import com.jalrovik.peripheralagent.service.TCPDeviceToPeripheralDeviceMapper;
import com.jalrovik.peripheralagent.service.UHFReaderToPeripheralDeviceMapper;
import com.jalrovik.peripheralagent.websockets.WebSocketsManager;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class-level consumes rule means every mapping here requires a JSON content type unless it
 * overrides consumes.
 */
@RestController
@RequestMapping(path = "/peripheralAgent", consumes = MediaType.APPLICATION_JSON_VALUE)
public class PeripheralAgentController {

    private static final Logger logger = LoggerFactory.getLogger(PeripheralAgentController.class);

    @Autowired
    private WebSocketsManager webSocketsManager;
    @Autowired
    private PeripheralDevicesManager peripheralDevicesManager;
    @Autowired
    private SerialDeviceToPeripheralDeviceMapper serialDeviceToPeripheralDeviceMapper;
    @Autowired
    private UHFReaderToPeripheralDeviceMapper uhfReaderToPeripheralDeviceMapper;
    @Autowired
    private TCPDeviceToPeripheralDeviceMapper tcpDeviceToPeripheralDeviceMapper;
    @Autowired
    private SingleReadDevicesToPeripheralDevicesMapper singleReadDevicesToPeripheralDevicesMapper;

    /**
     * Has exception handler.
     */
    @PostMapping(path = "/connectToSerialDevice")
    public ConnectResponse connectToSerialDevice(@RequestBody SerialDeviceConnectRequest serialDeviceConnectRequest) throws Exception {

        final PeripheralDevice peripheralDeviceFromWeb = serialDeviceToPeripheralDeviceMapper.convert(serialDeviceConnectRequest);
        final WorkstationConfiguration workstationConfiguration = serialDeviceConnectRequest.getWorkstationConfiguration();
        // The manager may return a different device object than the one mapped from the request.
        // The rest of the method works only with the returned one.
        final PeripheralDevice actualPeripheralDevice = peripheralDevicesManager.establishConnectionForDevice(peripheralDeviceFromWeb, workstationConfiguration.getId());
        // The channel is created for the device actually in use, with the client's reconnection
        // timeout from the request.
        final long webSocketChannelID = webSocketsManager.createWebSocketForSingleDevice(actualPeripheralDevice, serialDeviceConnectRequest.getClientReconnectionTimeout());

        logger.debug("Connected to device {} Web Socket ID: {}", serialDeviceConnectRequest, webSocketChannelID);
        // Registration happens after the channel exists, because the connection details need its
        // ID.
        registerPeripheralDevice(workstationConfiguration, actualPeripheralDevice, webSocketChannelID);

        // This compares references, not equals. Reconnecting is true only when the manager
        // returned an object other than the freshly mapped one.
        final boolean reconnecting = actualPeripheralDevice != peripheralDeviceFromWeb;
        return new ConnectResponse(webSocketChannelID, reconnecting);
    }

    @PostMapping(path = "/connectToUHFReader")
    public ConnectResponse connectToUHFReader(@RequestBody UHFReaderConnectRequest uhfReaderConnectRequest) throws Exception {

        // Same connect, channel and register sequence as for serial devices, using the UHF reader
        // mapper.
        final PeripheralDevice peripheralDeviceFromWeb = uhfReaderToPeripheralDeviceMapper.convert(uhfReaderConnectRequest);
        final WorkstationConfiguration workstationConfiguration = uhfReaderConnectRequest.getWorkstationConfiguration();
        final PeripheralDevice actualPeripheralDevice = peripheralDevicesManager.establishConnectionForDevice(peripheralDeviceFromWeb, workstationConfiguration.getId());
        final long webSocketChannelID = webSocketsManager.createWebSocketForSingleDevice(actualPeripheralDevice, uhfReaderConnectRequest.getClientReconnectionTimeout());

        logger.debug("Connected to device {} Web Socket ID: {}", uhfReaderConnectRequest, webSocketChannelID);
        registerPeripheralDevice(workstationConfiguration, actualPeripheralDevice, webSocketChannelID);

        final boolean reconnecting = actualPeripheralDevice != peripheralDeviceFromWeb;
        return new ConnectResponse(webSocketChannelID, reconnecting);
    }

    @PostMapping(path = "/connectToTCPDevice")
    public ConnectResponse connectToTCPDevice(@RequestBody TCPDeviceConnectRequest tcpDeviceConnectRequest) throws Exception {

        // Same sequence again, using the TCP device mapper.
        final PeripheralDevice peripheralDeviceFromWeb = tcpDeviceToPeripheralDeviceMapper.convert(tcpDeviceConnectRequest);
        final WorkstationConfiguration workstationConfiguration = tcpDeviceConnectRequest.getWorkstationConfiguration();
        final PeripheralDevice actualPeripheralDevice = peripheralDevicesManager.establishConnectionForDevice(peripheralDeviceFromWeb, workstationConfiguration.getId());
        final long webSocketChannelID = webSocketsManager.createWebSocketForSingleDevice(actualPeripheralDevice, tcpDeviceConnectRequest.getClientReconnectionTimeout());

        logger.debug("Connected to device {} Web Socket ID: {}", tcpDeviceConnectRequest, webSocketChannelID);
        registerPeripheralDevice(workstationConfiguration, actualPeripheralDevice, webSocketChannelID);

        final boolean reconnecting = actualPeripheralDevice != peripheralDeviceFromWeb;
        return new ConnectResponse(webSocketChannelID, reconnecting);
    }

    @PostMapping(path = "/connectToSingleReadDevices")
    public SingleReadConnectResponse connectToSingleReadDevices(@RequestBody SingleReadDevicesRequest scanningDevicesConnectRequest) {

        final List<PeripheralDevice> peripheralDevicesFromWeb = singleReadDevicesToPeripheralDevicesMapper.convert(scanningDevicesConnectRequest);
        final WorkstationConfiguration workstationConfiguration = scanningDevicesConnectRequest.getWorkstationConfiguration();
        // The manager reports a status per device, keyed by device ID. Unlike the single-device
        // endpoints, it takes no workstation ID.
        final Map<Integer, DeviceConnectionStatus> deviceConnectionStatusMap = peripheralDevicesManager.establishConnectionForMultipleDevices(peripheralDevicesFromWeb);
        // A device whose ID is missing from the status map gets null, which is not CONNECTED, so
        // it is left out. The original request order is kept.
        final List<PeripheralDevice> connectedDevices = peripheralDevicesFromWeb.stream()
                .filter(device -> deviceConnectionStatusMap.get(device.getId()) == DeviceConnectionStatus.CONNECTED)
                .toList();

        if (!connectedDevices.isEmpty()) {
            // All connected devices share one WebSocket channel, and each is registered with that
            // same channel ID.
            final long webSocketChannelID = webSocketsManager.createWebSocketForMultipleDevices(connectedDevices);

            logger.debug("Connected to devices {} Web Socket ID: {} DevicesConnectionStatus: {}", connectedDevices, webSocketChannelID,
                    deviceConnectionStatusMap);
            connectedDevices.forEach(peripheralDevice -> registerPeripheralDevice(workstationConfiguration, peripheralDevice, webSocketChannelID));

            return new SingleReadConnectResponse(webSocketChannelID, deviceConnectionStatusMap);
        } else {
            // If no device connected, no channel is created or registered, and the response
            // carries only the status map.
            return new SingleReadConnectResponse(deviceConnectionStatusMap);
        }
    }

    private void registerPeripheralDevice(WorkstationConfiguration workstationConfiguration, PeripheralDevice actualPeripheralDevice, long webSocketChannelID) {
        // Registration pairs the device with its workstation configuration and WebSocket channel
        // ID in the manager.
        peripheralDevicesManager.registerPeripheralDevice(actualPeripheralDevice, new ClientConnectionDetails(workstationConfiguration, webSocketChannelID));
    }

    /**
     * Setting consumes to all overrides the class-level JSON requirement, so a plain GET with no
     * content type reaches this method. Receiving a response at all is the check.
     */
    @GetMapping(path = "/testConnection", consumes = MediaType.ALL_VALUE)
    public HttpStatus testConnection() {
        return HttpStatus.OK;
    }

}
