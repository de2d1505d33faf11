package com.jalrovik.device;

import com.jalrovik.util.InputBuffer;
import com.fazecast.jSerialComm.SerialPortEvent;

/**
 * Much the same as a barcode reader, but can handle multiple chipcodes
 * in one read.
 */
public class ChipcodeReader extends AbstractCodeReader {

    /**
     * Package-private. Instances come from ChipcodeReaderFactory, which picks the STX/ETX variant
     * by brand type.
     */
    ChipcodeReader(int comPort, SerialDevice serialDevice, OperatingMode operatingMode) {
        super(comPort, serialDevice, operatingMode);
    }

    @Override
    public void serialEventDataAvailable(SerialPortEvent event) {
        if (!shouldRead) {
            // clear input buffer of the serial port by reading it
            flushSerialPortInternalBuffer();
            return;
        }
        // read data from serial port
        readAvailableDataIntoBuffer();
        handleSerialEventData();
    }

    private void readAvailableDataIntoBuffer() {
        // read data from serial port
        byte[] availableData = new byte[serialPort.bytesAvailable()];
        serialPort.readBytes(availableData, availableData.length);
        // add read data to the read buffer
        if (readBuffer.isBufferFilled()) {
            readBuffer.reset();
        }
        readBuffer.add(availableData, availableData.length);
    }

    protected void handleSerialEventData() {
        int posTerminator = 0;
        // Pops every complete code in the buffer, so several codes in one read each raise their
        // own event. Bytes after the last terminator stay for the next data event.
        while ((posTerminator = getTerminatorPos()) > 0) {
            InputBuffer bufferReadyToBeSend = popValidBufferFromReadBuffer(posTerminator);
            logger.debug("received barcode: {}", bufferReadyToBeSend.getString());
            sendMessageFromBuffer(bufferReadyToBeSend);
            configureReadBufferWhenFilled();
        }
    }

    private InputBuffer popValidBufferFromReadBuffer(int posTerminator) {
        // Removes the code together with its terminator of terminatorLength() bytes.
        return readBuffer.popValidBufferUntilIndex(posTerminator, terminatorLength());
    }

    /**
     * Once every byte has been popped, the buffer is marked as filled. The next read then resets
     * it before appending.
     */
    protected void configureReadBufferWhenFilled() {
        if (readBuffer.getSize() == 0) {
            readBuffer.setBufferFilled(true);
        }
    }

}
