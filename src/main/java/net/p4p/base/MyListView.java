/*
 * Caps a ListView's measured height by rewriting the height spec before the normal ListView
 * measure runs.
 */
package net.p4p.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that does not grow taller than maxHeight pixels (no limit while it is 0 or less).
 */
public class MyListView extends ListView {
	public int maxHeight = -1;

	public MyListView(Context context) {
		super(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (maxHeight > 0) {
			int size = MeasureSpec.getSize(heightMeasureSpec);
			// An UNSPECIFIED spec, as inside a scroll view, carries no usable size, so it takes
			// maxHeight. With maxHeight 300, an EXACTLY 500 spec becomes AT_MOST 300.
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || size > maxHeight)
				size = maxHeight;
			// The mode is always AT_MOST here, so even an EXACTLY 200 spec lets the list measure
			// shorter than 200 when its rows need less.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
