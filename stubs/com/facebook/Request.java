// Stand-in for the social SDK's graph request: not the SDK, and no server behind it. A request
// logs its method, graph path and parameters through android.util.Log (tag Request) and answers
// its callback on the main thread, with an error when its session is not open.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.TreeSet;

public class Request {
	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters;
	private final HttpMethod mHttpMethod;
	private final Callback mCallback;

	public interface Callback { void onCompleted(Response response); }

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		mSession = session; mGraphPath = graphPath; mParameters = parameters; mHttpMethod = httpMethod; mCallback = callback;
	}

	/**
	 * Returns void here, unlike the SDK's executeAsync, which returns the RequestAsyncTask it
	 * runs.
	 */
	public void executeAsync() {
		StringBuilder Text = new StringBuilder(mHttpMethod + " " + mGraphPath);
		if (mParameters != null) {
			for (String Key : new TreeSet<String>(mParameters.keySet())) { Text.append(' ').append(Key).append('=').append(mParameters.get(Key)); }
		}
		Log.i("Request", Text.toString());
		final FacebookRequestError Error = (mSession != null && mSession.getState().isOpened()) ? null : new FacebookRequestError("Session is not open");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() { if (mCallback != null) { mCallback.onCompleted(new Response(Error)); } }
		});
	}
}
