// Stand-in for the Facebook SDK 3 Response: what a stand-in Request answered.
package com.facebook;

public class Response {
	private final String body;
	private final String error;

	Response(String body, String error) {
		this.body = body;
		this.error = error;
	}

	@Override
	public String toString() {
		return "{Response: " + (error == null ? "body: " + body : "error: " + error) + "}";
	}
}
