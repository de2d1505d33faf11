/*
 * Turns the text a serial scale sends into WeighingScaleEvent objects and hands each one to a
 * single registered listener. Each data-available callback appends the waiting bytes to the shared
 * readBuffer. Once the terminator arrives, the buffer is marked filled and the message is parsed:
 * weight, decimals, stability flag and sequence number are cut from 1-based fixed positions taken
 * from serialDevice. After dispatch, the configured init string is written back to the scale if
 * there is one. stopSendingEvents makes callbacks flush the port instead of parsing, and
 * startSendingEvents turns parsing back on and writes the init string straight away.
 */
package com.jalrovik.device;

import com.jalrovik.event.WeighingScaleEvent;
import com.jalrovik.exceptions.WeightFormatException;
import com.jalrovik.listener.ABSWeighingScaleListener;
import com.fazecast.jSerialComm.SerialPortEvent;

public class WeighingScale extends ABSDeviceInterface {
	/**
	 * Only one listener is held, and setting a new one replaces the old one; while it is null,
	 * events are still built but then dropped.
	 */
	private ABSWeighingScaleListener weighingScaleListener;	
	/**
	 * Volatile, so a change made by start/stopSendingEvents on another thread is seen by the next
	 * serial callback.
	 */
	private volatile boolean sendEventsAllowed = true; 
	
	public WeighingScale(int comPort, SerialDevice serialDevice) {
		super(comPort, serialDevice);
	}
	
	@Override
	protected void logSerialDeviceConfiguration(int parity) {
		String initString = determineInitString();
		logger.debug("OPEN PORT FOR WEIGHING SCALE");
		logger.debug("=============================================");
		logger.debug("port.getComport()={}", comPort);
		logger.debug("port.getBaudrate()={}", serialDevice.getBaudrate());
		logger.debug("port.getDatabits()={}", serialDevice.getDatabits());
		logger.debug("parity={}", parity);
		logger.debug("serialDevice.getStopbits()={}", serialDevice.getStopbits());
		logger.debug("initString={}", initString);
		logger.debug("serialDevice.getVerifystring()={}", serialDevice.getVerifystring());
		logger.debug("serialDevice.getVerifyposition()={}", serialDevice.getVerifyposition());
		logger.debug("serialDevice.getWeightposition()={}", serialDevice.getWeightposition());
		logger.debug("serialDevice.getWeightstringsize()={}", serialDevice.getWeightstringsize());
		logger.debug("serialDevice.getWeightdecimals()={}", serialDevice.getWeightdecimals());
		logger.debug("serialDevice.getEndchar1()={}", serialDevice.getEndchar1());
		logger.debug("serialDevice.getEndchar2()={}", serialDevice.getEndchar2());
		logger.debug("=============================================");
	}

	/**
	 * Joins the configured init string with up to three init characters and skips any that are
	 * zero; e.g. init string "S" with initchar1 13 gives "S\r", and nothing configured gives "".
	 */
	private String determineInitString() {
		StringBuilder initString = new StringBuilder();
		if (serialDevice.getInitstring() != null) {
			initString.append(serialDevice.getInitstring());
		}
		if (0 != serialDevice.getInitchar1()) {
			initString.append((char) serialDevice.getInitchar1());
		}
		if (0 != serialDevice.getInitchar2()) {
			initString.append((char) serialDevice.getInitchar2());
		}
		if (0 != serialDevice.getInitchar3()) {
			initString.append((char) serialDevice.getInitchar3());
		}
		logger.debug(
				"Init String: {} " + "Port Settings Init String: {}", initString, serialDevice.getInitstring());

		return initString.toString();
	}

	@Override
	public void serialEventDataAvailable(SerialPortEvent event) {
		// While stopped, incoming bytes are handed to flushSerialPortInternalBuffer and never
		// reach readBuffer or the listener.
		if (!sendEventsAllowed) {
			flushSerialPortInternalBuffer();
			return;
		}

		readAvailableDataIntoBuffer();
		// A message can arrive over several callbacks; the filled flag makes the next read start a
		// fresh message rather than append to this one.
		if (isTerminatorReceived()) {
			readBuffer.setBufferFilled(true);
			processMessage();

			triggerWeightSendingForInitStringConfiguration();
		}
	}

