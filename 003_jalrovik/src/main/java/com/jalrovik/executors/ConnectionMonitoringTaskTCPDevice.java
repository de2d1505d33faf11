/*
 * Runs every 5 seconds on the device's monitoring scheduler and checks whether the connection
 * still works. It does nothing while a reconnection is pending. Otherwise it logs the socket and
 * reader status with the current ProcessingState, then writes one byte to the device. If that
 * write fails, it notifies the listener, stops reading, closes the connection and sets
 * shouldReconnect, so that ReconnectionTask takes over on its next run.
 */
package com.jalrovik.executors;

import com.jalrovik.TCPDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Executes periodically and performs the monitoring of the connection to the TCP device.
 */
public class ConnectionMonitoringTaskTCPDevice implements Runnable {

	protected Logger logger = LogManager.getLogger(ConnectionMonitoringTaskTCPDevice.class);
	
	private TCPDevice tcpDevice;

	public ConnectionMonitoringTaskTCPDevice(TCPDevice tcpDevice) {
		
		this.tcpDevice = tcpDevice;
		
	}
	
	@Override
	public void run() {

		// Skipping here keeps the teardown from running again while the streams are already closed
		// and the reconnection task owns the device.
		if (tcpDevice.shouldReconnect()) {
			
			return;
			
		}

		try {

			logger.debug("connection: {}", getConnectionDescription());

		} catch (IOException e) {

			logger.error("An exception has occurred during monitoring", e);

		}
		
		OutputStream outputStream = tcpDevice.getOutputStream();
		try {
			
			// a single byte write fails once the peer has dropped the connection
			if (outputStream != null && tcpDevice.isActiveCommunication()) {
				// A new byte array holds zero, so the probe sends a single 0 byte to the device.
				outputStream.write(new byte[1], 0, 1);
			}
		
		} catch (IOException e) {

			logger.error("Connection to the TCP device was lost", e);

			// Throwable is caught because an exception escaping a scheduleWithFixedDelay task
			// cancels all of its later runs.
			try {

				tcpDevice.notifyConnectionStatusListener(false);
				
				tcpDevice.terminateReadingTask();

				tcpDevice.terminateConnection();
				
				// The flag is set last, so ReconnectionTask cannot reopen the socket until reading
				// has stopped and the old connection is closed.
				tcpDevice.setShouldReconnect(true);
				
			} catch (Throwable t) {
				logger.error("A fatal error occurred", t);
			}
		
		}
	
	}

	/**
	 * ready() can throw IOException on a closed reader; run catches that and logs it, and the
	 * write probe still runs afterwards.
	 */
	private String getConnectionDescription() throws IOException {
		
		Socket connection = tcpDevice.getSocket();
		BufferedReader bufferedReader = tcpDevice.getBufferedReader();
		
		return (connection != null ? "isConnected: " + connection.isConnected() + "/ isClosed: " + connection.isClosed() + "/ isBound: " + connection.isBound() +
				"/ isInputShutdown: " + connection.isInputShutdown() + "/ isOutputShutdown: " + connection.isOutputShutdown() : "null") +
				" inputStream: " + (bufferedReader != null ? "isReady: " + bufferedReader.ready() : "null") + " currentState: " + tcpDevice.getCurrentStateDescription();
		
	}
	
}
