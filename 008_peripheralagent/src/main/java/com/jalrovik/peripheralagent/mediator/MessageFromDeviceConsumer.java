/*
 * Single-method callback taking one Spring message, so a lambda or method reference can implement
 * it.
 */
package com.jalrovik.peripheralagent.mediator;

import org.springframework.messaging.Message;

@FunctionalInterface
public interface MessageFromDeviceConsumer {

    void consumeMessage(Message<?> message);

}
