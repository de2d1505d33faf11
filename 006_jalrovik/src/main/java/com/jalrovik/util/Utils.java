package com.jalrovik.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Some utils of our little bs project
 * 
 *
 */
public final class Utils {
	private Utils () {}
	
	/**
	 * Retrieves the exceptions list given a root exception.
	 *
	 * @param ex The root exception
	 * @return a list of exceptions
	 */
	public static List<Throwable> retrieveExceptionsList(Throwable ex) {
		List<Throwable> exceptionsList = new ArrayList<>();
		Throwable current = ex;
				
		// The contains check stops on a cyclic cause chain. A null argument gives an empty list.
		while (current != null && !exceptionsList.contains(current)) {
			exceptionsList.add(current);
			current = current.getCause();
		}
		
		return exceptionsList;
	}
}
