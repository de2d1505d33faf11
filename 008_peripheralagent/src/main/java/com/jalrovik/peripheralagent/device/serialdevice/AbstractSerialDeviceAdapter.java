/*
 * Stores the time and content of a serial device's most recent message for the console. The time
 * is formatted with the shared console pattern, and null is returned before any message has
 * arrived.
 */
package com.jalrovik.peripheralagent.device.serialdevice;

import com.jalrovik.peripheralagent.device.PeripheralDevice;
import com.jalrovik.peripheralagent.util.Constants;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public abstract class AbstractSerialDeviceAdapter extends PeripheralDevice {

    protected LocalDateTime lastReceivedMessageTimestamp;
    protected Object lastReceivedMessage;

    public String getLastReceivedMessageTimestampToDisplay() {
        if (lastReceivedMessageTimestamp == null) {
            return null;
        }

        return DateTimeFormatter.ofPattern(Constants.CONSOLE_DISPLAY_DATE_TIME_FORMAT).format(lastReceivedMessageTimestamp);
    }

    public Object getLastReceivedMessage() {
        return lastReceivedMessage;
    }
}
