/*
 * Builds a BarcodeReaderAdapter over a BarcodeReader whose SerialDevice never opened a port, and
 * checks that the console status is NOT_CONNECTED.
 */
package com.jalrovik.peripheralagent.device.serialdevice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrovik.device.BarcodeReader;
import com.jalrovik.device.OperatingMode;
import com.jalrovik.device.SerialDevice;
import com.jalrovik.peripheralagent.device.PeripheralDevice;

import org.junit.jupiter.api.Test;

class AbstractCodeReaderAdapterTest {

	@Test
	void readerWithoutAnOpenPortIsNotConnected() {
		BarcodeReaderAdapter adapter = new BarcodeReaderAdapter(new BarcodeReader(10, new SerialDevice(), OperatingMode.MULTI), 1000, 50);
		assertEquals(PeripheralDevice.Status.NOT_CONNECTED, adapter.getStatusForConsole());
	}
}
