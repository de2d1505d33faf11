/*
 * The two states a peripheral device can be in: started or stopped.
 */
package com.jalrovik.peripheralagent.device;

public enum PeripheralDeviceState {
  STARTED, STOPPED
}
