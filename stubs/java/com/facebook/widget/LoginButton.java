// Stand-in for the Facebook SDK 3 LoginButton: a click logs the local account in on the active Session (or out, when open).
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

	private Fragment fragment;
	private List<String> readPermissions = new ArrayList<String>();

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText() == null || getText().length() == 0)
			setText("Log in with Facebook");
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				// An open session is logged out at once. By default the SDK's button first asks
				// the user to confirm in a dialog.
				if (session != null && session.isOpened()) {
					session.closeAndClearTokenInformation();
					return;
				}
				if (session == null || session.isClosed()) {
					session = new Session(getContext());
					Session.setActiveSession(session);
				}
				session.openForRead(readPermissions);
			}
		});
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = new ArrayList<String>(permissions);
	}
}
