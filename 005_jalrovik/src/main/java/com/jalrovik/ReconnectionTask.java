/*
 * Retries opening a disconnected serial port on an executor thread until it is open or told to
 * stop, then returns whether the last attempt succeeded.
 */
package com.jalrovik;

import com.fazecast.jSerialComm.SerialPort;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReconnectionTask implements Callable<Boolean> {

  private static final int WAIT_PERIOD_BEFORE_RECONNECT_ATTEMPTS = 1000;

  private SerialPort serialPort;
  private int comPort;
  /**
   * Volatile because close() sets it from another thread while call() loops.
   */
  private volatile boolean shouldDisconnect;

  private Logger logger = LogManager.getLogger();

  public ReconnectionTask(SerialPort serialPort, int comPort) {
    this.serialPort = serialPort;
    this.comPort = comPort;
  }

  @Override
  public Boolean call() {
    boolean connectSucceeded = false;
    // Perform the reconnection attempt
    while (!serialPort.isOpen() && !shouldDisconnect) {
      logger.debug("Retrying to connect on COM port {}", comPort);
      connectSucceeded = serialPort.openPort(WAIT_PERIOD_BEFORE_RECONNECT_ATTEMPTS);
      logger.debug("Result of reconnection on COM port {} is {}", comPort, connectSucceeded);
    }
    return connectSucceeded;
  }

  public void setShouldDisconnect(boolean shouldDisconnect) {
    this.shouldDisconnect = shouldDisconnect;
  }

  public boolean shouldDisconnect() {
    return shouldDisconnect;
  }

}
