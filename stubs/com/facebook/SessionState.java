// Stand-in for the social SDK's session states: not the SDK. Only what Application_Android calls.
package com.facebook;

public enum SessionState {
	/**
	 * Only three states here; the SDK has more, such as OPENING and OPENED_TOKEN_UPDATED.
	 */
	CREATED, OPENED, CLOSED;

	public boolean isOpened() { return this == OPENED; }
	public boolean isClosed() { return this == CLOSED; }
}
