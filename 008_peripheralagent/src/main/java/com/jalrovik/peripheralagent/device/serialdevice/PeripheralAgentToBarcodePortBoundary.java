/*
 * Connects a barcode reader on a serial port to the agent. Opening and closing are passed straight
 * to the reader. startReading registers this object as the reader's listener, so each event flows
 * through the inherited messageReceivedFromDevice into a JSON string sent over the WebSocket, and
 * stopReading detaches it again. Equality and hashing use the COM port plus baud rate, data bits,
 * stop bits and parity, so two boundaries with the same port settings count as one device. The
 * console status comes from the port state, the reader's reconnection task and the age of the last
 * received message.
 */
package com.jalrovik.peripheralagent.device.serialdevice;

import com.jalrovik.device.BarcodeReader;
import com.jalrovik.device.SerialDevice;
import com.jalrovik.event.DeviceEvent;
import com.jalrovik.exceptions.ComPortNotAvailableException;
import com.jalrovik.exceptions.ComPortNotFoundException;
import com.jalrovik.peripheralagent.device.PeripheralDeviceState;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

public class PeripheralAgentToBarcodePortBoundary extends PeripheralAgentToSerialDevicePortBoundary {
    /**
     * The wrapped reader; every connection, listener and status call goes through it.
     */
    private BarcodeReader barcodeReader;

    public PeripheralAgentToBarcodePortBoundary(BarcodeReader barcodeReader) {
        this.barcodeReader = barcodeReader;
    }

    @Override
    public void openConnection() throws ComPortNotFoundException, ComPortNotAvailableException {
        barcodeReader.open();
    }

    @Override
    public void startReading() {
        super.startReading();
        // STARTED is set first, so messageReceivedFromDevice does not drop the first events.
        peripheralDeviceState = PeripheralDeviceState.STARTED;
        barcodeReader.setDeviceListener(this::messageReceivedFromDevice);
        barcodeReader.startReading();
    }

    @Override
    protected String convertDeviceEventToString(Object object) {
        JsonObject message = new JsonObject();
        // Objects other than a DeviceEvent produce an empty JSON object, serialized as "{}".
        if (object instanceof DeviceEvent) {
            DeviceEvent deviceEvent = (DeviceEvent) object;
            message.addProperty("message", deviceEvent.getMessage());
            message.addProperty("formattedMessage", deviceEvent.getFormattedMessage());
            message.addProperty("status", deviceEvent.getStatus());
            message.addProperty("disconnected", deviceEvent.isDisconnected());
        }
        return message.toString();
    }

    @Override
    public void stopReading() {
        // Reading stops and the listener is removed before the state is set to STOPPED; any event
        // that still arrives afterwards is dropped by the base class state check.
        barcodeReader.stopReading();
        barcodeReader.removeDeviceListener();
        peripheralDeviceState = PeripheralDeviceState.STOPPED;
    }

    @Override
    public void disconnect() {
        barcodeReader.close();
    }

    public BarcodeReader getBarcodeReader() {
        return barcodeReader;
    }

    @Override
    public boolean equals(Object otherPeripheralDevice) {
        if (otherPeripheralDevice == null) {
            return false;
        }
        if (!(otherPeripheralDevice instanceof PeripheralAgentToBarcodePortBoundary)) {
            return false;
        }
        PeripheralAgentToBarcodePortBoundary otherPeripheralAgentToBarcodePortBoundary =
                (PeripheralAgentToBarcodePortBoundary) otherPeripheralDevice;

        // Compares the same five settings that hashCode combines, so equal instances keep equal
        // hash codes.
        return barcodeReader.getComPort() == otherPeripheralAgentToBarcodePortBoundary.getBarcodeReader().getComPort()
                && barcodeReader.getSerialDevice().getBaudrate() == otherPeripheralAgentToBarcodePortBoundary.getBarcodeReader().getSerialDevice().getBaudrate()
                && barcodeReader.getSerialDevice().getDatabits() == otherPeripheralAgentToBarcodePortBoundary.getBarcodeReader().getSerialDevice().getDatabits()
                && barcodeReader.getSerialDevice().getStopbits() == otherPeripheralAgentToBarcodePortBoundary.getBarcodeReader().getSerialDevice().getStopbits()
                && barcodeReader.getSerialDevice().getParity().equals(otherPeripheralAgentToBarcodePortBoundary.getBarcodeReader().getSerialDevice().getParity());
    }

    @Override
    public int hashCode() {
        SerialDevice serialDevice = barcodeReader.getSerialDevice();
        return Objects.hash(barcodeReader.getComPort(), serialDevice.getBaudrate(), serialDevice.getDatabits(), serialDevice.getStopbits(), serialDevice.getParity());
    }

    @Override
    public String toString() {
        return "BarcodeReader on COM port: " + barcodeReader.getComPort() +
                ", baud rate: " + barcodeReader.getSerialDevice().getBaudrate() +
                ", data bits: " + barcodeReader.getSerialDevice().getDatabits() +
                ", stop bits: " + barcodeReader.getSerialDevice().getStopbits() +
                ", parity: " + barcodeReader.getSerialDevice().getParity();
    }

    @Override
    public Status getStatusForConsole() {
        // An open port counts as READING only if a message arrived within the last 60000 ms: one
        // received 30 s ago gives READING, while one 90 s ago or none at all gives IDLE.
        if (barcodeReader.getSerialPort().isOpen()) {
            if (lastReceivedMessageTimestamp != null && ChronoUnit.MILLIS.between(lastReceivedMessageTimestamp, LocalDateTime.now()) <= 60000) {
                return Status.READING;
            } else {
                return Status.IDLE;
            }
        } else if (barcodeReader.getReconnectionTask() != null && !barcodeReader.getReconnectionTask().shouldDisconnect()) {
            // A closed port reports RECONNECTING while a reconnection task exists and has not been
            // told to disconnect; otherwise it reports NOT_CONNECTED.
            return Status.RECONNECTING;
        } else {
            return Status.NOT_CONNECTED;
        }
    }
}
