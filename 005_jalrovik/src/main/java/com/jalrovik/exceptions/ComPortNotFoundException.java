/*
 * Checked subtype of ABSCommException that carries only a message text.
 */
package com.jalrovik.exceptions;

public class ComPortNotFoundException extends ABSCommException {
    public ComPortNotFoundException(String exc) {
        super(exc);
    }
}
