// Stand-in for devsmart's HorizontalListView: the adapter's views side by side in one row,
// scrolled sideways by drag and fling, rebuilt when the adapter's data change. A tap on an item
// (a button inside it included) reaches the OnItemClickListener after the button's own click.
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	private boolean dataChanged;
	private boolean scrolling;
	private Scroller scroller;
	private GestureDetector gestureDetector;

	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureListener());
		// A long press must not swallow the tap that follows a button's click.
		gestureDetector.setIsLongpressEnabled(false);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		this.adapter = adapter;
		// The old adapter's views are not handed to the new one.
		removeAllViewsInLayout();
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		scroller.forceFinished(true);
		scrollTo(0, 0);
		dataObserver.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		// The row has no selection.
	}

	/**
	 * Makes one child per item. Item i gets child i as its convertView; a view the adapter hands
	 * back stays attached, so what it shows (a playing video) goes on.
	 */
	private void fillFromAdapter() {
		dataChanged = false;
		int count = adapter == null ? 0 : adapter.getCount();
		// Every item gets a child here, not only the items that fit in the visible width as in
		// devsmart's view.
		for (int i = 0; i < count; i++) {
			View oldView = getChildAt(i);
			View child = adapter.getView(i, oldView, this);
			if (child != oldView) {
				if (oldView != null) {
					removeViewInLayout(oldView);
				}
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = generateDefaultLayoutParams();
				}
				addViewInLayout(child, i, params, true);
			}
		}
		if (getChildCount() > count) {
			removeViewsInLayout(count, getChildCount() - count);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (dataChanged) {
			fillFromAdapter();
		}
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int contentWidth = 0;
		int contentHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = child.getLayoutParams();
			child.measure(getChildMeasureSpec(unspecified, 0, params.width),
					getChildMeasureSpec(heightMeasureSpec, 0, params.height));
			contentWidth += child.getMeasuredWidth();
			contentHeight = Math.max(contentHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(resolveSize(contentWidth, widthMeasureSpec),
				resolveSize(contentHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (dataChanged) {
			fillFromAdapter();
			measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
		}
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		scrollTo(Math.min(getScrollX(), maxScrollX()), 0);
	}

	private int maxScrollX() {
		int count = getChildCount();
		if (count == 0) {
			return 0;
		}
		return Math.max(0, getChildAt(count - 1).getRight() - getWidth());
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	/**
	 * Children get each event first (a button posts its click on ACTION_UP), then the gesture
	 * detector, so an item click it posts runs after the button's.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			scrolling = false;
		}
		boolean handled = super.dispatchTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev) || handled;
	}

	// Once a sideways drag has begun the children get ACTION_CANCEL and no click.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scrolling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return true;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			scroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (!scrolling) {
				if (Math.abs(e2.getX() - e1.getX()) < Math.abs(e2.getY() - e1.getY())) {
					return false;
				}
				scrolling = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			scrollTo(Math.max(0, Math.min(getScrollX() + (int) distanceX, maxScrollX())), 0);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (!scrolling) {
				return false;
			}
			scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxScrollX(), 0, 0);
			postInvalidate();
			return true;
		}

		/**
		 * The tap is taken at once and its item click is posted, whereas devsmart's view waits for
		 * onSingleTapConfirmed and then calls the listener directly.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int x = (int) e.getX() + getScrollX();
			int y = (int) e.getY();
			for (int i = 0; i < getChildCount(); i++) {
				final View child = getChildAt(i);
				if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
					final int position = i;
					post(new Runnable() {
						@Override
						public void run() {
							performItemClick(child, position, adapter.getItemId(position));
						}
					});
					return true;
				}
			}
			return false;
		}
	}
}
