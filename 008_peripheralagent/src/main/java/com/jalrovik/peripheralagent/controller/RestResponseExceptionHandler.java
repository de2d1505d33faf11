/*
 * Turns exceptions thrown by controller methods into HTTP responses whose body is the exception
 * message. A missing COM port gives 404. A device in use or an unavailable port, TCP device or UHF
 * reader gives 423 Locked. Any other runtime exception gives 409 Conflict.
 */
package com.jalrovik.peripheralagent.controller;

import com.jalrovik.exception.TCPDeviceNotAvailableException;
import com.jalrovik.exception.UHFReaderNotAvailableException;
import com.jalrovik.exceptions.ComPortNotAvailableException;
import com.jalrovik.exceptions.ComPortNotFoundException;
import com.jalrovik.peripheralagent.exception.PeripheralDeviceInUseException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice
public class RestResponseExceptionHandler extends ResponseEntityExceptionHandler {

	@ExceptionHandler(value = { PeripheralDeviceInUseException.class, ComPortNotFoundException.class, ComPortNotAvailableException.class,
			TCPDeviceNotAvailableException.class, UHFReaderNotAvailableException.class, RuntimeException.class })
	protected ResponseEntity<?> handleConflict(final Exception ex, final WebRequest request) {
		// This check runs first, so a missing port always gives NOT_FOUND.
		if (ex instanceof ComPortNotFoundException) {
			return handleExceptionInternal(ex, ex.getMessage(), new HttpHeaders(), HttpStatus.NOT_FOUND, request);
		}
		// These exceptions mean the device exists but cannot be used right now, so they map to
		// LOCKED.
		if(ex instanceof PeripheralDeviceInUseException || ex instanceof ComPortNotAvailableException
				|| ex instanceof TCPDeviceNotAvailableException || ex instanceof UHFReaderNotAvailableException) {
			return handleExceptionInternal(ex, ex.getMessage(), new HttpHeaders(), HttpStatus.LOCKED, request);
		}
		// Everything else that reaches this point, meaning any RuntimeException not matched above,
		// maps to CONFLICT.
		return handleExceptionInternal(ex, ex.getMessage(), new HttpHeaders(), HttpStatus.CONFLICT, request);
	}
}
