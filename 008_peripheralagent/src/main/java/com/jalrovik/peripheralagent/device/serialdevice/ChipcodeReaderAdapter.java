/*
 * Code-reader adapter for chipcode readers, whose identity is defined by serial connection
 * settings. Two adapters are equal when both are chipcode-reader adapters and their readers share
 * COM port, baud rate, data bits, stop bits and parity, which are the same fields the base class
 * hashes. toString lists these same settings.
 */
package com.jalrovik.peripheralagent.device.serialdevice;

import com.jalrovik.device.ChipcodeReader;

public class ChipcodeReaderAdapter extends AbstractCodeReaderAdapter {

    public ChipcodeReaderAdapter(ChipcodeReader chipcodeReader, long tagValidationInterval, long tagValidationMaxBatchSize) {
        super(chipcodeReader, tagValidationInterval, tagValidationMaxBatchSize);
    }

    public ChipcodeReader getChipcodeReader() {
        // The cast holds because the constructor accepts only a ChipcodeReader.
        return (ChipcodeReader) codeReader;
    }

    @Override
    public boolean equals(Object otherPeripheralDevice) {
        if (otherPeripheralDevice == null) {
            return false;
        }

        if (!(otherPeripheralDevice instanceof ChipcodeReaderAdapter)) {
            return false;
        }

        ChipcodeReaderAdapter otherChipcodeReader = (ChipcodeReaderAdapter) otherPeripheralDevice;
        // Port, baud rate, data bits and stop bits are compared with == and parity with equals. A
        // barcode-reader adapter on the same port is never equal to this adapter, because of the
        // type check above.
        return codeReader.getComPort() == otherChipcodeReader.getChipcodeReader().getComPort()
                && codeReader.getSerialDevice().getBaudrate() == otherChipcodeReader.getChipcodeReader().getSerialDevice().getBaudrate()
                && codeReader.getSerialDevice().getDatabits() == otherChipcodeReader.getChipcodeReader().getSerialDevice().getDatabits()
                && codeReader.getSerialDevice().getStopbits() == otherChipcodeReader.getChipcodeReader().getSerialDevice().getStopbits()
                && codeReader.getSerialDevice().getParity().equals(otherChipcodeReader.getChipcodeReader().getSerialDevice().getParity());
    }

    @Override
    public String toString() {
        return "ChipcodeReaderAdapter " +
                "on COM port: " + codeReader.getComPort()
                + ", baud rate: " + codeReader.getSerialDevice().getBaudrate()
                + ", data bits: " + codeReader.getSerialDevice().getDatabits()
                + ", stop bits: " + codeReader.getSerialDevice().getStopbits()
                + ", parity: " + codeReader.getSerialDevice().getParity();
    }
}
