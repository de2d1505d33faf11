/*
 * Opens a serial port by name through jSerialComm, configures it from a SerialDevice, and passes
 * port events on to subclasses. Data-available events go to the subclass's
 * serialEventDataAvailable. A disconnect event closes the port, tells the connection listener
 * false, and runs a ReconnectionTask on its own single-thread executor; a true result from that
 * task tells the listener true, and the executor is then shut down. close() and the disconnect
 * handler share the closingPortStarted flag. open() must succeed before any read or flush, because
 * those calls need a non-null serialPort.
 */
package com.jalrovik;

import com.jalrovik.device.SerialDevice;
import com.jalrovik.exceptions.ComPortNotAvailableException;
import com.jalrovik.exceptions.ComPortNotFoundException;
import com.jalrovik.listener.ABSSerialDeviceConnectionStatusListener;
import com.jalrovik.util.InputBuffer;
import com.jalrovik.util.NamedThreadFactory;
import com.jalrovik.util.ThreadUtils;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class controls the connection with a com port. This class is there to hide the details of the com port from the
 * application.
 */
public abstract class HardwarePort implements SerialPortDataListener {
    /**
     * Fixed from comPort in the constructor; open() always uses this name, so a later setComPort
     * does not change which device is opened.
     */
    private String portName = "";
    protected int comPort;
    protected SerialDevice serialDevice;
    protected SerialPort serialPort;
    /**
     * Buffer that subclasses fill from data events; clearBuffer empties it whenever the port is
     * closed.
     */
    protected InputBuffer readBuffer = new InputBuffer(4096);
    protected ABSSerialDeviceConnectionStatusListener connectionStatusListener;
    /**
     * Volatile because the disconnect path on the event thread creates it, while close() or the
     * reconnection callback, possibly on another thread, clears it.
     */
    private volatile ExecutorService reconnectionExecutorService;
    private ReconnectionTask reconnectionTask;
    /**
     * Set while close() or the disconnect handler runs, so a disconnect event raised during a
     * close does not trigger a second close and a reconnection.
     */
    private volatile boolean closingPortStarted;

    protected Logger logger = LogManager.getLogger(HardwarePort.class);


    protected HardwarePort(int comPort, SerialDevice serialDevice) {
        this.comPort = comPort;
        this.serialDevice = serialDevice;
        this.portName = determinePortName(comPort);
    }

    abstract protected void logSerialDeviceConfiguration(int parity);

    abstract protected void serialEventDataAvailable(SerialPortEvent event);

    /**
     * Matches os.name ignoring case against "linux" and shifts the number to zero-based: com port
     * 1 gives /dev/ttyS0 on Linux and COM1 anywhere else.
     */
    private static String determinePortName(int comPort) {
        String osName = System.getProperty("os.name");
        boolean isLinux = "linux".equalsIgnoreCase(osName);
        if (isLinux) {
            return "/dev/ttyS" + (comPort - 1);
        }
        return "COM" + comPort;
    }

    /**
     * Method to open the com port for reading and writing and configure it with the settings of the serial device.
     * Nothing is opened when the parity of the serial device is unknown.
     *
     * @throws ComPortNotFoundException    when the com port cannot be found
     * @throws ComPortNotAvailableException when the com port cannot be opened
     */
    public void open() throws ComPortNotFoundException, ComPortNotAvailableException {
        // An unknown parity (-1) makes open return quietly, with serialPort unchanged and no
        // exception thrown.
        int parity = computeParity();
        if (parity < 0) {
            return;
        }

        logSerialDeviceConfiguration(parity);

        try {
            // An invalid name raises SerialPortInvalidPortException, which is treated like a null
            // result, so both cases report ComPortNotFoundException.
            serialPort = SerialPort.getCommPort(portName);
        } catch (SerialPortInvalidPortException ex) {
            serialPort = null;
        }
        if (serialPort == null) {
            throw new ComPortNotFoundException("Port " + comPort + " not found on this workstation.\n" + "Assign a differrent port to this workstation");
        }
        boolean portOpened = serialPort.openPort();
        if (!portOpened) {
            throw new ComPortNotAvailableException("Port " + comPort
                    + " is not available at this moment.\nThe port might be in use by another application");
        }
        // Configuration happens only after openPort succeeded.
        configureOpenSerialPort();
    }

    /**
     * Parity is computed again here; open() has already checked that it is valid. The listener is
     * registered for the events that getListeningEvents selects.
     */
    private void configureOpenSerialPort() {
        // enable DTR line
        serialPort.setDTR();
        // register for events to know when data is available
        serialPort.addDataListener(this);
        // set port parameters
        serialPort.setComPortParameters(serialDevice.getBaudrate(), serialDevice.getDatabits(), serialDevice.getStopbits(),
                computeParity());

    }

    /**
     * Close a connection with the com port.
     */
    public void close() {
        closingPortStarted = true;
        try {
            // The reconnection task is told to stop before the port closes and its executor shuts
            // down. Any exception is logged by message only, and the flag is still reset
            // afterwards.
            notifyReconnectionTaskToComplete();
            closeSerialPort();
            shutdownReconnectionExecutorService();

        } catch (Exception ex) {
            logger.error("An exception has occurred: {}", ex.getMessage());
        }
        closingPortStarted = false;
    }

    private void notifyReconnectionTaskToComplete() {
        if (reconnectionTask != null) {
            reconnectionTask.setShouldDisconnect(true);
        }
    }

    private void closeSerialPort() {
        logger.debug("Closing serial port");
        if (serialPort != null) {
            serialPort.removeDataListener();
            boolean result = serialPort.closePort();
            logger.debug("Result of closing serial port {}", result);
            // Nulling the field means a second close only clears the buffer.
            serialPort = null;
        }
        clearBuffer();
    }


