/*
 * Adds one check to the platform Gallery, isScrollFinished. It compares the selected view's
 * horizontal centre with the centre of the gallery's padded content area.
 */
package net.p4p.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A Gallery that tells whether its selected item has settled in the centre.
 */
@SuppressWarnings("deprecation")
public class Gallery extends android.widget.Gallery {

	public Gallery(Context context) {
		super(context);
	}

	public Gallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Gallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isScrollFinished() {
		View selected = getSelectedView();
		// With no selected view, as in an empty gallery, the scroll counts as finished.
		if (selected == null)
			return true;
		int selectedCenter = (selected.getLeft() + selected.getRight()) / 2;
		int galleryCenter = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2;
		// Needs an exact pixel match of integer halves. Width 480 with no padding gives 240, and a
		// child from 180 to 300 also gives 240, so the result is true; one pixel off mid-fling
		// gives false.
		return selectedCenter == galleryCenter;
	}
}
