/*
 * Base checked exception for communication errors; it carries only a message text.
 */
package com.jalrovik.exceptions;

public class ABSCommException extends Exception {
	public ABSCommException(String exc) {
		super(exc);
	}
}