    @Override
    public void serialEvent(SerialPortEvent event) {
        logger.debug("SERIAL EVENT");
        logger.debug("====================================");
        logger.debug("event.getEventType()={}", event.getEventType());
        switch (event.getEventType()) {
            case SerialPort.LISTENING_EVENT_DATA_AVAILABLE:
                serialEventDataAvailable(event);
                break;

            case SerialPort.LISTENING_EVENT_PORT_DISCONNECTED:
                serialEventPortDisconnected();
                break;

            default:
                break;
        }
        logger.debug("====================================");
    }

    /**
     * The port is closed but the field is not nulled, because the same SerialPort instance is
     * handed to the new ReconnectionTask.
     */
    private void serialEventPortDisconnected() {
        logger.debug("Device on com port {} disconnected", comPort);
        if (!closingPortStarted) {
            closingPortStarted = true;
            serialPort.closePort();
            notifyConnectionStatusListener(false);
            // Order: close the port, report false, then start reconnection; the flag stays set
            // until all three are done.
            startReconnectionTaskAsync();
            closingPortStarted = false;
        }
    }

    private void startReconnectionTaskAsync() {
        ThreadFactory reconnectionFactory = new NamedThreadFactory("ReconnectionService-");
        reconnectionExecutorService = Executors.newSingleThreadExecutor(reconnectionFactory);
        reconnectionTask = new ReconnectionTask(serialPort, comPort);
        // afterReconnectionTaskCompletedNormally runs only if the future completes normally with a
        // boolean. An exceptional completion skips it, so the executor then stays until close()
        // shuts it down.
        ThreadUtils.executeAsync(reconnectionTask, reconnectionExecutorService)
                .thenAcceptAsync(this::afterReconnectionTaskCompletedNormally);
    }

    /**
     * The listener hears true only on success; the executor is shut down either way.
     */
    private void afterReconnectionTaskCompletedNormally(boolean connected) {
        if (connected) {
            notifyConnectionStatusListener(true);
        }
        shutdownReconnectionExecutorService();
    }

    /**
     * Bitmask telling jSerialComm which events reach serialEvent; any other type is ignored by its
     * default case.
     */
    public int getListeningEvents() {
        return SerialPort.LISTENING_EVENT_DATA_AVAILABLE | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
    }

    protected void clearBuffer() {
        if (readBuffer != null) {
            readBuffer.reset();
        }
    }

    /**
     * Needs an open port; the bytes waiting in the driver are read into a throwaway array and
     * discarded.
     */
    protected void flushSerialPortInternalBuffer() {
        int numberOfBytesAvailable = serialPort.bytesAvailable();
        if (numberOfBytesAvailable > 0) {
            byte[] newBytesRead = new byte[numberOfBytesAvailable];
            serialPort.readBytes(newBytesRead, newBytesRead.length);
        }
    }

    public int getComPort() {
        return comPort;
    }

    /**
     * portName is not recomputed, so this changes only the number used in messages and given to a
     * new ReconnectionTask.
     */
    public void setComPort(int comPort) {
        this.comPort = comPort;
    }

    private void shutdownReconnectionExecutorService() {
        // The volatile field is read once, so the null check and the shutdown act on the same
        // instance even if another thread clears the field.
        ExecutorService executorService = reconnectionExecutorService;
        if (executorService == null) {
            return;
        }
        logger.debug("Shutting down reconnection executor service");
        // Waits with a timeout argument of 5000 before the field is cleared.
        ThreadUtils.shutdownAndAwaitTerminationExecutorService(executorService, 5000L);
        reconnectionExecutorService = null;
        logger.debug("Reconnection executor service shutdown completed");
    }

    /**
     * Only 'N', 'O' and 'E' are recognised; any other character, including the blank used for an
     * empty string, logs an error and gives -1.
     */
    private int determineParity(char parityChar) {
        int parity;
        switch (parityChar) {
            case 'N':
                parity = SerialPort.NO_PARITY;
                break;
            case 'O':
                parity = SerialPort.ODD_PARITY;
                break;
            case 'E':
                parity = SerialPort.EVEN_PARITY;
                break;
            default:
                logger.error("Unknown parity found: {}", parityChar);
                parity = -1;
        }
        return parity;
    }


    private int computeParity() {
        // Only the first character counts, upper-cased: "even" gives 'E', "none" gives 'N'. An
        // empty parity string, the SerialDevice default, is an unknown parity.
        String parity = serialDevice.getParity().toUpperCase();
        // A blank is used for an empty string so charAt(0) cannot throw; determineParity then
        // rejects it.
        char parityChar = parity.isEmpty() ? ' ' : parity.charAt(0);
        return determineParity(parityChar);
    }

    public SerialPort getSerialPort() {
        return serialPort;
    }

    public ReconnectionTask getReconnectionTask() {
        return reconnectionTask;
    }

    /**
     * set the serial port connection listener
     *
     * @param connectionStatusListener the listener object to use
     */
    public void setConnectionStatusListener(ABSSerialDeviceConnectionStatusListener connectionStatusListener) {
        this.connectionStatusListener = connectionStatusListener;
    }

    /**
     * remove serial port connection listener
     */
    public void removeConnectionStatusListener() {
        this.connectionStatusListener = null;
    }

    /**
     * notify a connection status change of the serial port to the listener
     *
     * @param connected whether the serial port is connected
     */
    public void notifyConnectionStatusListener(boolean connected) {
        // With no listener set, the change is dropped. The true notification comes from the
        // reconnection callback thread, not from the serial event thread.
        if (connectionStatusListener == null) {
            return;
        }
        connectionStatusListener.connectionStatusChanged(connected);
    }

}
