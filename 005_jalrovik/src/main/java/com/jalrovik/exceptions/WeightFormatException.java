/*
 * Checked exception that WeighingScale throws, with message and cause, when weight parsing fails.
 */
package com.jalrovik.exceptions;

public class WeightFormatException extends Exception {
    public WeightFormatException(String s, Throwable exception) {
        super(s, exception);
    }
}
