/*
 * Opens one peripheral device's connection as a Supplier and reports the outcome keyed by device
 * id. Any exception from openConnection is caught and logged, so the caller always gets an entry:
 * CONNECTED on success, FAILED_CONNECTION otherwise, e.g. a failing device with id 4 yields 4 →
 * FAILED_CONNECTION.
 */
package com.jalrovik.peripheralagent.device;

import com.jalrovik.peripheralagent.constants.DeviceConnectionStatus;

import java.util.AbstractMap;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeripheralDeviceConnectionTask
		implements Supplier<Map.Entry<Integer, DeviceConnectionStatus>> {

	private static final Logger logger = LoggerFactory.getLogger(PeripheralDeviceConnectionTask.class);

	private PeripheralDevice peripheralDevice;

	public PeripheralDeviceConnectionTask(PeripheralDevice peripheralDevice) {
		this.peripheralDevice = peripheralDevice;
	}

	@Override
	public Map.Entry<Integer, DeviceConnectionStatus> get() {
		try {
			logger.debug("Establish connection to device {}", peripheralDevice);
			peripheralDevice.openConnection();
			return new AbstractMap.SimpleEntry<>(peripheralDevice.getId(), DeviceConnectionStatus.CONNECTED);
		} catch (Exception e) {
			logger.debug("Connection to device {} failed, exception ocurred: {}", peripheralDevice, e);
			return new AbstractMap.SimpleEntry<>(peripheralDevice.getId(), DeviceConnectionStatus.FAILED_CONNECTION);
		}
	}
}
