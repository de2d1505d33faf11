/*
 * Base for code readers. startReading and stopReading flip a volatile flag that subclasses check
 * before accepting data. Completed buffers become DeviceEvents carrying the plain and formatted
 * text, and connection changes become DeviceEvents with only the disconnected flag set. Both kinds
 * go to at most one SerialDeviceListener.
 */
package com.jalrovik.device;

import com.jalrovik.event.DeviceEvent;
import com.jalrovik.listener.SerialDeviceListener;
import com.jalrovik.util.InputBuffer;

public abstract class AbstractCodeReader extends ABSDeviceInterface {
  protected volatile boolean shouldRead;
  private volatile SerialDeviceListener deviceListener;

  protected AbstractCodeReader(int comPort, SerialDevice serialDevice) {
    super(comPort, serialDevice);
  }

  @Override
  protected void logSerialDeviceConfiguration(int parity) {
    logger.debug("OPEN PORT FOR CODE READER");
    logger.debug("=============================================");
    logger.debug("port.getComport()={}", comPort);
    logger.debug("port.getBaudrate()={}", serialDevice.getBaudrate());
    logger.debug("port.getDatabits()={}", serialDevice.getDatabits());
    logger.debug("parity={}", parity);
    logger.debug("serialDevice.getStopbits()={}", serialDevice.getStopbits());
    logger.debug("serialDevice.getEndchar1()={}", serialDevice.getEndchar1());
    logger.debug("serialDevice.getEndchar2()={}", serialDevice.getEndchar2());
    logger.debug("=============================================");
  }

  @Override
  public synchronized void close() {
    super.close();
    // Reading is turned off on close, so after a reopen no codes are delivered until startReading
    // is called again.
    stopReading();
  }

  /**
   * Start to read code
   */
  public void startReading() {
    logger.debug("startReading()");
    shouldRead = true;
  }

  /**
   * Stop to read code
   */
  public void stopReading() {
    logger.debug("stopReading()");
    shouldRead = false;
  }

  /**
   * Fire the barecode event and sends the received barecode.
   */
  protected void sendMessageFromBuffer(InputBuffer newBuffer) {
    DeviceEvent ev = new DeviceEvent(this);
    ev.setMessage(newBuffer.getString());
    ev.setFormattedMessage(newBuffer.formatBuffer());
    fireReceiveMessage(ev);
  }

  /**
   * Remove the SerialDeviceListener
   */
  public void removeDeviceListener() {
    this.deviceListener = null;
  }

  /**
   * Set the SerialDeviceListener for a given SerialDeviceEvent
   */
  public synchronized void setDeviceListener(SerialDeviceListener listener) {
    this.deviceListener = listener;
  }

  @Override
  protected void notifyConnectionStatusChangedEvent(boolean connected) {
    DeviceEvent codeReaderEvent = new DeviceEvent(this);
    // connected=false from a disconnection yields disconnected=true; this event carries no
    // message.
    codeReaderEvent.setDisconnected(!connected);
    fireReceiveMessage(codeReaderEvent);
  }

  private void fireReceiveMessage(DeviceEvent event) {
    // Reading the volatile field once into a local keeps a concurrent removeDeviceListener from
    // nulling it between the check and the call.
    SerialDeviceListener listener = deviceListener;
    if (listener == null) {
      return;
    }
    listener.receiveMessageSerial(event);
  }
}
