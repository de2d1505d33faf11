/*
 * Holds one socket connection to a host and port, its reader and streams, and the optional barcode
 * and connection-status listeners. connectTCPDevice opens the socket and then starts two
 * single-thread schedulers: a monitoring task that probes the link and a reconnection task that
 * reopens it. Reading is a separate step: startReading runs a ReadingThread on its own executor,
 * and that thread passes each received line to the barcode listener. The shouldRead and
 * shouldReconnect flags are shared by the reading, monitoring and reconnection threads and decide
 * which of them acts. disconnectTCPDevice stops reading, shuts the schedulers down in the
 * background and then closes the socket resources.
 */
package com.jalrovik;

import com.jalrovik.connection.ReadingThread;
import com.jalrovik.device.OperatingMode;
import com.jalrovik.exception.TCPDeviceNotAvailableException;
import com.jalrovik.executors.ConnectionMonitoringTaskTCPDevice;
import com.jalrovik.executors.ReconnectionTask;
import com.jalrovik.listener.ABSTCPDeviceBarcodeListener;
import com.jalrovik.listener.ABSTCPDeviceConnectionStatusListener;
import com.jalrovik.util.NamedThreadFactory;
import com.jalrovik.util.ThreadUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A device reachable over a TCP socket.
 */
public class TCPDevice {
	
	/**
	 * Passed as the wait limit to ThreadUtils.shutdownAndAwaitTerminationExecutorService for every
	 * executor this class shuts down.
	 */
	private static final long TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN = 5000;

	/**
	 * Used with TimeUnit.SECONDS as both the first delay and the fixed delay for the monitoring
	 * and reconnection tasks, so each first runs 5 s after connecting.
	 */
	private static final long CONNECTION_MONITORING_INTERVAL = 5;

	private String hostname;

	private int portNumber;

	private SocketProtocol socketProtocol;

	private OperatingMode operatingMode;
	
	private Socket socket;

	private InputStream inputStream;

	private BufferedReader bufferedReader;

	private OutputStream outputStream;
	
	private ABSTCPDeviceBarcodeListener barcodeListener;
	
	private ABSTCPDeviceConnectionStatusListener connectionStatusListener;
	
	private ExecutorService readingExecutorService;

	private ScheduledExecutorService monitoringExecutorService;
	
	private ScheduledExecutorService reconnectionExecutorService;
	
	/**
	 * ReadingThread writes this at each step of its loop, and the monitoring task reads it into
	 * its status log line.
	 */
	private ProcessingState currentProcessingState = ProcessingState.NO_STATUS;
	
	/**
	 * Set true by startReading and false by terminateReadingTask; ReadingThread checks it before
	 * every pass of its loop.
	 */
	private AtomicBoolean shouldRead = new AtomicBoolean(false);
	
	/**
	 * Set true by the monitoring task after a failed probe and false by ReconnectionTask after a
	 * successful reconnect; while it is true the monitoring task skips its probe.
	 */
	private AtomicBoolean shouldReconnect = new AtomicBoolean(false);
	
	protected Logger logger = LogManager.getLogger(TCPDevice.class);

	public TCPDevice(String hostname, int portNumber, SocketProtocol socketProtocol, OperatingMode operatingMode) {

		this.hostname = hostname;
		this.portNumber = portNumber;
		this.socketProtocol = socketProtocol;
		this.operatingMode = operatingMode;
		
	}

	public void setBarcodeListener(ABSTCPDeviceBarcodeListener barcodeListener) {

		this.barcodeListener = barcodeListener;
		
	}

	public void removeBarcodeListener() {

		this.barcodeListener = null;
		
	}
	
	public void setConnectionStatusListener(ABSTCPDeviceConnectionStatusListener connectionStatusListener) {

		this.connectionStatusListener = connectionStatusListener;
		
	}

	public void removeConnectionStatusListener() {

		this.connectionStatusListener = null;

	}
	
