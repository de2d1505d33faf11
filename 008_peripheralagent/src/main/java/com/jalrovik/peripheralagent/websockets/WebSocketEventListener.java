/*
 * Listener interface with one method; implementers receive a message as a single String argument.
 */
package com.jalrovik.peripheralagent.websockets;

public interface WebSocketEventListener {
  void onMessageReceivedFromWebSocket(String message);
}
