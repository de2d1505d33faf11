/*
 * Inbound side of one web socket channel. Every incoming message refreshes the ping checker's
 * timestamp. Its payload, with quotes removed, is then answered with PONG, passed to the event
 * listener as START or STOP, or treated as a DISCONNECT that also destroys the socket. onMessage
 * uses checkPingsReceivedTask without a check, so scheduleCheckConnectionWithClientTask must run
 * before the first message arrives. When the session ends, the adapter reports to the
 * disconnection listener, removes its registration, stops the checker and swaps both listeners for
 * no-ops.
 */
package com.jalrovik.peripheralagent.websockets;

import com.jalrovik.peripheralagent.PeripheralAgentSpringContext;
import com.jalrovik.peripheralagent.constants.ClientToPeripheralAgentWebSocketFrames;
import com.jalrovik.peripheralagent.constants.PeripheralAgentToClientWebSocketFrames;
import com.jalrovik.util.NamedThreadFactory;
import com.jalrovik.util.ThreadUtils;

import java.time.LocalDateTime;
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

public class WebSocketAdapter extends WebSocketInboundChannelAdapter {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketAdapter.class);
    private long webSocketID;
    private ScheduledExecutorService checkPingsReceivedExecutorService;
    private CheckPingsReceivedTask checkPingsReceivedTask;
    /**
     * Stays false unless a DISCONNECT frame arrives. That lets the disconnection listener tell a
     * user disconnect from a dropped connection, such as the transport-error close in
     * WebSocketsManager.
     */
    private boolean disconnectedByUser;
    private WebSocketEventListener webSocketEventListener;
    private WebSocketDisconnectionListener webSocketDisconnectionListener;

    public WebSocketAdapter(IntegrationWebSocketContainer webSocketContainer,
                            long webSocketID,
                            WebSocketEventListener webSocketEventListener,
                            WebSocketDisconnectionListener webSocketDisconnectionListener) {
        super(webSocketContainer);
        this.webSocketID = webSocketID;
        this.webSocketEventListener = webSocketEventListener;
        this.webSocketDisconnectionListener = webSocketDisconnectionListener;
    }

    @Override
    public void onMessage(WebSocketSession session, WebSocketMessage<?> message) {
        logger.debug("Received message {} on session {}", message, session);
        // Any message counts as a sign of life, not only PING.
        checkPingsReceivedTask.updateLastPingReceivedTimestamp(LocalDateTime.now());
        // Every double quote is removed, so a JSON string payload such as "\"X\"" becomes X before
        // matching.
        String payload = message.getPayload().toString().replace("\"", "");
        logger.debug("Message payload {}", payload);
        // PING must match exactly, while START, STOP and DISCONNECT match as prefixes, so those
        // frames can carry trailing text. Any other payload is ignored apart from the timestamp
        // update.
        if (payload.equals(ClientToPeripheralAgentWebSocketFrames.PING.getFrame())) {
            byte[] pongInBytes = PeripheralAgentToClientWebSocketFrames.PONG.getFrame().getBytes();
            // The reply goes through this adapter's flow, whose splitter copies it to every
            // session on the container, not just the sender.
            sendMessage(MessageBuilder.withPayload(pongInBytes).build());
        } else if (payload.startsWith(ClientToPeripheralAgentWebSocketFrames.START.getFrame()) ||
                payload.startsWith(ClientToPeripheralAgentWebSocketFrames.STOP.getFrame())) {
            webSocketEventListener.onMessageReceivedFromWebSocket(payload);
        } else if (payload.startsWith(ClientToPeripheralAgentWebSocketFrames.DISCONNECT.getFrame())) {
            logger.debug("Received disconnect message");
            webSocketEventListener.onMessageReceivedFromWebSocket(payload);
            logger.debug("Cleaning resources for web socket {}...", webSocketID);
            // The flag is set before destroyWebSocket so that the value is already in place when
            // afterSessionEnded reads it.
            disconnectedByUser = true;
            PeripheralAgentSpringContext.getBean(WebSocketsManager.class).destroyWebSocket(webSocketID);
        }
    }

    @Override
    public void afterSessionStarted(WebSocketSession session) {
        logger.debug("Session {} started", session);
    }

    @Override
    public void afterSessionEnded(WebSocketSession session, CloseStatus closeStatus) {
        logger.debug("Session {} ended close status {}", session, closeStatus);
        // The listener runs before the registration and ping checker are cleaned up. The listeners
        // are replaced last by ones that do nothing, so none is held after the session ends and a
        // later session on the same path finds them.
        webSocketDisconnectionListener.onWebSocketDisconnected(disconnectedByUser);
        logger.debug("Removing web socket with ID {}", webSocketID);
        PeripheralAgentSpringContext.getBean(WebSocketsManager.class).removeRegisteredWebSocket(webSocketID);
        shutdownCheckConnectionWithClientTask();
        webSocketEventListener = payload -> { };
        webSocketDisconnectionListener = byUser -> { };
    }

    /**
     * Stops the scheduled ping checker, waiting up to the 2000 limit passed to ThreadUtils for a
     * running check to finish.
     */
    public void shutdownCheckConnectionWithClientTask() {
        logger.debug("Initiated shutdown of CheckPingsReceivedExecutorService from WebSocket: {}", webSocketID);
        ThreadUtils.shutdownAndAwaitTerminationExecutorService(checkPingsReceivedExecutorService, 2000);
    }

    @Override
    public void sendMessage(Message<?> message) {
        // Send failures, such as a closed session, are logged at debug level and never reach
        // callers like onMessage.
        try {
            super.sendMessage(message);
        } catch (Throwable t) {
            logger.debug("A fatal error occurred during sendMessage()", t);
        }
    }

    public void scheduleCheckConnectionWithClientTask() {
        ThreadFactory pingsCheckerFactory = new NamedThreadFactory("CheckPingFromClient WebSocketID: " + webSocketID + "-");
        // A single named thread runs the checks for this socket only.
        checkPingsReceivedExecutorService = Executors.newSingleThreadScheduledExecutor(pingsCheckerFactory);
        checkPingsReceivedTask = new CheckPingsReceivedTask(webSocketID);
        // The first check runs after 5 seconds, and each later check runs 5 seconds after the
        // previous one ends. A silent client is therefore seen at about the second check (10 s),
        // or at the third if truncation leaves it at 9 seconds.
        checkPingsReceivedExecutorService.scheduleWithFixedDelay(checkPingsReceivedTask, 5, 5, TimeUnit.SECONDS);
    }
}
