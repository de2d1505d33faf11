package com.jalrovik.dtos;

import java.io.Serializable;

/**
 * Tags pass when their EPC starts with the prefix and their RSSI less the offset is at least -80.
 */
public class UHFTagFilter implements Serializable {
    private String scanPrefixFilter;
    private int rssiOffset;

    public String getScanPrefixFilter() {
        return scanPrefixFilter;
    }

    public void setScanPrefixFilter(String scanPrefixFilter) {
        this.scanPrefixFilter = scanPrefixFilter;
    }

    public int getRssiOffset() {
        return rssiOffset;
    }

    public void setRssiOffset(int rssiOffset) {
        this.rssiOffset = rssiOffset;
    }
}
