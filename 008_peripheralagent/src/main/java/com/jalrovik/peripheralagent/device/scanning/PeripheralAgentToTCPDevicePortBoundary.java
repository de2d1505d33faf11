/*
 * Connects a TCP scanner to the peripheral-device lifecycle. openConnection connects the device
 * and registers a status listener, startReading builds a barcode processor on its own scheduled
 * thread and routes the device's barcode callbacks into it, and stopReading takes both down. Each
 * event passes through messageReceivedFromDevice: it is dropped unless the state is STARTED,
 * queued while offline, and otherwise handed to the processor as text. switchToOnline replays the
 * queue through that same path. Status changes and processor output both go out through
 * sendMessageThroughWebSocket, and equality is keyed on hostname and port.
 */
package com.jalrovik.peripheralagent.device.scanning;

import com.jalrovik.TCPDevice;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeripheralAgentToTCPDevicePortBoundary extends PeripheralDevice {
	
	private static final Logger logger = LoggerFactory.getLogger(PeripheralAgentToTCPDevicePortBoundary.class);
	
	private TCPDevice tcpDevice;
	private long tagValidationInterval;
	private long tagValidationMaxBatchSize;
	/**
	 * Created together with barcodeProcessor in startReading and shut down in stopReading; a null
	 * barcodeProcessor marks that no processing thread is running.
	 */
	private ScheduledExecutorService barcodeProcessorExecutorService;
	private BarcodeProcessor barcodeProcessor;
	
	/**
	 * Holds raw device events received in offline mode until switchToOnline drains them; the
	 * concurrent queue lets the device callback add events while a replay polls them.
	 */
	protected Queue<Object> cachedMessages = new ConcurrentLinkedQueue<>();
	
	public PeripheralAgentToTCPDevicePortBoundary(TCPDevice tcpDevice, long tagValidationInterval, long tagValidationMaxBatchSize) {
		super();
		this.tcpDevice = tcpDevice;
		this.tagValidationInterval = tagValidationInterval;
		this.tagValidationMaxBatchSize = tagValidationMaxBatchSize;
	}
	
	@Override
	public void openConnection() throws Exception {
		tcpDevice.connectTCPDevice();
		tcpDevice.setConnectionStatusListener(this::onTCPDeviceConnectionStatusChanged);
	}

	@Override
	public void startReading() {
		super.startReading();
		// The state is set before the barcode listener is attached below, so the first callbacks
		// already pass the STARTED check in messageReceivedFromDevice.
		peripheralDeviceState = PeripheralDeviceState.STARTED;
		tcpDevice.startReading();
		// A second startReading keeps the existing processor and thread rather than creating
		// another; the thread name carries host, port and start time.
		if(barcodeProcessor == null) {
			ThreadFactory barcodeProcessingThreadFactory = new NamedThreadFactory("BarcodeProcessing - "+tcpDevice.getHostname()+":"+tcpDevice.getPortNumber()+" - "+LocalTime.now());
			barcodeProcessorExecutorService = Executors.newSingleThreadScheduledExecutor(barcodeProcessingThreadFactory);
			barcodeProcessor = BarcodeProcessorFactory.createBarcodeProcessor(tcpDevice.getOperatingMode(), this::sendMessageThroughWebSocket, tagValidationInterval, tagValidationMaxBatchSize);
			// Fixed delay starts each run one second after the previous run ends, so a slow batch
			// never overlaps the next one.
			barcodeProcessorExecutorService.scheduleWithFixedDelay(barcodeProcessor, 1, 1, TimeUnit.SECONDS);			
		}
		tcpDevice.setBarcodeListener(this::messageReceivedFromDevice);
		logger.debug("Start Reading");
	}

	@Override
	public void stopReading() {
		logger.debug("Stop Reading");
		// Detaching the listener first stops new events from reaching the processor while its
		// executor is shutting down.
		tcpDevice.removeBarcodeListener();
		tcpDevice.stopReading();
		if(barcodeProcessor != null) {
			ThreadUtils.shutdownAndAwaitTerminationExecutorService(barcodeProcessorExecutorService, Constants.TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN_MILLIS);
			if(barcodeProcessor instanceof BarcodeProcessorMultiRead barcodeProcessorMultiRead) {
				barcodeProcessorMultiRead.clearResources();
			}
			// Clearing the field lets the next startReading build a fresh processor and executor.
			barcodeProcessor = null;
		}
		peripheralDeviceState = PeripheralDeviceState.STOPPED;
	}

	@Override
	public void disconnect() {
		// The disconnect runs on a one-off thread so the caller does not wait for it; the finally
		// block shuts that executor down whether the disconnect returns or throws.
		ExecutorService task = Executors.newSingleThreadExecutor();		
		task.submit(()->{
			try {
				tcpDevice.disconnectTCPDevice();
				tcpDevice.removeConnectionStatusListener();
			} finally {
				ThreadUtils.shutdownAndAwaitTerminationExecutorService(task, Constants.TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN_MILLIS);
			}
		});
	}

	@Override
	public void messageReceivedFromDevice(Object deviceEvent) {
		if(peripheralDeviceState != PeripheralDeviceState.STARTED || deviceEvent == null) {
			return;
		}
		if(isOfflineMode()) {
			cachedMessages.offer(deviceEvent);
			return;
		}
		// The field is read once so that a stopReading which nulls it between the check and the
		// call cannot cause a NullPointerException.
		BarcodeProcessor processor = barcodeProcessor;
		if(processor != null) {
			processor.addToBarcodes(deviceEvent.toString());
		}
	}
	
    /**
     * Sends a status-only message with barcodes as JSON null; for example, connected false yields
     * disconnected true.
     */
    private void onTCPDeviceConnectionStatusChanged(boolean connected) {
    	JsonObject message = new JsonObject();
    	message.add("barcodes", null);
    	message.addProperty("disconnected", !connected);
        sendMessageThroughWebSocket(message.toString());
    }
    
    @Override
    public void switchToOnline () {
        super.switchToOnline ();
        Object cachedMessage;
        // Replayed events go through the normal path, so they are still discarded if the state is
        // no longer STARTED.
        while ((cachedMessage = cachedMessages.poll ()) != null) {
            messageReceivedFromDevice (cachedMessage);
        }
    }
	
	public TCPDevice getTcpDevice() {
		return tcpDevice;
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

	@Override
	public boolean equals(Object otherPeripheralDevice) {
	    if (this == otherPeripheralDevice) return true;
	    if (otherPeripheralDevice == null) return false;
	    if (!(otherPeripheralDevice instanceof PeripheralAgentToTCPDevicePortBoundary otherPeripheralAgentToTCPDevicePortBoundary)) return false;
        // Two boundaries with no device are equal; otherwise both hostnames must be non-null and
        // equal and the ports must match.
        if(otherPeripheralAgentToTCPDevicePortBoundary.getTcpDevice()==null && getTcpDevice()==null)
            return true;
        return otherPeripheralAgentToTCPDevicePortBoundary.getTcpDevice()!=null && getTcpDevice()!=null
                && otherPeripheralAgentToTCPDevicePortBoundary.getTcpDevice().getHostname()!=null && getTcpDevice().getHostname()!=null && otherPeripheralAgentToTCPDevicePortBoundary.getTcpDevice().getHostname().equals(getTcpDevice().getHostname())
                && otherPeripheralAgentToTCPDevicePortBoundary.getTcpDevice().getPortNumber()==getTcpDevice().getPortNumber();
	}

	/**
	 * ConcurrentLinkedQueue.size walks the whole queue and may be inexact while other threads add
	 * or poll.
	 */
	public int getCachedMessagesSize () {
        return cachedMessages.size ();
    }
	
    @Override
    public int hashCode() {
        // Hashes the same hostname and port that equals compares.
        return Objects.hash(tcpDevice.getHostname(), tcpDevice.getPortNumber());
    }
	
	@Override
    public String toString() {
        return "PeripheralAgentToTCPDevicePortBoundary [hostname=" + tcpDevice.getHostname() + ", portNumber=" + tcpDevice.getPortNumber() + "]";
    }

    @Override
    public Status getStatusForConsole () {
        if(tcpDevice.isActiveCommunication())
            if(barcodeProcessor != null && barcodeProcessor.getReceivedBarcodeTime() != null
                && ChronoUnit.MILLIS.between(barcodeProcessor.getReceivedBarcodeTime(), LocalDateTime.now()) <= 60 * 1000)
                return Status.READING;
            else
                return Status.IDLE;
        else if(tcpDevice.shouldReconnect())
            return Status.RECONNECTING;
        else
            return Status.NOT_CONNECTED;
    }
}
