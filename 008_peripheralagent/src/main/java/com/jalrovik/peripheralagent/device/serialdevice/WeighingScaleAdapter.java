/*
 * Adapts a weighing scale on a serial port to the peripheral agent: it opens the port with
 * retries, turns each scale event into a JSON string and pushes it over the web socket while
 * reading is started. openConnection must run first; it leaves the scale silent and registers the
 * connection-status callback, after which startReading attaches the event listener and sets the
 * state that messageReceivedFromDevice checks. stopReading and disconnect undo these steps in
 * turn. The inherited peripheralDeviceState and lastReceivedMessageTimestamp also drive the
 * console status.
 */
package com.jalrovik.peripheralagent.device.serialdevice;

import com.jalrovik.device.SerialDevice;
import com.jalrovik.device.WeighingScale;
import com.jalrovik.event.WeighingScaleEvent;
import com.jalrovik.exceptions.ComPortNotAvailableException;
import com.jalrovik.exceptions.ComPortNotFoundException;
import com.jalrovik.peripheralagent.device.PeripheralDevice;
import com.jalrovik.peripheralagent.device.PeripheralDeviceState;
import com.jalrovik.peripheralagent.exception.PeripheralDeviceNotAvailableException;
import com.jalrovik.util.ThreadUtils;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeighingScaleAdapter extends AbstractSerialDeviceAdapter {

    /**
     * Pause after each failed open; with MAX_NUMBER_OF_RETRIES at 10, a scale that never opens is
     * given up after 10 attempts and about 10 seconds of sleeping.
     */
    private static final long PERIOD_BETWEEN_RECONNECTION = 1000; // in ms
    private static final int MAX_NUMBER_OF_RETRIES = 10;
    private static final Logger logger = LoggerFactory.getLogger(WeighingScaleAdapter.class);

    /**
     * equals, hashCode and toString all read this scale's port and serial settings.
     */
    private WeighingScale weighingScale;

    public WeighingScaleAdapter(WeighingScale weighingScale) {
        this.weighingScale = weighingScale;
    }

    @Override
    public void openConnection() throws ComPortNotFoundException, ComPortNotAvailableException,
            PeripheralDeviceNotAvailableException {
        boolean openConnectionSucceeded = false;
        int numberOfTries = 0;
        // The loop ends on the first successful open or after the tenth counted failure; port
        // errors leave it by exception instead.
        while (!openConnectionSucceeded && numberOfTries < MAX_NUMBER_OF_RETRIES) {
            try {
                weighingScale.open();
                // Events are stopped straight after opening so nothing reaches the client until
                // startReading asks for them.
                weighingScale.stopSendingEvents();
                openConnectionSucceeded = true;
            } catch (ComPortNotFoundException | ComPortNotAvailableException e) {
                throw e;
            } catch (Exception ex) {
                // Each retry starts from a closed port.
                weighingScale.close();
                numberOfTries++;
                logger.debug("Connection to weighing scale failed ({}), trying again (retry {}) to connect...",
                        ex.getMessage(), numberOfTries);
                ThreadUtils.sleepAWhile(PERIOD_BETWEEN_RECONNECTION);
            }
        }
        // Reached only after all 10 attempts failed; callers get a device-level exception instead
        // of the last low-level one.
        if (!openConnectionSucceeded) {
            throw new PeripheralDeviceNotAvailableException("Weighing scale is not available at this moment. " +
                    "Please try again later!");
        }
        // The status callback is set only after the port has opened, so a failed openConnection
        // registers none.
        weighingScale.setConnectionStatusListener(this::onSerialDeviceConnectionStatusChanged);
    }

    @Override
    public void startReading() {
        super.startReading();
        weighingScale.setWeighingScaleListener(this::messageReceivedFromDevice);
        weighingScale.startSendingEvents();
        // The state is set last, so unless it was already STARTED, an event arriving between
        // startSendingEvents and this line is dropped by messageReceivedFromDevice.
        peripheralDeviceState = PeripheralDeviceState.STARTED;
        logger.debug("Start Reading");
    }

    /**
     * Builds an String object that will be parsed by the client.
     *
     * @param object Event received
     * @return String object
     */
    private String convertDeviceEventToString(Object object) {
        // Any object that is not a WeighingScaleEvent yields an empty JSON object, "{}".
        JsonObject message = new JsonObject();
        if (object instanceof WeighingScaleEvent) {
            WeighingScaleEvent weighingScaleEvent = (WeighingScaleEvent) object;
            message.addProperty("weight", weighingScaleEvent.getWeight());
            message.addProperty("numberOfDecimals", weighingScaleEvent.getNumberOfDecimals());
            message.addProperty("stable", weighingScaleEvent.isStable());
            message.addProperty("sequenceNumber", weighingScaleEvent.getSequenceNumber());
            message.addProperty("message", weighingScaleEvent.getMessage());
            message.addProperty("formattedMessage", weighingScaleEvent.getFormattedMessage());
            message.addProperty("status", weighingScaleEvent.getStatus());
            message.addProperty("disconnected", weighingScaleEvent.isDisconnected());
            // The exception is reduced to its message; when there is none the property is written
            // with a null value.
            message.addProperty("weightFormatException", weighingScaleEvent.getWeightFormatException() != null ?
                    weighingScaleEvent.getWeightFormatException().getMessage() : null);
        }
        return message.toString();
    }

    @Override
    public void stopReading() {
        // The port stays open, so startReading can resume without reconnecting.
        weighingScale.stopSendingEvents();
        weighingScale.removeWeighingScaleListener();
        peripheralDeviceState = PeripheralDeviceState.STOPPED;
        logger.debug("Stop Reading");
    }

    @Override
    public void disconnect() {
        logger.debug("Closing connection to weighing scale {}", weighingScale);
        weighingScale.close();
        weighingScale.removeConnectionStatusListener();
    }

    @Override
    public void messageReceivedFromDevice(Object deviceEvent) {
        // Keeps events from reaching the client before startReading or after stopReading.
        if (peripheralDeviceState != PeripheralDeviceState.STARTED) {
            // we expect to have an event only when started reading
            return;
        }
        // In offline mode the event is discarded and neither the timestamp nor the last message is
        // updated, so the console status does not change.
        if (!isOfflineMode()) {
            String message = convertDeviceEventToString(deviceEvent);
            // This timestamp feeds the one-minute READING window in getStatusForConsole.
            lastReceivedMessageTimestamp = LocalDateTime.now();
            lastReceivedMessage = deviceEvent;
            sendMessageThroughWebSocket(message);
        }
    }

    public WeighingScale getWeighingScale() {
        return weighingScale;
    }

    @Override
    public boolean equals(Object otherPeripheralDevice) {
        if (otherPeripheralDevice == null) {
            return false;
        }
        if (!(otherPeripheralDevice instanceof WeighingScaleAdapter)) {
            return false;
        }
        WeighingScaleAdapter otherWeighingScaleAdapter = (WeighingScaleAdapter) otherPeripheralDevice;
        // Adapters are equal when COM port, baud rate, data bits, stop bits and parity all match;
        // hashCode uses the same five values, so equal adapters hash alike.
        return this.weighingScale.getComPort() == otherWeighingScaleAdapter.getWeighingScale().getComPort()
                && this.weighingScale.getSerialDevice().getBaudrate() ==
                otherWeighingScaleAdapter.getWeighingScale().getSerialDevice().getBaudrate()
                && this.weighingScale.getSerialDevice().getDatabits() ==
                otherWeighingScaleAdapter.getWeighingScale().getSerialDevice().getDatabits()
                && this.weighingScale.getSerialDevice().getStopbits() ==
                otherWeighingScaleAdapter.getWeighingScale().getSerialDevice().getStopbits()
                && this.weighingScale.getSerialDevice().getParity().equals(
                otherWeighingScaleAdapter.getWeighingScale().getSerialDevice().getParity());
    }

    @Override
    public int hashCode() {
        SerialDevice serialDevice = weighingScale.getSerialDevice();
        return Objects.hash(weighingScale.getComPort(), serialDevice.getBaudrate(), serialDevice.getDatabits(),
                serialDevice.getStopbits(), serialDevice.getParity());
    }

    @Override
    public String toString() {
        return "WeighingScaleAdapter on COM port: " + weighingScale.getComPort() +
                ", baud rate: " + weighingScale.getSerialDevice().getBaudrate() +
                ", data bits: " + weighingScale.getSerialDevice().getDatabits() +
                ", stop bits: " + weighingScale.getSerialDevice().getStopbits() +
                ", parity: " + weighingScale.getSerialDevice().getParity();
    }

    @Override
    public PeripheralDevice.Status getStatusForConsole() {
        // An open port yields READING or IDLE; a closed or absent port yields RECONNECTING or
        // NOT_CONNECTED.
        if (weighingScale.getSerialPort() != null && weighingScale.getSerialPort().isOpen()) {
            if (lastReceivedMessageTimestamp == null) {
                return PeripheralDevice.Status.IDLE;
            } else {
                // 60 * 1000 ms is one minute: a message 45 s ago gives READING, one 61 s ago gives
                // IDLE, as does having no message at all.
                if (ChronoUnit.MILLIS.between(lastReceivedMessageTimestamp, LocalDateTime.now()) <= 60 * 1000) {
                    return PeripheralDevice.Status.READING;
                } else {
                    return PeripheralDevice.Status.IDLE;
                }
            }
        } else {
            // RECONNECTING only while the scale holds a reconnection task that has not been told
            // to disconnect.
            if (weighingScale.getReconnectionTask() != null && !weighingScale.getReconnectionTask().shouldDisconnect()) {
                return PeripheralDevice.Status.RECONNECTING;
            } else {
                return PeripheralDevice.Status.NOT_CONNECTED;
            }
        }
    }

    private void onSerialDeviceConnectionStatusChanged(boolean connected) {
        // A synthetic event built from the scale carries the disconnected flag; it is sent
        // whatever the reading state or offline mode.
        WeighingScaleEvent weighingScaleEvent = new WeighingScaleEvent(weighingScale);
        weighingScaleEvent.setDisconnected(!connected);
        logger.debug("Connection status changed event: disconnected = {}", weighingScaleEvent.isDisconnected());
        sendMessageThroughWebSocket(convertDeviceEventToString(weighingScaleEvent));
    }
}
