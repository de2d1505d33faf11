/*
 * Adapts a UHF reader to the peripheral device model. openConnection connects and forwards
 * connection-status changes as JSON; startReading creates a single-read or multi-read barcode
 * processor on a scheduled thread when none exists and attaches the barcode listener; stopReading
 * tears the processor down. Device events are expected as UniqueItem objects: while offline they
 * are queued raw and replayed by switchToOnline, and otherwise their barcode goes to the
 * processor. Equality and hashing rest on the reader configuration's IP address, port and
 * configuration ID, and disconnect retries on timeouts in the background.
 */
package com.jalrovik.peripheralagent.device.scanning;

import com.jalrovik.UHFReader;
import com.jalrovik.device.OperatingMode;
import com.jalrovik.dtos.UniqueItem;
import com.jalrovik.peripheralagent.device.PeripheralDevice;
import com.jalrovik.peripheralagent.device.PeripheralDeviceState;
import com.jalrovik.peripheralagent.device.scanning.processor.BarcodeProcessor;
import com.jalrovik.peripheralagent.device.scanning.processor.BarcodeProcessorMultiRead;
import com.jalrovik.peripheralagent.device.scanning.processor.BarcodeProcessorSingleRead;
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

public class UHFReaderAdapter extends PeripheralDevice {

	private static final Logger logger = LoggerFactory.getLogger(UHFReaderAdapter.class);

	private UHFReader uhfReader;

	private long tagValidationInterval;

	private long tagValidationMaxBatchSize;

	private ScheduledExecutorService barcodeProcessorExecutorService;
	private BarcodeProcessor barcodeProcessor;

	/**
	 * Raw events received while offline, kept in arrival order until switchToOnline drains them.
	 */
	protected Queue<Object> cachedMessages = new ConcurrentLinkedQueue<>();

	public UHFReaderAdapter(UHFReader uhfReader, long tagValidationInterval, long tagValidationMaxBatchSize) {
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
		// Leaves offline mode, replaying cached events through messageReceivedFromDevice, before
		// the state is set to STARTED.
		super.startReading();

		peripheralDeviceState = PeripheralDeviceState.STARTED;

		// An existing processor is kept across repeated starts; the thread is named by start time
		// only.
		if (barcodeProcessor == null) {
			ThreadFactory barcodeProcessingThreadFactory = new NamedThreadFactory(
					"BarcodeProcessing - " + LocalTime.now());
			barcodeProcessorExecutorService = Executors
					.newSingleThreadScheduledExecutor(barcodeProcessingThreadFactory);
			barcodeProcessor = createBarcodeProcessor();
			// First run after one second, then one second after each run ends.
			barcodeProcessorExecutorService.scheduleWithFixedDelay(barcodeProcessor, 1, 1, TimeUnit.SECONDS);
		}

		// Only the listener is attached here; the reader itself is not given a start call.
		uhfReader.setBarcodeListener(this::messageReceivedFromDevice);

		logger.debug("Start Reading");
	}

	private BarcodeProcessor createBarcodeProcessor() {
		BarcodeProcessor processor = null;
		// The mode comes from the configuration's device-type string. Enum.valueOf throws
		// IllegalArgumentException for a name that is not an OperatingMode constant and
		// NullPointerException for a null string.
		switch (OperatingMode.valueOf(uhfReader.getUHFReaderConfiguration().getUhfDeviceType())) {
		case SINGLE:
			processor = new BarcodeProcessorSingleRead(this::sendMessageThroughWebSocket, getId());
			break;
		case MULTI:
			processor = new BarcodeProcessorMultiRead(this::sendMessageThroughWebSocket, tagValidationInterval,
					tagValidationMaxBatchSize);
			break;
		default:
			throw new IllegalArgumentException("No valid processor type");
		}
		return processor;
	}

	@Override
	public void stopReading() {
		logger.debug("Stop Reading");

		// Detaches the listener first, so no new events reach the processor while its executor
		// shuts down. Multi-read resources are then cleared and the field is nulled, so the next
		// start creates a fresh processor.
		uhfReader.removeBarcodeListener();
		if (barcodeProcessor != null) {
			ThreadUtils.shutdownAndAwaitTerminationExecutorService(barcodeProcessorExecutorService, Constants.TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN_MILLIS);
			if (barcodeProcessor instanceof BarcodeProcessorMultiRead) {
				BarcodeProcessorMultiRead barcodeProcessorMultiRead = (BarcodeProcessorMultiRead) barcodeProcessor;
				barcodeProcessorMultiRead.clearResources();
			}
			barcodeProcessor = null;
		}
		peripheralDeviceState = PeripheralDeviceState.STOPPED;
	}

	@Override
	public void disconnect() {
		// Runs on a throwaway executor, so the caller is not blocked by the retry loop; the task
		// shuts its own executor down at the end.
		ExecutorService task = Executors.newSingleThreadExecutor();
		task.submit(() -> {
			try {
				disconnectFromUHFReader();
			} finally {
				ThreadUtils.shutdownAndAwaitTerminationExecutorService(task, Constants.TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN_MILLIS);
			}
		});
	}

	private void disconnectFromUHFReader() {
		boolean disconnectSucceeded = false;
		// Retries, pausing between attempts, until the reader disconnects without a
		// TimeoutException; an exception of any other kind leaves the loop without removing the
		// listener.
		while (!disconnectSucceeded) {
			try {
				uhfReader.disconnectFromUHFReader();
				disconnectSucceeded = true;
			} catch (TimeoutException te) {
				logger.error("An exception has occurred while trying to disconnect from the UHF reader", te);
				ThreadUtils.sleepAWhile(1000);
			}
		}
		uhfReader.removeConnectionStatusListener();
	}

