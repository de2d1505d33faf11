/*
 * Code-reader adapter for barcode readers, whose identity is defined by serial connection
 * settings. Two adapters are equal when both are barcode-reader adapters and their readers share
 * COM port, baud rate, data bits, stop bits and parity, which are the same fields the base class
 * hashes. toString lists these same settings.
 */
package com.jalrovik.peripheralagent.device.serialdevice;

import com.jalrovik.device.BarcodeReader;

public class BarcodeReaderAdapter extends AbstractCodeReaderAdapter {

    public BarcodeReaderAdapter(BarcodeReader barcodeReader, long tagValidationInterval, long tagValidationMaxBatchSize) {
        super(barcodeReader, tagValidationInterval, tagValidationMaxBatchSize);
    }

    public BarcodeReader getBarcodeReader() {
        // The cast holds because the constructor accepts only a BarcodeReader.
        return (BarcodeReader) codeReader;
    }

    @Override
    public boolean equals(Object otherPeripheralDevice) {
        if (otherPeripheralDevice == null) {
            return false;
        }

        if (!(otherPeripheralDevice instanceof BarcodeReaderAdapter)) {
            return false;
        }

        BarcodeReaderAdapter otherBarcodeReaderAdapter = (BarcodeReaderAdapter) otherPeripheralDevice;
        // Port, baud rate, data bits and stop bits are compared with == and parity with equals. A
        // chipcode-reader adapter on the same port is never equal to this adapter, because of the
        // type check above.
        return codeReader.getComPort() == otherBarcodeReaderAdapter.getBarcodeReader().getComPort()
                && codeReader.getSerialDevice().getBaudrate() == otherBarcodeReaderAdapter.getBarcodeReader().getSerialDevice().getBaudrate()
                && codeReader.getSerialDevice().getDatabits() == otherBarcodeReaderAdapter.getBarcodeReader().getSerialDevice().getDatabits()
                && codeReader.getSerialDevice().getStopbits() == otherBarcodeReaderAdapter.getBarcodeReader().getSerialDevice().getStopbits()
                && codeReader.getSerialDevice().getParity().equals(otherBarcodeReaderAdapter.getBarcodeReader().getSerialDevice().getParity());
    }

    @Override
    public String toString() {
        return "BarcodeReaderAdapter " +
                "on COM port: " + codeReader.getComPort()
                + ", baud rate: " + codeReader.getSerialDevice().getBaudrate()
                + ", data bits: " + codeReader.getSerialDevice().getDatabits()
                + ", stop bits: " + codeReader.getSerialDevice().getStopbits()
                + ", parity: " + codeReader.getSerialDevice().getParity();
    }
}
