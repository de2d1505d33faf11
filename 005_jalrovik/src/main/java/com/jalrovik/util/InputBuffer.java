package com.jalrovik.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Bytes read from a serial port, kept until a complete message can be taken from the front.
 * Bytes beyond the capacity are dropped.
 */
public class InputBuffer {
    private final byte[] buffer;
    private int size;
    /**
     * Set when the content is a complete message; the next read then resets the buffer first.
     */
    private boolean bufferFilled;

    public InputBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    private InputBuffer(byte[] data, int from, int to) {
        this(to - from);
        add(Arrays.copyOfRange(data, from, to), to - from);
    }

    public void reset() {
        size = 0;
        bufferFilled = false;
    }

    public boolean isBufferFilled() {
        return bufferFilled;
    }

    public void setBufferFilled(boolean bufferFilled) {
        this.bufferFilled = bufferFilled;
    }

    public void add(byte[] data, int length) {
        int count = Math.min(length, buffer.length - size);
        System.arraycopy(data, 0, buffer, size, count);
        size += count;
    }

    public int getSize() {
        return size;
    }

    /**
     * @return the index at which the sequence starts, or -1 when the buffer does not hold it
     */
    public int indexOf(byte[] sequence) {
        for (int i = 0; i + sequence.length <= size; i++) {
            if (Arrays.equals(buffer, i, i + sequence.length, sequence, 0, sequence.length)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return a new buffer with the bytes before the index
     */
    public InputBuffer getValidBufferUntilIndex(int index) {
        return new InputBuffer(buffer, 0, index);
    }

    /**
     * Takes the bytes before pos and removes them from this buffer together with the terminator
     * that follows them.
     */
    public InputBuffer popValidBufferUntilIndex(int pos, int terminatorLength) {
        InputBuffer validBuffer = getValidBufferUntilIndex(pos);
        int removed = Math.min(size, pos + terminatorLength);
        System.arraycopy(buffer, removed, buffer, 0, size - removed);
        size -= removed;
        return validBuffer;
    }

    /**
     * @return a new buffer with the bytes from the index on
     */
    public InputBuffer subbuffer(int from) {
        return new InputBuffer(buffer, from, size);
    }

    public String getString() {
        return new String(buffer, 0, size, StandardCharsets.ISO_8859_1);
    }

    /**
     * The text with its trailing control characters (the end characters) left out.
     */
    public String getStringForWeighingScale() {
        int end = size;
        while (end > 0 && (buffer[end - 1] & 0xFF) < 0x20) {
            end--;
        }
        return new String(buffer, 0, end, StandardCharsets.ISO_8859_1);
    }

    /**
     * Printable form: printable ASCII as it is, any other byte as its hex value in angle brackets,
     * e.g. "ABC<0D><0A>".
     */
    public String formatBuffer() {
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < size; i++) {
            int value = buffer[i] & 0xFF;
            if (value >= 0x20 && value < 0x7F) {
                formatted.append((char) value);
            } else {
                formatted.append(String.format("<%02X>", value));
            }
        }
        return formatted.toString();
    }
}
