// Stand-in for the social SDK's sign-in session: not the SDK, and no sign-in service behind it.
// A session opens at once with the permissions asked, and new publish permissions are granted
// likewise; each calls its callback. Only what Application_Android calls.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Session {
	private static Session sActiveSession;
	private SessionState mState = SessionState.CREATED;
	private final List<String> mPermissions = new ArrayList<String>();

	public interface StatusCallback { void call(Session session, SessionState state, Exception exception); }

	public static Session getActiveSession() { return sActiveSession; }
	public static void setActiveSession(Session session) { sActiveSession = session; }

	public SessionState getState() { return mState; }
	public List<String> getPermissions() { return mPermissions; }

	public void openForRead(OpenRequest request) {
		mPermissions.addAll(request.mPermissions);
		mState = SessionState.OPENED;
		request.mCallback.call(this, mState, null);
	}
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		mPermissions.addAll(request.mPermissions);
		// The state stays as it was here, where the SDK moves an open session to
		// OPENED_TOKEN_UPDATED after a grant.
		request.mCallback.call(this, mState, null);
	}
	// No sign-in activity is ever started, so no result is this session's
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) { return false; }

	//-------------------------------------------------------------------------------
	public static class Builder {
		public Builder(Context context) { }
		/**
		 * The id is ignored here; the SDK's builder gives it to the session it builds.
		 */
		public Builder setApplicationId(String applicationId) { return this; }
		public Session build() { return new Session(); }
	}
	public static class OpenRequest {
		List<String> mPermissions = new ArrayList<String>();
		StatusCallback mCallback;
		public OpenRequest(Activity activity) { }
		public OpenRequest setCallback(StatusCallback callback) { mCallback = callback; return this; }
		public OpenRequest setPermissions(List<String> permissions) { mPermissions = permissions; return this; }
	}
	public static class NewPermissionsRequest {
		List<String> mPermissions;
		StatusCallback mCallback;
		public NewPermissionsRequest(Activity activity, List<String> permissions) { mPermissions = permissions; }
		public NewPermissionsRequest setCallback(StatusCallback callback) { mCallback = callback; return this; }
	}
}
