/*
 * A checked exception that carries only a message, with no cause attached.
 */
package com.jalrovik.exception;

public class TCPDeviceNotAvailableException extends Exception {
	
    public TCPDeviceNotAvailableException(String message) {
    	
        super(message);
    
    }

}
