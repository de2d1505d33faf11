/*
 * Serializable bean with one boolean flag, disableFixedFreqMode, which stays false until
 * setDisableFixedFreqMode(true) is called.
 */
package com.jalrovik.dtos;

import java.io.Serializable;

/**
 * The radio region of a UHF reader.
 */
public class UHFRegion implements Serializable {
    private boolean disableFixedFreqMode;

    public boolean isDisableFixedFreqMode() {
        return disableFixedFreqMode;
    }

    public void setDisableFixedFreqMode(boolean disableFixedFreqMode) {
        this.disableFixedFreqMode = disableFixedFreqMode;
    }
}
