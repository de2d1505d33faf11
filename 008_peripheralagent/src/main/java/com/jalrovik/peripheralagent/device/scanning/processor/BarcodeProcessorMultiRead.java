/*
 * Batches barcodes from multi-read scanners and suppresses codes that were sent recently. Each run
 * moves pending codes into a held set and drops any found in a last-seen cache, refreshing their
 * timestamps. Once the batch interval has elapsed or the batch is large enough, it sends the held
 * set as one JSON message and puts the sent codes into the cache. A separate scheduled thread
 * evicts cache entries older than the configured retention period, so a code is sent again only
 * after it has gone unread that long. clearResources is called by the adapter only after the
 * scheduler that invokes run has been shut down.
 */
package com.jalrovik.peripheralagent.device.scanning.processor;

import com.jalrovik.peripheralagent.PeripheralAgentSpringContext;
import com.jalrovik.peripheralagent.config.ApplicationProperties;
import com.jalrovik.peripheralagent.util.Constants;
import com.jalrovik.util.NamedThreadFactory;
import com.jalrovik.util.ThreadUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class BarcodeProcessorMultiRead extends BarcodeProcessor {

    private static final long RECENT_RECEIVED_BARCODES_CLEANUP_SERVICE_PERIOD_MINUTES = 1;
    private long lastBatchCreationTimestamp = System.currentTimeMillis();
    private ApplicationProperties applicationProperties;
    /**
     * Maps each barcode to the System.currentTimeMillis() of its last send or last repeated read.
     * A ConcurrentHashMap is used because the cleanup thread iterates over it and removes entries
     * while the processing thread reads and writes.
     */
    private Map<String, Long> cachedBarcodesPerLastSeenTimestamp = new ConcurrentHashMap<>();
    private ScheduledExecutorService cleanCachedBarcodesService;
    /**
     * Codes waiting to be batched; only run's thread touches this set, and it is kept across runs
     * until a batch is sent.
     */
    private Set<String> currentReceivedBarcodesCopy = new HashSet<>();

    private long tagValidationInterval;
    private long tagValidationMaxBatchSize;

    public BarcodeProcessorMultiRead(Consumer<String> messageThroughWebSocketSender, long tagValidationInterval, long tagValidationMaxBatchSize) {
        super(messageThroughWebSocketSender);
        this.tagValidationInterval = tagValidationInterval;
        this.tagValidationMaxBatchSize = tagValidationMaxBatchSize;
        applicationProperties = PeripheralAgentSpringContext.getBean(ApplicationProperties.class);
        ThreadFactory cachedBarcodesCleanupThreadFactory = new NamedThreadFactory("CachedBarcodesCleanupService - " + LocalTime.now());
        cleanCachedBarcodesService = Executors.newSingleThreadScheduledExecutor(cachedBarcodesCleanupThreadFactory);
        // The first cleanup runs one minute after construction, and each later one runs one minute
        // after the previous pass ends.
        cleanCachedBarcodesService.scheduleWithFixedDelay(this::cleanupCachedBarcodes, 1, RECENT_RECEIVED_BARCODES_CLEANUP_SERVICE_PERIOD_MINUTES, TimeUnit.MINUTES);
        logger.debug("Starting {}", this.getClass().getSimpleName());
    }

    @Override
    public void run() {
        synchronized (currentReceivedBarcodes) {
            currentReceivedBarcodesCopy.addAll(currentReceivedBarcodes);
            currentReceivedBarcodes.clear();
        }
        processBarcodes();
    }

    public void clearResources() {
        ThreadUtils.shutdownAndAwaitTerminationExecutorService(cleanCachedBarcodesService, Constants.TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN_MILLIS);
        cachedBarcodesPerLastSeenTimestamp.clear();
        currentReceivedBarcodesCopy.clear();
        logger.debug("Stopping {}", this.getClass().getSimpleName());
    }

    /**
     * Example with an interval of 5000 ms and a maximum batch size of 10: three new codes held
     * 2000 ms after the last batch are kept. On a later run at least 5000 ms after that batch, or
     * as soon as ten codes are held, all of them go out in one message and the timer restarts.
     */
    private void processBarcodes() {
        //transform barcode set to remove the previously seen codes
        currentReceivedBarcodesCopy = currentReceivedBarcodesCopy.stream()
                .filter(barcode -> !checkAndUpdateIfAlreadySeenBarcode(barcode))
                .collect(Collectors.toCollection(HashSet::new));

        if (!currentReceivedBarcodesCopy.isEmpty()) {

            // The elapsed time is in milliseconds, so tagValidationInterval is a millisecond
            // value; the size check lets a full batch go out before the interval ends.
            if (System.currentTimeMillis() - lastBatchCreationTimestamp >= tagValidationInterval
                    || currentReceivedBarcodesCopy.size() >= tagValidationMaxBatchSize) {
                // The codes are cached at send time, so later reads of them are filtered out and
                // only refresh their timestamps.
                updateRecentReceivedCodes();
                lastBatchCreationTimestamp = System.currentTimeMillis();
                JsonObject message = convertBarcodesToJson(currentReceivedBarcodesCopy);
                messageThroughWebSocketSender.accept(message.toString());

                currentReceivedBarcodesCopy.clear();
            }
        }
    }

    /**
     * For a cached code, this returns true and moves its timestamp forward, so a tag that is read
     * continuously stays cached and is not sent again. For an unknown code, it records the receive
     * time shown on the console. Held codes that have not yet been sent are not cached, so they
     * pass this filter again on every run.
     */
    private boolean checkAndUpdateIfAlreadySeenBarcode(String barcode) {
        final boolean isBarcodeInCache = cachedBarcodesPerLastSeenTimestamp.get(barcode) != null;
        if (isBarcodeInCache) {
            logger.trace("Barcode {} in recent map for {} milliseconds.", barcode, System.currentTimeMillis() - cachedBarcodesPerLastSeenTimestamp.get(barcode));
            cachedBarcodesPerLastSeenTimestamp.put(barcode, System.currentTimeMillis());
        } else {
            receivedBarcodeTime = LocalDateTime.now();
        }
        return isBarcodeInCache;
    }

    private void updateRecentReceivedCodes() {
        currentReceivedBarcodesCopy.stream().forEach(barcode -> {
            cachedBarcodesPerLastSeenTimestamp.put(barcode, System.currentTimeMillis());
        });
    }

    /**
     * Runs on the cleanup thread; removing through the iterator of a ConcurrentHashMap view is
     * permitted while other threads update the map. Retention is configured in seconds, so 30
     * becomes 30000 ms, and an entry last seen 30000 ms or more ago is evicted. Only positive
     * timestamps are checked.
     */
    private void cleanupCachedBarcodes() {
        int numberOfRemovedTags = 0;
        Iterator<Map.Entry<String, Long>> cachedBarcodesIterator = cachedBarcodesPerLastSeenTimestamp.entrySet().iterator();
        while (cachedBarcodesIterator.hasNext()) {
            Map.Entry<String, Long> cachedBarcodeEntry = cachedBarcodesIterator.next();
            long lastSeenTimestamp = cachedBarcodeEntry.getValue();
            if (lastSeenTimestamp > 0) {
                if (System.currentTimeMillis() - lastSeenTimestamp >= applicationProperties.tagRetentionPeriodForMultiRead * 1000L) {
                    cachedBarcodesIterator.remove();
                    logger.trace("Removing tag {} scanned {} milliseconds ago ({}).", cachedBarcodeEntry.getKey(), System.currentTimeMillis() - lastSeenTimestamp, applicationProperties.tagRetentionPeriodForMultiRead * 1000L);
                    numberOfRemovedTags++;
                }
            }
        }
        logger.debug("Removed {} tags from recent map.", numberOfRemovedTags);
    }

    /**
     * Produces {"barcodes":[...],"disconnected":false}; the array order follows HashSet iteration,
     * which is unspecified.
     */
    private static JsonObject convertBarcodesToJson(Set<String> currentReceivedBarcodesCopy) {
        JsonObject message = new JsonObject();
        JsonArray barcodes = new JsonArray();
        currentReceivedBarcodesCopy.forEach(barcode -> barcodes.add(barcode));
        message.add("barcodes", barcodes);
        message.addProperty("disconnected", false);
        return message;
    }

}
