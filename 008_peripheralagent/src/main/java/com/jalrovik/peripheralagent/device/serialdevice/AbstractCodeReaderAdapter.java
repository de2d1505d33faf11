/*
 * Connects a serial code reader to a barcode processor. openConnection registers a status listener
 * that reports connects and disconnects as JSON. startReading starts the reader, creates one
 * processor matching the reader's operating mode on a single-thread scheduler that runs it every
 * second, and registers messageReceivedFromDevice, which feeds non-blank codes to that processor.
 * stopReading undoes these steps and marks the device stopped. While the agent is offline,
 * incoming events are queued and then replayed when it switches back to online.
 */
package com.jalrovik.peripheralagent.device.serialdevice;

import com.jalrovik.device.AbstractCodeReader;
import com.jalrovik.device.SerialDevice;
import com.jalrovik.event.DeviceEvent;
import com.jalrovik.exceptions.ComPortNotAvailableException;
import com.jalrovik.exceptions.ComPortNotFoundException;
import com.jalrovik.peripheralagent.device.PeripheralDevice;
import com.jalrovik.peripheralagent.device.PeripheralDeviceState;
import com.jalrovik.peripheralagent.device.scanning.processor.BarcodeProcessor;
import com.jalrovik.peripheralagent.device.scanning.processor.BarcodeProcessorMultiRead;
import com.jalrovik.peripheralagent.device.scanning.processor.BarcodeProcessorSingleRead;
import com.jalrovik.peripheralagent.util.Constants;
import com.jalrovik.util.NamedThreadFactory;
import com.jalrovik.util.ThreadUtils;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCodeReaderAdapter extends AbstractSerialDeviceAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCodeReaderAdapter.class);

    protected AbstractCodeReader codeReader;
    protected long tagValidationInterval;
    protected long tagValidationMaxBatchSize;

    protected ScheduledExecutorService barcodeProcessorExecutorService;
    protected BarcodeProcessor barcodeProcessor;

    /**
     * Raw events held while offline, in arrival order; a concurrent queue lets different threads
     * offer and poll without a lock.
     */
    protected Queue<Object> cachedMessages = new ConcurrentLinkedQueue<>();

    protected AbstractCodeReaderAdapter(AbstractCodeReader codeReader, long tagValidationInterval, long tagValidationMaxBatchSize) {
        this.codeReader = codeReader;
        this.tagValidationInterval = tagValidationInterval;
        this.tagValidationMaxBatchSize = tagValidationMaxBatchSize;

    }

    @Override
    public void openConnection() throws ComPortNotFoundException, ComPortNotAvailableException {
        codeReader.open();
        codeReader.setConnectionStatusListener(this::onSerialDeviceConnectionStatusChanged);
    }

    @Override
    public void startReading() {
        super.startReading();
        // The state is set before the barcode listener is registered, so the STARTED check in
        // messageReceivedFromDevice does not drop the first read.
        peripheralDeviceState = PeripheralDeviceState.STARTED;

        codeReader.startReading();

        // An existing processor is kept, so a repeated startReading does not create a second
        // scheduler; only stopReading clears the processor.
        if (barcodeProcessor == null) {
            ThreadFactory barcodeProcessingThreadFactory = new NamedThreadFactory("BarcodeProcessing - "
                    + codeReader.getComPort() + ":" + codeReader.getSerialDevice().getBrandtype() + "-" + codeReader.getSerialDevice().getName() + " - " + LocalTime.now());
            barcodeProcessorExecutorService = Executors.newSingleThreadScheduledExecutor(barcodeProcessingThreadFactory);

            barcodeProcessor = createBarcodeProcessor();
            // Runs the processor every second, starting one second in, with each delay measured
            // from the end of the previous run.
            barcodeProcessorExecutorService.scheduleWithFixedDelay(barcodeProcessor, 1, 1, TimeUnit.SECONDS);
        }
        codeReader.setBarcodeListener(this::messageReceivedFromDevice);
        LOGGER.debug("Start Reading");
    }

    private BarcodeProcessor createBarcodeProcessor() {
        BarcodeProcessor processor;
        switch (codeReader.getOperatingMode()) {
            // SINGLE puts this adapter's id in the deviceID field, while MULTI uses the batch
            // interval and size given to the constructor. Any other mode throws
            // IllegalArgumentException out of startReading.
            case SINGLE -> processor = new BarcodeProcessorSingleRead(this::sendMessageThroughWebSocket, getId());
            case MULTI -> processor = new BarcodeProcessorMultiRead(this::sendMessageThroughWebSocket, tagValidationInterval, tagValidationMaxBatchSize);
            default -> throw new IllegalArgumentException("No valid processor type");
        }
        return processor;
    }


    @Override
    public void stopReading() {
        LOGGER.debug("Stop Reading");
        codeReader.stopReading();
        codeReader.removeDeviceListener();
        if (barcodeProcessor != null) {
            // The scheduler is shut down before the multi-read state is cleared, so no run is
            // using the held set while it is being cleared.
            ThreadUtils.shutdownAndAwaitTerminationExecutorService(barcodeProcessorExecutorService, Constants.TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN_MILLIS);
            if (barcodeProcessor instanceof BarcodeProcessorMultiRead barcodeProcessorMultiRead) {
                barcodeProcessorMultiRead.clearResources();
            }
            barcodeProcessor = null;
        }
        peripheralDeviceState = PeripheralDeviceState.STOPPED;
    }

    @Override
    public void disconnect() {
        codeReader.close();
        codeReader.removeDeviceListener();
    }

    @Override
    public void messageReceivedFromDevice(Object deviceEvent) {
        // Ignores null events, objects that are not DeviceEvent, and events that arrive before
        // start or after stop.
        if (peripheralDeviceState == PeripheralDeviceState.STARTED && deviceEvent != null && deviceEvent instanceof DeviceEvent) {
            if (isOfflineMode()) {
                // Events are queued before the timestamp update, so the console's last-message
                // time reflects them only once they are replayed.
                cachedMessages.offer(deviceEvent);
                return;
            }

            String barcode = ((DeviceEvent) deviceEvent).getMessage();

            lastReceivedMessageTimestamp = LocalDateTime.now();
            lastReceivedMessage = deviceEvent;

            // A blank message still counts as activity for the console status but is not passed to
            // the processor.
            if(barcode.isBlank()) {
                return;
            }
            // Reads the field only once, so the null check and the call use the same object even
            // if stopReading clears the field in between.
            BarcodeProcessor processor = barcodeProcessor;
            if (processor != null) {
                processor.addToBarcodes(barcode);
            }
        }
    }

    private void onSerialDeviceConnectionStatusChanged(boolean connected) {
        JsonObject message = new JsonObject();
        // Gson stores a null value as JSON null, so the message becomes
        // {"barcodes":null,"disconnected":...,"deviceID":...}.
        message.add("barcodes", null);
        message.addProperty("disconnected", !connected);
        message.addProperty("deviceID", getId());
        sendMessageThroughWebSocket(message.toString());

    }

    @Override
    public void switchToOnline() {
        // Queued events are replayed through messageReceivedFromDevice after the base switch, so
        // each one is checked again against the device state and mode.
        super.switchToOnline();
        Object cachedMessage;
        while ((cachedMessage = cachedMessages.poll()) != null) {
            messageReceivedFromDevice(cachedMessage);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same port and serial settings that the subclasses' equals methods compare.
        SerialDevice serialDevice = codeReader.getSerialDevice();
        return Objects.hash(codeReader.getComPort(), serialDevice.getBaudrate(), serialDevice.getDatabits(),
                serialDevice.getStopbits(), serialDevice.getParity());
    }

    @Override
    public PeripheralDevice.Status getStatusForConsole() {
        // Returns READING when the port is open and a message arrived within the last 60000 ms (a
        // message 45 s old qualifies), and IDLE if the port is open but quieter. Returns
        // RECONNECTING while a reconnection task exists that has not been told to disconnect, and
        // NOT_CONNECTED otherwise.
        if (codeReader.getSerialPort() != null && codeReader.getSerialPort().isOpen()) {
            if (lastReceivedMessageTimestamp != null && ChronoUnit.MILLIS.between(lastReceivedMessageTimestamp, LocalDateTime.now()) <= 60000L) {
                return PeripheralDevice.Status.READING;
            }
            return PeripheralDevice.Status.IDLE;
        } else if (codeReader.getReconnectionTask() != null && !codeReader.getReconnectionTask().shouldDisconnect()) {
            return PeripheralDevice.Status.RECONNECTING;
        } else {
            return PeripheralDevice.Status.NOT_CONNECTED;
        }
    }

    public BarcodeProcessor getBarcodeProcessor() {
        return barcodeProcessor;
    }
}
