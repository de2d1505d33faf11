/*
 * Runs on the device's reading executor and loops while the socket is open and reading is enabled,
 * reading one line per pass when data is waiting and handing it to the device's barcode listener.
 * Before and after each step it records a ProcessingState on the device, so the monitoring log
 * shows where the loop stands. An I/O failure ends the loop for good; reading resumes only when
 * startReading is called again, for example by the reconnection task.
 */
package com.jalrovik.connection;

import com.jalrovik.ProcessingState;
import com.jalrovik.TCPDevice;
import com.jalrovik.exception.ABSSocketException;

import java.io.BufferedReader;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads lines from the TCP device through the BufferedReader and forwards them to the barcode listener.
 */
public class ReadingThread implements Runnable {
	
	private TCPDevice tcpDevice;

	protected Logger logger = LogManager.getLogger(ReadingThread.class);
	
	public ReadingThread(TCPDevice tcpDevice) {

		this.tcpDevice = tcpDevice;
		
	}
	
	@Override
	public void run() {
		try {
			
			logger.debug("Reading thread main loop started");
			
			// Both conditions are read again on every pass, so terminateReadingTask or
			// terminateConnection ends the loop at its next check.
			while (tcpDevice.isActiveCommunication() && tcpDevice.shouldRead()) {
				
				tcpDevice.setCurrentProcessingState(ProcessingState.BEFORE_GET_ANSWER_FROM_READER);
	
				retrieveAnswerFromReader();
	
				tcpDevice.setCurrentProcessingState(ProcessingState.AFTER_GET_ANSWER_FROM_READER);
				
			}
			
			logger.debug("Reading thread main loop ended - activeCommunication: {}, shouldRead: {}", tcpDevice.isActiveCommunication(), tcpDevice.shouldRead());
				
		} catch (Exception e) {
			
			logger.error("An exception has occurred during communication with the TCP device", e);	
			
		}

	}


	public void retrieveAnswerFromReader() throws ABSSocketException {

		try {
			
			BufferedReader bufferedReader = tcpDevice.getBufferedReader();
			
			// ready() means the next character can be read without blocking, so when nothing has
			// arrived the method returns and the loop re-checks its exit conditions instead of
			// waiting inside readLine.
			if (bufferedReader != null && bufferedReader.ready()) {

				tcpDevice.setCurrentProcessingState(ProcessingState.BEFORE_READLINE);

				String barcode = bufferedReader.readLine();

				tcpDevice.setCurrentProcessingState(ProcessingState.AFTER_READLINE);

				tcpDevice.notifyBarcodeListener(barcode);
				
			}

		} catch (IOException e) {

			logger.error("An exception has occurred while communicating with the reader ", e);

			throw new ABSSocketException("Error while communicating with the reader: "	+ e.getMessage(), e);
			
		}
		
	}

	
	
}
