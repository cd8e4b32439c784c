/*
 * Declares a callback for touch events from a view pager, told whether they came from the
 * intercept path.
 */
package com.veldefen.infiniteviewpager;

import android.view.MotionEvent;

public interface OnViewPagerTouchHandle {
	/**
	 * Implementations get every event, plus a flag that is true when the call comes from the
	 * touch-intercept path rather than the normal touch path.
	 */
	public void onTouchHandle(MotionEvent ev, boolean isOnTouchInterceptCall);
}
