/*
 * Per-device outcome of a connection attempt: either connected or failed.
 */
package com.jalrovik.peripheralagent.constants;

public enum DeviceConnectionStatus {
    CONNECTED,
    FAILED_CONNECTION
}
