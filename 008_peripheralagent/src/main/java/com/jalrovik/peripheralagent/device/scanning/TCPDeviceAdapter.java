/*
 * Adapts a TCP barcode device to the peripheral device model. openConnection connects and
 * registers a status listener whose changes go out as JSON through sendMessageThroughWebSocket.
 * startReading starts the device, creates a single-read or multi-read barcode processor on its own
 * scheduled thread when none exists, and attaches the barcode listener. Barcodes that arrive while
 * STARTED are either queued in cachedMessages during offline mode or handed to the processor.
 * switchToOnline replays the queue, and stopReading tears the processor down so the next start
 * builds a new one.
 */
package com.jalrovik.peripheralagent.device.scanning;

import com.jalrovik.TCPDevice;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPDeviceAdapter extends PeripheralDevice {

	private static final Logger logger = LoggerFactory.getLogger(TCPDeviceAdapter.class);

	private TCPDevice tcpDevice;

	private long tagValidationInterval;

	private long tagValidationMaxBatchSize;

	private ScheduledExecutorService barcodeProcessorExecutorService;
	private BarcodeProcessor barcodeProcessor;

	/**
	 * Holds raw device events received while offline, in arrival order, until switchToOnline
	 * drains them.
	 */
	protected Queue<Object> cachedMessages = new ConcurrentLinkedQueue<>();

	public TCPDeviceAdapter(TCPDevice tcpDevice, long tagValidationInterval, long tagValidationMaxBatchSize) {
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
		// Leaves offline mode first; this runs the overridden switchToOnline, which replays cached
		// events, before the state below is set to STARTED.
		super.startReading();

		peripheralDeviceState = PeripheralDeviceState.STARTED;
		tcpDevice.startReading();

		// Repeated startReading calls keep the existing processor and executor. The thread name
		// holds host, port and start time, so each cycle's thread can be told apart.
		if (barcodeProcessor == null) {
			ThreadFactory barcodeProcessingThreadFactory = new NamedThreadFactory(
					"BarcodeProcessing - " + tcpDevice.getHostname() + ":" + tcpDevice.getPortNumber() + " - "
							+ LocalTime.now());
			barcodeProcessorExecutorService = Executors
					.newSingleThreadScheduledExecutor(barcodeProcessingThreadFactory);
			barcodeProcessor = createBarcodeProcessor();
			// Runs the processor after one second, then again one second after each run finishes.
			barcodeProcessorExecutorService.scheduleWithFixedDelay(barcodeProcessor, 1, 1, TimeUnit.SECONDS);
		}

		tcpDevice.setBarcodeListener(this::messageReceivedFromDevice);

		logger.debug("Start Reading");
	}

	private BarcodeProcessor createBarcodeProcessor() {
		BarcodeProcessor processor = null;
		// SINGLE passes the device id to its processor; MULTI batches using the configured
		// validation interval and maximum batch size.
		switch (tcpDevice.getOperatingMode()) {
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

		// Detaches the listener before stopping the device, so no new barcodes reach a processor
		// that is being shut down. The processor's executor is then stopped within the timeout,
		// multi-read resources are cleared, and the field is nulled so startReading creates a
		// fresh processor.
		tcpDevice.removeBarcodeListener();
		tcpDevice.stopReading();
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
		// The disconnect runs on a throwaway single-thread executor, so this method returns before
		// the device is disconnected; the task shuts its own executor down when done.
		ExecutorService task = Executors.newSingleThreadExecutor();
		task.submit(() -> {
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
		if (peripheralDeviceState != PeripheralDeviceState.STARTED) {
			return;
		}

		if (deviceEvent == null) {
			return;
		}

		// While offline, events are queued exactly as received, before the blank check is applied.
		if (isOfflineMode()) {
			cachedMessages.offer(deviceEvent);
			return;
		}

		String barcode = deviceEvent.toString();
		if (barcode.isBlank()) {
			return;
		}

		// Reads the field once, so the null check and the call use the same reference even if
		// stopReading nulls it in the meantime.
		BarcodeProcessor processor = barcodeProcessor;
		if (processor != null) {
			processor.addToBarcodes(barcode);
		}
	}

	private void onTCPDeviceConnectionStatusChanged(boolean connected) {
		JsonObject message = new JsonObject();
		// When device 3 drops its connection this produces
		// {"barcodes":null,"disconnected":true,"deviceID":3}.
		message.add("barcodes", null);
		message.addProperty("disconnected", !connected);
		message.addProperty("deviceID", getId());
		sendMessageThroughWebSocket(message.toString());
	}

	@Override
	public void switchToOnline() {
		super.switchToOnline();
		Object cachedMessage;
		// The timestamp is cleared first, so each replayed event passes the offline check and goes
		// to the processor instead of being queued again; events replay in arrival order.
		while ((cachedMessage = cachedMessages.poll()) != null) {
			messageReceivedFromDevice(cachedMessage);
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
		if (this == otherPeripheralDevice) {
			return true;
		}
		if (otherPeripheralDevice == null) {
			return false;
		}
		if (!(otherPeripheralDevice instanceof TCPDeviceAdapter)) {
			return false;
		}
		TCPDeviceAdapter otherTCPDeviceAdapter = (TCPDeviceAdapter) otherPeripheralDevice;
		// Two adapters without a TCP device are equal; otherwise both hostnames must be non-null
		// and equal, and the ports must match.
		if (otherTCPDeviceAdapter.getTcpDevice() == null && getTcpDevice() == null) {
			return true;
		}
		return otherTCPDeviceAdapter.getTcpDevice() != null && getTcpDevice() != null
				&& otherTCPDeviceAdapter.getTcpDevice().getHostname() != null && getTcpDevice().getHostname() != null
				&& otherTCPDeviceAdapter.getTcpDevice().getHostname().equals(getTcpDevice().getHostname())
				&& otherTCPDeviceAdapter.getTcpDevice().getPortNumber() == getTcpDevice().getPortNumber();
	}

	public int getCachedMessagesSize() {
		return cachedMessages.size();
	}

	@Override
	public int hashCode() {
		return Objects.hash(tcpDevice.getHostname(), tcpDevice.getPortNumber());
	}

	@Override
	public String toString() {
		return "TCPDeviceAdapter [hostname=" + tcpDevice.getHostname() + ", portNumber="
				+ tcpDevice.getPortNumber() + "]";
	}

	@Override
	public Status getStatusForConsole() {
		if (tcpDevice.isActiveCommunication()) {
			// READING when the last barcode is at most one minute old: a barcode received 30
			// seconds ago gives READING, one received 90 seconds ago gives IDLE, and no barcode
			// yet also gives IDLE.
			if (barcodeProcessor != null && barcodeProcessor.getReceivedBarcodeTime() != null && ChronoUnit.MILLIS
					.between(barcodeProcessor.getReceivedBarcodeTime(), LocalDateTime.now()) <= IDLE_INTERVAL_MILLISECONDS) {
				return Status.READING;
			} else {
				return Status.IDLE;
			}
		} else {
			// A disconnected device shows RECONNECTING only when the TCP device reports that it
			// should reconnect.
			if (tcpDevice.shouldReconnect()) {
				return Status.RECONNECTING;
			} else {
				return Status.NOT_CONNECTED;
			}
		}
	}
}
