/*
 * Callback run when a socket session ends, with the user-disconnect flag.
 */
package com.jalrovik.peripheralagent.websockets;

@FunctionalInterface
public interface WebSocketDisconnectionListener {

    void onWebSocketDisconnected(boolean disconnectedByUser);
}
