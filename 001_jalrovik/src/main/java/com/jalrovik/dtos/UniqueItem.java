package com.jalrovik.dtos;

/**
 * A tag read by a UHF reader: its EPC and the peak RSSI it was read with.
 */
public class UniqueItem {
    private final String barcode;
    private final int rssiOffset;

    public UniqueItem(String barcode, int rssi) {
        this.barcode = barcode;
        this.rssiOffset = rssi;
    }

    public String getBarcode() {
        return barcode;
    }

    public int getRssiOffset() {
        return rssiOffset;
    }
}
