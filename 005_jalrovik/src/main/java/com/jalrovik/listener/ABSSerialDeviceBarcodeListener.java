/*
 * Callback interface that receives a generic DeviceEvent from a serial device.
 */
package com.jalrovik.listener;

import com.jalrovik.event.DeviceEvent;

import java.util.EventListener;

public interface ABSSerialDeviceBarcodeListener extends EventListener {
    void receiveMessageSerial(DeviceEvent event);
}
