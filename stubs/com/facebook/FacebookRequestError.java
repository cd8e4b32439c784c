// Stand-in for Facebook SDK 3's FacebookRequestError: the Graph API's error code.
package com.facebook;

public class FacebookRequestError {

	private final int errorCode;

	FacebookRequestError(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
