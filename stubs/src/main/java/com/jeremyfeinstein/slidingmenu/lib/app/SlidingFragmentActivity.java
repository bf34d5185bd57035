/*
 * Stand-in for SlidingMenu's SlidingFragmentActivity (not served by any registry): a support
 * FragmentActivity whose content view sits in a SlidingMenu with a behind (menu) view.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	private void attach() {
		if (mSlidingMenu.getParent() == null) {
			super.setContentView(mSlidingMenu);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, (ViewGroup) mSlidingMenu.getChildAt(0), false));
	}

	@Override
	public void setContentView(View view) {
		ViewGroup above = (ViewGroup) mSlidingMenu.getChildAt(0);
		above.removeAllViews();
		above.addView(view);
		attach();
	}

	public void setBehindContentView(int layoutResID) {
		ViewGroup behind = (ViewGroup) mSlidingMenu.getChildAt(1);
		behind.removeAllViews();
		getLayoutInflater().inflate(layoutResID, behind, true);
		attach();
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}

	public void showContent() {
		mSlidingMenu.showContent();
	}

	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	/**
	 * Ignored in this stub, unlike SlidingMenu, where it sets whether the action bar slides along
	 * with the content.
	 */
	public void setSlidingActionBarEnabled(boolean enabled) {
	}
}
