/*
 * Wraps one jSerialComm port for a device described by a SerialDevice. open() derives the OS port
 * name, frees it through ABSPortMonitor, opens and configures the port, registers this object as
 * its data listener and records it in the monitor. jSerialComm then calls serialEvent, which hands
 * incoming data to the subclass. On a disconnection it closes the port and starts a
 * ReconnectionTask on a single-thread executor, whose result is reported through
 * notifyConnectionStatusChangedEvent. close() stops that task and executor before closing the
 * port; open, close and serialEvent all synchronize on this object.
 */
package com.jalrovik;

import com.jalrovik.device.SerialDevice;
import com.jalrovik.exceptions.ComPortNotAvailableException;
import com.jalrovik.exceptions.ComPortNotFoundException;
import com.jalrovik.util.InputBuffer;
import com.jalrovik.util.NamedThreadFactory;
import com.jalrovik.util.ThreadUtils;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class HardwarePort implements SerialPortDataListener {
  /**
   * Set once from the os.name property; only a case-insensitive match of exactly "linux" selects
   * /dev/ttyS names.
   */
  private boolean isLinux;
  private String portName = "";
  protected int comPort;
  protected SerialDevice serialDevice;
  protected boolean portOpened;
  protected SerialPort serialPort;
  /**
   * Accumulates bytes across data callbacks; subclasses append to it, and closing the port resets
   * it.
   */
  protected InputBuffer readBuffer = new InputBuffer(4096);
  private ExecutorService reconnectionExecutorService;
  /**
   * Kept so close() can tell a running reconnection loop to stop.
   */
  private ReconnectionTask reconnectionTask;
  protected Logger logger = LogManager.getLogger();

  protected HardwarePort(int comPort, SerialDevice serialDevice) {
    this.comPort = comPort;
    this.serialDevice = serialDevice;
    String osName = System.getProperty("os.name");
    this.isLinux = "linux".equalsIgnoreCase(osName);
  }

  /**
   * Subclasses must provide implementation to log details on the serial device
   * configuration
   */
  protected abstract void logSerialDeviceConfiguration(int parity);

  /**
   * Provide implementation for what the ABSDeviceInterface should do when data
   * is available to read
   */
  protected abstract void serialEventDataAvailable(SerialPortEvent event);

  /**
   * Provide implementation for notifications
   * 
   * @param connected
   */
  protected abstract void notifyConnectionStatusChangedEvent(boolean connected);

  /**
   * Open the port given port name and device parameters. Only open it if it
   * isn't opened already
   * 
   * @throws ComPortNotAvailableException
   */
  public synchronized void open() throws ComPortNotFoundException, ComPortNotAvailableException {

    // A second call on an opened port returns without reconfiguring it.
    if (portOpened) {
      return;
    }

    // Make sure that the parity char is supported
    int parity = computeParity();
    // An unsupported parity letter leaves the port closed and throws nothing; determineParity has
    // already logged it.
    if (parity < 0) {
      return;
    }
    logSerialDeviceConfiguration(parity);

    // Ports are numbered from 1: comPort 3 becomes /dev/ttyS2 on Linux and COM3 elsewhere.
    if (isLinux) {
      portName = "/dev/ttyS" + (comPort - 1);
    } else {
      portName = "COM" + comPort;
    }

    // Any HardwarePort already registered under this name is closed and unregistered before this
    // one opens the port.
    ABSPortMonitor.getInstance().checkIfOpenAndClose(portName);

    // Open port
    serialPort = SerialPort.getCommPort(portName);
    if (serialPort == null) {
      throw new ComPortNotFoundException(
          "Port " + comPort + " not found on this workstation.\nAssign a differrent port to this workstation");
    } else {
      // portOpened takes the open result, so a failed open leaves it false before the exception is
      // thrown.
      portOpened = serialPort.openPort();
      if (!portOpened) {
        throw new ComPortNotAvailableException("Port " + comPort
            + " is not available at this moment.\nThe port might be in use by another application");
      }

      serialPort.setDTR();
      // From here jSerialComm may call serialEvent for the event types returned by
      // getListeningEvents.
      serialPort.addDataListener(this);

      // Set the connection settings and handshake
      serialPort.setComPortParameters(serialDevice.getBaudrate(), serialDevice.getDatabits(), serialDevice.getStopbits(),
          computeParity());
      serialPort.setFlowControl(SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED);

      // Registered only after a successful open, so a later checkIfOpenAndClose for this name can
      // find and close it.
      ABSPortMonitor.getInstance().addPortInUse(portName, this);
    }
  }

  public synchronized void close() {
    try {
      // Telling the task to stop first lets its retry loop end, so the executor shutdown below can
      // finish within its 5000 ms wait.
      if (reconnectionTask != null) {
        reconnectionTask.setShouldDisconnect(true);
      }
      logger.debug("Shutting down reconnection executor service");
      shutdownReconnectionExecutorService();
      logger.debug("Closing serial port");
      closeSerialPort();
    } catch (Exception ex) {
      logger.error("An exception has occurred: {}", ex.getMessage());
    }
    // Set even when a step above threw; the exception is only logged.
    portOpened = false;
  }

  private void closeSerialPort() {
    if (serialPort != null) {
      // Unregistering before closing means a later open() of the same name finds no stale entry.
      ABSPortMonitor.getInstance().checkForPortClose(portName);
      serialPort.removeDataListener();
      boolean result = serialPort.closePort();
      logger.debug("Result of closing serial port {}", result);
      // Nulling the reference makes repeated close() calls skip this block, while the read buffer
      // is still cleared every time.
      serialPort = null;
    }
    clearBuffer();
  }

  @Override
  public synchronized void serialEvent(SerialPortEvent event) {
    logger.debug("SERIAL EVENT");
    logger.debug("====================================");
    logger.debug("event.getEventType()={}", event.getEventType());
    // Only the two event types requested in getListeningEvents are handled; any other type falls
    // through and is ignored.
    switch (event.getEventType()) {
    case SerialPort.LISTENING_EVENT_DATA_AVAILABLE:
      serialEventDataAvailable(event);
      break;
    case SerialPort.LISTENING_EVENT_PORT_DISCONNECTED:
      serialEventPortDisconnected();
    }
    logger.debug("====================================");
  }

  private void serialEventPortDisconnected() {
    logger.debug("Device on com port {} disconnected", comPort);
    // Try to reconnect
    serialPort.closePort();
    notifyConnectionStatusChangedEvent(false);
    ThreadFactory reconnectionFactory = new NamedThreadFactory("ReconnectionService-");
    // The executor of an earlier disconnection is ended before it is replaced.
    if (reconnectionExecutorService != null) {
      reconnectionExecutorService.shutdown();
    }
    reconnectionExecutorService = Executors.newSingleThreadExecutor(reconnectionFactory);
    reconnectionTask = new ReconnectionTask(serialPort, comPort);
    // When the task returns, its Boolean result is passed on as the new connection status.
    ThreadUtils.executeAsync(reconnectionTask, reconnectionExecutorService)
        .thenAcceptAsync(this::notifyConnectionStatusChangedEvent);
  }

  @Override
  public int getListeningEvents() {
    return (SerialPort.LISTENING_EVENT_DATA_AVAILABLE | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED);
  }

  protected void clearBuffer() {
    if (readBuffer != null) {
      readBuffer.reset();
    }
  }

  /**
   * Internally, jSerialComm has its own buffer. If there are remaining data in
   * the buffer and they will not be read, serialEvent callback will be fired
   * infinitely.
   */
  protected void flushSerialPortInternalBuffer() {
    // flush the data
    int numberOfBytesAvailable = serialPort.bytesAvailable();
    // The bytes are read only to drain the driver buffer and are then discarded.
    if (numberOfBytesAvailable > 0) {
      byte newBytesRead[] = new byte[numberOfBytesAvailable];
      serialPort.readBytes(newBytesRead, newBytesRead.length);
    }
  }

  public int getComPort() {
    return comPort;
  }

  public void setComPort(int comPort) {
    this.comPort = comPort;
  }

  private void shutdownReconnectionExecutorService() {
    if (reconnectionExecutorService == null) {
      return;
    }
    logger.debug("reconnectionExecutorService shutdown initiated");
    // Waits up to 5000 ms for the executor to end before dropping the reference.
    ThreadUtils.shutdownAndAwaitTerminationExecutorService(reconnectionExecutorService, 5000L);
    reconnectionExecutorService = null;
    logger.debug("reconnectionExecutorService shutdown completed");
  }

  private int determineParity(final char parityChar) {
    switch (parityChar) {
    case 'E':
      return SerialPort.EVEN_PARITY;
    case 'N':
      return SerialPort.NO_PARITY;
    case 'O':
      return SerialPort.ODD_PARITY;
    // Any letter other than E, N or O yields -1, which open() treats as unsupported.
    default:
      logger.error("Unknown parity found: {}", parityChar);
      break;
    }
    return -1;
  }

  private int computeParity() {
    // Only the first character counts, upper-cased, so "even" and "E" both give EVEN_PARITY; an
    // empty parity string makes charAt throw.
    char parityChar = serialDevice.getParity().toUpperCase().charAt(0);
    return determineParity(parityChar);
  }

}
