/*
 * Turns framed weighing-scale output into WeighingScaleEvents. Each data callback appends the
 * available bytes to the read buffer. Once a terminator has arrived, it builds an event from the
 * buffered message with its sequence number, stability flag, weight and decimal count, all cut out
 * of fixed 1-based positions in the SerialDevice settings. Connection changes produce events with
 * only the disconnected flag. Events go to at most one WeighingScaleListener, and
 * startSendingEvents and stopSendingEvents decide whether incoming data is processed or drained.
 */
package com.jalrovik.device;

import com.jalrovik.event.WeighingScaleEvent;
import com.jalrovik.exceptions.WeightFormatException;
import com.jalrovik.listener.WeighingScaleListener;
import com.fazecast.jSerialComm.SerialPortEvent;

public class WeighingScale extends ABSDeviceInterface {

  private WeighingScaleListener weighingScaleListener;
  /**
   * Starts true, so a new scale processes data without a startSendingEvents call.
   */
  private boolean sendEventsAllowed = true;

  public WeighingScale(int comPort, SerialDevice serialDevice) {
    super(comPort, serialDevice);
  }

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
   * Builds the init text from initstring followed by each nonzero initchar in order; initstring
   * "S" with initchar1 13 gives "S\r". Here the result is only logged, while init sends whatever
   * string its caller passes.
   */
  private String determineInitString() {
    StringBuilder initString = new StringBuilder();
    if (serialDevice.getInitstring() != null) {
      initString.append(serialDevice.getInitstring());
    }
    // A zero initchar means unset and is skipped.
    if (0 != serialDevice.getInitchar1()) {
      initString.append((char) serialDevice.getInitchar1());
    }

    if (0 != serialDevice.getInitchar2()) {
      initString.append((char) serialDevice.getInitchar2());
    }

    if (0 != serialDevice.getInitchar3()) {
      initString.append((char) serialDevice.getInitchar3());
    }

    logger.debug("Init String: {} Port Settings Init String: {}", initString, serialDevice.getInitstring());
    return initString.toString();
  }

  @Override
  public synchronized void serialEventDataAvailable(SerialPortEvent event) {   
      if (!sendEventsAllowed) {
        // While sending is off, incoming bytes are drained rather than buffered, so nothing stale
        // is parsed after startSendingEvents.
        flushSerialPortInternalBuffer();
        return;
      }
      readAvailableDataIntoBuffer();
      if (isTerminatorReceived()) {
        // Marking the buffer filled makes the next readAvailableDataIntoBuffer reset it before
        // appending, so each message starts clean while this one stays readable for
        // processMessage.
        readBuffer.setBufferFilled(true);
        processMessage();
      }
    }

  @Override
  protected void notifyConnectionStatusChangedEvent(boolean connected) {
    WeighingScaleEvent weighingScaleEvent = new WeighingScaleEvent(this);
    weighingScaleEvent.setDisconnected(!connected);
    logger.debug("Connection status changed event: disconnected = {}", weighingScaleEvent.isDisconnected());
    fireReceiveWeight(weighingScaleEvent);
  }

  private void readAvailableDataIntoBuffer() {
    byte newBytesRead[] = new byte[serialPort.bytesAvailable()];
    serialPort.readBytes(newBytesRead, newBytesRead.length);
    if (readBuffer.isBufferFilled()) {
      readBuffer.reset();
    }
    readBuffer.add(newBytesRead, newBytesRead.length);
  }

  private void processMessage() {
    String message = readBuffer.getStringForWeighingScale();
    logger.debug("terminator received: message={}", message);
    WeighingScaleEvent weighingScaleEvent = fillWeighingScaleEvent(message);
    fireReceiveWeight(weighingScaleEvent);
  }

  private WeighingScaleEvent fillWeighingScaleEvent(String message) {
    WeighingScaleEvent weighingScaleEvent = new WeighingScaleEvent(this);
    weighingScaleEvent.setMessage(message);
    weighingScaleEvent.setFormattedMessage(readBuffer.formatBuffer());
    weighingScaleEvent.setSequenceNumber(getSequenceNumber(message));
    // Stability and weight are filled independently, so a weight parse failure still leaves the
    // stability result and the sequence number on the event.
    fillStableWeight(message, weighingScaleEvent);
    fillWeight(message, weighingScaleEvent);
    return weighingScaleEvent;
  }

  private double fillWeight(String message, WeighingScaleEvent weighingScaleEvent) {
    double weight = 0;
    int numberOfDecimals = 0;
    try {
      weight = getWeight(message);
      numberOfDecimals = getNumberOfDecimals(message);
    } catch (WeightFormatException wfe) {
      logger.debug("exception wfe: {}, message={}", wfe, wfe.getMessage());
      weighingScaleEvent.setWeightFormatException(wfe);
    }
    weighingScaleEvent.setWeight(weight);
    weighingScaleEvent.setNumberOfDecimals(numberOfDecimals);
    logger.debug("received weight {} from scale", weight);
    return weight;
  }

  private void fillStableWeight(String message, WeighingScaleEvent weighingScaleEvent) {
    if (isStableWeight(message)) {
      return;
    }
    logger.debug("Weight {} is NOT stable!", message);
    weighingScaleEvent.setStable(false);
  }

