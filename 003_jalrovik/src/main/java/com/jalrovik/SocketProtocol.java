package com.jalrovik;

/**
 * The socket protocols a TCP device can use.
 */
public enum SocketProtocol {

	/**
	 * Used when none of the protocols below applies to the device.
	 */
	NOT_APPLICABLE,
	
	STANDARD_EPC_CRLF, 
	
	DATAMARS,  
	
	TAGSYS,
	
	TAGSYS_UDOOR,
	
	TAGSYS_STXNG,
		
	SICK,
	
	TAGPILOT;
	
}
