/*
 * Holds one serial device's settings as plain mutable fields with getters and setters. The
 * constructor calls fillDefaultValues, so every String starts as "" and every int as 0. The port
 * code reads baudrate, databits, stopbits and parity when opening a port, the chipcode factory
 * reads brandtype, and the code readers log endchar1 and endchar2. The lower-case string constants
 * name each setting and the three-letter constants are device type codes; this class reads neither
 * set itself and checks no value, so bad settings only show up when a port is opened.
 */
package com.jalrovik.device;

/**
 * Container for the configuration values of a serial device.<br/>
 * <br/>
 * The devicetype and brandtype are used to classify a device.
 */
public class SerialDevice {
    /**
     * Setting keys; most are the field name in lower case, while WEIGHTSEQNRPOSITION and
     * WEIGHTSEQNRLENGTH name the weightSequencePosition and weightSequenceLength fields.
     */
    public static final String BRANDTYPE = "brandtype";
    public static final String NAME = "name";
    public static final String DEVICETYPE = "devicetype";
    public static final String BAUDRATE = "baudrate";
    public static final String PARITY = "parity";
    public static final String DATABITS = "databits";
    public static final String STOPBITS = "stopbits";
    public static final String INITSTRING = "initstring";
    public static final String INITCHAR1 = "initchar1";
    public static final String INITCHAR2 = "initchar2";
    public static final String INITCHAR3 = "initchar3";
    public static final String VERIFYSTRING = "verifystring";
    public static final String VERIFYPOSITION = "verifyposition";
    public static final String WEIGHTPOSITION = "weightposition";
    public static final String WEIGHTSTRINGSIZE = "weightstringsize";
    public static final String WEIGHTDECIMALS = "weightdecimals";
    public static final String ENDCHAR1 = "endchar1";
    public static final String ENDCHAR2 = "endchar2";
    public static final String ALIBIPRINTER = "alibiprinter";
    public static final String ALIBIINITSTRING = "alibiinitstring";
    public static final String ALIBIENDSTRING = "alibiendstring";
    public static final String ALIBIVERIFYSTRING = "alibiverifystring";
    public static final String ACCURACYLEVELWEIGHT = "accuracylevelweight";
    public static final String TAREINITSTRING = "tareinitstring";
    public static final String TAREVERIFYSTRING = "tareverifystring";
    public static final String WEIGHTSEQNRPOSITION = "weightseqnrposition";
    public static final String WEIGHTSEQNRLENGTH = "weightseqnrlength";

    /** Device type for a barcode reader */
    public static final String BARCODE_READER = "BAR";
    /** Device type for a chipcode reader */
    public static final String CHIPCODE_READER = "CHP";
    /** Device type for a matrixcode reader */
    public static final String MATRIX_READER = "MAT";
    /** Device type for a weighing device */
    public static final String WEIGHING_SCALE = "WEI";
    /** Device type for a sorting device */
    public static final String SORTING_SYSTEM = "SRT";
    /** Device type for a serial printer */
    public static final String SERIAL_PRINTER = "PRN";

    /**
     * Compared ignoring case with "SCEMTEC" to pick the STXETX chipcode reader; the default ""
     * picks the plain one.
     */
    private String brandtype;
    private String name;
    private String devicetype;
    /**
     * Passed unchanged, together with databits and stopbits, to setComPortParameters when the port
     * is configured.
     */
    private int baudrate;
    /**
     * Only the first character, upper-cased, matters when a port opens: N, O and E map to no, odd
     * and even parity. Anything else, including the default "", makes open return without opening
     * the port.
     */
    private String parity;
    private int databits;
    private int stopbits;
    private String initstring;
    private int initchar1;
    private int initchar2;
    private int initchar3;
    private String verifystring;
    private int verifyposition;
    private int weightposition;
    private int weightstringsize;
    private int weightdecimals;
    /**
     * Logged by the code readers' configuration output as a number, not as a character.
     */
    private int endchar1;
    private int endchar2;
    private int weightSequencePosition;
    private int weightSequenceLength;
    private String alibiprinter;
    private String alibiinitstring;
    private String alibiendstring;
    private String alibiverifystring;
    private int accuracylevelweight;
    private String tareinitstring;
    private String tareverifystring;

    /**
     * Defaults are filled in at construction, so no getter returns null unless a setter was given
     * null.
     */
    public SerialDevice() {
        fillDefaultValues();
    }

    public String getBrandtype() {
        return brandtype;
    }

