package com.jalrovik.device;

/**
 * Enum OperatingMode.
 */
public enum OperatingMode {
	
	/** The single. */
	SINGLE, 
	 
 	/** The multi. */
 	MULTI;
 
}
