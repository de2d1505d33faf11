/*
 * Base for objects that link one websocket client to peripheral devices. The constructor builds a
 * WebSocketAdapter that calls back into the subclass's handleWebSocketMessage and
 * handleWebSocketDisconnection. Subclasses pass device output to sendMessageThroughWebSocket,
 * which forwards it through the same adapter.
 */
package com.jalrovik.peripheralagent.mediator;

import com.jalrovik.peripheralagent.PeripheralAgentSpringContext;
import com.jalrovik.peripheralagent.device.PeripheralDevice;
import com.jalrovik.peripheralagent.service.PeripheralDevicesManager;
import com.jalrovik.peripheralagent.websockets.WebSocketAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.websocket.IntegrationWebSocketContainer;
import org.springframework.messaging.Message;

public abstract class AbstractPeripheralDeviceConnectionMediator {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractPeripheralDeviceConnectionMediator.class);

    /**
     * Handler for websocket communication
     */
    private WebSocketAdapter webSocketAdapter;

    protected AbstractPeripheralDeviceConnectionMediator(IntegrationWebSocketContainer webSocketContainer, long webSocketID) {
        // The callbacks are bound before the subclass constructor body runs. If they fire before
        // construction finishes, the subclass fields are still null.
        this.webSocketAdapter = new WebSocketAdapter(webSocketContainer, webSocketID, this::handleWebSocketMessage,
                this::handleWebSocketDisconnection);
    }

    protected abstract void handleWebSocketMessage(String message);

    public abstract void handleWebSocketDisconnection(boolean disconnectedByUser);

    protected void sendMessageThroughWebSocket(Message<?> message) {
        this.webSocketAdapter.sendMessage(message);
    }

    public WebSocketAdapter getWebSocketAdapter() {
        return webSocketAdapter;
    }

    public void scheduleCheckConnectionWithClientTask() {
        webSocketAdapter.scheduleCheckConnectionWithClientTask();
    }

    /**
     * The steps run in order: stop reading, disconnect, then unregister. The first exception ends
     * the sequence and is only logged, so a failing stopReading leaves the device connected and
     * registered.
     */
    protected void closeConnectionToPeripheralDevice(PeripheralDevice peripheralDevice) {
        try {
            LOGGER.debug("Device {} did not reconnect in due time, unregistering it", peripheralDevice);
            peripheralDevice.stopReading();
            peripheralDevice.disconnect();
            PeripheralDevicesManager peripheralDevicesManager = PeripheralAgentSpringContext.getBean(PeripheralDevicesManager.class);
            peripheralDevicesManager.unregisterPeripheralDevice(peripheralDevice);
        } catch (Exception e) {
            LOGGER.info("An exception has occurred during closing connection to peripheral device {}: {}", peripheralDevice, e);
        }
    }

}
