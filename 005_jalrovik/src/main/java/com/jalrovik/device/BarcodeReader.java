package com.jalrovik.device;

import com.jalrovik.util.InputBuffer;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.util.Optional;

public class BarcodeReader extends AbstractCodeReader {

    public BarcodeReader(int comPort, SerialDevice serialDevice, OperatingMode operatingMode) {
        super(comPort, serialDevice, operatingMode);
    }



    @Override
    public void serialEventDataAvailable(SerialPortEvent event) {
        handleDataAvailable();
    }


    /**
     * When not reading, pending port bytes are discarded so an old scan is not delivered once
     * reading starts.
     */
    private void handleDataAvailable() {
        if (!shouldRead) {
            // clear input buffer of the serial port by reading it
            flushSerialPortInternalBuffer();
            return;
        }
        readAvailableDataIntoBuffer();
        Optional<InputBuffer> bufferReadyToBeSend = getValidBuffer();
        // Only the first terminated code of a batch is sent. The rest of the read buffer and any
        // pending port bytes are thrown away afterwards.
        if (bufferReadyToBeSend.isPresent()) {
            logger.debug("received barcode: {}", bufferReadyToBeSend.get().getString());
            sendMessageFromBuffer(bufferReadyToBeSend.get());
            // clear read buffer
            readBuffer.reset();
            // clear input buffer of the serial port by reading it
            flushSerialPortInternalBuffer();
        }

    }

    private void readAvailableDataIntoBuffer() {
        // read data from serial port
        byte[] availableData = new byte[serialPort.bytesAvailable()];
        // A buffer marked as filled is emptied before new data is appended, so its old content is
        // lost.
        serialPort.readBytes(availableData, availableData.length);
        // add read data to the read buffer
        if (readBuffer.isBufferFilled()) {
            readBuffer.reset();
        }
        readBuffer.add(availableData, availableData.length);
    }

    private Optional<InputBuffer> getValidBuffer() {
        int posTerminator = getTerminatorPos();
        // A terminator at position 0 counts as no complete code.
        if(posTerminator > 0){
            return Optional.of(readBuffer.getValidBufferUntilIndex(posTerminator));
        }
        return Optional.empty();
    }
}