  private double getWeight(String stringReceived) throws WeightFormatException {

    try
    {

      // Positions are 1-based: with weightposition 3 and weightstringsize 7, "WT001,250kg" gives
      // "001,250", which the next step turns into "001.250".
      String valueGros = stringReceived.substring(serialDevice.getWeightposition() - 1,
          serialDevice.getWeightposition() - 1 + serialDevice.getWeightstringsize());
      valueGros = valueGros.replace(',', '.');

      int delimiterStarts = valueGros.indexOf('.');

      String value = valueGros;
      if (delimiterStarts != -1) {
        // The fraction is cut to weightdecimals digits: with 2, "001.250" becomes "001.25", parsed
        // as 1.25. Asking for more digits than exist makes substring throw.
        value = value.substring(0, delimiterStarts + 1 + serialDevice.getWeightdecimals());
      }
      return Double.parseDouble(value);

    } catch (Exception e) {
      // Any failure, such as a message shorter than the weight field or non-numeric text, is
      // rethrown as WeightFormatException.
      throw new WeightFormatException(e.getMessage(), e);
    }
  }

  /**
   * when weight string is 'ddddd,ddd' then number of decimals is 3
   */
  private int getNumberOfDecimals(String stringReceived) throws WeightFormatException {

    try {

      String valueGros = stringReceived.substring(serialDevice.getWeightposition() - 1,
          serialDevice.getWeightposition() - 1 + serialDevice.getWeightstringsize());
      valueGros = valueGros.replace(',', '.');

      int delimiterStarts = valueGros.indexOf('.');

      // No separator, or one at the first position, counts as 0 decimals.
      if (delimiterStarts <= 0) {
        return 0;
      }

      // Counts the digits actually present, not weightdecimals: "001.250" gives 7 - 3 - 1 = 3 even
      // when getWeight keeps only 2.
      return valueGros.length() - delimiterStarts - 1;
    }

    catch (Exception e) {
      throw new WeightFormatException(e.getMessage(), e);
    }
  }

  public String getSequenceNumber(String stringReceived) {

    // A position or length of 0 or less means no sequence field is configured, so null is
    // returned.
    if (0 >= serialDevice.getWeightSequencePosition() || 0 >= serialDevice.getWeightSequenceLength()) {
      return null;
    }
    // A field that runs past the message also yields null instead of throwing; position 1 and
    // length 2 on "WT001,250kg" give "WT".
    if (serialDevice.getWeightSequencePosition() - 1 >= stringReceived.length()
        || serialDevice.getWeightSequencePosition() - 1 + serialDevice.getWeightSequenceLength() > stringReceived
            .length()) {
      return null;
    }
    return stringReceived.substring(serialDevice.getWeightSequencePosition() - 1,
        serialDevice.getWeightSequencePosition() - 1 + serialDevice.getWeightSequenceLength());
  }

  /**
   * Remove the WeighingScaleListener
   */
  public synchronized void removeWeighingScaleListener() {
    this.weighingScaleListener = null;
  }

  /**
   * Set the WeighingScaleListener for a given WeighingScaleEvent
   */
  public synchronized void setWeighingScaleListener(WeighingScaleListener listener) {
    this.weighingScaleListener = listener;
  }

  /**
   * Notify the listener, if any, of a WeighingScaleEvent
   */
  private void fireReceiveWeight(WeighingScaleEvent event) {
    if (weighingScaleListener == null) {
      return;
    }
    weighingScaleListener.receiveWeight(event);
  }

  // Get if the weight value is a stable value returned by the scale
  protected boolean isStableWeight(String stringReceived) {
    int terminatorLength = terminatorLength();
    // The buffer, minus its terminator bytes, must reach the verify position. For example, 5
    // buffered bytes with a 2-byte terminator and verifyposition 4 give 3 < 4, so the weight
    // counts as unstable.
    if (readBuffer.getSize() - terminatorLength < serialDevice.getVerifyposition()) {
      logger.debug("\t\t reason: readBuffer.getSize() = {}, terminatorLength = {}, verifyPos = {}",
          readBuffer.getSize(), terminatorLength, serialDevice.getVerifyposition());
      return false;
    }

    // Message valid?
    int beginIndex = serialDevice.getVerifyposition() - 1;
    int endIndex = serialDevice.getVerifyposition() - 1 + serialDevice.getVerifystring().length();
    // The verify field must lie fully inside the message: with verifyposition 1 and verifystring
    // "ST", "ST,GS..." yields control "ST" and a stable weight.
    if (stringReceived.length() - 1 >= beginIndex && stringReceived.length() >= endIndex) {
      String control = stringReceived.substring(beginIndex, endIndex);

      if (!serialDevice.getVerifystring().equals(control)) {
        logger.debug("\t\t reason: control = {}, verify = {}", control, serialDevice.getVerifystring());
        return false;
      }

      return true;

    }
    logger.debug("\t\t reason: stringReceived.length() = {}, beginIndex = {}, endIndex = {}",
        stringReceived.length(), beginIndex, endIndex);
    return false;
  }

  /**
   * Enable sending events.
   */
  public void startSendingEvents() {
    this.sendEventsAllowed = true;
    logger.debug("START SendingEvents");
  }

  /**
   * Disable sending events.
   */
  public void stopSendingEvents() {
    this.sendEventsAllowed = false;
    logger.debug("STOP SendingEvents");
  }

  /**
   * Sends the given param init string to the device to initialize it
   * 
   * @param initString
   */
  public synchronized void init(String initString) {
    // The string is encoded with the platform default charset and written as is, with no
    // terminator added.
    byte[] initStringBytes = initString.getBytes();
    this.serialPort.writeBytes(initStringBytes, initStringBytes.length);
  }
}
