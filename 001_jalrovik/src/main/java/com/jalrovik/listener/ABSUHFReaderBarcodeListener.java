/*
 * Single-method callback that receives a UniqueItem for a barcode.
 */
package com.jalrovik.listener;

import com.jalrovik.dtos.UniqueItem;

@FunctionalInterface
public interface ABSUHFReaderBarcodeListener {

    public void barcodeReceived(UniqueItem uniqueItem);
}
