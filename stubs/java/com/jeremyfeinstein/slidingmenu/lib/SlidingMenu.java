// Stand-in for SlidingMenu's SlidingMenu: a FrameLayout holding the content, the menu and the secondary menu; menus are shown over the content, without animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int LEFT_RIGHT = 2;

	public interface OnOpenListener {
		void onOpen();
	}

	private final FrameLayout content;
	private final View scrim;
	private final FrameLayout menu;
	private final FrameLayout secondary;
	private OnOpenListener openListener;
	/**
	 * Shadow, touch-mode and mode values are only stored, and nothing reads them; SlidingMenu uses
	 * them to draw shadows, pick where a swipe can open a menu and choose which sides have one.
	 */
	private int behindOffset, shadowWidth, shadowDrawable, secondaryShadowDrawable, touchModeAbove, mode;
	private float fadeDegree;

	public SlidingMenu(Context context) {
		super(context);
		content = new FrameLayout(context);
		scrim = new View(context);
		menu = new FrameLayout(context);
		secondary = new FrameLayout(context);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		addView(secondary, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		scrim.setVisibility(GONE);
		menu.setVisibility(GONE);
		secondary.setVisibility(GONE);
		scrim.setClickable(true);
		scrim.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showContent();
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec) - behindOffset;
		int menuWidth = w > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED ? w : LayoutParams.MATCH_PARENT;
		menu.getLayoutParams().width = menuWidth;
		secondary.getLayoutParams().width = menuWidth;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public FrameLayout getContentContainer() {
		return content;
	}

	public void setContent(View v) {
		content.removeAllViews();
		content.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutId) {
		menu.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutId, menu, true);
	}

	public void setSecondaryMenu(int layoutId) {
		secondary.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutId, secondary, true);
	}

	public boolean isMenuShowing() {
		return menu.getVisibility() == VISIBLE || secondary.getVisibility() == VISIBLE;
	}

	public void toggle() {
		if (isMenuShowing())
			showContent();
		else
			showMenu();
	}

	public void showMenu() {
		show(menu, secondary);
	}

	public void showSecondaryMenu() {
		show(secondary, menu);
	}

	public void showContent() {
		menu.setVisibility(GONE);
		secondary.setVisibility(GONE);
		scrim.setVisibility(GONE);
	}

	private void show(View shown, View other) {
		other.setVisibility(GONE);
		boolean wasShown = shown.getVisibility() == VISIBLE;
		// The scrim darkens the content at once by the fade degree; SlidingMenu instead fades the
		// menu itself as it slides, clearing as it opens.
		scrim.setBackgroundColor(Color.argb((int) (Math.max(0f, Math.min(1f, fadeDegree)) * 255), 0, 0, 0));
		scrim.setVisibility(VISIBLE);
		shown.setVisibility(VISIBLE);
		shown.bringToFront();
		if (!wasShown && openListener != null)
			openListener.onOpen();
	}

	public void setOnOpenListener(OnOpenListener l) {
		openListener = l;
	}

	public void setBehindOffset(int px) {
		behindOffset = px;
		requestLayout();
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public void setShadowWidth(int px) {
		shadowWidth = px;
	}

	public void setShadowWidthRes(int resId) {
		setShadowWidth(getResources().getDimensionPixelSize(resId));
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = resId;
	}

	public void setSecondaryShadowDrawable(int resId) {
		secondaryShadowDrawable = resId;
	}

	public void setFadeDegree(float f) {
		fadeDegree = f;
	}

	public void setTouchModeAbove(int i) {
		touchModeAbove = i;
	}

	public void setMode(int m) {
		mode = m;
	}
}
