/*
 * Single-method callback taking a boolean connected flag, so it can be written as a lambda.
 */
package com.jalrovik.listener;

@FunctionalInterface
public interface ABSSerialDeviceConnectionStatusListener {
	@SuppressWarnings("unused")
	void connectionStatusChanged(boolean connected);
}
