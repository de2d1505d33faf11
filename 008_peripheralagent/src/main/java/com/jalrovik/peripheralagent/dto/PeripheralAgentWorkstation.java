/*
 * Serializable description of a workstation: numeric ID, code, description and whether a
 * multi-read scanner is attached. Accessors store and return values unchanged, so unset strings
 * are null, the ID is 0 and the flag is false.
 */
package com.jalrovik.peripheralagent.dto;

import java.io.Serializable;

public class PeripheralAgentWorkstation implements Serializable {

    private long workstationID;
    private String workstationCode;
    private String workstationDescription;
    private boolean multiReadScannerAttached;

    public long getWorkstationID() {
        return workstationID;
    }

    public void setWorkstationID(long workstationID) {
        this.workstationID = workstationID;
    }

    public String getWorkstationCode() {
        return workstationCode;
    }

    public void setWorkstationCode(String workstationCode) {
        this.workstationCode = workstationCode;
    }

    public String getWorkstationDescription() {
        return workstationDescription;
    }

    public void setWorkstationDescription(String workstationDescription) {
        this.workstationDescription = workstationDescription;
    }

    public boolean isMultiReadScannerAttached() {
        return multiReadScannerAttached;
    }

    public void setMultiReadScannerAttached(boolean multiReadScannerAttached) {
        this.multiReadScannerAttached = multiReadScannerAttached;
    }
}
