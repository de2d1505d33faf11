/*
 * Plain serializable bean for one antenna's settings: an active flag, its number, and
 * transmit-power and receive-sensitivity indexes. The getters and setters store and return values
 * as given, with no checks, so zero or negative ints are kept.
 */
package com.jalrovik.dtos;

import java.io.Serializable;

/**
 * An antenna of a UHF reader as the client configures it.
 */
public class UHFAntenna implements Serializable {
    /**
     * Defaults to false until setActive(true) is called.
     */
    private boolean active;
    private int antennaNumber;
    private int txPowerIndex;
    private int rxSensitivityIndex;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getAntennaNumber() {
        return antennaNumber;
    }

    public void setAntennaNumber(int antennaNumber) {
        this.antennaNumber = antennaNumber;
    }

    public int getTxPowerIndex() {
        return txPowerIndex;
    }

    public void setTxPowerIndex(int txPowerIndex) {
        this.txPowerIndex = txPowerIndex;
    }

    public int getRxSensitivityIndex() {
        return rxSensitivityIndex;
    }

    public void setRxSensitivityIndex(int rxSensitivityIndex) {
        this.rxSensitivityIndex = rxSensitivityIndex;
    }
}
