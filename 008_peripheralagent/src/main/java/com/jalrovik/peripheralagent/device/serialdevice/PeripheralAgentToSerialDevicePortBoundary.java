/*
 * Shared base for serial-port peripherals. Subclasses turn a raw device event into a string, and
 * messageReceivedFromDevice forwards it over the WebSocket only while the device is STARTED and
 * not in offline mode, recording the event and its arrival time for the console.
 */
package com.jalrovik.peripheralagent.device.serialdevice;

import com.jalrovik.peripheralagent.device.PeripheralDevice;
import com.jalrovik.peripheralagent.device.PeripheralDeviceState;
import com.jalrovik.peripheralagent.util.Constants;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public abstract class PeripheralAgentToSerialDevicePortBoundary extends PeripheralDevice {
    protected LocalDateTime lastReceivedMessageTimestamp;
    protected Object lastReceivedMessage;

    protected abstract String convertDeviceEventToString(Object object);

    @Override
    public void messageReceivedFromDevice(Object deviceEvent) {
        // Events outside the STARTED state are dropped without updating the last message or
        // timestamp.
        if (peripheralDeviceState != PeripheralDeviceState.STARTED) {
            return;
        }
        if (!isOfflineMode()) {
            String message = convertDeviceEventToString(deviceEvent);
            lastReceivedMessageTimestamp = LocalDateTime.now();
            lastReceivedMessage = deviceEvent;
            sendMessageThroughWebSocket(message);
        }
    }

    public String getLastReceivedMessageTimestampToDisplay() {
        // Returns null rather than a formatted string when nothing has been received yet.
        if (lastReceivedMessageTimestamp == null) {
            return null;
        }
        return DateTimeFormatter.ofPattern(Constants.CONSOLE_DISPLAY_DATE_TIME_FORMAT).format(lastReceivedMessageTimestamp);
    }

    public Object getLastReceivedMessage() {
        return lastReceivedMessage;
    }
}
