/*
 * A checked exception that keeps both a message and its underlying cause.
 */
package com.jalrovik.exception;

public class ABSSocketException extends Exception {
	
	public ABSSocketException(String message, Throwable throwable) {
		
		super(message, throwable);
		
	}

}
