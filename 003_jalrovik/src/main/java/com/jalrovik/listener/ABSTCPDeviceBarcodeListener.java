package com.jalrovik.listener;

/**
 * 扫码监听器
 */
@FunctionalInterface
public interface ABSTCPDeviceBarcodeListener {
    /**
     * 接收到扫码数据
     * @param barcode 扫码数据
     */
    void barcodeReceived(String barcode);
}
