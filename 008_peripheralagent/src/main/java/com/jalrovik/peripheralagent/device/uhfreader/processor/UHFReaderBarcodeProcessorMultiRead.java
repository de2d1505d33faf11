package com.jalrovik.peripheralagent.device.uhfreader.processor;

import com.jalrovik.dtos.UniqueItem;
import com.jalrovik.peripheralagent.PeripheralAgentSpringContext;
import com.jalrovik.peripheralagent.config.ApplicationProperties;
import com.jalrovik.peripheralagent.device.uhfreader.PeripheralAgentToUHFReaderPortBoundary;
import com.jalrovik.peripheralagent.util.Constants;
import com.jalrovik.util.NamedThreadFactory;
import com.jalrovik.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Batches new barcodes and holds back any barcode already reported until it has gone unseen for
 * the retention period.
 */
public class UHFReaderBarcodeProcessorMultiRead extends UHFReaderBarcodeProcessor {
    /**
     * The first cleanup runs one minute after construction, then one minute after each run ends.
     */
    private static final long RECENT_RECEIVED_BARCODES_CLEANUP_SERVICE_PERIOD_MINUTES = 1;
    private long lastBatchCreationTimestamp = System.currentTimeMillis();
    private ApplicationProperties applicationProperties;
    /**
     * Keys are barcode strings and values are last-seen times in ms. Both the processor thread and
     * the cleanup thread use this map, so it must stay a concurrent map.
     */
    private Map<String, Long> cachedBarcodesPerLastSeenTimestamp = new ConcurrentHashMap<>();
    private ScheduledExecutorService cleanCachedBarcodesService;

    public UHFReaderBarcodeProcessorMultiRead(PeripheralAgentToUHFReaderPortBoundary uhfReader) {
        super(uhfReader);
        applicationProperties =  PeripheralAgentSpringContext.getBean(ApplicationProperties.class);
        ThreadFactory cachedBarcodesCleanupThreadFactory = new NamedThreadFactory("CachedBarcodesCleanupServoce-");
        cleanCachedBarcodesService = Executors.newSingleThreadScheduledExecutor(cachedBarcodesCleanupThreadFactory);
        cleanCachedBarcodesService.scheduleWithFixedDelay(this::cleanupCachedBarcodes, RECENT_RECEIVED_BARCODES_CLEANUP_SERVICE_PERIOD_MINUTES,
                RECENT_RECEIVED_BARCODES_CLEANUP_SERVICE_PERIOD_MINUTES, TimeUnit.MINUTES);
    }

    @Override
    public void run() {
        logger.debug("Starting UHFReaderBarcodeProcessorForMultiRead");
        Set<UniqueItem> currentReceivedBarcodes = uhfReader.getCurrentReceivedBarcodes();
        // Lives across loop passes, so barcodes held back by the batch conditions are carried into
        // the next pass.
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
                    // Cleared while still holding the lock, so nothing the reader adds is lost
                    // between the copy and the clear.
                    currentReceivedBarcodes.clear();
                }

