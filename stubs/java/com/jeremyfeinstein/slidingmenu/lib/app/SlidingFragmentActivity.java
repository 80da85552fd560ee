// Stand-in for SlidingMenu's SlidingFragmentActivity: an ABS activity whose window holds a SlidingMenu (content + menu + secondary menu).
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu slidingMenu;

	/** The SlidingMenu, put into the window as its content the first time it is asked for. */
	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
			super.setContentView(slidingMenu);
		}
		return slidingMenu;
	}

	@Override
	public void setContentView(int layoutResID) {
		ViewGroup content = getSlidingMenu().getContentContainer();
		content.removeAllViews();
		LayoutInflater.from(this).inflate(layoutResID, content, true);
	}

	@Override
	public void setContentView(View v) {
		getSlidingMenu().setContent(v);
	}

	@Override
	public void setContentView(View v, ViewGroup.LayoutParams params) {
		ViewGroup content = getSlidingMenu().getContentContainer();
		content.removeAllViews();
		content.addView(v, params);
	}

	public void setBehindContentView(int layoutResID) {
		getSlidingMenu().setMenu(layoutResID);
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}

	public void showMenu() {
		getSlidingMenu().showMenu();
	}

	public void showSecondaryMenu() {
		getSlidingMenu().showSecondaryMenu();
	}

	public void showContent() {
		getSlidingMenu().showContent();
	}
}
