// Stand-in for the social SDK's request answer: not the SDK. Only what Application_Android calls.
package com.facebook;

public class Response {
	private final FacebookRequestError mError;

	Response(FacebookRequestError Error) { mError = Error; }

	// Null when the request succeeded
	public FacebookRequestError getError() { return mError; }
}