	@Override
	public void messageReceivedFromDevice(Object deviceEvent) {
		if (peripheralDeviceState != PeripheralDeviceState.STARTED) {
			return;
		}

		if (isOfflineMode()) {
			cachedMessages.offer(deviceEvent);
			return;
		}

		// Anything that is not a UniqueItem with a non-blank barcode becomes null and is dropped.
		UniqueItem uniqueItem = convertDeviceEventToUniqueItem(deviceEvent);
		// Reads the field once, so the check and the call see the same processor even if
		// stopReading clears it.
		BarcodeProcessor processor = barcodeProcessor;
		if (uniqueItem != null && processor != null) {
			processor.addToBarcodes(uniqueItem.getBarcode());
		}
	}

	private void onUHFReaderConnectionStatusChanged(boolean connected) {
		JsonObject message = new JsonObject();
		// When reader 2 loses its connection this sends
		// {"barcodes":null,"disconnected":true,"deviceID":2}.
		message.add("barcodes", null);
		message.addProperty("disconnected", !connected);
		message.addProperty("deviceID", getId());
		sendMessageThroughWebSocket(message.toString());
	}

	@Override
	public void switchToOnline() {
		super.switchToOnline();
		Object cachedMessage;
		// The timestamp is already cleared, so replayed events reach the processor rather than the
		// queue.
		while ((cachedMessage = cachedMessages.poll()) != null) {
			messageReceivedFromDevice(cachedMessage);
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

	private static UniqueItem convertDeviceEventToUniqueItem(Object object) {
		if (object instanceof UniqueItem) {
			UniqueItem uniqueItem = (UniqueItem) object;
			String barcode = uniqueItem.getBarcode();
			if (barcode != null && !barcode.isBlank()) {
				return uniqueItem;
			} else {
				return null;
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object otherPeripheralDevice) {
		if (this == otherPeripheralDevice) {
			return true;
		}
		if (otherPeripheralDevice == null) {
			return false;
		}
		if (!(otherPeripheralDevice instanceof UHFReaderAdapter)) {
			return false;
		}
		UHFReaderAdapter otherUHFReaderAdapter = (UHFReaderAdapter) otherPeripheralDevice;
		// Two adapters without readers are equal, as are two whose readers both lack a
		// configuration; otherwise IP address, port and configuration ID must all match.
		if (otherUHFReaderAdapter.getUhfReader() == null && getUhfReader() == null) {
			return true;
		}
		if (otherUHFReaderAdapter.getUhfReader().getUHFReaderConfiguration() == null
				&& getUhfReader().getUHFReaderConfiguration() == null) {
			return true;
		}
		return otherUHFReaderAdapter.getUhfReader() != null && getUhfReader() != null
				&& otherUHFReaderAdapter.getUhfReader().getUHFReaderConfiguration() != null
				&& getUhfReader().getUHFReaderConfiguration() != null
				&& otherUHFReaderAdapter.getUhfReader().getUHFReaderConfiguration().getIpAddress()
						.equals(getUhfReader().getUHFReaderConfiguration().getIpAddress())
				&& otherUHFReaderAdapter.getUhfReader().getUHFReaderConfiguration().getPortNumber() == getUhfReader()
						.getUHFReaderConfiguration().getPortNumber()
				&& otherUHFReaderAdapter.getUhfReader().getUHFReaderConfiguration().getUhfReaderConfigurationID() == getUhfReader()
						.getUHFReaderConfiguration().getUhfReaderConfigurationID();
	}

	public int getCachedMessagesSize() {
		return cachedMessages.size();
	}

	@Override
	public int hashCode() {
		// Hashes the same three configuration fields that equals compares, so adapters equal by
		// those fields share a hash.
		return Objects.hash(uhfReader.getUHFReaderConfiguration().getIpAddress(),
				uhfReader.getUHFReaderConfiguration().getPortNumber(),
				uhfReader.getUHFReaderConfiguration().getUhfReaderConfigurationID());
	}

	@Override
	public String toString() {
		return "UHFReaderAdapter [ipAddress=" + uhfReader.getUHFReaderConfiguration().getIpAddress() + ", portNumber="
				+ uhfReader.getUHFReaderConfiguration().getPortNumber() + ", uhfReaderConfigurationID="
				+ uhfReader.getUHFReaderConfiguration().getUhfReaderConfigurationID() + "]";
	}

	@Override
	public Status getStatusForConsole() {
		if (uhfReader.isReaderConnected()) {
			// READING if the processor saw a barcode within the last 60000 ms, e.g. 59 seconds
			// ago; anything older, or no barcode yet, gives IDLE.
			if (barcodeProcessor != null && barcodeProcessor.getReceivedBarcodeTime() != null && ChronoUnit.MILLIS
					.between(barcodeProcessor.getReceivedBarcodeTime(), LocalDateTime.now()) <= IDLE_INTERVAL_MILLISECONDS) {
				return Status.READING;
			} else {
				return Status.IDLE;
			}
		} else {
			// A disconnected reader counts as RECONNECTING while its
			// marked-for-establish-connection flag is set.
			if (uhfReader.getMarkedForEstablishConnection().get()) {
				return Status.RECONNECTING;
			} else {
				return Status.NOT_CONNECTED;
			}
		}
	}
}
