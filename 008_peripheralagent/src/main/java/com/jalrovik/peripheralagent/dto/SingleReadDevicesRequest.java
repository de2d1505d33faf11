/*
 * Single-read connect request: on top of the ConnectRequest fields it carries a list of serial
 * device configurations, one TCP device configuration, a UHF reader configuration and a list of
 * UHF tag filters. The setters assign lists as given without copying them, so later changes to the
 * caller's list are seen here, and unset fields stay null.
 */
package com.jalrovik.peripheralagent.dto;

import com.jalrovik.dtos.UHFReaderConfiguration;
import com.jalrovik.dtos.UHFTagFilter;
import com.jalrovik.peripheralagent.dto.serialdevice.SerialDeviceConfiguration;
import com.jalrovik.peripheralagent.dto.tcpdevice.TCPDeviceConfiguration;

import java.util.List;

public class SingleReadDevicesRequest extends ConnectRequest {

    /**
     * Nothing here rejects a null or empty list.
     */
    private List<SerialDeviceConfiguration> serialDevices;
    private TCPDeviceConfiguration tcpDeviceConfiguration;
    private UHFReaderConfiguration uhfReaderConfiguration;
    private List<UHFTagFilter> uhfTagFilters;

    public List<SerialDeviceConfiguration> getSerialDevices() {
        return serialDevices;
    }

    public void setSerialDevices(List<SerialDeviceConfiguration> serialDevices) {
        this.serialDevices = serialDevices;
    }

    public TCPDeviceConfiguration getTcpDeviceConfiguration() {
        return tcpDeviceConfiguration;
    }

    public void setTcpDeviceConfiguration(TCPDeviceConfiguration tcpDeviceConfiguration) {
        this.tcpDeviceConfiguration = tcpDeviceConfiguration;
    }

    public UHFReaderConfiguration getUhfReaderConfiguration() {
        return uhfReaderConfiguration;
    }

    public void setUhfReaderConfiguration(UHFReaderConfiguration uhfReaderConfiguration) {
        this.uhfReaderConfiguration = uhfReaderConfiguration;
    }

    public List<UHFTagFilter> getUhfTagFilters() {
        return uhfTagFilters;
    }

    public void setUhfTagFilters(List<UHFTagFilter> uhfTagFilters) {
        this.uhfTagFilters = uhfTagFilters;
    }
}
