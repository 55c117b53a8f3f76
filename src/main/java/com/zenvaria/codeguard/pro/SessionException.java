/*
 * Checked exception for a workstation session that fails; its constructor takes a message and one
 * of the ErrorCode values.
 */
package com.zenvaria.codeguard.pro;

/**
 * Failure of a workstation session; the code tells what the client got wrong.
 */
public final class SessionException extends Exception {
	public enum ErrorCode {
		SYN_EXPECTED, BAD_USER, USER_EXPECTED, UNAUTHORIZED, INTERNAL_ERROR, UNKNOWN_COMMAND, OK_EXPECTED, CLOSED
	}

	public SessionException(String message, ErrorCode errorCode) {
		super(message);
	}
}
