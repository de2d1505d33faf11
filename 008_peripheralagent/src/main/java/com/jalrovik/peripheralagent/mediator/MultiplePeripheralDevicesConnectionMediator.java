/*
 * Links one websocket client to several peripheral devices, keyed by device id. Each device's
 * output goes back through the shared websocket. Incoming START and STOP frames carry target ids
 * after the frame word and act only on those devices, while DISCONNECT acts on all of them. When
 * the websocket drops, the devices are either closed or only unregistered, depending on whether
 * the user ended the session.
 */
package com.jalrovik.peripheralagent.mediator;

import com.jalrovik.peripheralagent.PeripheralAgentSpringContext;
import com.jalrovik.peripheralagent.constants.ClientToPeripheralAgentWebSocketFrames;
import com.jalrovik.peripheralagent.device.PeripheralDevice;
import com.jalrovik.peripheralagent.service.PeripheralDevicesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.websocket.IntegrationWebSocketContainer;

public class MultiplePeripheralDevicesConnectionMediator extends AbstractPeripheralDeviceConnectionMediator {

    private static final Logger logger = LoggerFactory.getLogger(MultiplePeripheralDevicesConnectionMediator.class);

    private Map<Integer, PeripheralDevice> peripheralDevices;

    public MultiplePeripheralDevicesConnectionMediator(List<PeripheralDevice> peripheralDevices,
                                                       IntegrationWebSocketContainer webSocketContainer,
                                                       long webSocketID) {
        super(webSocketContainer, webSocketID);
        // Collectors.toMap throws IllegalStateException when two devices share an id, so the ids
        // in the list must be unique.
        this.peripheralDevices = peripheralDevices.stream().collect(Collectors.toMap
                (PeripheralDevice::getId, device -> device));
        this.peripheralDevices.forEach((id, peripheralDevice) -> peripheralDevice.setMessageConsumer
                (this::sendMessageThroughWebSocket));
    }

    @Override
    protected void handleWebSocketMessage(String message) {
        logger.debug("handleWebSocketMessage for peripheral device {} with message {}", peripheralDevices, message);
        // Ids are parsed for every message, even DISCONNECT, which then ignores them.
        List<Integer> peripheralDevicesIDs = getIDsForTargetedDevicesFromMessage(message);
        // START and STOP are matched by prefix because ids follow the frame. DISCONNECT must match
        // exactly, so a disconnect frame followed by ids is not treated as a disconnect.
        if (message.startsWith(ClientToPeripheralAgentWebSocketFrames.START.getFrame())) {
            logger.debug("Received message start for devices {}", peripheralDevicesIDs);
            sendCommandToDevices(peripheralDevicesIDs, PeripheralDevice::startReading);
        } else if (message.startsWith(ClientToPeripheralAgentWebSocketFrames.STOP.getFrame())) {
            logger.debug("Received message stop for devices {}", peripheralDevicesIDs);
            sendCommandToDevices(peripheralDevicesIDs, PeripheralDevice::stopReading);
        } else if (message.equals(ClientToPeripheralAgentWebSocketFrames.DISCONNECT.getFrame())) {
            logger.debug("Received message disconnect for devices");
            sendCommandToAllDevices(PeripheralDevice::disconnect);
        }
    }

    private void sendCommandToDevices(List<Integer> peripheralDevicesIDs, Consumer<PeripheralDevice> command) {
        // An empty list means either that no ids were given or that one id failed to parse; in
        // both cases the whole command is dropped.
        if (peripheralDevicesIDs.isEmpty()) {
            logger.error("Error: Invalid start / stop frame received from web socket. No ids provided to identify the devices.");
            return;
        }
        peripheralDevicesIDs.forEach(peripheralDeviceID ->
                sendCommandToDevice(peripheralDeviceID, command)
        );
    }

    private void sendCommandToAllDevices(Consumer<PeripheralDevice> command) {
        peripheralDevices.forEach((id, device) ->
                command.accept(device)
        );
    }

    private void sendCommandToDevice(int peripheralDeviceID, Consumer<PeripheralDevice> command) {
        // Ids not held by this mediator are skipped without a log entry.
        if (!peripheralDevices.containsKey(peripheralDeviceID)) {
            return;
        }
        command.accept(peripheralDevices.get(peripheralDeviceID));
    }

    private static List<Integer> getIDsForTargetedDevicesFromMessage(String message) {
        // The message is split on single spaces, and the first part is the frame itself. "<frame>
        // 3 7" gives [3, 7]. "<frame> 3 x", or "<frame>  3" with two spaces leaving an empty part,
        // throws NumberFormatException and yields an empty list.
        String[] messageParts = message.split(" ");
        if (messageParts.length == 1) {
            return new ArrayList<>();
        }
        try {
            // toList returns an unmodifiable list; callers here only read it.
            return Arrays.stream(messageParts).skip(1).map(Integer::parseInt).toList();
        } catch (NumberFormatException nfe) {
            logger.debug("Invalid number format: {}", nfe.getMessage());
            return new ArrayList<>();
        }
    }

    @Override
    public void handleWebSocketDisconnection(boolean disconnectedByUser) {
        // Unlike the single-device mediator, there is no reconnection grace period. On an
        // unexpected drop, each device is stopped, disconnected and unregistered at once.
        if (!disconnectedByUser) {
            // Close all connections to peripheral devices. If the consumer wishes to use the peripheral devices
            // that were opened, it will have to reconnect to them
            peripheralDevices.forEach((id, peripheralDevice) -> closeConnectionToPeripheralDevice(peripheralDevice));
        } else {
            // Unregister all connected peripheral devices. Next time, the consumer wishes
            // to use any of them, it will have to connect anew
            PeripheralDevicesManager peripheralDeviceManager =
                    PeripheralAgentSpringContext.getBean(PeripheralDevicesManager.class);
            // Here devices are only unregistered; this branch makes no stopReading or disconnect
            // call.
            peripheralDevices.forEach((id, peripheralDevice) ->
                    peripheralDeviceManager.unregisterPeripheralDevice(peripheralDevice));
        }
    }

}
