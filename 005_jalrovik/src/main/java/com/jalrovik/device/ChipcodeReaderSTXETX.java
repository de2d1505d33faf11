/*
 * Chipcode reader for the SCEMTEC brand: each frame ends where getTerminatorPosETX points, and
 * each popped frame is trimmed before delivery.
 */
package com.jalrovik.device;

import com.jalrovik.util.InputBuffer;

public class ChipcodeReaderSTXETX extends ChipcodeReader {

    ChipcodeReaderSTXETX(int comPort, SerialDevice serialDevice, OperatingMode operatingMode) {
        super(comPort, serialDevice, operatingMode);
    }

    @Override
    protected void handleSerialEventData() {
        int posTerminator = 0;
        while ((posTerminator = getTerminatorPosETX()) > 0) {
            InputBuffer bufferReadyToBeSend = popValidBufferFromReadBufferForType(posTerminator);
            logger.debug("received barcode: {}", bufferReadyToBeSend.getString());
            sendMessageFromBuffer(bufferReadyToBeSend);
            configureReadBufferWhenFilled();
        }
    }
    private InputBuffer popValidBufferFromReadBufferForType(int posTerminator) {
        // Uses a fixed terminator length of 2. Once the first byte is dropped, a 10-byte rest
        // loses 4 more and 6 are sent, while a 3-byte rest is sent whole.
        InputBuffer newBuffer = readBuffer.popValidBufferUntilIndex(posTerminator,2);
        // remove STX character at the start
        newBuffer = newBuffer.subbuffer(1);
        if (newBuffer.getSize() >= 4) {
            newBuffer = newBuffer.subbuffer(4);
        }

        return newBuffer;
    }
}