                processBarcodes(currentReceivedBarcodesCopy);
            }
        } catch (InterruptedException ie) {
            logger.error("UHFReader barcode processing interrupted", ie);
            // Restore interrupted state
            Thread.currentThread().interrupt();
        }
        // Reached on both a normal stop and an interrupt. The cleanup executor is shut down with
        // up to 5000 ms to finish, then the cache is dropped.
        Utils.shutdownAndAwaitTerminationExecutorService(cleanCachedBarcodesService, Constants.TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN_MILLIS);
        cachedBarcodesPerLastSeenTimestamp.clear();
        logger.debug("Stopping UHFReaderBarcodeProcessorForMultiRead");
    }

    private void processBarcodes(Set<UniqueItem> currentReceivedBarcodesCopy) {
        // Read on every pass, so changes to the reader's settings apply from the next pass.
        long tagValidationInterval = uhfReader.getTagValidationInterval();
        long tagValidationMaxBatchSize = uhfReader.getTagValidationMaxBatchSize();

        /**
         * Remove barcodes which were recently reported to the client and haven't reached the tag retention period. A tag
         * is retained based off {@link ApplicationProperties#tagRetentionPeriodForMultiRead} property value.
         */
        currentReceivedBarcodesCopy.removeIf(uniqueItem -> !checkAndUpdateIfAlreadySeenBarcode(uniqueItem));

        /**
         * Get the barcodes that should be sent to the client and decide if a batch should be dispatched now (updating
         * "recent received barcodes" list along the way) based on the following conditions:
         * - batch size greater than or equal to the reader's tag validation max batch size;
         * - batch hasn't been dispatched within the reader's tag validation interval (ms).
         */
        if (!currentReceivedBarcodesCopy.isEmpty()
                && ((System.currentTimeMillis() - lastBatchCreationTimestamp) >= tagValidationInterval
                || currentReceivedBarcodesCopy.size() >= tagValidationMaxBatchSize)) {
            // Barcodes are cached before sending, so the next pass filters them out. Example: with
            // a 500 ms interval and a max batch of 10, three new barcodes 200 ms after the last
            // batch are held, then sent at 500 ms or as soon as 10 are pending.
            updateRecentReceivedCodes(currentReceivedBarcodesCopy);
            // Reset only on dispatch, so the interval counts from the last batch sent, not from
            // the last barcode received.
            lastBatchCreationTimestamp = System.currentTimeMillis();
            JsonObject message = convertBarcodesToJson(currentReceivedBarcodesCopy);
            uhfReader.sendMessageThroughWebSocket(message.toString());
            currentReceivedBarcodesCopy.clear();
        }
    }

    /**
     * Returns true if unique item is not in received barcodes, false otherwise. If Barcode was recently reported,
     * update its received timestamp, which will enable us to measure since when the Barcode was not found anymore.
     *
     * @param uniqueItem which is evaluated.
     * @return true if uniqueItem is not in received barcodes, otherwise false.
     */
    private boolean checkAndUpdateIfAlreadySeenBarcode(UniqueItem uniqueItem) {
        // Looked up by barcode string alone. Each sighting refreshes the time, so a tag that stays
        // in range remains held back for as long as it keeps being read.
        boolean isUniqueItemInReceivedBarcodes = cachedBarcodesPerLastSeenTimestamp.get(uniqueItem.getBarcode()) != null;
        if (isUniqueItemInReceivedBarcodes) {
            cachedBarcodesPerLastSeenTimestamp.put(uniqueItem.getBarcode(),System.currentTimeMillis());
            logger.trace("Barcode {} in recent map for {} milliseconds.", uniqueItem.getBarcode(),
                    System.currentTimeMillis() - cachedBarcodesPerLastSeenTimestamp.get(uniqueItem.getBarcode()));
        }

        // True means a new barcode, which the removeIf in processBarcodes keeps.
        return !isUniqueItemInReceivedBarcodes;
    }

    /**
     * Once the reader's tag validation interval has passed or its tag validation max batch size
     * has been reached we update the barcodes received reported timestamps here.
     * @param currentReceivedBarcodesCopy Set<UniqueItem> representing barcodes which should be reported.
     */
    private void updateRecentReceivedCodes(Set<UniqueItem> currentReceivedBarcodesCopy) {
        currentReceivedBarcodesCopy.stream().forEach(uniqueItem -> cachedBarcodesPerLastSeenTimestamp.put(uniqueItem.getBarcode(), System.currentTimeMillis()));
    }

    /**
     * Clean up recent received barcodes by checking whether {@link ApplicationProperties#tagRetentionPeriodForMultiRead} time
     * has passed since the barcodes were visible for last time.Clean the entries which reached the tag retention period.
     */
    private void cleanupCachedBarcodes() {
        int numberOfRemovedTags = 0;
        // A ConcurrentHashMap iterator allows remove() and does not throw when the processor
        // thread puts entries during the scan.
        Iterator<Map.Entry<String, Long>> cachedBarcodesIterator = cachedBarcodesPerLastSeenTimestamp.entrySet().iterator();
        while (cachedBarcodesIterator.hasNext()) {
            Map.Entry<String, Long> cachedBarcodeEntry = cachedBarcodesIterator.next();
            long lastSeenTimestamp = cachedBarcodeEntry.getValue();
            // Entries with a non-positive timestamp never expire.
            if (lastSeenTimestamp <= 0) {
                continue;
            }

            // The retention property is in seconds. Example: 30 gives 30000 ms, so a tag last seen
            // 31 s ago is removed and reported again on its next read. Because cleanup runs once a
            // minute, a tag can be held back for up to the retention period plus one minute.
            if ( System.currentTimeMillis() - lastSeenTimestamp >= applicationProperties.tagRetentionPeriodForMultiRead * 1000L) {
                cachedBarcodesIterator.remove();
                logger.trace("Removing tag {} scanned {} milliseconds ago ({}).", cachedBarcodeEntry.getKey(),
                        System.currentTimeMillis() - lastSeenTimestamp,
                        (applicationProperties.tagRetentionPeriodForMultiRead * 1000L));
                numberOfRemovedTags++;
            }

        }
        logger.debug("Removed {} tags from recent map.", numberOfRemovedTags);
    }

    private JsonObject convertBarcodesToJson(Set<UniqueItem> currentReceivedBarcodesCopy) {
        JsonObject message = new JsonObject();
        JsonArray barcodes = new JsonArray();
        currentReceivedBarcodesCopy.forEach(uniqueItem -> barcodes.add(uniqueItem.getBarcode()));
        message.add("barcodes", barcodes);
        // Marks this as a barcode message rather than a disconnect notice.
        message.addProperty("disconnected",false);
        return message;
    }
}
