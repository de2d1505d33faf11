/*
 * Connects a UHF reader to the peripheral-device lifecycle. openConnection connects and registers
 * a status listener, startReading builds a barcode processor for the operating mode named in the
 * reader's configuration and schedules it every second, and the reader's callbacks feed events
 * into messageReceivedFromDevice. There only UniqueItem events reach the processor, and only their
 * barcode. While offline, raw events are queued and switchToOnline replays them. disconnect
 * retries on timeouts in the background, and equality is keyed on IP address, port and
 * configuration ID.
 */
package com.jalrovik.peripheralagent.device.scanning;

import com.jalrovik.OperatingMode;
import com.jalrovik.UHFReader;
import com.jalrovik.dtos.UniqueItem;
import com.jalrovik.peripheralagent.device.PeripheralDevice;
import com.jalrovik.peripheralagent.device.PeripheralDeviceState;
import com.jalrovik.peripheralagent.device.scanning.processor.BarcodeProcessor;
import com.jalrovik.peripheralagent.device.scanning.processor.BarcodeProcessorFactory;
import com.jalrovik.peripheralagent.device.scanning.processor.BarcodeProcessorMultiRead;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeripheralAgentToUHFReaderPortBoundary extends PeripheralDevice {

	private static final Logger logger = LoggerFactory.getLogger(PeripheralAgentToUHFReaderPortBoundary.class);

	private UHFReader uhfReader;
	private long tagValidationInterval;
	private long tagValidationMaxBatchSize;
    private ScheduledExecutorService barcodeProcessorExecutorService;
	/**
	 * Non-null only between startReading and stopReading; its scheduled executor runs it once per
	 * second.
	 */
	private BarcodeProcessor barcodeProcessor;
 
	/**
	 * Raw events kept while offline; conversion to UniqueItem is deferred until they are replayed
	 * in switchToOnline.
	 */
	protected Queue<Object> cachedMessages = new ConcurrentLinkedQueue<>();

    public PeripheralAgentToUHFReaderPortBoundary(UHFReader uhfReader, long tagValidationInterval, long tagValidationMaxBatchSize) {
        super();
       this.uhfReader = uhfReader;
        this.tagValidationInterval = tagValidationInterval;
        this.tagValidationMaxBatchSize = tagValidationMaxBatchSize;
    }

	@Override
	public void openConnection() throws Exception {
		uhfReader.connectToUHFReader();
		uhfReader.setConnectionStatusListener(this::onUHFReaderConnectionStatusChanged);
	}

	@Override
	public void startReading() {
		super.startReading();
		// Set before the listener is attached so that the first callbacks are accepted.
		peripheralDeviceState = PeripheralDeviceState.STARTED;

        if(barcodeProcessor == null) {
            // Unlike the TCP variant, the thread name carries only the start time, so names differ
            // only by when reading began.
            ThreadFactory barcodeProcessingThreadFactory = new NamedThreadFactory("BarcodeProcessing - "+LocalTime.now());
            barcodeProcessorExecutorService = Executors.newSingleThreadScheduledExecutor(barcodeProcessingThreadFactory);
            // The configured device type must exactly match the name of an OperatingMode constant;
            // otherwise valueOf throws IllegalArgumentException and barcodeProcessor stays null.
            barcodeProcessor = BarcodeProcessorFactory.createBarcodeProcessor(OperatingMode.valueOf(uhfReader.getUHFReaderConfiguration().getUhfDeviceType()), this::sendMessageThroughWebSocket, tagValidationInterval, tagValidationMaxBatchSize);
            barcodeProcessorExecutorService.scheduleWithFixedDelay(barcodeProcessor, 1, 1, TimeUnit.SECONDS);
        }
        uhfReader.setBarcodeListener(this::messageReceivedFromDevice);
   		logger.debug("Start Reading");
    }

	@Override
	public void stopReading() {
		logger.debug("Stop Reading");
        // Removing the listener before the shutdown keeps new tags away from a processor that is
        // being stopped.
        uhfReader.removeBarcodeListener();
        if(barcodeProcessor != null) {
			ThreadUtils.shutdownAndAwaitTerminationExecutorService(barcodeProcessorExecutorService, Constants.TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN_MILLIS);			
            if (barcodeProcessor instanceof BarcodeProcessorMultiRead barcodeProcessorMultiRead) {
                barcodeProcessorMultiRead.clearResources();
            }
            // Clearing the field lets a later startReading create a new processor and executor.
            barcodeProcessor = null;
        }
		peripheralDeviceState = PeripheralDeviceState.STOPPED;
	}

	@Override
	public void disconnect() {
		// Runs the disconnect on a one-off thread so the caller does not block through the retry
		// loop; the finally block shuts this executor down.
		ExecutorService task = Executors.newSingleThreadExecutor();		
		task.submit(()->{
			try {
				disconnectFromUHFReader();
			} finally {
				ThreadUtils.shutdownAndAwaitTerminationExecutorService(task, Constants.TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN_MILLIS);
			}
		});
	}
	
    private void disconnectFromUHFReader() {
		// Retries once a second on each TimeoutException for as long as timeouts continue. Any
		// unchecked exception leaves the loop and skips the listener removal below.
		boolean disconnectSucceeded = false;
		while (!disconnectSucceeded) {
		    try {
		        uhfReader.disconnectFromUHFReader();
		        disconnectSucceeded = true; // Disconnect was successful, exit the loop
		    } catch (TimeoutException te) {
		        logger.error("An exception has occurred while trying to disconnect from the UHF reader", te);
		        ThreadUtils.sleepAWhile(1000);
		    } 
		}
		uhfReader.removeConnectionStatusListener();	
    }

	@Override
	public void messageReceivedFromDevice(Object deviceEvent) {
		// Null is not filtered here. While offline, ConcurrentLinkedQueue.offer throws
		// NullPointerException for it; while online it converts to null and is ignored.
		if(peripheralDeviceState != PeripheralDeviceState.STARTED)
			return;
        if(isOfflineMode()) {
        	cachedMessages.offer(deviceEvent);
        } else {
        	UniqueItem uniqueItem = convertDeviceEventToUniqueItem(deviceEvent); 
        	// A local copy so that a concurrent stopReading setting the field to null cannot slip
        	// between the check and the call.
        	BarcodeProcessor processor = barcodeProcessor;
        	if(uniqueItem != null && processor != null)
        		processor.addToBarcodes(uniqueItem.getBarcode());
        }
	}
		
    /**
     * Publishes a status-only message with barcodes as JSON null and disconnected as the negation
     * of connected.
     */
    private void onUHFReaderConnectionStatusChanged(boolean connected) {
    	JsonObject message = new JsonObject();
    	message.add("barcodes", null);
    	message.addProperty("disconnected", !connected);
        sendMessageThroughWebSocket(message.toString());
    }
    
    @Override
    public void switchToOnline () {
        super.switchToOnline ();
        Object cachedMessage;
        // Each replayed event is converted and checked against the current state as if it had just
        // arrived.
        while ((cachedMessage = cachedMessages.poll ()) != null) {
            messageReceivedFromDevice (cachedMessage);
        }
    }

	public UHFReader getUhfReader() {
		return uhfReader;
	}

	public long getTagValidationInterval() {
		return tagValidationInterval;
	}

	public long getTagValidationMaxBatchSize() {
		return tagValidationMaxBatchSize;
	}

	public BarcodeProcessor getBarcodeProcessor() {
		return barcodeProcessor;
	}
	
	/**
	 * Returns the same object typed as UniqueItem, or null for any other type, including null
	 * input, since instanceof is false for null.
	 */
	private static UniqueItem convertDeviceEventToUniqueItem(Object object) {
		if(!(object instanceof UniqueItem))
			return null;
		UniqueItem uniqueItem = (UniqueItem)object;
		return uniqueItem;
	}

	@Override
	public boolean equals(Object otherPeripheralDevice) {
	    if (this == otherPeripheralDevice) return true;
	    if (otherPeripheralDevice == null) return false;
	    if (!(otherPeripheralDevice instanceof PeripheralAgentToUHFReaderPortBoundary otherPeripheralAgentToUHFReaderPortBoundary)) return false;
        // Both readers missing, or both configurations missing, count as equal. Otherwise IP
        // addresses are compared with equals, and port and configuration ID with ==.
        if(otherPeripheralAgentToUHFReaderPortBoundary.getUhfReader()==null && getUhfReader()==null)
            return true;
        if(otherPeripheralAgentToUHFReaderPortBoundary.getUhfReader().getUHFReaderConfiguration()==null && getUhfReader().getUHFReaderConfiguration()==null)
            return true;

        return otherPeripheralAgentToUHFReaderPortBoundary.getUhfReader()!=null && getUhfReader()!=null && otherPeripheralAgentToUHFReaderPortBoundary.getUhfReader().getUHFReaderConfiguration()!=null && getUhfReader().getUHFReaderConfiguration()!=null
                && otherPeripheralAgentToUHFReaderPortBoundary.getUhfReader().getUHFReaderConfiguration().getIpAddress().equals(getUhfReader().getUHFReaderConfiguration().getIpAddress())
				&& otherPeripheralAgentToUHFReaderPortBoundary.getUhfReader().getUHFReaderConfiguration().getPortNumber()==getUhfReader().getUHFReaderConfiguration().getPortNumber()
				&& otherPeripheralAgentToUHFReaderPortBoundary.getUhfReader().getUHFReaderConfiguration().getUhfReaderConfigurationID()==getUhfReader().getUHFReaderConfiguration().getUhfReaderConfigurationID();
	}
	
	public int getCachedMessagesSize () {
        return cachedMessages.size ();
    }
    
    @Override
    public int hashCode() {
        // Hashes the IP address, port and configuration ID that equals compares.
        return (Objects.hash(uhfReader.getUHFReaderConfiguration().getIpAddress(), uhfReader.getUHFReaderConfiguration().getPortNumber(), uhfReader.getUHFReaderConfiguration().getUhfReaderConfigurationID()));
    }

	@Override
	public String toString() {
		return "PeripheralAgentToUHFReaderPortBoundary [ipAddress=" + uhfReader.getUHFReaderConfiguration().getIpAddress() + ", portNumber=" + uhfReader.getUHFReaderConfiguration().getPortNumber()
				+ ", uhfReaderConfigurationID=" + uhfReader.getUHFReaderConfiguration().getUhfReaderConfigurationID() + "]";
	}

    @Override
    public Status getStatusForConsole () {
        if(uhfReader.isReaderConnected())
            if(barcodeProcessor != null && barcodeProcessor.getReceivedBarcodeTime() != null
                    && ChronoUnit.MILLIS.between(barcodeProcessor.getReceivedBarcodeTime(), LocalDateTime.now()) <= 60 * 1000)
                return Status.READING;
            else
                return Status.IDLE;
        else if(uhfReader.getMarkedForEstablishConnection ().get())
            return Status.RECONNECTING;
        else
            return Status.NOT_CONNECTED;
    }
}
