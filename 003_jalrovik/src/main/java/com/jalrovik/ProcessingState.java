/*
 * Labels for the steps of the device reading loop; each constant carries a readable description
 * that TCPDevice hands out for the monitoring log.
 */
package com.jalrovik;

public enum ProcessingState {
	
	NO_STATUS("none"),
	BEFORE_GET_ANSWER_FROM_READER("before get answer from reader"),
	BEFORE_READLINE("before readline"),
	AFTER_READLINE("after readline"),
	AFTER_GET_ANSWER_FROM_READER("after get answer from reader");
	
	
	private String description;
	
	ProcessingState(String description) {
		
		this.description = description;
		
	}
	
	public String getDescription() {
		
		return description;
		
	}
	

}