	private void triggerWeightSendingForInitStringConfiguration() {
		String initString = determineInitString();
		if ((initString != null) && !initString.isEmpty()) {
			sendInitStringToWeighingScale(initString);
		}
	}

	private void readAvailableDataIntoBuffer() {
		// Sizes the array to exactly what the port reports as waiting, so a single read empties
		// it.
		byte[] newData = new byte[serialPort.bytesAvailable()];
		serialPort.readBytes(newData, newData.length);

		// The reset waits until the first chunk after a complete message, so readBuffer still
		// holds that whole message while it is parsed and while isStableWeight checks its size.
		if (readBuffer.isBufferFilled())
			readBuffer.reset();
		readBuffer.add(newData, newData.length);
	}

	private void processMessage() {
		String message =  readBuffer.getStringForWeighingScale();
		logger.debug("terminator received: message={}", message);

		WeighingScaleEvent weighingScaleEvent = fillWeighingScaleEvent(message);
		fireReceiveWeight(weighingScaleEvent);
	}

	private WeighingScaleEvent fillWeighingScaleEvent(String message){
		WeighingScaleEvent weighingScaleEvent = new WeighingScaleEvent(this);
		weighingScaleEvent.setMessage(message);
		weighingScaleEvent.setFormattedMessage(readBuffer.formatBuffer());
		weighingScaleEvent.setSequenceNumber(getSequenceNumber(message));
		// The event starts out stable; this step can only clear the flag.
		fillStableWeight(message, weighingScaleEvent);
		fillWeight(message, weighingScaleEvent);
		return weighingScaleEvent;
	}

	/**
	 * A parse failure does not stop the event: weight and decimals stay 0 and the exception goes
	 * onto the event instead. The return value is ignored by the caller.
	 */
	private double fillWeight(String message, WeighingScaleEvent buf) {
		double weight = 0;
		int numberOfDecimals = 0;

		try {
			weight = getWeight(message);
			numberOfDecimals = getNumberOfDecimals(message);
		} catch (WeightFormatException wfe) {
			logger.debug("exception wfe: {}, message={}", wfe, wfe.getMessage());
			buf.setWeightFormatException(wfe);
		}
		buf.setWeight(weight);
		buf.setNumberOfDecimals(numberOfDecimals);

		logger.debug("received weight {} from scale", weight);
		return weight;
	}

	private void fillStableWeight(String message, WeighingScaleEvent buf) {
		if (isStableWeight(message))
			return;
		logger.debug("Weight {} is NOT stable!", message);
		buf.setStable(false);
	}

	/**
	 * With weightposition 4, size 7 and weightdecimals 2, "ST 012,345" gives the field "012,345",
	 * then "012.345", then substring(0, 3+1+2) = "012.34", which is 12.34. Index errors, too few
	 * digits, or unparsable text all become a WeightFormatException.
	 */
	private double getWeight(String stringReceived) throws WeightFormatException {
		try {
			String valueGros = stringReceived.substring(serialDevice.getWeightposition() - 1,
					serialDevice.getWeightposition() - 1 + serialDevice.getWeightstringsize());
			// The values can contain the decimal separator "," or "." !
			valueGros = valueGros.replace(',', '.');
			int delimiterStarts = valueGros.indexOf('.');
			String value = valueGros;
			if (delimiterStarts != -1) {
				value = value.substring(0, (delimiterStarts + 1 + serialDevice.getWeightdecimals()));
			}
			return Double.parseDouble(value);
		} catch (Exception e) {
			throw new WeightFormatException(e.getMessage(), e);
		}
	}