	public void initializeConnection() throws TCPDeviceNotAvailableException {
		
		try {
		
			// The constructor connects before it returns, so the call blocks until the host
			// accepts or refuses the connection.
			socket = new Socket(hostname, portNumber);
			inputStream = socket.getInputStream();
			// InputStreamReader is built without a charset, so the platform default charset
			// decodes the device's bytes.
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			outputStream = socket.getOutputStream();
			
		} catch (Exception e) {
			
			logger.error("Error when connecting to TCP Device", e);
			
			// Any failure, such as an unknown host or a refused connection, reaches callers as
			// this checked exception, which keeps only the message and not the cause.
			throw new TCPDeviceNotAvailableException(e.getMessage());
			
		}
		
	}

	public void connectTCPDevice() throws TCPDeviceNotAvailableException {
		
		// Runs first, so a failed connect throws before either scheduler exists and neither task
		// is ever scheduled.
		initializeConnection();
		
		ThreadFactory connectionMonitoringThreadFactory = new NamedThreadFactory("ConnectionMonitoringService-" + hostname + ":" + portNumber + "-");
		monitoringExecutorService = Executors.newSingleThreadScheduledExecutor(connectionMonitoringThreadFactory);
		
		ConnectionMonitoringTaskTCPDevice connectionMonitoringTask = new ConnectionMonitoringTaskTCPDevice(this);
		// With a fixed delay, the next run starts 5 s after the previous one finishes, so a slow
		// reconnect attempt pushes the next check back.
		monitoringExecutorService.scheduleWithFixedDelay(connectionMonitoringTask, CONNECTION_MONITORING_INTERVAL, CONNECTION_MONITORING_INTERVAL, TimeUnit.SECONDS); 
		
		ThreadFactory reconnectionThreadFactory = new NamedThreadFactory("ReconnectionService-" + hostname + ":" + portNumber + "-");
		reconnectionExecutorService = Executors.newSingleThreadScheduledExecutor(reconnectionThreadFactory);
		ReconnectionTask reconnectionTask = new ReconnectionTask(this);
		reconnectionExecutorService.scheduleWithFixedDelay(reconnectionTask, CONNECTION_MONITORING_INTERVAL, CONNECTION_MONITORING_INTERVAL, TimeUnit.SECONDS); 
		
	}
	
	public void terminateConnection() {
		
		try {
		
			// Closes from reader down to socket and nulls each field; if one close throws, the
			// catch logs it and the resources after it stay open and set.
			if (bufferedReader != null) {

				bufferedReader.close();
				bufferedReader = null;

			}
			
			if (inputStream != null) {
				
				inputStream.close();
				inputStream = null;
				
			}
			
			if (outputStream != null) {
				
				outputStream.close();
				outputStream = null;
				
			}
			
			if  (socket != null) {
				
				socket.close();
				socket = null;
			
			}
	
		} catch (Exception e) {
			
			logger.error("Error when disconnecting from TCP Device", e);
			
		}
		
	}
	
	/**
	 * Requires an earlier successful connectTCPDevice, because the executors are dereferenced
	 * unchecked. The reading task is stopped first.
	 */
	public void disconnectTCPDevice() {

		// Stopping the reader first lets ReadingThread leave its loop before the reader it polls
		// is closed and set to null by terminateConnection.
		terminateReadingTask();
		clearScheduledTasks();
		terminateConnection();
		
	}
	
	private void clearScheduledTasks() {
		
		if (!monitoringExecutorService.isShutdown()) { 
			
			// runAsync does the shutdown on the common pool, so the caller does not wait up to the
			// timeout for each scheduler.
			CompletableFuture.runAsync(() -> ThreadUtils.shutdownAndAwaitTerminationExecutorService(monitoringExecutorService, TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN));

		}

		if (!reconnectionExecutorService.isShutdown()) {
			
			CompletableFuture.runAsync(() -> ThreadUtils.shutdownAndAwaitTerminationExecutorService(reconnectionExecutorService, TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN));

		}
		
	}
	
