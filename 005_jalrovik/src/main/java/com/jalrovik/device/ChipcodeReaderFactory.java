/*
 * Picks the chipcode reader variant from the brand type: ChipcodeReaderSTXETX when it equals
 * "SCEMTEC" ignoring case, otherwise a plain ChipcodeReader.
 */
package com.jalrovik.device;

public class ChipcodeReaderFactory {

    private static final String SCEMTEC_TYPE = "SCEMTEC";

    private ChipcodeReaderFactory() {
    }

    public static ChipcodeReader create(int comPort, SerialDevice serialDevice, OperatingMode operatingMode) {
        // A null brand type gives false here rather than throwing.
        boolean isTypeSTXETX = SCEMTEC_TYPE.equalsIgnoreCase(serialDevice.getBrandtype());
        if (isTypeSTXETX) {
            return new ChipcodeReaderSTXETX(comPort, serialDevice, operatingMode);
        }
        return new ChipcodeReader(comPort, serialDevice, operatingMode);
    }
}
