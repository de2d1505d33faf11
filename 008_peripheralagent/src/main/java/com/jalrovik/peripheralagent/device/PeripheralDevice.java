/*
 * Base for agent-side devices: subclasses open the connection, pass device events into
 * messageReceivedFromDevice and send outgoing text through sendMessageThroughWebSocket to the
 * consumer set with setMessageConsumer. Offline mode has no flag of its own; it is the presence of
 * a WebSocket disconnect timestamp. switchToOffline records the current time, switchToOnline
 * clears it, and startReading leaves offline mode before any subclass reading begins.
 */
package com.jalrovik.peripheralagent.device;

import com.jalrovik.peripheralagent.mediator.MessageFromDeviceConsumer;
import com.jalrovik.peripheralagent.util.Constants;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.support.MessageBuilder;

public abstract class PeripheralDevice {

	private static final Logger logger = LoggerFactory.getLogger(PeripheralDevice.class);

	/**
	 * A device whose last barcode is older than this many milliseconds (one minute) is shown on
	 * the console as idle rather than reading.
	 */
	public static final long IDLE_INTERVAL_MILLISECONDS = 60000;

	private int id;

	/**
	 * Set by subclasses in startReading and stopReading; subclasses ignore device events unless
	 * this is STARTED.
	 */
	protected PeripheralDeviceState peripheralDeviceState = PeripheralDeviceState.STOPPED;
	private LocalDateTime webSocketDisconnectedTimestamp;
	private MessageFromDeviceConsumer messageFromDeviceConsumer;

	public enum Status {
		READING, IDLE, NOT_CONNECTED, RECONNECTING;
	}

	@Override
	public abstract boolean equals(Object otherPeripheralDevice);

	@Override
	public abstract int hashCode();

	public abstract void openConnection() throws Exception;

	public void startReading() {
		if (isOfflineMode()) {
			switchToOnline();
		}
	}

	public abstract void stopReading();

	public abstract void disconnect();

	public void sendMessageThroughWebSocket(String message) {
		logger.debug("messageReceivedFromDevice(): message is {} state was {} and disconnectTime: {}", message,
				peripheralDeviceState, webSocketDisconnectedTimestamp);
		// setMessageConsumer must have been called first. The text is turned into bytes with the
		// platform default charset and wrapped as a message payload.
		messageFromDeviceConsumer.consumeMessage(MessageBuilder.withPayload(message.getBytes()).build());
	}

	public abstract void messageReceivedFromDevice(Object deviceEvent);

	public void setWebSocketDisconnectedTimestamp(LocalDateTime webSocketDisconnectedTimestamp) {
		this.webSocketDisconnectedTimestamp = webSocketDisconnectedTimestamp;
	}

	public String getWebSocketDisconnectedTimestampToDisplay() {
		// Returns null while online; otherwise formats the disconnect time with the console
		// date-time pattern.
		if (webSocketDisconnectedTimestamp == null) {
			return null;
		}
		return DateTimeFormatter.ofPattern(Constants.CONSOLE_DISPLAY_DATE_TIME_FORMAT).format(webSocketDisconnectedTimestamp);
	}

	public boolean isOfflineMode() {
		return webSocketDisconnectedTimestamp != null;
	}

	public void switchToOffline() {
		logger.debug("Switching device {} to offline mode", this);
		setWebSocketDisconnectedTimestamp(LocalDateTime.now());
	}

	public void switchToOnline() {
		logger.debug("Switching device {} to online mode", this);
		setWebSocketDisconnectedTimestamp(null);
	}

	public void setMessageConsumer(MessageFromDeviceConsumer messageFromDeviceConsumer) {
		this.messageFromDeviceConsumer = messageFromDeviceConsumer;
	}

	public abstract Status getStatusForConsole();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
