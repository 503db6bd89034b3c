// Stand-in for the social SDK's feed dialog: not the SDK's web dialog. A plain dialog that lists
// the story's fields, one "key: value" line each. Only what Application_Android calls.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.Session;

import java.util.TreeSet;

public class WebDialog extends Dialog {
	WebDialog(Context context, Bundle parameters) {
		super(context);
		setTitle("Feed");
		StringBuilder Text = new StringBuilder();
		if (parameters != null) {
			for (String Key : new TreeSet<String>(parameters.keySet())) { Text.append(Key).append(": ").append(parameters.get(Key)).append('\n'); }
		}
		TextView Fields = new TextView(context);
		Fields.setId(android.R.id.message);
		Fields.setText(Text.toString().trim());
		setContentView(Fields);
	}

	public static class FeedDialogBuilder {
		private final Context mContext;
		private final Bundle mParameters;
		/**
		 * The session is ignored here; the SDK's builder takes its app id and access token from
		 * it.
		 */
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) { mContext = context; mParameters = parameters; }
		public WebDialog build() { return new WebDialog(mContext, mParameters); }
	}
}
