/*
 * Creates and tears down per-channel web socket endpoints. Each create call takes the next ID and
 * builds a container at path "/<id>" limited to the configured origins. It then wraps the device
 * or devices in a mediator and registers a started flow from the mediator's adapter, through the
 * session fan-out splitter, to the outbound handler. Finally it starts the mediator's ping checker
 * and returns the ID as the path a client connects to. destroyWebSocket tears down a flow but
 * keeps its map entry, which removeRegisteredWebSocket deletes when the adapter's session ends.
 */
package com.jalrovik.peripheralagent.websockets;

import com.jalrovik.peripheralagent.config.ApplicationProperties;
import com.jalrovik.peripheralagent.device.PeripheralDevice;
import com.jalrovik.peripheralagent.mediator.AbstractPeripheralDeviceConnectionMediator;
import com.jalrovik.peripheralagent.mediator.MultiplePeripheralDevicesConnectionMediator;
import com.jalrovik.peripheralagent.mediator.SinglePeripheralDeviceConnectionMediator;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.integration.dsl.IntegrationFlow;
import org.springframework.integration.dsl.StandardIntegrationFlow;
import org.springframework.integration.dsl.context.IntegrationFlowContext;
import org.springframework.integration.websocket.ServerWebSocketContainer;
import org.springframework.integration.websocket.outbound.WebSocketOutboundMessageHandler;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.WebSocketHandlerDecorator;
import org.springframework.web.socket.server.HandshakeHandler;
import org.springframework.web.socket.server.standard.StandardWebSocketUpgradeStrategy;
import org.springframework.web.socket.server.support.DefaultHandshakeHandler;

@Service
public class WebSocketsManager {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketsManager.class);
    /**
     * Static and starting at 0 with incrementAndGet, so IDs begin at 1 and are unique across all
     * instances in this class loader.
     */
    private static final AtomicLong sequence = new AtomicLong(0);
    /**
     * Shared by every instance; maps a channel ID to its live flow registration.
     */
    private static final ConcurrentMap<Long, IntegrationFlowContext.IntegrationFlowRegistration> registeredWebSockets = new ConcurrentHashMap<>();

    @Autowired
    private IntegrationFlowContext integrationFlowContext;

    @Autowired
    private ApplicationProperties applicationProperties;

    @Bean
    public HandshakeHandler handshakeHandler() {
        return new DefaultHandshakeHandler(new StandardWebSocketUpgradeStrategy());
    }

    /**
     * clientReconnectionTimeout only reaches the single-device mediator; the multi-device variant
     * takes none.
     */
    public long createWebSocketForSingleDevice(PeripheralDevice peripheralDevice, long clientReconnectionTimeout) {
        long channelID = sequence.incrementAndGet();
        ServerWebSocketContainer serverWebSocketContainer = createWebSocketContainer(channelID);
        AbstractPeripheralDeviceConnectionMediator deviceConnectionMediator =
                new SinglePeripheralDeviceConnectionMediator(peripheralDevice, serverWebSocketContainer,
                        channelID, clientReconnectionTimeout);
        registerWebSocket(channelID, serverWebSocketContainer, deviceConnectionMediator.getWebSocketAdapter());
        // The checker starts only after registration, so when its first check runs the ID is
        // already in the map and destroyWebSocket can find it.
        deviceConnectionMediator.scheduleCheckConnectionWithClientTask();
        return channelID;
    }

    public long createWebSocketForMultipleDevices(List<PeripheralDevice> peripheralDevices) {
        long channelID = sequence.incrementAndGet();
        ServerWebSocketContainer serverWebSocketContainer = createWebSocketContainer(channelID);
        AbstractPeripheralDeviceConnectionMediator deviceConnectionMediator =
                new MultiplePeripheralDevicesConnectionMediator(peripheralDevices, serverWebSocketContainer, channelID);
        registerWebSocket(channelID, serverWebSocketContainer, deviceConnectionMediator.getWebSocketAdapter());
        deviceConnectionMediator.scheduleCheckConnectionWithClientTask();
        return channelID;
    }

    private ServerWebSocketContainer createWebSocketContainer(long channelID) {
        // The property is split on commas and trimmed, so "a , b" becomes ["a", "b"]. An empty
        // property yields one empty origin, and a null one throws.
        String[] allowedOrigins = Arrays.stream(applicationProperties.allowedOrigins.split(",")).map(String::trim).toArray(String[]::new);
        // For channel ID 3 the endpoint path is "/3".
        return new ServerWebSocketContainer("/" + channelID)
                .setHandshakeHandler(handshakeHandler())
                .setDecoratorFactories(handler -> new WebSocketHandlerDecorator(handler) {
                    @Override
                    public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
                        // The container drops the session here without telling the adapter, so a
                        // broken connection is first ended as a close without "disconnect".
                        super.afterConnectionClosed(session, CloseStatus.SESSION_NOT_RELIABLE);
                        super.handleTransportError(session, exception);
                    }
                })
                .setAllowedOrigins(allowedOrigins);
    }

    private void registerWebSocket(long channelID,
                                   ServerWebSocketContainer serverWebSocketContainer,
                                   WebSocketAdapter webSocketAdapter) {
        IntegrationFlowContext.IntegrationFlowRegistration flowRegistration = buildWebSocketFlowRegistration(serverWebSocketContainer, webSocketAdapter);
        // A put under an existing ID would replace the old entry, but the counter never repeats an
        // ID.
        registeredWebSockets.put(channelID, flowRegistration);
    }

    private IntegrationFlowContext.IntegrationFlowRegistration buildWebSocketFlowRegistration(ServerWebSocketContainer serverWebSocketContainer,
                                                                                              WebSocketAdapter webSocketAdapter) {
        WebSocketOutboundMessageHandler webSocketOutboundMessageHandler = new WebSocketOutboundMessageHandler(serverWebSocketContainer);
        // Messages passed to the adapter's sendMessage enter this flow, are copied once per open
        // session and are delivered by the outbound handler.
        StandardIntegrationFlow standardIntegrationFlow = IntegrationFlow
                .from(webSocketAdapter)
                .split(new DecorateMessageWithSessionId(serverWebSocketContainer)).handle(webSocketOutboundMessageHandler)
                .get();
        IntegrationFlowContext.IntegrationFlowRegistration flowRegistration =
                integrationFlowContext.registration(standardIntegrationFlow)
                        .addBean(serverWebSocketContainer).register();
        // The flow is started here rather than left to context startup, because it is registered
        // at runtime.
        flowRegistration.start();
        return flowRegistration;
    }

    public void destroyWebSocket(long id) {
        logger.debug("Destroy WebSocket with id {}", id);
        IntegrationFlowContext.IntegrationFlowRegistration flowRegistration = registeredWebSockets.get(id);
        // An unknown or already removed ID is ignored.
        if (flowRegistration == null) {
            return;
        }
        // The map entry stays; only removeRegisteredWebSocket deletes it.
        flowRegistration.destroy();
    }

    public void removeRegisteredWebSocket(long channelID) {
        // Removing an absent ID does nothing; the log prints the whole remaining map.
        registeredWebSockets.remove(channelID);
        logger.debug("Remaining registered sockets {}", registeredWebSockets);
    }
}
