// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu): a small working side menu
// for this app. It wraps the activity's window in a frame and shows the menu on the chosen side,
// over the content, at once (no sliding animation and no swipe gesture).
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	public static final int TOUCHMODE_FULLSCREEN = 1;

	/** Wraps the whole window (title bar included). */
	public static final int SLIDING_WINDOW = 0;
	/** Wraps only the activity's content view. */
	public static final int SLIDING_CONTENT = 1;

	private final LinearLayout mBehind;
	private final View mShadow;
	private View mMenu;
	private int mMode = LEFT;
	private int mBehindOffset;
	private int mShadowWidth;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new LinearLayout(context);
		mBehind.setClickable(true);
		mBehind.setVisibility(GONE);
		mShadow = new View(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		// Any mode is kept, and all but LEFT act as RIGHT; the library throws
		// IllegalStateException for an unknown mode.
		mMode = mode;
	}

	/** Touch modes choose where a swipe opens the menu; this stand-in opens it by toggle() only. */
	public void setTouchModeAbove(int mode) {
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		mShadow.setBackgroundResource(resId);
	}

	public void setShadowWidth(int pixels) {
		mShadowWidth = pixels;
	}

	/** Fading and the behind scroll scale shape the slide, which this stand-in does not animate. */
	public void setFadeEnabled(boolean enabled) {
	}

	public void setFadeDegree(float degree) {
	}

	public void setBehindScrollScale(float scale) {
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = (ViewGroup) (slideStyle == SLIDING_WINDOW
				? activity.getWindow().getDecorView() : activity.findViewById(android.R.id.content));
		// the content goes under the menu, and before it for findViewById
		int index = 0;
		while (parent.getChildCount() > 0) {
			View child = parent.getChildAt(0);
			parent.removeViewAt(0);
			addView(child, index++);
		}
		parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View menu) {
		mMenu = menu;
		// Unlike the library, this stub makes a menu without a background white.
		if (menu.getBackground() == null) {
			menu.setBackgroundColor(0xFFFFFFFF);
		}
	}

	public boolean isMenuShowing() {
		return mBehind.getVisibility() == VISIBLE;
	}

	public void toggle() {
		if (isMenuShowing()) {
			mBehind.setVisibility(GONE);
			return;
		}
		// the menu is screen width minus the offset wide, the shadow at its inner edge
		mBehind.removeAllViews();
		mBehind.addView(mMenu, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		mBehind.addView(mShadow, mMode == LEFT ? 1 : 0,
				new LinearLayout.LayoutParams(mShadowWidth, LayoutParams.MATCH_PARENT));
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		int margin = Math.max(0, mBehindOffset - mShadowWidth);
		if (mMode == LEFT) {
			params.rightMargin = margin;
		} else {
			params.leftMargin = margin;
		}
		mBehind.setLayoutParams(params);
		mBehind.setVisibility(VISIBLE);
	}
}
