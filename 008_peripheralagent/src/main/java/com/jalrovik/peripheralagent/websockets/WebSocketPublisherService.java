/*
 * Creates and tears down one WebSocket endpoint for each peripheral device. createWebSocket
 * assigns a rising ID and builds a container at path "/<id>". It then wires a boundary whose
 * callbacks send frames to the device and report when the session ends. Next it registers and
 * starts a flow of boundary, then split, then outbound handler, records the registration in a
 * static map and starts the ping check. When the session ends, the device is unregistered if the
 * client sent DISCONNECT. Otherwise it is switched offline, and a one-shot timer closes it if it
 * is still offline when the reconnection timeout runs out.
 */
package com.jalrovik.peripheralagent.websockets;

import com.jalrovik.peripheralagent.config.ApplicationProperties;
import com.jalrovik.peripheralagent.constants.ClientToPeripheralAgentWebSocketFrames;
import com.jalrovik.peripheralagent.device.PeripheralDevice;
import com.jalrovik.peripheralagent.runtime.PeripheralAgentToWebSocketBoundary;
import com.jalrovik.peripheralagent.service.PeripheralDevicesManager;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.integration.dsl.IntegrationFlow;
import org.springframework.integration.dsl.IntegrationFlowBuilder;
import org.springframework.integration.dsl.StandardIntegrationFlow;
import org.springframework.integration.dsl.context.IntegrationFlowContext;
import org.springframework.integration.websocket.ServerWebSocketContainer;
import org.springframework.integration.websocket.outbound.WebSocketOutboundMessageHandler;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.server.HandshakeHandler;
import org.springframework.web.socket.server.standard.TomcatRequestUpgradeStrategy;
import org.springframework.web.socket.server.support.DefaultHandshakeHandler;

