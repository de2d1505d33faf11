/*
 * Adapts a UHF reader to the agent's peripheral-device lifecycle. openConnection connects and
 * registers a connection-status listener. startReading starts a single-thread barcode processor
 * chosen from the reader's configured device type and then registers the barcode listener;
 * stopReading undoes both. Reader events are accepted only while the state is STARTED. Online they
 * go into a shared set whose monitor is notified on every add; offline they are cached raw.
 * Equality and hashing use the reader configuration's IP address, port number and configuration
 * ID.
 */
package com.jalrovik.peripheralagent.device.uhfreader;

import com.jalrovik.UHFReader;
import com.jalrovik.dtos.UniqueItem;
import com.jalrovik.peripheralagent.device.PeripheralDevice;
import com.jalrovik.peripheralagent.device.PeripheralDeviceState;
import com.jalrovik.peripheralagent.device.uhfreader.processor.UHFReaderBarcodeProcessor;
import com.jalrovik.peripheralagent.device.uhfreader.processor.UHFReaderBarcodeProcessorMultiRead;
import com.jalrovik.peripheralagent.device.uhfreader.processor.UHFReaderBarcodeProcessorSingleRead;
import com.jalrovik.peripheralagent.util.Constants;
import com.jalrovik.util.NamedThreadFactory;
import com.jalrovik.utils.Utils;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PeripheralAgentToUHFReaderPortBoundary extends PeripheralDevice {
    private UHFReader uhfReader;
    /**
     * Stored as given and exposed only through its getter; no unit or range is checked here.
     */
    private long tagValidationInterval;
    private long tagValidationMaxBatchSize;

    /*
     * Maintains list of received Barcodes from UHF Reader
     */
    private Set<UniqueItem> currentReceivedBarcodes = new HashSet<>();

    /**
     * A new executor is created on every startReading call, and the field is null until the first
     * one.
     */
    private ExecutorService barcodeProcessorExecutorService;

    /**
     * Stays null until startReading runs, so stopReading can skip processor shutdown when reading
     * never started.
     */
    private UHFReaderBarcodeProcessor barcodeProcessor;

    private static final Logger logger = LogManager.getLogger();

    public PeripheralAgentToUHFReaderPortBoundary(UHFReader uhfReader, long tagValidationInterval,
                                                  long tagValidationMaxBatchSize) {
        super();
        this.uhfReader = uhfReader;
        this.tagValidationInterval = tagValidationInterval;
        this.tagValidationMaxBatchSize = tagValidationMaxBatchSize;
    }

    @Override
    public void openConnection() throws Exception {
        uhfReader.connectToUHFReader();
        uhfReader.setABSUHFReaderConnectionStatusListener(this::onUHFReaderConnectionStatusChanged);
    }

    @Override
    public void startReading() {
        super.startReading();
        // The state is set before the barcode listener is attached, so messageReceivedFromDevice
        // accepts events from the first callback onward.
        peripheralDeviceState = PeripheralDeviceState.STARTED;

        ThreadFactory barcodeProcessingThreadFactory = new NamedThreadFactory("BarcodeProcessing-");
        barcodeProcessorExecutorService = Executors.newSingleThreadExecutor(barcodeProcessingThreadFactory);
        // Run the barcode processor matching the configured reader type
        barcodeProcessor = getBarcodeProcessor();
        // The processor is submitted before the barcode listener is registered below, so its task
        // is already queued when barcodes start arriving.
        barcodeProcessorExecutorService.execute(barcodeProcessor);

        uhfReader.setBarcodeListener(this::messageReceivedFromDevice);

        logger.debug("Start Reading");
    }

    private UHFReaderBarcodeProcessor getBarcodeProcessor() {
        UHFReaderBarcodeProcessor processor;
        // The match is exact and case-sensitive: only "SINGLE" or "MULTI" selects a processor. Any
        // other value throws out of startReading after the state is already STARTED and the
        // executor exists.
        switch (uhfReader.getUHFReaderConfiguration().getUhfDeviceType()) {
            case "SINGLE" -> processor = new UHFReaderBarcodeProcessorSingleRead(this);
            case "MULTI" -> processor = new UHFReaderBarcodeProcessorMultiRead(this);
            default -> throw new IllegalArgumentException("No valid UHF Reader Type");
        }
        return processor;
    }

    @Override
    public void stopReading() {
        logger.debug("Stop Reading");

        // Detaching the listener first stops new barcodes from entering the shared set while the
        // processor winds down.
        uhfReader.removeBarcodeListener();

        if (barcodeProcessor != null) {
            // The stop flag is set before the notify, so a thread woken by that notify already
            // sees the flag as set.
            barcodeProcessor.setShouldStop(true);

            // In case the UHF Reader is no longer sending any Barcodes, the following step is required
            unblockWaitingConsumers();

            // Shutdown the Barcode Processor
            Utils.shutdownAndAwaitTerminationExecutorService(barcodeProcessorExecutorService, Constants.TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN_MILLIS);
        }

        // The state is set last; any event delivered after this point is dropped by the STARTED
        // check.
        peripheralDeviceState = PeripheralDeviceState.STOPPED;
    }

    /*
     * Unblock the current thread waiting for a batch of Barcodes from the UHF Reader.
     */
    private void unblockWaitingConsumers() {
        // notifyAll must be called while holding the set's monitor, or Java throws
        // IllegalMonitorStateException.
        synchronized (currentReceivedBarcodes) {
            currentReceivedBarcodes.notifyAll();
        }
    }

    @Override
    public void disconnect() {
        // Only a TimeoutException is caught and logged, in which case the status listener is still
        // removed below. Any other exception propagates and skips that removal.
        try {
            uhfReader.disconnectFromUHFReader();
        } catch (TimeoutException te) {
            logger.error("An exception has occurred while trying to disconnect from the UHF reader", te);
        }

        uhfReader.removeABSUHFReaderConnectionStatusListener();
    }

    @Override
    public void messageReceivedFromDevice(Object deviceEvent) {
        if (peripheralDeviceState != PeripheralDeviceState.STARTED) return;

        // Events are routed by the offline flag from the superclass; they are not converted when
        // offline.
        if (!isOfflineMode()) {
            // Events that are not UniqueItem instances, including null, come back as null and are
            // silently discarded.
            UniqueItem message = convertDeviceEventToUniqueItem(deviceEvent);
            if (message != null) {
                logger.trace("Received message {}", message);
                synchronized (currentReceivedBarcodes) {
                    // Because the set is a HashSet, a repeated item (by UniqueItem equality)
                    // leaves it unchanged, but waiting threads are still notified.
                    currentReceivedBarcodes.add(message);
                    currentReceivedBarcodes.notifyAll();
                }
            }
        } else {
            // When the Agent runs in Offline Mode, cache the received messages
            cachedMessages.offer(deviceEvent);
        }
    }

    /**
     * Sends a JSON object with a null barcodes member and an inverted flag. For example,
     * connected=false produces "disconnected": true.
     */
    private void onUHFReaderConnectionStatusChanged(boolean connected) {
        JsonObject message = new JsonObject();
        message.add("barcodes", null);
        message.addProperty("disconnected", !connected);

        sendMessageThroughWebSocket(message.toString());
    }

    /**
     * Returns the live set rather than a copy, so callers should hold its monitor as this class's
     * writers do.
     */
    public Set<UniqueItem> getCurrentReceivedBarcodes() {
        return currentReceivedBarcodes;
    }

    public long getTagValidationInterval() {
        return tagValidationInterval;
    }

    public long getTagValidationMaxBatchSize() {
        return tagValidationMaxBatchSize;
    }

    /*
     * Converts the provided object into an UniqueItem object if possible
     */
    private UniqueItem convertDeviceEventToUniqueItem(Object object) {
        if (object instanceof UniqueItem uniqueItem) {
            return uniqueItem;
        }

        return null;
    }

    @Override
    protected String convertDeviceEventToString(Object deviceEvent) {
        // This override always returns null; UHF events are handled as UniqueItem objects instead.
        return null;
    }

    public UHFReader getUhfReader() {
        return uhfReader;
    }

    @Override
    public boolean equals(Object otherPeripheralDevice) {
        if (this == otherPeripheralDevice) return true;

        if (otherPeripheralDevice == null) return false;

        if (!(otherPeripheralDevice instanceof PeripheralAgentToUHFReaderPortBoundary))
            return false;

        PeripheralAgentToUHFReaderPortBoundary otherPeripheralAgentToUHFReaderPortBoundary
                = (PeripheralAgentToUHFReaderPortBoundary) otherPeripheralDevice;

        // Two null readers count as equal, and so do two readers that both lack a configuration. A
        // null on only one side makes them unequal. Otherwise the IP addresses are compared with
        // equals and the port number and configuration ID with ==.
        if (otherPeripheralAgentToUHFReaderPortBoundary.getUhfReader() == null && getUhfReader() == null)
            return true;

        if (otherPeripheralAgentToUHFReaderPortBoundary.getUhfReader() != null && getUhfReader() != null
                && otherPeripheralAgentToUHFReaderPortBoundary.getUhfReader().getUHFReaderConfiguration() == null
                && getUhfReader().getUHFReaderConfiguration() == null)
            return true;

        if (otherPeripheralAgentToUHFReaderPortBoundary.getUhfReader() == null
                || getUhfReader() == null
                || otherPeripheralAgentToUHFReaderPortBoundary.getUhfReader().getUHFReaderConfiguration() == null
                || getUhfReader().getUHFReaderConfiguration() == null)
            return false;

        return otherPeripheralAgentToUHFReaderPortBoundary.getUhfReader().getUHFReaderConfiguration().getIpAddress().equals(getUhfReader().getUHFReaderConfiguration().getIpAddress())
                && otherPeripheralAgentToUHFReaderPortBoundary.getUhfReader().getUHFReaderConfiguration().getPortNumber() == getUhfReader().getUHFReaderConfiguration().getPortNumber()
                && otherPeripheralAgentToUHFReaderPortBoundary.getUhfReader().getUHFReaderConfiguration().getUhfReaderConfigurationID() == getUhfReader().getUHFReaderConfiguration().getUhfReaderConfigurationID();
    }

    @Override
    public int hashCode() {
        // Hashes the same three configuration values that the final comparison in equals uses, so
        // equal boundaries with configurations produce equal hashes.
        return Objects.hash(uhfReader.getUHFReaderConfiguration().getIpAddress(), uhfReader.getUHFReaderConfiguration().getPortNumber(),
                uhfReader.getUHFReaderConfiguration().getUhfReaderConfigurationID());
    }

    @Override
    public String toString() {
        // Reads the same three configuration values through the reader on every call.
        return "PeripheralAgentToUHFReaderPortBoundary [ipAddress="
                + uhfReader.getUHFReaderConfiguration().getIpAddress() + ", portNumber=" + uhfReader.getUHFReaderConfiguration().getPortNumber()
                + ", uhfReaderConfigurationID=" + uhfReader.getUHFReaderConfiguration().getUhfReaderConfigurationID() + "]";
    }
}
