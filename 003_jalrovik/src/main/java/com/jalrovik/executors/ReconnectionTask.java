package com.jalrovik.executors;

import com.jalrovik.TCPDevice;
import com.jalrovik.exception.TCPDeviceNotAvailableException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Periodically tries to reconnect to the TCP device if the TCPDevice flag shouldReconnect is true. If the connection to the TCP device
 * is made successfully the flag shouldReconnect is set to false.
 *
 */
public class ReconnectionTask implements Runnable {

	protected Logger logger = LogManager.getLogger(ReconnectionTask.class);
	
	private TCPDevice tcpDevice;
	
	public ReconnectionTask(TCPDevice tcpDevice) {
	
		this.tcpDevice = tcpDevice;
		
	}
	
	@Override
	public void run() {

		// Does nothing until the monitoring task sets the flag.
		if (!tcpDevice.shouldReconnect()) {
			
			return;
			
		}

		logger.info("Attempting to reconnect to {}:{}", tcpDevice.getHostname(), tcpDevice.getPortNumber());
		
		try {
		
			tcpDevice.initializeConnection();

			// The flag is cleared only after both steps succeed. A failed connect is therefore
			// retried on the next run, one interval later.
			tcpDevice.startReading();

			logger.info("Reconnection to the TCP device was successfully performed!");
			
			tcpDevice.setShouldReconnect(false);

			tcpDevice.notifyConnectionStatusListener(true);
				
		} catch (TCPDeviceNotAvailableException e) {
			
			logger.error("Reconnection to the TCP device was not possible", e);
			
		}

	}


}
