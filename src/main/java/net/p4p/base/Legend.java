/*
 * Inflates the legend layout into a given frame and wires its title as a toggle for the items
 * view. Each time the items appear, the MyScroolView given to the constructor is scrolled to its
 * bottom.
 */
package net.p4p.base;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The calendar's legend: what each mark of a day cell means. A tap on its title shows or hides the
 * marks, and showing them scrolls the calendar screen down to them.
 */
public class Legend {
	private MyScroolView scroolView;

	public Legend(MyScroolView scroolView) {
		this.scroolView = scroolView;
	}

	public void setLegend(FrameLayout legendFrame) {
		// attachToRoot is false, so the view gets the frame's layout params without being added
		// yet; addView below adds it once.
		View legendView = LayoutInflater.from(legendFrame.getContext()).inflate(R.layout.legend, legendFrame, false);
		final View items = legendView.findViewById(R.id.legendItems);
		legendView.findViewById(R.id.legendTitle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (items.getVisibility() == View.VISIBLE) {
					items.setVisibility(View.GONE);
				} else {
					items.setVisibility(View.VISIBLE);
					// Posted so the scroll runs after the now-visible items are laid out;
					// scrolling at once would stop at the old bottom.
					scroolView.post(new Runnable() {
						@Override
						public void run() {
							scroolView.fullScroll(View.FOCUS_DOWN);
						}
					});
				}
			}
		});
		legendFrame.addView(legendView);
	}
}
