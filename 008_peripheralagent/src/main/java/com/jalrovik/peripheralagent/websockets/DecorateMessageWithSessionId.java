/*
 * Fans one outbound message out to every session open on the container. Each copy gets the session
 * ID header so that the outbound handler can route it to that session. With no open sessions, the
 * list is empty and nothing is sent.
 */
package com.jalrovik.peripheralagent.websockets;

import org.springframework.integration.splitter.AbstractMessageSplitter;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.integration.websocket.ServerWebSocketContainer;
import org.springframework.messaging.Message;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;

public class DecorateMessageWithSessionId extends AbstractMessageSplitter {

    private final ServerWebSocketContainer serverWebSocketContainer;

    public DecorateMessageWithSessionId(ServerWebSocketContainer serverWebSocketContainer) {
        this.serverWebSocketContainer = serverWebSocketContainer;
    }

    @Override
    protected Object splitMessage(Message<?> message) {
        // The session set is read at split time, so a session that opens after this point does not
        // get this message.
        return serverWebSocketContainer.getSessions()
                .keySet()
                .stream()
                .map(s -> MessageBuilder.fromMessage(message)
                        .setHeader(SimpMessageHeaderAccessor.SESSION_ID_HEADER, s)
                        .build())
                .toList();
    }
}
