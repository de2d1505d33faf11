package com.jalrovik.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrovik.event.WeighingScaleEvent;
import com.jalrovik.exceptions.ComPortNotFoundException;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the serial devices on a socat pty pair linked at /dev/ttyS9 (COM10); needs socat and root.
 */
class SerialDevicesTest {
	private static final int COM = 10;
	private static final Path DEVICE_SIDE = Path.of("target", "com10-device");

	private Process socat;
	private OutputStream device;
	private HardwarePortUnderTest port;

	private interface HardwarePortUnderTest {
		void close();
	}

	@BeforeEach
	void plugDeviceIn() throws Exception {
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyS" + (COM - 1),
				"pty,raw,echo=0,link=" + DEVICE_SIDE).inheritIO().start();
		long deadline = System.currentTimeMillis() + 5000;
		while (!(Files.exists(DEVICE_SIDE) && Files.exists(Path.of("/dev/ttyS" + (COM - 1))))) {
			assertTrue(System.currentTimeMillis() < deadline, "socat did not start");
			Thread.sleep(50);
		}
		device = new FileOutputStream(DEVICE_SIDE.toFile());
	}

	@AfterEach
	void unplugDevice() throws Exception {
		if (port != null) {
			port.close();
		}
		device.close();
		socat.destroy();
		socat.waitFor();
	}

	private static SerialDevice codeReaderSettings() {
		SerialDevice settings = new SerialDevice();
		settings.setBaudrate(9600);
		settings.setParity("N");
		settings.setDatabits(8);
		settings.setStopbits(1);
		settings.setEndchar1('\r');
		settings.setEndchar2('\n');
		return settings;
	}

	private void send(String text) throws Exception {
		device.write(text.getBytes(StandardCharsets.ISO_8859_1));
		device.flush();
	}

	private BlockingQueue<String> openCodeReader(AbstractCodeReader reader) throws Exception {
		BlockingQueue<String> codes = new LinkedBlockingQueue<>();
		reader.setBarcodeListener(event -> codes.add(event.getMessage()));
		reader.open();
		port = reader::close;
		reader.startReading();
		return codes;
	}

	@Test
	void barcodeReaderDeliversCodeWithoutEndCharacters() throws Exception {
		BlockingQueue<String> codes = openCodeReader(new BarcodeReader(COM, codeReaderSettings(), OperatingMode.MULTI));
		send("\r\n");
		Thread.sleep(200);
		send("ABC123\r\n");
		assertEquals("ABC123", codes.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void chipcodeReaderDeliversEveryCodeOfOneWrite() throws Exception {
		BlockingQueue<String> codes = openCodeReader(ChipcodeReaderFactory.create(COM, codeReaderSettings(), OperatingMode.MULTI));
		send("CHIP1\r\nCHIP2\r\n");
		assertEquals("CHIP1", codes.poll(5, TimeUnit.SECONDS));
		assertEquals("CHIP2", codes.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void stxEtxChipcodeReaderDeliversCodeBetweenHeaderAndEtx() throws Exception {
		SerialDevice settings = codeReaderSettings();
		settings.setBrandtype("scemtec");
		BlockingQueue<String> codes = openCodeReader(ChipcodeReaderFactory.create(COM, settings, OperatingMode.MULTI));
		send("\u0002HDR1CODE42\u0003X");
		assertEquals("CODE42", codes.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void weighingScaleParsesStableWeight() throws Exception {
		SerialDevice settings = codeReaderSettings();
		settings.setVerifystring("ST");
		settings.setVerifyposition(1);
		settings.setWeightposition(7);
		settings.setWeightstringsize(9);
		settings.setWeightdecimals(2);
		WeighingScale scale = new WeighingScale(COM, settings);
		BlockingQueue<WeighingScaleEvent> weights = new LinkedBlockingQueue<>();
		scale.setWeighingScaleListener(weights::add);
		scale.open();
		port = scale::close;
		send("ST,GS,+0012.345kg\r\n");
		WeighingScaleEvent weight = weights.poll(5, TimeUnit.SECONDS);
		assertEquals(12.34, weight.getWeight());
		assertTrue(weight.isStable());
		send("US,GS,+0000.500kg\r\n");
		assertFalse(weights.poll(5, TimeUnit.SECONDS).isStable());
	}

	@Test
	void deviceGoingAwayAndComingBackIsReported() throws Exception {
		BarcodeReader reader = new BarcodeReader(COM, codeReaderSettings(), OperatingMode.MULTI);
		BlockingQueue<Boolean> status = new LinkedBlockingQueue<>();
		reader.setConnectionStatusListener(status::add);
		openCodeReader(reader);
		device.close();
		socat.destroy();
		socat.waitFor();
		assertEquals(false, status.poll(10, TimeUnit.SECONDS));
		plugDeviceIn();
		assertEquals(true, status.poll(10, TimeUnit.SECONDS));
	}

	@Test
	void missingComPortIsNotFound() {
		BarcodeReader reader = new BarcodeReader(30, codeReaderSettings(), OperatingMode.MULTI);
		assertThrows(ComPortNotFoundException.class, reader::open);
	}
}
