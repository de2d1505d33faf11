/*
 * Manages one TCP connection to a device: it opens the socket and its streams, then schedules a
 * monitoring task and a reconnection task on two separate single-thread schedulers. A reading task
 * is submitted to its own executor by startReading, and it receives this device as its argument.
 * The worker tasks reach the socket, reader and output stream through the getters, and report back
 * through the notify methods and the shouldRead and shouldReconnect flags. connectTCPDevice must
 * run before disconnectTCPDevice, because clearScheduledTasks dereferences both scheduler fields
 * without a null check.
 */
package com.jalrovik;

import com.jalrovik.connection.ReadingThread;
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

public class TCPDevice {

    /**
     * This is the wait in milliseconds passed to ThreadUtils, and it applies both to the reading
     * executor and to each scheduler.
     */
    private static final long TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN = 5000L; // 5 seconds to wait for the termination of the scheduled tasks
    /**
     * This value is both the initial delay and the gap between runs. With scheduleWithFixedDelay,
     * each run starts 5 s after the previous one finishes, so a slow run pushes the next one back.
     */
    private static final long CONNECTION_MONITORING_INTERVAL = 5L; // in seconds

    // Device connection parameters
    private String hostname;
    private int portNumber;
    private SocketProtocol socketProtocol;
    private OperatingMode operatingMode;

    // Device streams
    private Socket socket;
    private InputStream inputStream;
    private BufferedReader bufferedReader;
    private OutputStream outputStream;

    // Listeners
    private ABSTCPDeviceBarcodeListener barcodeListener;
    private ABSTCPDeviceConnectionStatusListener connectionStatusListener;

    // Executor Services
    private ExecutorService readingExecutorService;
    private ScheduledExecutorService monitoringExecutorService;
    private ScheduledExecutorService reconnectionExecutorService;

    // Monitoring variables
    private ProcessingState currentProcessingState = ProcessingState.NO_STATUS;

    /**
     * startReading sets this flag and terminateReadingTask clears it. It is an AtomicBoolean so
     * that a change made on one thread is visible to the executor threads that read it through
     * shouldRead().
     */
    private AtomicBoolean shouldRead = new AtomicBoolean(false);
    /**
     * The monitoring task sets this to true after a failed ping, and it skips every later run
     * while the flag stays true.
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

    /**
     * The Socket constructor connects before it returns. The reader decodes with the platform
     * default charset. Any failure, such as an unknown host or a refused connection, is logged and
     * rethrown as TCPDeviceNotAvailableException carrying only the original message.
     */
    public void initializeConnection() throws TCPDeviceNotAvailableException {
        try {
            socket = new Socket(hostname, portNumber);
            inputStream = socket.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            outputStream = socket.getOutputStream();
        } catch (Exception e) {
            logger.error("Error when connecting to TCP Device", e);
            throw new TCPDeviceNotAvailableException(e.getMessage());
        }
    }

    /**
     * The connection is opened first, so if it throws, neither scheduler is created. The first
     * monitoring run and the first reconnection run both happen 5 s after a successful connect.
     */
    public void connectTCPDevice() throws TCPDeviceNotAvailableException {
        initializeConnection();

        // Thread names carry host:port so that the threads of several devices can be told apart in
        // logs and dumps.
        ThreadFactory connectionMonitoringThreadFactory = new NamedThreadFactory("ConnectionMonitoringService-" + hostname + ":" + portNumber + "-");
        monitoringExecutorService = Executors.newSingleThreadScheduledExecutor(connectionMonitoringThreadFactory);
        ConnectionMonitoringTaskTCPDevice connectionMonitoringTask = new ConnectionMonitoringTaskTCPDevice(this);
        monitoringExecutorService.scheduleWithFixedDelay(connectionMonitoringTask, CONNECTION_MONITORING_INTERVAL, CONNECTION_MONITORING_INTERVAL, TimeUnit.SECONDS);

        ThreadFactory reconnectionThreadFactory = new NamedThreadFactory("ReconnectionService-" + hostname + ":" + portNumber + "-");
        reconnectionExecutorService = Executors.newSingleThreadScheduledExecutor(reconnectionThreadFactory);
        ReconnectionTask reconnectionTask = new ReconnectionTask(this);
        reconnectionExecutorService.scheduleWithFixedDelay(reconnectionTask, CONNECTION_MONITORING_INTERVAL, CONNECTION_MONITORING_INTERVAL, TimeUnit.SECONDS);
    }

