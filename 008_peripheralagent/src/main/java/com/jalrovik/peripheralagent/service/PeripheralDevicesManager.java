/*
 * Tracks which peripheral devices are held by which client and opens connections to them. A static
 * map from device to ClientConnectionDetails, shared by every instance, is filled by
 * registerPeripheralDevice and emptied by unregisterPeripheralDevice. establishConnectionForDevice
 * consults that map to reuse a device already held by the same workstation, reject one held by
 * another workstation, or open a fresh connection. establishConnectionForMultipleDevices runs one
 * PeripheralDeviceConnectionTask per device on a short-lived thread pool and gathers the results
 * into a map.
 */
package com.jalrovik.peripheralagent.service;

import com.jalrovik.peripheralagent.constants.DeviceConnectionStatus;
import com.jalrovik.peripheralagent.device.PeripheralDevice;
import com.jalrovik.peripheralagent.device.PeripheralDeviceConnectionTask;
import com.jalrovik.peripheralagent.dto.ClientConnectionDetails;
import com.jalrovik.peripheralagent.dto.WorkstationConfiguration;
import com.jalrovik.peripheralagent.exception.PeripheralDeviceInUseException;
import com.jalrovik.peripheralagent.util.Constants;
import com.jalrovik.util.NamedThreadFactory;
import com.jalrovik.util.ThreadUtils;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PeripheralDevicesManager {

    private static final Logger logger = LoggerFactory.getLogger(PeripheralDevicesManager.class);

    /**
     * Lookups use PeripheralDevice equals and hashCode, so those methods decide which devices
     * count as the same device.
     */
    private static final ConcurrentMap<PeripheralDevice, ClientConnectionDetails> peripheralDevicesInUse = new ConcurrentHashMap<>();

    public void registerPeripheralDevice(PeripheralDevice peripheralDevice, ClientConnectionDetails clientConnectionDetails) {
        // A device in offline mode is neither added to the map nor replaced in it; only the log
        // entry is written.
        if (peripheralDevice.isOfflineMode()) {
            logger.debug("Device {} reconnect in due time, retrieving items that were received during this period", peripheralDevice);
        } else {
            peripheralDevicesInUse.put(peripheralDevice, clientConnectionDetails);
        }
    }

    public void unregisterPeripheralDevice(PeripheralDevice peripheralDevice) {
        logger.debug("Removing peripheral device {} from devices in use", peripheralDevice);
        peripheralDevicesInUse.remove(peripheralDevice);
    }

    /**
     * When reconnecting, the instance already stored in the map is returned in place of the
     * argument, and openConnection is not called again. Only a device not found in the map is
     * opened. Another workstation holding the device raises PeripheralDeviceInUseException, and
     * openConnection failures also propagate.
     */
    public PeripheralDevice establishConnectionForDevice(PeripheralDevice peripheralDevice, long workstationID) throws Exception {
        Optional<PeripheralDevice> alreadyExistingDevice = getDeviceFromPreviousConnection(peripheralDevice, workstationID);
        boolean reconnecting = alreadyExistingDevice.isPresent();
        PeripheralDevice currentPeripheralDevice = reconnecting ? alreadyExistingDevice.get() : peripheralDevice;
        if (!reconnecting) {
            currentPeripheralDevice.openConnection();
        }
        return currentPeripheralDevice;
    }

    public Map<Integer, DeviceConnectionStatus> establishConnectionForMultipleDevices(List<PeripheralDevice> peripheralDevices) {
        // The pool size is the smaller of the device count and the processor count, and at least
        // one, because newFixedThreadPool rejects zero threads.
        int numberOfThreads = Math.max(1, Math.min(peripheralDevices.size(), Runtime.getRuntime().availableProcessors()));
        // The current time in the thread name prefix tells apart the pools created by separate
        // calls.
        ThreadFactory establishConnectionFactory = new NamedThreadFactory("EstablishConnectionService-" +
                LocalDateTime.now() + "-");
        ExecutorService establishConnectionExecutor = Executors.newFixedThreadPool(numberOfThreads, establishConnectionFactory);
        try {
            // Every task is submitted before any join, so the connections are attempted in
            // parallel.
            List<CompletableFuture<Map.Entry<Integer, DeviceConnectionStatus>>> connectionsResultsAsFutures = peripheralDevices.stream()
                    .map(peripheralDevice -> CompletableFuture.supplyAsync(
                            new PeripheralDeviceConnectionTask(peripheralDevice),
                            establishConnectionExecutor))
                    .collect(Collectors.toList());
            // Each join blocks until its task ends, and a failed task surfaces as
            // CompletionException. toMap throws IllegalStateException if two tasks return the same
            // key.
            return connectionsResultsAsFutures.stream()
                    .map(CompletableFuture::join)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        } finally {
            // Placed in finally, so the pool is shut down even when join or toMap throws.
            ThreadUtils.shutdownAndAwaitTerminationExecutorService(establishConnectionExecutor, Constants.TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN_MILLIS);
        }
    }

    private Optional<PeripheralDevice> getDeviceFromPreviousConnection(PeripheralDevice peripheralDevice, long workstationID) throws PeripheralDeviceInUseException {
        long otherWorkstationID = getWorkstationForPeripheralDevice(peripheralDevice);
        // Only an id above zero counts as the device being in use.
        if (otherWorkstationID > 0) {
            logger.debug("Device {} was found on workstation {}", peripheralDevice, otherWorkstationID);
            if (otherWorkstationID == workstationID) {
                // Same workstation: returns the stored key equal to the argument.
                return findPeripheralDevice(peripheralDevice);
            } else {
                throw new PeripheralDeviceInUseException("The peripheral device you are trying to connect to is in use at workstation " + otherWorkstationID + ". Please try again later");
            }
        }
        return Optional.empty();
    }

    private long getWorkstationForPeripheralDevice(PeripheralDevice peripheralDevice) {
        // With no map entry, a placeholder built from a new WorkstationConfiguration supplies the
        // id, so the caller needs no null check.
        return Optional.ofNullable(peripheralDevicesInUse.get(peripheralDevice))
                .orElse(new ClientConnectionDetails(new WorkstationConfiguration(), -1L))
                .getWorkstationConfiguration().getId();
    }

    private Optional<PeripheralDevice> findPeripheralDevice(PeripheralDevice peripheralDevice) {
        // The key set is scanned to get the stored instance, because get would return only the
        // value. Matching uses the same equals test as the map.
        return peripheralDevicesInUse.keySet().stream()
                .filter(currentPeripheralDevice -> currentPeripheralDevice.equals(peripheralDevice))
                .findFirst();
    }

    public ConcurrentMap<PeripheralDevice, ClientConnectionDetails> getPeripheralDevicesInUse() {
        // Returns a copy, so callers cannot change the shared map, and later registrations do not
        // appear in the copy.
        return new ConcurrentHashMap<>(peripheralDevicesInUse);
    }
}
