// Stand-in for the InfiniteViewPager library: a support ViewPager that reports its touches to an
// OnViewPagerTouchHandle (true while intercepting, false while handling them itself).
package com.veldefen.infiniteviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class InfiniteViewPager extends ViewPager {

	private OnViewPagerTouchHandle touchHandle;

	public InfiniteViewPager(Context context) {
		super(context);
	}

	public InfiniteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnViewPagerTouchHandleListener(OnViewPagerTouchHandle touchHandle) {
		this.touchHandle = touchHandle;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (touchHandle != null) {
			touchHandle.onTouchHandle(ev, true);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (touchHandle != null) {
			touchHandle.onTouchHandle(ev, false);
		}
		return super.onTouchEvent(ev);
	}
}
