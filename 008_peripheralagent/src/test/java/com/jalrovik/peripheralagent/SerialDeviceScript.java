/*
 * Starts the script stubs/serial-device.sh for one COM port number and fails the test unless its
 * first output line begins with "COM<port> ready" (for port 3, "COM3 ready"). After that, a daemon
 * thread copies every later character the script prints into a shared buffer, which written()
 * returns. send() writes one ASCII line to the script's input and then waits 300 ms so the reply
 * can reach the buffer.
 */
package com.jalrovik.peripheralagent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * A serial device on a COM port, through the stand-in script stubs/serial-device.sh.
 */
class SerialDeviceScript implements AutoCloseable {
	private final Process process;
	/**
	 * A StringBuffer, because the reader thread appends to it while the test thread calls
	 * written().
	 */
	private final StringBuffer written = new StringBuffer();

	SerialDeviceScript(int comPort) throws Exception {
		// Standard error is merged into standard output, so the script's error messages also end
		// up in written().
		process = new ProcessBuilder("stubs/serial-device.sh", String.valueOf(comPort)).redirectErrorStream(true).start();
		BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String ready = output.readLine();
		assertTrue(ready != null && ready.startsWith("COM" + comPort + " ready"), "serial device stand-in: " + ready);
		Thread reader = new Thread(() -> {
			int character;
			try {
				while ((character = output.read()) >= 0) {
					written.append((char) character);
				}
			} catch (Exception ended) {
				// the stand-in ended
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	void send(String line) throws Exception {
		OutputStream input = process.getOutputStream();
		input.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
		input.flush();
		Thread.sleep(300);
	}

	/**
	 * What the program wrote to the device, as the stand-in shows it.
	 */
	String written() {
		return written.toString();
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor(10, TimeUnit.SECONDS);
	}
}
