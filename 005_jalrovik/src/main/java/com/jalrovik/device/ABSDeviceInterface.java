package com.jalrovik.device;

import com.jalrovik.HardwarePort;

import java.io.ByteArrayOutputStream;

/**
 * A serial device whose messages end with the end characters of its configuration.
 */
public abstract class ABSDeviceInterface extends HardwarePort {
    private static final byte[] ETX = {0x03};

    protected ABSDeviceInterface(int comPort, SerialDevice serialDevice) {
        super(comPort, serialDevice);
    }

    public SerialDevice getSerialDevice() {
        return serialDevice;
    }

    /**
     * The configured end characters; an end char of 0 is unset.
     */
    private byte[] terminator() {
        ByteArrayOutputStream terminator = new ByteArrayOutputStream();
        if (serialDevice.getEndchar1() != 0) {
            terminator.write(serialDevice.getEndchar1());
        }
        if (serialDevice.getEndchar2() != 0) {
            terminator.write(serialDevice.getEndchar2());
        }
        return terminator.toByteArray();
    }

    public int terminatorLength() {
        return terminator().length;
    }

    /**
     * Empty lines at the front of the read buffer are dropped first, so they cannot hold up the
     * messages behind them.
     *
     * @return the index in the read buffer where the end characters start, -1 when there are none
     */
    public int getTerminatorPos() {
        byte[] terminator = terminator();
        if (terminator.length == 0) {
            return -1;
        }
        while (readBuffer.indexOf(terminator) == 0) {
            readBuffer.popValidBufferUntilIndex(0, terminator.length);
        }
        return readBuffer.indexOf(terminator);
    }

    /**
     * @return the index of the ETX character in the read buffer, -1 when there is none
     */
    public int getTerminatorPosETX() {
        return readBuffer.indexOf(ETX);
    }

    public boolean isTerminatorReceived() {
        return getTerminatorPos() > 0;
    }
}
