/*
 * Bridges one WebSocket endpoint to a peripheral device. Inbound frames reach onMessage, which
 * answers PING with PONG itself and passes START, STOP and DISCONNECT to the listener given at
 * construction. Outbound messages go out through sendMessage into the adapter. onMessage expects
 * scheduleCheckConnectionWithClientTask to have run already, because it updates the ping task that
 * is created there. When the session ends, afterSessionEnded uses the destroyed handler to report
 * whether a DISCONNECT frame arrived first.
 */
package com.jalrovik.peripheralagent.runtime;

import com.jalrovik.peripheralagent.PeripheralAgentSpringContext;
import com.jalrovik.peripheralagent.constants.ClientToPeripheralAgentWebSocketFrames;
import com.jalrovik.peripheralagent.constants.PeripheralAgentToClientWebSocketFrames;
import com.jalrovik.peripheralagent.websockets.CheckPingsReceivedTask;
import com.jalrovik.peripheralagent.websockets.WebSocketDestroyedHandler;
import com.jalrovik.peripheralagent.websockets.WebSocketEventListener;
import com.jalrovik.peripheralagent.websockets.WebSocketPublisherService;
import com.jalrovik.util.NamedThreadFactory;
import com.jalrovik.util.ThreadUtils;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.integration.websocket.IntegrationWebSocketContainer;
import org.springframework.integration.websocket.inbound.WebSocketInboundChannelAdapter;
import org.springframework.messaging.Message;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * Boundary for the WebSocket that connects the PeripheralAgent with the
 * client application. It forwards the received messages from the Client application
 * to the PeripheralAgent, and outputs the messages back to the client app from the PA.
 */
public class PeripheralAgentToWebSocketBoundary extends WebSocketInboundChannelAdapter {

    private static final Logger log = LoggerFactory.getLogger(PeripheralAgentToWebSocketBoundary.class);

    /**
     * Channel ID chosen by the publisher service; it keys the service's registry, forms the
     * endpoint path, names the ping-check thread and is passed back when requesting destruction.
     */
    private long id;

    private WebSocketEventListener webSocketEventListener;

    private WebSocketDestroyedHandler webSocketDestroyedHandler;

    /**
     * Set only when a DISCONNECT frame is received, so it separates a disconnect the client asked
     * for from a session that simply ended.
     */
    private boolean disconnectedFromClient;

    /**
     * Single-thread scheduler that runs only the ping check; it is created in
     * scheduleCheckConnectionWithClientTask and stopped in shutdownCheckConnectionWithClientTask.
     */
    private ScheduledExecutorService checkPingsReceivedExecutorService;

    private CheckPingsReceivedTask checkPingsReceivedTask;

    public PeripheralAgentToWebSocketBoundary(long id,
                                              WebSocketEventListener webSocketEventListener,
                                              WebSocketDestroyedHandler webSocketDestroyedHandler,
                                              IntegrationWebSocketContainer webSocketContainer) {
        super(webSocketContainer);
        this.id = id;
        this.webSocketEventListener = webSocketEventListener;
        this.webSocketDestroyedHandler = webSocketDestroyedHandler;
    }

    @Override
    public List<String> getSubProtocols() {
        return Collections.emptyList();
    }

    @Override
    public void onMessage(WebSocketSession session, WebSocketMessage<?> message) {
        log.debug("Received message {} on session {}", message, session);
        // Every inbound frame counts as a sign of life for the ping checker, not only PING frames.
        checkPingsReceivedTask.updateLastPingReceivedTimestamp(LocalDateTime.now());

        // Double quotes are removed so that a frame sent as a JSON string compares equal to the
        // bare frame text.
        String payload = message.getPayload().toString().replace("\"", "");

        log.debug("Message payload {}", payload);
        // Any payload that matches none of the four frames is ignored once the timestamp has been
        // updated.
        if (payload.equals(ClientToPeripheralAgentWebSocketFrames.PING.getFrame())) {
            byte[] pongInBytes = PeripheralAgentToClientWebSocketFrames.PONG.getFrame().getBytes();
            // The PONG reply is sent as a byte payload through the same outbound path that the
            // device's own messages use.
            sendMessage(MessageBuilder.withPayload(pongInBytes).build());
        } else if (payload.equals(ClientToPeripheralAgentWebSocketFrames.START.getFrame()) ||
                payload.equals(ClientToPeripheralAgentWebSocketFrames.STOP.getFrame())) {
            webSocketEventListener.onMessageReceivedFromWebSocket(payload);
        } else if (payload.equals(ClientToPeripheralAgentWebSocketFrames.DISCONNECT.getFrame())) {
            log.debug("Received disconnect message");
            // The listener hears DISCONNECT before cleanup starts, so the device is disconnected
            // before its socket is destroyed.
            webSocketEventListener.onMessageReceivedFromWebSocket(payload);

            // cleanup resources
            log.debug("Cleaning resources for web socket {}...", id);
            // Set before the socket is destroyed so that the later afterSessionEnded call reports
            // a client-requested disconnect.
            disconnectedFromClient = true;
            // The publisher service is fetched from the Spring context because it is not injected
            // into this object.
            PeripheralAgentSpringContext.getBean(WebSocketPublisherService.class).destroyWebSocket(id);
        }
    }

    @Override
    public void afterSessionStarted(WebSocketSession session) {
        log.debug("Session {} started", session);
    }

    @Override
    public void afterSessionEnded(WebSocketSession session, CloseStatus closeStatus) {
        log.debug("Session {} ended close status {}", session, closeStatus);
        // Passes the flag to the publisher, which either unregisters the device or starts an
        // offline reconnection wait.
        webSocketDestroyedHandler.onWebSocketDestroyed(disconnectedFromClient);
    }

    @Override
    public void sendMessage(Message<?> message) {
        super.sendMessage(message);
    }

    /**
     * Starts the thread that checks the health of the connections between
     * the PeripheralAgent AND the client app.
     */
    public void scheduleCheckConnectionWithClientTask() {
        // The socket ID goes into the thread name so that each socket's checker thread can be told
        // apart.
        ThreadFactory pingsCheckerFactory = new NamedThreadFactory("CheckPingFromClient WebSocketID: " + id + "-");
        checkPingsReceivedExecutorService = Executors.newSingleThreadScheduledExecutor(pingsCheckerFactory);
        checkPingsReceivedTask = new CheckPingsReceivedTask(id);
        // The first check runs after 5 seconds, and each later check starts 5 seconds after the
        // previous one ends.
        checkPingsReceivedExecutorService.scheduleWithFixedDelay(checkPingsReceivedTask, 5, 5, TimeUnit.SECONDS);
    }

    public void shutdownCheckConnectionWithClientTask() {
        log.debug("Initiated shutdown of CheckPingsReceivedExecutorService from WebSocket: {}", id);
        // The executor is shut down, and the utility waits for termination with a limit of 2000.
        ThreadUtils.shutdownAndAwaitTerminationExecutorService(checkPingsReceivedExecutorService, 2000);
    }

    public long getID() {
        return id;
    }
}
