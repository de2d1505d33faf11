/*
 * Mutable serializable bean with a UHF reader's connection data (address, port, credentials), its
 * radio settings, its region, and the lists of antennas and frequencies. Every accessor stores or
 * returns the field as it is, with no validation or copying. A list returned is therefore the same
 * object the caller set, and changes made through it show up here. Unset numbers read as zero and
 * unset references as null. The test helper sets only the address, port, brand number, device
 * type, region and antennas, so the frequencies stay null there.
 */
package com.jalrovik.dtos;

import java.io.Serializable;
import java.util.List;

/**
 * The connection and radio settings of a UHF reader, bound from the client's request.
 */
public class UHFReaderConfiguration implements Serializable {
    private long uhfReaderConfigurationID;
    private int peripheralDeviceID;
    private String ipAddress;
    /**
     * Kept as an int with no range check, so a value outside the TCP port range is accepted.
     */
    private int portNumber;
    private String username;
    /**
     * Held as plain text and returned as it is by getPassword.
     */
    private String password;
    /**
     * A free-form string; the tests pass "MULTI".
     */
    private String uhfDeviceType;
    private long brandNumber;
    private int readerMode;
    private int searchMode;
    private int sessionNumber;
    private int freqAutoSet;
    private int readerStartStopControl;
    /**
     * Stored as a long, like ldcFieldPingInterval, with no unit or range check.
     */
    private long ldcEmptyFieldTimeout;
    private long ldcFieldPingInterval;
    /**
     * Null until setRegion is called; the test helper sets a fresh UHFRegion, whose only flag
     * defaults to false.
     */
    private UHFRegion region;
    /**
     * Stored by reference, so a caller that keeps the list it passed can still change it. The
     * List.of lists the tests pass cannot be modified.
     */
    private List<UHFAntenna> uhfAntennas;
    /**
     * Null unless set; the test helper never sets it.
     */
    private List<UHFFrequency> uhfFrequencies;

    public long getUhfReaderConfigurationID() {
        return uhfReaderConfigurationID;
    }

    public void setUhfReaderConfigurationID(long uhfReaderConfigurationID) {
        this.uhfReaderConfigurationID = uhfReaderConfigurationID;
    }

    public int getPeripheralDeviceID() {
        return peripheralDeviceID;
    }

    public void setPeripheralDeviceID(int peripheralDeviceID) {
        this.peripheralDeviceID = peripheralDeviceID;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUhfDeviceType() {
        return uhfDeviceType;
    }

    public void setUhfDeviceType(String uhfDeviceType) {
        this.uhfDeviceType = uhfDeviceType;
    }

    public long getBrandNumber() {
        return brandNumber;
    }

    public void setBrandNumber(long brandNumber) {
        this.brandNumber = brandNumber;
    }

    public int getReaderMode() {
        return readerMode;
    }

    public void setReaderMode(int readerMode) {
        this.readerMode = readerMode;
    }

    public int getSearchMode() {
        return searchMode;
    }

    public void setSearchMode(int searchMode) {
        this.searchMode = searchMode;
    }

    public int getSessionNumber() {
        return sessionNumber;
    }

    public void setSessionNumber(int sessionNumber) {
        this.sessionNumber = sessionNumber;
    }

    public int getFreqAutoSet() {
        return freqAutoSet;
    }

    public void setFreqAutoSet(int freqAutoSet) {
        this.freqAutoSet = freqAutoSet;
    }

    public int getReaderStartStopControl() {
        return readerStartStopControl;
    }

    public void setReaderStartStopControl(int readerStartStopControl) {
        this.readerStartStopControl = readerStartStopControl;
    }

    public long getLdcEmptyFieldTimeout() {
        return ldcEmptyFieldTimeout;
    }

    public void setLdcEmptyFieldTimeout(long ldcEmptyFieldTimeout) {
        this.ldcEmptyFieldTimeout = ldcEmptyFieldTimeout;
    }

    public long getLdcFieldPingInterval() {
        return ldcFieldPingInterval;
    }

    public void setLdcFieldPingInterval(long ldcFieldPingInterval) {
        this.ldcFieldPingInterval = ldcFieldPingInterval;
    }

    public UHFRegion getRegion() {
        return region;
    }

    public void setRegion(UHFRegion region) {
        this.region = region;
    }

    public List<UHFAntenna> getUhfAntennas() {
        return uhfAntennas;
    }

    public void setUhfAntennas(List<UHFAntenna> uhfAntennas) {
        this.uhfAntennas = uhfAntennas;
    }

    public List<UHFFrequency> getUhfFrequencies() {
        return uhfFrequencies;
    }

    public void setUhfFrequencies(List<UHFFrequency> uhfFrequencies) {
        this.uhfFrequencies = uhfFrequencies;
    }
}
