/*
 * Runs a periodic health check for one TCPDevice on that device's monitoring scheduler. Each run
 * logs the socket and reader state, then writes one zero byte to the device as a ping. A failed
 * write counts as a lost connection: the listener is told, reading and the connection are torn
 * down, and shouldReconnect is set, which makes later runs return at once.
 */
package com.jalrovik.executors;

import com.jalrovik.TCPDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectionMonitoringTaskTCPDevice implements Runnable {

    protected Logger logger = LogManager.getLogger(ConnectionMonitoringTaskTCPDevice.class);

    private TCPDevice tcpDevice;

    public ConnectionMonitoringTaskTCPDevice(TCPDevice tcpDevice) {
        this.tcpDevice = tcpDevice;
    }

    @Override
    public void run() {
        // Runs keep returning here until some caller sets the flag back to false.
        if (tcpDevice.shouldReconnect()) {
            // Not worth monitoring - we have been disconnected
            return;
        }
        try {
            // The description is built even when debug logging is off, because arguments are
            // evaluated before the call. An IOException from ready() is only logged, and the ping
            // still runs.
            logger.debug("connection: {}", getConnectionDescription());
        } catch (IOException e) {
            logger.error("An exception has occurred during monitoring", e);
        }

        OutputStream outputStream = tcpDevice.getOutputStream();

        // Ping device in case there is no data flowing through the socket
        try {
            if (outputStream != null && tcpDevice.isActiveCommunication()) {
                // A fresh byte[1] holds a single zero, so the device receives one zero byte on
                // every run.
                outputStream.write(new byte[1], 0, 1);
            }
        } catch (IOException e) {
            logger.error("Connection to the TCP device was lost", e);

            tcpDevice.notifyConnectionStatusListener(false);

            tcpDevice.terminateReadingTask();
            tcpDevice.terminateConnection();

            // This is set last, so the next run already returns early.
            tcpDevice.setShouldReconnect(true);
        }
    }

    /**
     * Null checks make the text show "null" for a missing socket or reader. Only
     * bufferedReader.ready() can throw the IOException.
     */
    private String getConnectionDescription() throws IOException {
        Socket connection = tcpDevice.getSocket();
        BufferedReader bufferedReader = tcpDevice.getBufferedReader();
        return (connection != null ? "isConnected: " + connection.isConnected() + "/ isClosed: " + connection.isClosed()
                + "/ isBound: " + connection.isBound() + "/ isInputShutdown: " + connection.isInputShutdown() + "/ isOutputShutdown: " + connection.isOutputShutdown() : "null")
                + " inputStream: " + (bufferedReader != null ? "isReady: " + bufferedReader.ready() : "null")
                + " currentState: " + tcpDevice.getCurrentStateDescription();
    }
}
