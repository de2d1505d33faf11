/*
 * Picks the barcode processor for an operating mode: SINGLE gets a single-read processor that only
 * needs the WebSocket sender, while MULTI also receives the tag validation interval and maximum
 * batch size.
 */
package com.jalrovik.peripheralagent.device.scanning.processor;

import com.jalrovik.OperatingMode;

import java.util.function.Consumer;

public class BarcodeProcessorFactory {

    public static BarcodeProcessor createBarcodeProcessor(final OperatingMode operatingMode,
                                                          final Consumer<String> messageThroughWebSocketSender,
                                                          final long tagValidationInterval,
                                                          final long tagValidationMaxBatchSize) {
        final BarcodeProcessor processor;
        switch (operatingMode) {
            case SINGLE -> processor = new BarcodeProcessorSingleRead(messageThroughWebSocketSender);
            case MULTI -> processor = new BarcodeProcessorMultiRead(
                    messageThroughWebSocketSender, tagValidationInterval, tagValidationMaxBatchSize);
            // Any other mode value ends here with an IllegalArgumentException; a null mode fails
            // earlier, since switching on a null enum throws NullPointerException.
            default -> throw new IllegalArgumentException("No valid processor type");
        }
        return processor;
    }
}
