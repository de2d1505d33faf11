/*
 * Single-method callback receiving a reader's connected state as a boolean.
 */
package com.jalrovik.listener;

@FunctionalInterface
public interface ABSUHFReaderConnectionStatusListener {

    public void connectionStatusChanged(boolean connected);
}
