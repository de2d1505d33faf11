/*
 * Callback interface with one method; implementers receive a single boolean,
 * disconnectedFromClient, per call.
 */
package com.jalrovik.peripheralagent.websockets;

public interface WebSocketDestroyedHandler {
  void onWebSocketDestroyed(boolean disconnectedFromClient);
}
