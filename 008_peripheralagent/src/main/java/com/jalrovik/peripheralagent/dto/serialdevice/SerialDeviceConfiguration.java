/*
 * Carries the settings for one serial peripheral as a plain mutable bean: a no-argument
 * constructor plus one getter and setter per field, with no logic, checks or defaults of its own.
 * Because it implements Serializable, every non-transient field, including the OperatingMode and
 * SerialDeviceType values, must itself be serializable for Java serialization of an instance to
 * succeed.
 */
package com.jalrovik.peripheralagent.dto.serialdevice;

import com.jalrovik.device.OperatingMode;

import java.io.Serializable;

/**
 * Nothing is checked on the way in. Each setter accepts any value, so a negative baud rate or a
 * null parity is stored as given, and only code that later uses the configuration can reject it.
 */
public class SerialDeviceConfiguration implements Serializable {

    private int peripheralDeviceID;

    private int comPort;

    private SerialDeviceType deviceType;

    private String brand;

    private String name;

    private int baudRate;

    private int dataBits;
    private String parity;
    private int stopBits;

    private String initString;
    /**
     * The three init chars, like the two end chars below, are separate char fields rather than
     * part of a string, so each holds exactly one UTF-16 code unit.
     */
    private char initChar1;
    private char initChar2;
    private char initChar3;

    /**
     * verifyString and the weight fields are only stored here; how positions and sizes are counted
     * is decided by whatever code reads them.
     */
    private String verifyString;
    private int verifyPosition;
    private int weightPosition;
    private int weightStringSize;
    private int weightDecimals;

    private char endChar1;
    private char endChar2;

    private OperatingMode operatingMode;

    public SerialDeviceConfiguration() {
    }

    public int getPeripheralDeviceID() {
        return peripheralDeviceID;
    }

    public void setPeripheralDeviceID(int peripheralDeviceID) {
        this.peripheralDeviceID = peripheralDeviceID;
    }

    public int getComPort() {
        return comPort;
    }

    public void setComPort(int comPort) {
        this.comPort = comPort;
    }

    public SerialDeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(SerialDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudrate) {
        this.baudRate = baudrate;
    }

    public int getDataBits() {
        return dataBits;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public String getParity() {
        return parity;
    }

    public void setParity(String parity) {
        this.parity = parity;
    }

    public int getStopBits() {
        return stopBits;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public String getInitString() {
        return initString;
    }

    public void setInitString(String initString) {
        this.initString = initString;
    }

    public char getInitChar1() {
        return initChar1;
    }

    public void setInitChar1(char initChar1) {
        this.initChar1 = initChar1;
    }

    public char getInitChar2() {
        return initChar2;
    }

    public void setInitChar2(char initChar2) {
        this.initChar2 = initChar2;
    }

    public char getInitChar3() {
        return initChar3;
    }

    public void setInitChar3(char initChar3) {
        this.initChar3 = initChar3;
    }

    public String getVerifyString() {
        return verifyString;
    }

    public void setVerifyString(String verifyString) {
        this.verifyString = verifyString;
    }

    public int getVerifyPosition() {
        return verifyPosition;
    }

    public void setVerifyPosition(int verifyPosition) {
        this.verifyPosition = verifyPosition;
    }

    public int getWeightPosition() {
        return weightPosition;
    }

    public void setWeightPosition(int weightPosition) {
        this.weightPosition = weightPosition;
    }

    public int getWeightStringSize() {
        return weightStringSize;
    }

    public void setWeightStringSize(int weightStringSize) {
        this.weightStringSize = weightStringSize;
    }

    public int getWeightDecimals() {
        return weightDecimals;
    }

    public void setWeightDecimals(int weightDecimals) {
        this.weightDecimals = weightDecimals;
    }

    public char getEndChar1() {
        return endChar1;
    }

    public void setEndChar1(char endChar1) {
        this.endChar1 = endChar1;
    }

    public char getEndChar2() {
        return endChar2;
    }

    public void setEndChar2(char endChar2) {
        this.endChar2 = endChar2;
    }

    public OperatingMode getOperatingMode() {
        return operatingMode;
    }

    public void setOperatingMode(OperatingMode operatingMode) {
        this.operatingMode = operatingMode;
    }
}