    /**
     * No trimming is done, so a brand type with surrounding spaces does not match "SCEMTEC".
     */
    public void setBrandtype(String brandtype) {
        this.brandtype = brandtype;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDevicetype() {
        return devicetype;
    }

    /**
     * Accepts any string; the device type constants are not enforced here.
     */
    public void setDevicetype(String devicetype) {
        this.devicetype = devicetype;
    }

    public int getBaudrate() {
        return baudrate;
    }

    /**
     * Not validated; if no baud rate is set, the default 0 reaches setComPortParameters unchanged.
     */
    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    public String getParity() {
        return parity;
    }

    /**
     * Stored as given; a null value makes HardwarePort.open throw NullPointerException when it
     * upper-cases the parity.
     */
    public void setParity(String parity) {
        this.parity = parity;
    }

    public int getDatabits() {
        return databits;
    }

    public void setDatabits(int databits) {
        this.databits = databits;
    }

    public int getStopbits() {
        return stopbits;
    }

    /**
     * Passed to setComPortParameters as given, with no mapping in between.
     */
    public void setStopbits(int stopbits) {
        this.stopbits = stopbits;
    }

    public String getInitstring() {
        return initstring;
    }

    public void setInitstring(String initstring) {
        this.initstring = initstring;
    }

    public int getInitchar1() {
        return initchar1;
    }

    public void setInitchar1(int initchar1) {
        this.initchar1 = initchar1;
    }

    public int getInitchar2() {
        return initchar2;
    }

    public void setInitchar2(int initchar2) {
        this.initchar2 = initchar2;
    }

    public int getInitchar3() {
        return initchar3;
    }

    public void setInitchar3(int initchar3) {
        this.initchar3 = initchar3;
    }

    public String getVerifystring() {
        return verifystring;
    }

    public void setVerifystring(String verifystring) {
        this.verifystring = verifystring;
    }

    public int getVerifyposition() {
        return verifyposition;
    }

    public void setVerifyposition(int verifyposition) {
        this.verifyposition = verifyposition;
    }

    public int getWeightposition() {
        return weightposition;
    }

    public void setWeightposition(int weightposition) {
        this.weightposition = weightposition;
    }

    public int getWeightstringsize() {
        return weightstringsize;
    }

    public void setWeightstringsize(int weightstringsize) {
        this.weightstringsize = weightstringsize;
    }

    public int getWeightdecimals() {
        return weightdecimals;
    }

    public void setWeightdecimals(int weightdecimals) {
        this.weightdecimals = weightdecimals;
    }

    public int getEndchar1() {
        return endchar1;
    }

    /**
     * Any int is kept; there is no range check.
     */
    public void setEndchar1(int endchar1) {
        this.endchar1 = endchar1;
    }

    public int getEndchar2() {
        return endchar2;
    }

    public void setEndchar2(int endchar2) {
        this.endchar2 = endchar2;
    }

    public String getAlibiprinter() {
        return alibiprinter;
    }

    public void setAlibiprinter(String alibiprinter) {
        this.alibiprinter = alibiprinter;
    }

    public String getAlibiinitstring() {
        return alibiinitstring;
    }

    public void setAlibiinitstring(String alibiinitstring) {
        this.alibiinitstring = alibiinitstring;
    }

    public String getAlibiendstring() {
        return alibiendstring;
    }

    public void setAlibiendstring(String alibiendstring) {
        this.alibiendstring = alibiendstring;
    }

    public String getAlibiverifystring() {
        return alibiverifystring;
    }

    public void setAlibiverifystring(String alibiverifystring) {
        this.alibiverifystring = alibiverifystring;
    }

    public int getAccuracylevelweight() {
        return accuracylevelweight;
    }

    public void setAccuracylevelweight(int accuracylevelweight) {
        this.accuracylevelweight = accuracylevelweight;
    }

    public String getTareinitstring() {
        return tareinitstring;
    }

    public void setTareinitstring(String tareinitstring) {
        this.tareinitstring = tareinitstring;
    }

    public String getTareverifystring() {
        return tareverifystring;
    }

    public void setTareverifystring(String tareverifystring) {
        this.tareverifystring = tareverifystring;
    }

    public int getWeightSequencePosition() {
        return weightSequencePosition;
    }

    public void setWeightSequencePosition(int newWeightSequencePosition) {
        this.weightSequencePosition = newWeightSequencePosition;
    }

    public int getWeightSequenceLength() {
        return weightSequenceLength;
    }

    public void setWeightSequenceLength(int newWeightSequenceLength) {
        this.weightSequenceLength = newWeightSequenceLength;
    }

    /**
     * Public, so a later call resets every field, including values already set.
     */
    public void fillDefaultValues() {
        brandtype = "";
        name = "";
        devicetype = "";
        baudrate = 0;
        parity = "";
        databits = 0;
        stopbits = 0;
        initstring = "";
        initchar1 = 0;
        initchar2 = 0;
        initchar3 = 0;
        verifystring = "";
        verifyposition = 0;
        weightposition = 0;
        weightstringsize = 0;
        weightdecimals = 0;
        endchar1 = 0;
        endchar2 = 0;
        weightSequencePosition = 0;
        weightSequenceLength = 0;

        alibiprinter = "";
        alibiinitstring = "";
        alibiendstring = "";
        alibiverifystring = "";
        accuracylevelweight = 0;
        tareinitstring = "";
        tareverifystring = "";
    }

    @Override
    public String toString() {
        // Builds name=value pairs joined by commas with no spaces; weightSequencePosition and
        // weightSequenceLength are not included.
        return "SerialDevice: brandtype=" + brandtype + ",name=" + name + ",devicetype=" + devicetype + ",baudrate="
                + baudrate + ",parity=" + parity + ",databits=" + databits + ",stopbits=" + stopbits + ",initstring="
                + initstring + ",initchar1=" + initchar1 + ",initchar2=" + initchar2 + ",initchar3=" + initchar3
                + ",verifystring=" + verifystring + ",verifyposition=" + verifyposition + ",weightposition="
                + weightposition + ",weightstringsize=" + weightstringsize + ",weightdecimals=" + weightdecimals
                + ",endchar1=" + endchar1 + ",endchar2=" + endchar2 + ",alibiprinter=" + alibiprinter
                + ",alibiinitstring=" + alibiinitstring + ",alibiendstring=" + alibiendstring + ",alibiverifystring="
                + alibiverifystring + ",accuracylevelweight=" + accuracylevelweight + ",tareinitstring="
                + tareinitstring + ",tareverifystring=" + tareverifystring;
    }
}
