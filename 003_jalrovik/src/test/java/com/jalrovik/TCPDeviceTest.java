/*
 * Runs TCPDevice against a local ServerSocket on an ephemeral port, which plays the device side.
 * The tests check three things. A CRLF-terminated line written after startReading must reach the
 * barcode listener without its line end. Disconnecting while reading must end the reading thread.
 * A port with nothing listening must raise TCPDeviceNotAvailableException.
 */
package com.jalrovik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrovik.device.OperatingMode;
import com.jalrovik.exception.TCPDeviceNotAvailableException;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TCPDeviceTest {

	@Test
	void deliversLineSentAfterStartReading() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			TCPDevice device = new TCPDevice("127.0.0.1", server.getLocalPort(), SocketProtocol.STANDARD_EPC_CRLF, OperatingMode.MULTI);
			BlockingQueue<String> barcodes = new LinkedBlockingQueue<>();
			device.setBarcodeListener(barcodes::add);
			device.connectTCPDevice();
			// connectTCPDevice has already opened the connection, so accept returns the device's
			// socket; reading starts only after that.
			try (Socket client = server.accept()) {
				device.startReading();
				OutputStream out = client.getOutputStream();
				out.write("ABC123\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				assertEquals("ABC123", barcodes.poll(5, TimeUnit.SECONDS));
			} finally {
				// Runs in finally, stopping and then disconnecting, so the device is shut down
				// even when the assertion fails.
				device.stopReading();
				device.disconnectTCPDevice();
			}
		}
	}

	@Test
	void disconnectWhileReadingEndsTheReadingThread() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			TCPDevice device = new TCPDevice("127.0.0.1", server.getLocalPort(), SocketProtocol.STANDARD_EPC_CRLF, OperatingMode.MULTI);
			device.connectTCPDevice();
			try (Socket client = server.accept()) {
				device.startReading();
				// The reading thread is found by its name, which starts with "ReadingService-",
				// then host:port and a hyphen.
				String readingThreadName = "ReadingService-127.0.0.1:" + server.getLocalPort() + "-";
				Thread readingThread = Thread.getAllStackTraces().keySet().stream()
						.filter(thread -> thread.getName().startsWith(readingThreadName)).findFirst().orElseThrow();
				device.disconnectTCPDevice();
				// After disconnect, shouldRead must be false and the reading thread must end
				// within 5 seconds.
				assertFalse(device.shouldRead());
				readingThread.join(5000);
				assertFalse(readingThread.isAlive());
			}
		}
	}

	@Test
	void closedPortIsNotAvailable() throws Exception {
		int port;
		try (ServerSocket server = new ServerSocket(0)) {
			// The server socket closes on leaving the block, so nothing listens on this port
			// afterwards.
			port = server.getLocalPort();
		}
		TCPDevice device = new TCPDevice("127.0.0.1", port, SocketProtocol.STANDARD_EPC_CRLF, OperatingMode.SINGLE);
		assertThrows(TCPDeviceNotAvailableException.class, device::connectTCPDevice);
	}
}
