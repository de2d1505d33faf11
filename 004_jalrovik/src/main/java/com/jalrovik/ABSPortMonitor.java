package com.jalrovik;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry of open ports, keyed by device name. An open() can use it to close another
 * HardwarePort that still holds the same name.
 */
public class ABSPortMonitor {
  private static ABSPortMonitor instance;
  private Map<String, HardwarePort> openedHardwarePorts = new HashMap<>();

  private ABSPortMonitor() {
  }

  public static synchronized ABSPortMonitor getInstance() {
    if (instance == null) {
      instance = new ABSPortMonitor();
    }

    return instance;
  }

  /**
   * This does nothing when no port is registered under portName. The entry is removed after
   * close(), which already removes it through checkForPortClose. The port is closed outside this
   * monitor's lock, because close() takes the port's lock and then this one.
   */
  public void checkIfOpenAndClose(String portName) {
    HardwarePort hp;
    synchronized (this) {
      hp = openedHardwarePorts.get(portName);
    }
    if (hp != null) {
      hp.close();
      checkForPortClose(portName);
    }
  }

  public synchronized void checkForPortClose(String portName) {
    openedHardwarePorts.remove(portName);
  }

  public synchronized void addPortInUse(String portName, HardwarePort hp) {
    openedHardwarePorts.put(portName, hp);
  }

}
