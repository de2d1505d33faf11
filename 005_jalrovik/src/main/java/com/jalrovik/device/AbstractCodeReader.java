/*
 * Adds a read switch and message delivery to the serial port base for code readers. Subclasses
 * check shouldRead on each data event. When a complete code sits in an InputBuffer, they call
 * sendMessageFromBuffer, which puts the buffer's text and formatted text into a DeviceEvent and
 * hands it to the single barcode listener, if one is set. close() closes the port first and then
 * turns reading off, so later data is flushed rather than delivered until startReading is called
 * again.
 */
package com.jalrovik.device;

import com.jalrovik.event.DeviceEvent;
import com.jalrovik.listener.ABSSerialDeviceBarcodeListener;
import com.jalrovik.util.InputBuffer;

public abstract class AbstractCodeReader extends ABSDeviceInterface {
    /**
     * Volatile because application threads toggle it while the serial event thread reads it.
     */
    protected volatile boolean shouldRead;

    private ABSSerialDeviceBarcodeListener barcodeListener;
    /**
     * Only stored and returned by getOperatingMode.
     */
    private OperatingMode operatingMode;
    
    protected AbstractCodeReader(int comPort, SerialDevice serialDevice, OperatingMode operatingMode) {
        super(comPort, serialDevice);
        this.operatingMode = operatingMode;
    }

    @Override
    protected void logSerialDeviceConfiguration(int parity) {
        logger.debug("OPEN PORT FOR CODE READER");
        logger.debug("=============================================");
        logger.debug("port.getComport()={}", comPort);
        logger.debug("port.getBaudrate()={}", serialDevice.getBaudrate());
        logger.debug("port.getDatabits()={}", serialDevice.getDatabits());
        logger.debug("parity={}", parity);
        logger.debug("serialDevice.getStopbits()={}", serialDevice.getStopbits());
        logger.debug("serialDevice.getEndchar1()={}", serialDevice.getEndchar1());
        logger.debug("serialDevice.getEndchar2()={}", serialDevice.getEndchar2());
        logger.debug("=============================================");
    }

    @Override
    public void close() {
        super.close();
        stopReading();
    }

    public void startReading() {
        logger.debug("startReading()");
        shouldRead = true;
    }

    public void stopReading() {
        logger.debug("stopReading()");
        shouldRead = false;
    }

    protected void sendMessageFromBuffer(InputBuffer newBuffer) {
        DeviceEvent ev = new DeviceEvent(this);
        ev.setMessage(newBuffer.getString());
        ev.setFormattedMessage(newBuffer.formatBuffer());
        fireReceiveMessage(ev);
    }

    public void setBarcodeListener(ABSSerialDeviceBarcodeListener barcodeListener) {
        this.barcodeListener = barcodeListener;
    }

    /**
     * Clears the barcode listener, so later messages are silently dropped.
     */
    public void removeDeviceListener() {
        this.barcodeListener = null;
    }

    private void fireReceiveMessage(DeviceEvent event) {
        if (barcodeListener == null) {
            return;
        }
        barcodeListener.receiveMessageSerial(event);
    }

    public OperatingMode getOperatingMode() {
        return operatingMode;
    }
}
