// Stand-in for the social SDK's request error: not the SDK. Only what Application_Android calls.
package com.facebook;

public class FacebookRequestError {
	private final String mErrorMessage;

	FacebookRequestError(String ErrorMessage) { mErrorMessage = ErrorMessage; }

	public String getErrorMessage() { return mErrorMessage; }
}
