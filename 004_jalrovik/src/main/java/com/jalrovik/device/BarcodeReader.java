/*
 * Reads barcode data from the serial port into the shared buffer. Once a terminator is found past
 * index 0, it sends the text before the terminator to the listener, then clears both the buffer
 * and the driver's pending bytes.
 */
package com.jalrovik.device;

import com.jalrovik.util.InputBuffer;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.util.Optional;

public class BarcodeReader extends AbstractCodeReader {

  public BarcodeReader(int comPort, SerialDevice serialDevice) {
    super(comPort, serialDevice);
  }

  @Override
  public synchronized void serialEventDataAvailable(SerialPortEvent event) {
    handleDataAvailable();
  }

  private void handleDataAvailable() {   
      if (!shouldRead) {
        // Data arriving while reading is off is drained, so the callback stops firing, and none of
        // it is kept.
        flushSerialPortInternalBuffer();
        return;
      }
      
      readAvailableDataIntoBuffer();
      Optional<InputBuffer> bufferReadyToBeSend = getValidBuffer();
      if (bufferReadyToBeSend.isPresent()) {
          logger.debug("received barcode: {}", bufferReadyToBeSend.get().getString());
          sendMessageFromBuffer(bufferReadyToBeSend.get());
          readBuffer.reset();
          // Resetting and draining drops anything after the terminator, so each code starts from
          // an empty buffer.
          flushSerialPortInternalBuffer();
      }
    }

  private void readAvailableDataIntoBuffer() {
    byte newBytesRead[] = new byte[serialPort.bytesAvailable()];
    serialPort.readBytes(newBytesRead, newBytesRead.length);
    if (readBuffer.isBufferFilled()) {
      readBuffer.reset();
    }
    readBuffer.add(newBytesRead, newBytesRead.length);
  }

  private Optional<InputBuffer> getValidBuffer() {
    int posTerminator = getTerminatorPos();
    // A terminator at index 0 would give an empty code, so only positions above 0 produce a
    // buffer.
    if (posTerminator > 0) {
      return Optional.of(readBuffer.getValidBufferUntilIndex(posTerminator));
    }
    return Optional.empty();
  }
}