	/**
	 * Start the reading of the TCP device.
	 */
	public void startReading() {
		
		logger.debug("Start reading");
		
		// The flag is set before the task is submitted, so the loop's first shouldRead check
		// passes.
		shouldRead.set(true);
		
		ThreadFactory readingThreadFactory = new NamedThreadFactory("ReadingService-" + hostname + ":" + portNumber + "-");
		// Each call builds a fresh executor and stores it in this field; terminateReadingTask
		// shuts down whichever executor the field holds at that moment.
		readingExecutorService = Executors.newSingleThreadExecutor(readingThreadFactory);

		ReadingThread readingThread = new ReadingThread(this);
		
		readingExecutorService.submit(readingThread);
		
	}

	/** 
	 * Stop the reading of the TCP device.
	 */
	public void stopReading() {

		logger.debug("Stop reading");
		
		terminateReadingTask();
	
	}

	/**
	 * Terminates the reading task that reads the data from the BufferedReader.
	 */
	public void terminateReadingTask() {
		
		// Clearing the flag first makes ReadingThread end at its next loop check, so the await
		// below can finish within the timeout.
		shouldRead.set(false);
		
		if (readingExecutorService != null) {
			
			ThreadUtils.shutdownAndAwaitTerminationExecutorService(readingExecutorService, TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN);
			
		}
		
		
	}

	
	/**
	 * @return The hostname (or IP Address) to connect to
	 */
	public String getHostname() {
		
		return hostname;
		
	}
	
	/**
	 * @return The port where the service/application is listening on the specified host
	 */
	public int getPortNumber() {
		
		return portNumber;
		
	}
	
	public Socket getSocket() {

		return socket;

	}
	
	public BufferedReader getBufferedReader() {

		return bufferedReader;
		
	}

	public OutputStream getOutputStream() {
		
		return outputStream;
		
	}
	
	/**
	 * @return The socket protocol of the TCP device
	 */
	public SocketProtocol getSocketProtocol() {
		
		return socketProtocol;
		
	}
	
	public OperatingMode getOperatingMode() {
		
		return operatingMode;
		
	}

	public String getCurrentStateDescription() {
		
		return currentProcessingState.getDescription();
		
	}

	public void setCurrentProcessingState(ProcessingState processingState) {
		
		currentProcessingState = processingState;
		
	}

	/**
	 * Marks whether the connection to the TCP Device has to be made again.
	 * @param reconnectRequired
	 */
	public void setShouldReconnect(boolean reconnectRequired) {
		
		shouldReconnect.set(reconnectRequired);
		
	}

	/**
	 * @return Returns true if there is an active communication with the TCP Device.
	 */
	public boolean isActiveCommunication() {
		
		// isClosed only reflects a local close, so a peer that has dropped the link still counts
		// as active here; the monitoring task's write probe is what detects that.
		return socket != null && inputStream != null
				&& !socket.isClosed();

	}
	
	/**
	 * @return Returns true if the reading from the TCP Device should continue.
	 */
	public boolean shouldRead() {
		
		return shouldRead.get();
		
	}

	/**
	 * @return Returns true if the reconnection to the TCP Device should be made.
	 */
	public boolean shouldReconnect() {

		return shouldReconnect.get();
		
	}

	/**
	 * Notify the set barcode listener.
	 */
	public void notifyBarcodeListener(String barcode) {
		
		// Reading the field once into a local means a removeBarcodeListener call from another
		// thread between the null check and the call cannot cause a NullPointerException.
		ABSTCPDeviceBarcodeListener listener = barcodeListener;

		if (listener == null) {
			
			return;
			
		}
		
		listener.barcodeReceived(barcode);
		
	}

	/**
	 * Notify the set connection status listener.
	 * @param connected
	 */
	public void notifyConnectionStatusListener(boolean connected) {
		
		// Called with false by the monitoring task when the probe fails and with true by
		// ReconnectionTask after a reconnect, on those tasks' scheduler threads.
		if (connectionStatusListener == null) {
			
			return;
			
		}
	
		connectionStatusListener.connectionStatusChanged(connected);
		
	}
	
}
