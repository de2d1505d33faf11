package com.jalrovik.utils;

import java.io.IOException;
import java.net.ServerSocket;

public final class SocketUtils {

    private SocketUtils() {
    }

    /**
     * @return a TCP port that is free on this machine at the moment
     * @throws IllegalStateException when the system has none
     */
    public static int findAvailableTCPPort() {
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            return serverSocket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException("No available TCP port: " + e.getMessage(), e);
        }
    }
}
