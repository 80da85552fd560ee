// Stand-in for the Facebook SDK 3 WebDialog: a plain dialog whose Send button (android.R.id.button1) answers a new request id, Cancel (button2) a cancellation.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private static long lastRequestId = System.currentTimeMillis();
	private OnCompleteListener listener;

	/**
	 * Builds plain Send and Cancel buttons, whereas the SDK's WebDialog shows a Facebook web page
	 * in a WebView.
	 */
	WebDialog(Context context, final Session session, Bundle params, OnCompleteListener l) {
		super(context);
		listener = l;
		setTitle("Facebook");
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		root.setPadding(pad, pad, pad, pad);
		TextView message = new TextView(context);
		message.setText(params != null && params.getString("message") != null ? params.getString("message") : "");
		root.addView(message);
		Button send = new Button(context);
		send.setId(android.R.id.button1);
		send.setText("Send");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (session == null || !session.isOpened()) {
					answer(null, new FacebookException("Session is not open"));
					return;
				}
				Bundle values = new Bundle();
				// Only a "request" id comes back. The SDK's answer also lists the chosen
				// recipients as to[0], to[1] and so on.
				values.putString("request", newRequestId());
				answer(values, null);
			}
		});
		root.addView(send);
		Button cancel = new Button(context);
		cancel.setId(android.R.id.button2);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		root.addView(cancel);
		setContentView(root);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				answer(null, new FacebookOperationCanceledException("User canceled the request"));
			}
		});
	}

	private static synchronized String newRequestId() {
		lastRequestId = Math.max(lastRequestId + 1, System.currentTimeMillis());
		return String.valueOf(lastRequestId);
	}

	private void answer(Bundle values, FacebookException error) {
		OnCompleteListener l = listener;
		listener = null;
		dismiss();
		// After an error or cancellation the listener gets an empty Bundle here, where the SDK
		// passes null values.
		if (l != null)
			l.onComplete(values == null ? new Bundle() : values, error);
	}

	public static class RequestsDialogBuilder {
		private final Context context;
		private final Session session;
		private final Bundle params;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle params) {
			this.context = context;
			this.session = session;
			this.params = params;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, params, listener);
		}
	}
}