@Service
public class WebSocketPublisherService {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketPublisherService.class);

    /**
     * Static and shared by every instance, so IDs stay unique across the process; the first ID
     * handed out is 1.
     */
    private static final AtomicLong sequence = new AtomicLong(0);

    /**
     * Maps channel ID to its flow registration; entries are added in createWebSocket and removed
     * in handleWebSocketDestroyedEvent.
     */
    private static final ConcurrentMap<Long, IntegrationFlowContext.IntegrationFlowRegistration> registeredWebSockets =
            new ConcurrentHashMap<>();

    @Autowired
    private IntegrationFlowContext integrationFlowContext;

    @Autowired
    private PeripheralDevicesManager peripheralDevicesManager;

    @Autowired
    private ApplicationProperties applicationProperties;

    @Bean
    public HandshakeHandler handshakeHandler() {
        // Handshakes are upgraded with Tomcat's WebSocket upgrade strategy.
        return new DefaultHandshakeHandler(new TomcatRequestUpgradeStrategy()); // this means using Tomcat implementation
    }

    public long createWebSocket(PeripheralDevice peripheralDevice, long clientReconnectionTimeout) {

        long channelID = sequence.incrementAndGet();

        // Splits the comma-separated allowed-origins setting and trims each entry, for example "a
        // , b" becomes ["a", "b"].
        String[] allowedOrigins = Arrays.stream(applicationProperties.allowedOrigins.split(",")).map(String::trim).toArray(String[]::new);

        // The endpoint path comes from the channel ID, so ID 3 is served at "/3".
        ServerWebSocketContainer serverWebSocketContainer =
                new ServerWebSocketContainer("/" + channelID).setHandshakeHandler(handshakeHandler())
                        .setAllowedOrigins(allowedOrigins);

        // The callbacks capture the device and timeout, so the boundary never needs to hold the
        // device.
        WebSocketEventListener webSocketEventListener = str -> handleWebSocketMessage(peripheralDevice, str);
        WebSocketDestroyedHandler webSocketDestroyedHandler =
                disconnectedFromClient -> handleWebSocketDestroyedEvent(peripheralDevice, disconnectedFromClient,
                        clientReconnectionTimeout);

        PeripheralAgentToWebSocketBoundary paToWebSocketBoundary =
                new PeripheralAgentToWebSocketBoundary(channelID,
                        webSocketEventListener, webSocketDestroyedHandler, serverWebSocketContainer);

        // The device keeps the boundary, and handleWebSocketDestroyedEvent later reads the ID and
        // ping task back through it.
        peripheralDevice.setWebSocketBoundary(paToWebSocketBoundary);

        WebSocketOutboundMessageHandler webSocketOutboundMessageHandler = new WebSocketOutboundMessageHandler(serverWebSocketContainer);

        // Messages given to the boundary's sendMessage pass through a split step built on the
        // container, then the outbound handler writes them to that container's sessions.
        StandardIntegrationFlow standardIntegrationFlow =
                IntegrationFlow.from(paToWebSocketBoundary)
                        .split(new DecorateMessageWithSessionId(serverWebSocketContainer))
                        .handle(webSocketOutboundMessageHandler)
                        .get();

        IntegrationFlowContext.IntegrationFlowRegistration flowRegistration =
                integrationFlowContext.registration(standardIntegrationFlow).addBean(serverWebSocketContainer).register();

        flowRegistration.start();

        // Stored only after the flow has started, which lets destroyWebSocket find it by channel
        // ID.
        registeredWebSockets.put(channelID, flowRegistration);

        // start thread checking the health of the connections between the
        // peripheral agent and client
        paToWebSocketBoundary.scheduleCheckConnectionWithClientTask();

        return channelID;
    }

    private void handleWebSocketMessage(PeripheralDevice peripheralDevice, String message) {
        logger.debug("handleWebSocketMessage for peripheral device {} with message {}",
                peripheralDevice, message);

        // PING frames never reach this method; START and STOP toggle reading, and DISCONNECT
        // closes the device.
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

    private void handleWebSocketDestroyedEvent(PeripheralDevice peripheralDevice,
                                               boolean disconnectedFromClient, long clientReconnectionTimeout) {
        logger.debug("handleWebSocketDestroyedEvent() called for peripheral device {}, disconnectedFromClient: {}",
                peripheralDevice, disconnectedFromClient);
        // True only after the client sent DISCONNECT, so the device is dropped at once with no
        // reconnection wait.
        if (disconnectedFromClient) {
            peripheralDevicesManager.unregisterPeripheralDevice(peripheralDevice);
        } else {
            peripheralDevice.switchToOffline();
            // A new executor is created for each lost session and runs exactly one task.
            ScheduledExecutorService monitorClientReconnectionExecutor =
                    Executors.newSingleThreadScheduledExecutor();

            Runnable monitorClientReconnectionRunnable =
                    () -> actionsWhenClientReconnectionTimeoutExpires(peripheralDevice, monitorClientReconnectionExecutor);

            // One-shot check that runs clientReconnectionTimeout seconds later, for example 30
            // gives a 30-second wait.
            monitorClientReconnectionExecutor.schedule(monitorClientReconnectionRunnable,
                    clientReconnectionTimeout, TimeUnit.SECONDS);
        }

        // This cleanup runs in both branches: it removes the registry entry and stops the ping
        // checker.
        logger.debug("Removing web socket boundary with ID {}", peripheralDevice.getWebSocketBoundary().getID());
        registeredWebSockets.remove(peripheralDevice.getWebSocketBoundary().getID());
        peripheralDevice.getWebSocketBoundary().shutdownCheckConnectionWithClientTask();
        logger.debug("Remaining registered sockets {}", registeredWebSockets);
    }

    /**
     * Performs actions once the client reconnection timeout expires for the
     * specific peripheral device.
     */
    private void actionsWhenClientReconnectionTimeoutExpires(PeripheralDevice peripheralDevice,
                                                             ScheduledExecutorService monitorClientReconnectionExecutor) {
        // The device is closed only if it still reports offline mode when the timer fires.
        if (peripheralDevice.isOfflineMode()) { // client did not reconnect in due time
            closeConnectionToPeripheralDevice(peripheralDevice);
        }
        // Shut down in either case so that the one-shot executor's thread ends.
        monitorClientReconnectionExecutor.shutdown();
    }

    private void closeConnectionToPeripheralDevice(PeripheralDevice peripheralDevice) {
        // Any exception is logged and swallowed; if stopReading throws, disconnect and
        // unregistration are skipped.
        try {
            logger.debug("Device {} did not reconnect in due time, unregistering it", peripheralDevice);
            peripheralDevice.stopReading();
            peripheralDevice.disconnect();
            peripheralDevicesManager.unregisterPeripheralDevice(peripheralDevice);
        } catch (Exception e) {
            logger.info("An exception has occurred during closing connection to peripheral device {}: {}",
                    peripheralDevice, e);
        }
    }

    // Method for closing/shutting down a socket.
    public void destroyWebSocket(long id) {
        logger.debug("Destroy WebSocket with id {}", id);
        IntegrationFlowContext.IntegrationFlowRegistration flowRegistration = registeredWebSockets.get(id);
        // An unknown or already removed ID does nothing.
        if (flowRegistration == null) {
            return;
        }
        // The map entry stays here; it is removed in handleWebSocketDestroyedEvent when the
        // session end is reported.
        flowRegistration.destroy();
    }
}
