/*
 * Holds the reader boundary and a stop flag for runnable barcode processors, whose run loops keep
 * going until that flag is set.
 */
package com.jalrovik.peripheralagent.device.uhfreader.processor;

import com.jalrovik.peripheralagent.device.uhfreader.PeripheralAgentToUHFReaderPortBoundary;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class UHFReaderBarcodeProcessor implements Runnable {
    protected final Logger logger = LogManager.getLogger();
    protected PeripheralAgentToUHFReaderPortBoundary uhfReader;
    protected boolean shouldStop;

    protected UHFReaderBarcodeProcessor(PeripheralAgentToUHFReaderPortBoundary uhfReader) {
        this.uhfReader = uhfReader;
    }

    /**
     * Takes effect only when the run loop next checks the flag, so a thread blocked waiting for
     * barcodes keeps waiting until it is woken.
     */
    public void setShouldStop(boolean shouldStop) {
        this.shouldStop = shouldStop;
    }
}
