package com.zalnoren.mprm.common;

/**
 * Thrown when a management operation cannot be done.
 */
public class ManagementException extends Exception {

	private static final long serialVersionUID = 1L;

	public ManagementException(String message) {
		super(message);
	}
}
