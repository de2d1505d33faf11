/*
 * Lists the two operating modes a TCPDevice stores and returns unchanged.
 */
package com.jalrovik;

public enum OperatingMode {
    SINGLE,
    MULTI;
}
