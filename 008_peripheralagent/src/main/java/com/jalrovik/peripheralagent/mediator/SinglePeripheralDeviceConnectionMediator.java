/*
 * Links one websocket client to one peripheral device. The device's output is sent back through
 * the websocket, and exact START, STOP and DISCONNECT frames start reading, stop reading or
 * disconnect it. On a user disconnect the device is unregistered. On an unexpected drop it goes
 * offline, and a one-shot timer closes it if it is still offline when the timeout, in seconds,
 * expires.
 */
package com.jalrovik.peripheralagent.mediator;

import com.jalrovik.peripheralagent.PeripheralAgentSpringContext;
import com.jalrovik.peripheralagent.constants.ClientToPeripheralAgentWebSocketFrames;
import com.jalrovik.peripheralagent.device.PeripheralDevice;
import com.jalrovik.peripheralagent.service.PeripheralDevicesManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.websocket.IntegrationWebSocketContainer;

public class SinglePeripheralDeviceConnectionMediator extends AbstractPeripheralDeviceConnectionMediator {

    private static final Logger logger = LoggerFactory.getLogger(SinglePeripheralDeviceConnectionMediator.class);

    private PeripheralDevice peripheralDevice;

    /**
     * Seconds to wait after an unexpected drop before checking the device; 30 means the check runs
     * 30 seconds after switchToOffline.
     */
    private long clientReconnectionTimeout;

    public SinglePeripheralDeviceConnectionMediator(PeripheralDevice peripheralDevice,
                                                    IntegrationWebSocketContainer webSocketContainer,
                                                    long webSocketID,
                                                    long clientReconnectionTimeout) {
        super(webSocketContainer, webSocketID);
        this.peripheralDevice = peripheralDevice;
        this.clientReconnectionTimeout = clientReconnectionTimeout;
        this.peripheralDevice.setMessageConsumer(this::sendMessageThroughWebSocket);
    }

    @Override
    protected void handleWebSocketMessage(String message) {
        logger.debug("handleWebSocketMessage for peripheral device {} with message {}", peripheralDevice, message);
        // Frames must match exactly here, with no ids after them; any other text is ignored.
        if (message.equals(ClientToPeripheralAgentWebSocketFrames.START.getFrame())) {
            logger.debug("Received message start");
            peripheralDevice.startReading();
        } else if (message.equals(ClientToPeripheralAgentWebSocketFrames.STOP.getFrame())) {
            logger.debug("Received message stop");
            peripheralDevice.stopReading();
        } else if (message.equals(ClientToPeripheralAgentWebSocketFrames.DISCONNECT.getFrame())) {
            logger.debug("Received message disconnect");
            peripheralDevice.disconnect();
        }
    }

    @Override
    public void handleWebSocketDisconnection(boolean disconnectedByUser) {
        if (disconnectedByUser) {
            // Unregister device. Next time, the consumer wishes
            // to use the device, it will have to connect anew
            PeripheralDevicesManager peripheralDevicesManager = PeripheralAgentSpringContext.getBean(PeripheralDevicesManager.class);
            peripheralDevicesManager.unregisterPeripheralDevice(peripheralDevice);
        } else {
            // Set device offline mode and schedule a thread that closes the connection to the device if the user
            // does not reconnect within the client reconnection timeout (in seconds)
            peripheralDevice.switchToOffline();
            // A new single-thread executor is made for each unexpected drop, and the scheduled
            // task shuts it down itself once it has run.
            ScheduledExecutorService monitorClientReconnectionExecutor = Executors.newSingleThreadScheduledExecutor();
            Runnable monitorClientReconnectionRunnable = () -> actionsWhenClientReconnectionTimeoutExpires(peripheralDevice, monitorClientReconnectionExecutor);
            monitorClientReconnectionExecutor.schedule(monitorClientReconnectionRunnable, clientReconnectionTimeout, TimeUnit.SECONDS);
        }
    }

    private void actionsWhenClientReconnectionTimeoutExpires(PeripheralDevice peripheralDevice, ScheduledExecutorService monitorClientReconnectionExecutor) {
        // If something took the device out of offline mode before the timeout, the device is left
        // open.
        if (peripheralDevice.isOfflineMode()) { // client has not reconnected
            closeConnectionToPeripheralDevice(peripheralDevice);
        }
        // Without this call, the executor's default non-daemon thread would stay alive after its
        // one task. Shutdown runs whether or not the device was closed.
        monitorClientReconnectionExecutor.shutdown();
    }

}
