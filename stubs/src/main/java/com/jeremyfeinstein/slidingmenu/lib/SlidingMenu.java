/*
 * Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib, not served by any registry):
 * a support DrawerLayout holding the content and, at the left, the "behind" menu view.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.FrameLayout;

public class SlidingMenu extends DrawerLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	final FrameLayout above;
	final FrameLayout behind;

	public SlidingMenu(Context context) {
		super(context);
		above = new FrameLayout(context);
		addView(above, new DrawerLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind = new FrameLayout(context);
		behind.setBackgroundColor(Color.WHITE);
		behind.setClickable(true);
		addView(behind, new DrawerLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.START));
	}

	/** Swiping opens the menu only while sliding is enabled; toggle() always works. */
	public void setSlidingEnabled(boolean enabled) {
		setDrawerLockMode(enabled ? LOCK_MODE_UNLOCKED : LOCK_MODE_LOCKED_CLOSED);
	}

	public boolean isMenuShowing() {
		return isDrawerOpen(behind);
	}

	public void showMenu() {
		openDrawer(behind, false);
	}

	public void showContent() {
		closeDrawer(behind, false);
	}

	public void toggle() {
		if (isMenuShowing()) showContent(); else showMenu();
	}

	/** Only LEFT is offered. */
	public void setMode(int mode) {
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	/** The content keeps offset pixels visible beside the open menu. */
	public void setBehindOffset(int offset) {
		behind.getLayoutParams().width = Math.max(0, getResources().getDisplayMetrics().widthPixels - offset);
		behind.requestLayout();
	}

	public void setFadeDegree(float degree) {
		setScrimColor(Color.argb((int) (255 * degree), 0, 0, 0));
	}

	public void setTouchModeAbove(int mode) {
	}

	public void setSelectorEnabled(boolean enabled) {
	}
}
