/*
 * Connects a weighing scale on a serial port to the agent. openConnection retries opening up to
 * ten times with a one-second pause, then leaves the scale open but not sending events.
 * startReading registers the inherited messageReceivedFromDevice as listener and turns event
 * sending on, and stopReading reverses both. Each WeighingScaleEvent is flattened into a JSON
 * object with its weight, stability, sequence number, messages and status. Equality, hashing and
 * the console status follow the same COM port and serial-settings rules as the barcode boundary.
 */
package com.jalrovik.peripheralagent.device.serialdevice;

import com.jalrovik.device.SerialDevice;
import com.jalrovik.device.WeighingScale;
import com.jalrovik.event.WeighingScaleEvent;
import com.jalrovik.exceptions.ComPortNotAvailableException;
import com.jalrovik.exceptions.ComPortNotFoundException;
import com.jalrovik.peripheralagent.device.PeripheralDeviceState;
import com.jalrovik.peripheralagent.exception.PeripheralDeviceNotAvailableException;
import com.jalrovik.util.ThreadUtils;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeripheralAgentToWeighingScalePortBoundary extends PeripheralAgentToSerialDevicePortBoundary {

    /**
     * Pause in milliseconds after each failed open attempt.
     */
    private static final long PERIOD_BETWEEN_RECONNECTION = 1000;
    /**
     * Upper bound on failed open attempts; with the 1000 ms pause after each one, giving up takes
     * about ten seconds plus the time of the attempts themselves.
     */
    private static final int MAX_NUMBER_OF_RETRIES = 10;
    private static final Logger logger = LoggerFactory.getLogger(PeripheralAgentToWeighingScalePortBoundary.class);

    private WeighingScale weighingScale;

    public PeripheralAgentToWeighingScalePortBoundary(WeighingScale weighingScale) {
        this.weighingScale = weighingScale;
    }

    @Override
    public void openConnection() throws ComPortNotFoundException, ComPortNotAvailableException,
            PeripheralDeviceNotAvailableException {
        // Retry opening a limited number of times; missing or busy COM ports fail immediately.
        boolean openConnectionSucceeded = false;
        int numberOfTries = 0;
        while (!openConnectionSucceeded && numberOfTries < MAX_NUMBER_OF_RETRIES) {
            try {
                weighingScale.open();
                // Event sending is switched off right after opening, so the scale stays silent
                // until startReading turns it back on.
                weighingScale.stopSendingEvents();
                openConnectionSucceeded = true;
            } catch (ComPortNotFoundException | ComPortNotAvailableException e) {
                // These two port errors are rethrown at once and use up no retry.
                throw e;
            } catch (Exception ex) {
                // The scale is closed before the next attempt so each try starts from a closed
                // port; a failure in stopSendingEvents also lands here, even after open succeeded.
                weighingScale.close();
                numberOfTries += 1;
                logger.debug("Connection to weighing scale failed ({}), trying again (retry {}) to connect...",
                        ex.getMessage(), numberOfTries);
                ThreadUtils.sleepAWhile(PERIOD_BETWEEN_RECONNECTION);
            }
        }
        // Reached after ten failed attempts; the caller gets PeripheralDeviceNotAvailableException
        // instead of the last underlying exception.
        if (!openConnectionSucceeded) {
            throw new PeripheralDeviceNotAvailableException(
                    "Weighing scale is not available at this moment. Please try again later!");
        }
    }

    @Override
    public void startReading() {
        super.startReading();
        weighingScale.setWeighingScaleListener(this::messageReceivedFromDevice);
        weighingScale.startSendingEvents();
        // The state becomes STARTED only after sending is enabled, so events delivered in between
        // are ignored by the base class check.
        peripheralDeviceState = PeripheralDeviceState.STARTED;
        logger.debug("Start Reading");
    }

    @Override
    protected String convertDeviceEventToString(Object object) {
        JsonObject message = new JsonObject();
        // Objects other than a WeighingScaleEvent yield an empty JSON object, "{}".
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
            // Only the exception's message is sent; when there is no exception the property is
            // written as JSON null.
            message.addProperty("weightFormatException",
                    (weighingScaleEvent.getWeightFormatException() != null) ?
                            weighingScaleEvent.getWeightFormatException().getMessage() : null);
        }
        return message.toString();
    }

    @Override
    public void stopReading() {
        // Sending stops before the listener is removed and the state moves to STOPPED.
        weighingScale.stopSendingEvents();
        weighingScale.removeWeighingScaleListener();
        peripheralDeviceState = PeripheralDeviceState.STOPPED;
        logger.debug("Stop Reading");
    }

    @Override
    public void disconnect() {
        logger.debug("Closing connection to weighing scale {}", weighingScale);
        weighingScale.close();
    }

    public WeighingScale getWeighingScale() {
        return weighingScale;
    }

    @Override
    public boolean equals(Object otherPeripheralDevice) {
        if (otherPeripheralDevice == null) {
            return false;
        }
        if (!(otherPeripheralDevice instanceof PeripheralAgentToWeighingScalePortBoundary)) {
            return false;
        }
        PeripheralAgentToWeighingScalePortBoundary otherPeripheralAgentToWeighingScalePortBoundary =
                (PeripheralAgentToWeighingScalePortBoundary) otherPeripheralDevice;

        // Two boundaries are equal when COM port, baud rate, data bits, stop bits and parity all
        // match; the scale instances themselves are not compared.
        return weighingScale.getComPort() == otherPeripheralAgentToWeighingScalePortBoundary.getWeighingScale().getComPort()
                && weighingScale.getSerialDevice().getBaudrate() == otherPeripheralAgentToWeighingScalePortBoundary.getWeighingScale().getSerialDevice().getBaudrate()
                && weighingScale.getSerialDevice().getDatabits() == otherPeripheralAgentToWeighingScalePortBoundary.getWeighingScale().getSerialDevice().getDatabits()
                && weighingScale.getSerialDevice().getStopbits() == otherPeripheralAgentToWeighingScalePortBoundary.getWeighingScale().getSerialDevice().getStopbits()
                && weighingScale.getSerialDevice().getParity().equals(otherPeripheralAgentToWeighingScalePortBoundary.getWeighingScale().getSerialDevice().getParity());
    }

    @Override
    public int hashCode() {
        SerialDevice serialDevice = weighingScale.getSerialDevice();
        // Hashes exactly the fields that equals compares, so equal boundaries share a hash code.
        return Objects.hash(weighingScale.getComPort(), serialDevice.getBaudrate(), serialDevice.getDatabits(), serialDevice.getStopbits(), serialDevice.getParity());
    }

    @Override
    public String toString() {
        return "WeighingScale on COM port: " + weighingScale.getComPort() +
                ", baud rate: " + weighingScale.getSerialDevice().getBaudrate() +
                ", data bits: " + weighingScale.getSerialDevice().getDatabits() +
                ", stop bits: " + weighingScale.getSerialDevice().getStopbits() +
                ", parity: " + weighingScale.getSerialDevice().getParity();
    }

    @Override
    public Status getStatusForConsole() {
        // Unlike the barcode boundary, a missing serial port is checked here and treated as not
        // open.
        if (weighingScale.getSerialPort() != null && weighingScale.getSerialPort().isOpen()) {
            // Same 60000 ms window: a last message 45 s old gives READING, while one 61 s old or
            // none gives IDLE.
            if (lastReceivedMessageTimestamp != null && ChronoUnit.MILLIS.between(lastReceivedMessageTimestamp, LocalDateTime.now()) <= 60000) {
                return Status.READING;
            } else {
                return Status.IDLE;
            }
        } else if (weighingScale.getReconnectionTask() != null && !weighingScale.getReconnectionTask().shouldDisconnect()) {
            // With the port closed, RECONNECTING is reported while a reconnection task exists and
            // has not been told to disconnect.
            return Status.RECONNECTING;
        } else {
            return Status.NOT_CONNECTED;
        }
    }
}