	/**
	 * Counts every character after the separator, whatever weightdecimals says; "012,345" gives
	 * 7-3-1 = 3. No separator, or one at index 0, gives 0.
	 */
	private int getNumberOfDecimals(final String stringReceived) throws WeightFormatException {
		try {
			String valueGros = stringReceived.substring(
					serialDevice.getWeightposition() - 1,
					serialDevice.getWeightposition() - 1 + serialDevice.getWeightstringsize());
			// The values can contain the decimal separator "," or "." !
			valueGros = valueGros.replace(',', '.');
			int delimiterStarts = valueGros.indexOf('.');
			if (delimiterStarts <= 0) {
				return 0;
			}
			return valueGros.length() - delimiterStarts - 1;
		} catch (Exception exc) {
			throw new WeightFormatException(exc.getMessage(), exc);
		}
	}

	/**
	 * Position is 1-based; with position 1 and length 2, "0512..." gives "05". It returns null
	 * when position or length is not positive or when the range runs past the message.
	 */
	public String getSequenceNumber(String stringReceived) {
		if ((serialDevice.getWeightSequencePosition() > 0) && (serialDevice.getWeightSequenceLength() > 0)) {
			if ((serialDevice.getWeightSequencePosition() - 1 < stringReceived.length()) &&
					(serialDevice.getWeightSequencePosition() - 1 + serialDevice.getWeightSequenceLength() <= stringReceived.length())) {
				return stringReceived.substring(serialDevice.getWeightSequencePosition() - 1,
						serialDevice.getWeightSequencePosition() - 1 + serialDevice.getWeightSequenceLength());
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public void removeWeighingScaleListener() {
		weighingScaleListener = null;
	}

	public void setWeighingScaleListener(ABSWeighingScaleListener listener) {
		weighingScaleListener = listener;
	}

	/**
	 * Runs inside serialEventDataAvailable, so the listener is called on the serial callback
	 * thread before the init string is written.
	 */
	private void fireReceiveWeight(WeighingScaleEvent weighingScaleEvent) {
		if (weighingScaleListener == null)
			return;
		weighingScaleListener.receiveWeight(weighingScaleEvent);
	}

	/**
	 * Stable only when the buffer, not counting the terminator, reaches verifyposition and the
	 * verify string sits exactly at that 1-based position; verifyposition 1 with "ST" matches "ST
	 * 012,345".
	 */
	protected boolean isStableWeight(String stringReceived) {
		int terminatorLength = terminatorLength();

		if (readBuffer.getSize() - terminatorLength < serialDevice.getVerifyposition()) {
			logger.debug("		 reason: readBuffer.getSize() = {}, terminatorLength = {}, verifyPos = {}", readBuffer.getSize(), terminatorLength, serialDevice.getVerifyposition());
			return false;
		}

		int beginIndex = serialDevice.getVerifyposition() - 1;
		int endIndex = serialDevice.getVerifyposition() - 1 + serialDevice.getVerifystring().length();
		if ((stringReceived.length() - 1 < beginIndex) || (stringReceived.length() < endIndex)) {
			logger
					.debug(
							"		 reason: stringReceived.length() = {}, beginIndex = {}, endIndex = {}",
							stringReceived.length(), beginIndex, endIndex);
			return false;
		}

		String control = stringReceived.substring(beginIndex, endIndex);

		if (!serialDevice.getVerifystring().equals(control)) {
			logger.debug("		 reason: control = {}, verify = {}", control, serialDevice.getVerifystring());
			return false;
		}
		return true;
	}

	/**
	 * Besides re-enabling parsing, it writes the init string at once, if one is configured.
	 */
	public void startSendingEvents() {
		sendEventsAllowed = true;
		logger.debug("START SendingEvents");
		triggerWeightSendingForInitStringConfiguration();
	}

	public void stopSendingEvents() {
		sendEventsAllowed = false;
		logger.debug("STOP SendingEvents");
	}

	public void sendInitStringToWeighingScale(String initString) {
		// getBytes uses the platform default charset.
		byte[] initStringBytes = initString.getBytes();
		logger.debug("Sending init string to the weighing scale {}", initString);

		// The written byte count is only logged; a short write is not retried.
		int bytesWritten = serialPort.writeBytes(initStringBytes, initStringBytes.length);
		logger.debug("Bytes written on the serial port {}", bytesWritten);
	}
}
