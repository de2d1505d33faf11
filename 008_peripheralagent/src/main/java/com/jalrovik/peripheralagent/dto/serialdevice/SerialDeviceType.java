/*
 * Fixed set of six serial device type codes, each named by three letters.
 */
package com.jalrovik.peripheralagent.dto.serialdevice;

public enum SerialDeviceType {

    BAR,
    CHP,
    MAT,
    WEI,
    SRT,
    PRN;

}
