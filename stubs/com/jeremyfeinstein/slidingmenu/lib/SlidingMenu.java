/*
 * Stand-in for the sliding menu library, which no registry serves: a small replacement over the
 * support library's DrawerLayout with just the members the app calls. The menu is the drawer at
 * the start edge; the content is the layout's first child.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/**
 * Extends DrawerLayout here, unlike the library's SlidingMenu, which extends RelativeLayout.
 */
public class SlidingMenu extends DrawerLayout {

	public SlidingMenu(Context context) {
		super(context);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSlidingEnabled(boolean enabled) {
		setDrawerLockMode(enabled ? LOCK_MODE_UNLOCKED : LOCK_MODE_LOCKED_CLOSED);
	}

	public void showContent() {
		closeDrawer(GravityCompat.START);
	}

	public void toggle() {
		if (isDrawerOpen(GravityCompat.START)) {
			showContent();
		} else {
			openDrawer(GravityCompat.START);
		}
	}
}
