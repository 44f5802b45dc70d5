/*
 * Checked exception for missing tokens; getMessage returns the same fixed text whatever the cause.
 */
package com.intel.exception;

public class NotAuthenticatedException extends Exception{

	public NotAuthenticatedException() {
	}

	@Override
	public String getMessage() {
		return "Tokens not available. Please, you need to invoke the init or login methods previously";
	}

	public NotAuthenticatedException(Throwable throwable) {
		super(throwable);
	}
	

}