    /**
     * The resources are closed from the reader down to the socket, and each field is nulled, so
     * isActiveCommunication turns false and a repeat call skips what is already gone. An exception
     * skips the closes after it and is only logged.
     */
    public void terminateConnection() {
        try {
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

            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
            logger.error("Error when disconnecting from TCP Device", e);
        }
    }

    /**
     * Reading is stopped before the streams it uses are closed, and the schedulers are stopped so
     * that no monitoring run pings a socket that is being closed.
     */
    public void disconnectTCPDevice() {
        terminateReadingTask();
        clearScheduledTasks();
        terminateConnection();
    }

    /**
     * The shutdowns run on a common-pool thread through runAsync, so disconnect returns without
     * waiting up to 5 s for each scheduler. The isShutdown checks skip a scheduler that has
     * already been shut down.
     */
    private void clearScheduledTasks() {
        if (!monitoringExecutorService.isShutdown()) {
            CompletableFuture.runAsync(() -> ThreadUtils.shutdownAndAwaitTerminationExecutorService(monitoringExecutorService, TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN));
        }
        if (!reconnectionExecutorService.isShutdown()) {
            CompletableFuture.runAsync(() -> ThreadUtils.shutdownAndAwaitTerminationExecutorService(reconnectionExecutorService, TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN));
        }
    }

    /**
     * The flag is set to true before the task is submitted. Each call creates a new executor and
     * overwrites the field, and terminateReadingTask only shuts down the executor the field
     * currently holds.
     */
    public void startReading() {
        logger.debug("Start reading");
        shouldRead.set(true);

        ThreadFactory readingThreadFactory = new NamedThreadFactory("ReadingService-" + hostname + ":" + portNumber + "-");
        readingExecutorService = Executors.newSingleThreadExecutor(readingThreadFactory);
        ReadingThread readingThread = new ReadingThread(this);
        readingExecutorService.submit(readingThread);
    }

    public void stopReading() {
        logger.debug("Stop reading");
        terminateReadingTask();
    }

    /**
     * The flag is cleared before the shutdown. The null check covers a device on which
     * startReading never ran. The field is kept, so a later call shuts down the same executor
     * again.
     */
    public void terminateReadingTask() {
        shouldRead.set(false);
        if (readingExecutorService != null) {
            ThreadUtils.shutdownAndAwaitTerminationExecutorService(readingExecutorService, TIMEOUT_TO_WAIT_FOR_EXECUTOR_SERVICE_TO_SHUTDOWN);
        }
    }

    public String getHostname() {
        return hostname;
    }

    public int getPortNumber() { return portNumber; }

    public Socket getSocket() {
        return socket;
    }

    public BufferedReader getBufferedReader() {
        return bufferedReader;
    }

    public OutputStream getOutputStream() { return outputStream; }

    public SocketProtocol getSocketProtocol() { return socketProtocol; }

    public OperatingMode getOperatingMode() {
        return operatingMode;
    }

    public String getCurrentStateDescription() {
        return this.currentProcessingState.getDescription();
    }

    public void setCurrentProcessingState(ProcessingState processingState) {
        this.currentProcessingState = processingState;
    }

    public void setShouldReconnect(boolean reconnectRequired) {
        this.shouldReconnect.set(reconnectRequired);
    }

    /**
     * Socket.isClosed reports only a close made on this side. A peer that has gone away still
     * looks active here until the monitoring ping fails and terminateConnection nulls the fields.
     */
    public boolean isActiveCommunication() {
        return socket != null && inputStream != null && !socket.isClosed();
    }

    public boolean shouldRead() {
        return shouldRead.get();
    }

    public boolean shouldReconnect() {
        return shouldReconnect.get();
    }

    /**
     * With no listener set, the barcode is dropped. The listener runs on the caller's thread.
     */
    public void notifyBarcodeListener(String barcode) {
        if (barcodeListener == null) {
            return;
        }
        barcodeListener.barcodeReceived(barcode);
    }

    /**
     * With no listener set, the change is dropped. The listener runs on the calling thread, which
     * is the monitoring thread when a ping fails.
     */
    public void notifyConnectionStatusListener(boolean connected) {
        if (connectionStatusListener == null) {
            return;
        }
        this.connectionStatusListener.connectionStatusChanged(connected);
    }
}
