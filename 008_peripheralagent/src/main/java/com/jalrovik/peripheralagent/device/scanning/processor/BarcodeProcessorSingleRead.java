/*
 * Sends each newly read barcode from a single-read scanner as its own JSON message tagged with the
 * device id, and skips a code equal to the last one sent. Each run drains the shared pending set
 * and handles the drained codes one at a time on the scheduler thread.
 */
package com.jalrovik.peripheralagent.device.scanning.processor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

public class BarcodeProcessorSingleRead extends BarcodeProcessor {

    /**
     * Last code sent. An identical code is dropped, so a code is sent again only after a different
     * code has been sent in between; when one drain holds several distinct codes, the order
     * follows set iteration.
     */
    private String previousReceivedBarcode;
    private int deviceID;

    public BarcodeProcessorSingleRead(Consumer<String> messageThroughWebSocketSender, int deviceID) {
        super(messageThroughWebSocketSender);
        this.deviceID = deviceID;
    }

    @Override
    public void run() {
        Set<String> currentReceivedBarcodesCopy = new HashSet<>();
        synchronized (currentReceivedBarcodes) {
            currentReceivedBarcodesCopy.addAll(currentReceivedBarcodes);
            currentReceivedBarcodes.clear();
        }
        currentReceivedBarcodesCopy.forEach(this::processBarcode);

    }

    private void processBarcode(String barcode) {
        if (previousReceivedBarcode != null && barcode.equals(previousReceivedBarcode)) {
            return;
        }

        receivedBarcodeTime = LocalDateTime.now();
        previousReceivedBarcode = barcode;
        JsonObject message = convertBarcodeToJson(barcode);
        messageThroughWebSocketSender.accept(message.toString());
    }

    private JsonObject convertBarcodeToJson(String barcode) {
        JsonObject message = new JsonObject();
        JsonArray barcodes = new JsonArray();
        barcodes.add(barcode);
        message.add("barcodes", barcodes);
        message.addProperty("disconnected", false);
        message.addProperty("deviceID", deviceID);
        return message;
    }
}
