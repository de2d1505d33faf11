/*
 * Serializable connect request holding a client reconnection timeout, the workstation and its
 * configuration; SingleReadDevicesRequest extends it with device settings. Every field is a plain
 * property with no checks, so unset references stay null.
 */
package com.jalrovik.peripheralagent.dto;

import java.io.Serializable;

public class ConnectRequest implements Serializable {

    /**
     * Stays 0 when never set; nothing here gives it a unit or checks its range.
     */
    private long clientReconnectionTimeout;
    private PeripheralAgentWorkstation peripheralAgentWorkstation;
    private WorkstationConfiguration workstationConfiguration;

    public long getClientReconnectionTimeout() {
        return clientReconnectionTimeout;
    }

    public void setClientReconnectionTimeout(long clientReconnectionTimeout) {
        this.clientReconnectionTimeout = clientReconnectionTimeout;
    }

    public PeripheralAgentWorkstation getPeripheralAgentWorkstation() {
        return peripheralAgentWorkstation;
    }

    public void setPeripheralAgentWorkstation(PeripheralAgentWorkstation peripheralAgentWorkstation) {
        this.peripheralAgentWorkstation = peripheralAgentWorkstation;
    }

    public WorkstationConfiguration getWorkstationConfiguration() {
        return workstationConfiguration;
    }

    public void setWorkstationConfiguration(WorkstationConfiguration workstationConfiguration) {
        this.workstationConfiguration = workstationConfiguration;
    }
}
