/*
 * Checked subtype of ABSCommException that carries only a message text.
 */
package com.jalrovik.exceptions;

public class ComPortNotAvailableException extends ABSCommException {
	public ComPortNotAvailableException(String exc) {
		super(exc);
	}
}
