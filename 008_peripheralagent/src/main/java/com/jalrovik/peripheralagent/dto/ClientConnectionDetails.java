/*
 * Mutable holder that pairs a workstation's configuration with a numeric channel identifier. Both
 * values are given to the constructor and can be replaced later through the setters, which accept
 * any value without checks, null included.
 */
package com.jalrovik.peripheralagent.dto;

public class ClientConnectionDetails {

    private WorkstationConfiguration workstationConfiguration;
    /**
     * A primitive long, so this field is never null; zero is stored like any other value.
     */
    private long channelID;

    public ClientConnectionDetails(WorkstationConfiguration workstationConfiguration, long channelID) {
        this.workstationConfiguration = workstationConfiguration;
        this.channelID = channelID;
    }

    public WorkstationConfiguration getWorkstationConfiguration() {
        return workstationConfiguration;
    }

    public void setWorkstationConfiguration(WorkstationConfiguration workstationConfiguration) {
        this.workstationConfiguration = workstationConfiguration;
    }

    public long getChannelID() {
        return channelID;
    }

    public void setChannelID(long channelID) {
        this.channelID = channelID;
    }

}
