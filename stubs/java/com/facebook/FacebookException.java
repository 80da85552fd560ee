// Stand-in for the Facebook SDK 3 FacebookException (unchecked).
package com.facebook;

public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookException() {
	}

	public FacebookException(String message) {
		super(message);
	}
}
