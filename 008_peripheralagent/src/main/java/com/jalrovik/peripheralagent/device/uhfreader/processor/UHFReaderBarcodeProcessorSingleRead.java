package com.jalrovik.peripheralagent.device.uhfreader.processor;

import com.jalrovik.dtos.UniqueItem;
import com.jalrovik.peripheralagent.device.uhfreader.PeripheralAgentToUHFReaderPortBoundary;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Sends each barcode in its own message and skips a barcode equal to the one sent just before it.
 */
public class UHFReaderBarcodeProcessorSingleRead extends UHFReaderBarcodeProcessor {
    /**
     * Remembers only the last barcode sent, so the sequence A, B, A sends all three. It is null
     * until the first send.
     */
    private String previousReceivedBarcode;

    public UHFReaderBarcodeProcessorSingleRead(PeripheralAgentToUHFReaderPortBoundary uhfReader) {
        super(uhfReader);
    }

    @Override
    public void run() {
        logger.debug("Starting UHFReaderBarcodeProcessorForSingleRead");
        Set<UniqueItem> currentReceivedBarcodes = uhfReader.getCurrentReceivedBarcodes();
        Set<UniqueItem> currentReceivedBarcodesCopy = new HashSet<>();
        try {
            while (!shouldStop) {
                synchronized (currentReceivedBarcodes) {
                    /**
                     * Wait if no barcodes were received from the reader, but also check the copy buffer for barcodes
                     * bufferised by reading them from the synchronized collection.
                     */
                    if (currentReceivedBarcodes.isEmpty() && currentReceivedBarcodesCopy.isEmpty())
                        currentReceivedBarcodes.wait();
                    currentReceivedBarcodesCopy.addAll(currentReceivedBarcodes);
                    currentReceivedBarcodes.clear();
                }
                // HashSet order is not defined, so when one pass holds several barcodes, which one
                // ends up as the previous barcode is arbitrary.
                currentReceivedBarcodesCopy.forEach(this::processBarcode);
                // The copy is cleared on every pass, so the wait condition above depends only on
                // the reader's set being empty.
                currentReceivedBarcodesCopy.clear();
            }
        } catch (InterruptedException ie) {
            logger.error("UHFReader barcode processing interrupted", ie);
            // Restore interrupted state
            Thread.currentThread().interrupt();
        }
        logger.debug("Stopping UHFReaderBarcodeProcessorForSingleRead");
    }

    /**
     * Processes and sends the {@code uniqueItem} barcode to the client if:
     * - current received barcode is different from the previous received barcode;
     * - current received barcode is not null and previous one is null (i.e. first received barcode after starting the connection).
     *
     * @param uniqueItem which is evaluated and sent to the client.
     */
    private void processBarcode(UniqueItem uniqueItem) {
        // Compares barcode strings, not UniqueItem objects.
        if (previousReceivedBarcode != null && uniqueItem.getBarcode().equals(previousReceivedBarcode)) {
            return;
        }

        previousReceivedBarcode = uniqueItem.getBarcode();
        JsonObject message = convertBarcodeToJson(uniqueItem);
        uhfReader.sendMessageThroughWebSocket(message.toString());
    }

    /**
     * Converts Barcode to JSON Object.
     *
     * @param uniqueItem which should be converted.
     * @return {@link JsonObject} which is the JSON representation of the barcode.
     */
    private JsonObject convertBarcodeToJson(UniqueItem uniqueItem) {
        JsonObject message = new JsonObject();
        JsonArray barcodes = new JsonArray();
        barcodes.add(uniqueItem.getBarcode());
        message.add("barcodes", barcodes);
        message.addProperty("disconnected", false);
        return message;
    }
}
