package com.jalrovik.listener;

/**
 * 连接状态监听器
 */
@FunctionalInterface
public interface ABSTCPDeviceConnectionStatusListener {
    /**
     * 连接状态改变
     * @param isConnected true=已连接，false=未连接
     */
    void connectionStatusChanged(boolean isConnected);
}
