package com.jalrovik.utils;

/**
 * Text helpers for messages read from a UHF reader.
 */
public final class MessageUtils {

    private MessageUtils() {
    }

    /**
     * Pads the value on the left with the fill character up to the length.
     *
     * @param truncate whether a value longer than the length is cut to its last length characters
     */
    public static String leftPad(String value, int length, char fillChar, boolean truncate) {
        if (value.length() >= length) {
            return truncate ? value.substring(value.length() - length) : value;
        }
        return String.valueOf(fillChar).repeat(length - value.length()) + value;
    }
}
