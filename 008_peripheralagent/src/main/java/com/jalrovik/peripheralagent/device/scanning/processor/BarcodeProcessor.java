/*
 * Base for the scanning processors: device callbacks push barcodes into a shared pending set, and
 * a subclass's run, called periodically by a scheduler, drains that set and sends JSON text
 * through the supplied consumer. The set is guarded by locking on the set object itself, so every
 * writer and every drainer must synchronize on that same object.
 */
package com.jalrovik.peripheralagent.device.scanning.processor;

import com.jalrovik.peripheralagent.util.Constants;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BarcodeProcessor implements Runnable {

    /**
     * Barcodes received since the last drain; being a set, a code read several times within one
     * period is held only once.
     */
    protected Set<String> currentReceivedBarcodes = new HashSet<>();
    protected LocalDateTime receivedBarcodeTime;

    protected Consumer<String> messageThroughWebSocketSender;
    protected final Logger logger = LoggerFactory.getLogger(BarcodeProcessor.class);

    protected BarcodeProcessor(Consumer<String> messageThroughWebSocketSender) {
        this.messageThroughWebSocketSender = messageThroughWebSocketSender;
    }

    public LocalDateTime getReceivedBarcodeTime() {
        return receivedBarcodeTime;
    }

    /**
     * Returns null until a subclass has recorded the receive time of a new barcode.
     */
    public String getReceivedBarcodeTimeToDisplay() {
        if (receivedBarcodeTime == null) {
            return null;
        }

        return DateTimeFormatter.ofPattern(Constants.CONSOLE_DISPLAY_DATE_TIME_FORMAT).format(receivedBarcodeTime);
    }

    public void addToBarcodes(String barcode) {
        logger.trace("Received barcode {}", barcode);
        synchronized (currentReceivedBarcodes) {
            currentReceivedBarcodes.add(barcode);
        }
    }
}
