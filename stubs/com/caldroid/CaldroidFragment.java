// Stand-in for Caldroid's CaldroidFragment: the month's name and the weekday names over a pager
// of month grids (one month a page, the current month in the middle, swipe for the neighbouring
// months). Arguments: "fitAllMonths" (true: only the week rows a month needs) and
// "startDayOfWeek" (Joda numbering, 1 = Monday, the first column). A tap on a day calls the
// listener's onSelectDate.
package com.caldroid;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldefen.infiniteviewpager.InfiniteViewPager;

import java.util.HashMap;
import java.util.Locale;

import org.joda.time.LocalDate;

public class CaldroidFragment extends Fragment {

	// Pages 0 .. 2 * MIDDLE, page MIDDLE is the month the view was made in: 100 years each way.
	private static final int MIDDLE = 1200;

	public InfiniteViewPager dateViewPager;
	protected HashMap<String, Object> extraData = new HashMap<String, Object>();
	private HashMap<String, Object> caldroidData = new HashMap<String, Object>();
	/** A cell's height in px when the month has 5 rows, and when it has 6: the grid keeps one height. */
	protected int calendarCellHeight1;
	protected int calendarCellHeight2;
	private CaldroidListener caldroidListener;
	private LinearLayout header;
	private LocalDate middleMonth;
	private SparseArray<CaldroidGridAdapter> shownAdapters = new SparseArray<CaldroidGridAdapter>();

	public HashMap<String, Object> getCaldroidData() {
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
		}
		// Caldroid itself numbers this argument as java.util.Calendar does, with 1 for Sunday as
		// its default; this stub reads Joda numbering instead, so its default of 1 is Monday.
		caldroidData.put("startDayOfWeek", args.getInt("startDayOfWeek", 1));
		caldroidData.put("fitAllMonths", args.getBoolean("fitAllMonths", false));
		return caldroidData;
	}

	public void setCaldroidListener(CaldroidListener caldroidListener) {
		this.caldroidListener = caldroidListener;
	}

	public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
		return new CaldroidGridAdapter(getActivity(), month, year, getCaldroidData(), extraData);
	}

	/** Draws the shown months again. */
	public void refreshView() {
		for (int i = 0; i < shownAdapters.size(); i++) {
			shownAdapters.valueAt(i).notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Context context = getActivity();
		shownAdapters.clear();
		middleMonth = new LocalDate().withDayOfMonth(1);

		CalendarLayout root = new CalendarLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);

		// the month shown, over the weekday names
		header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		final TextView monthTitle = new TextView(context);
		monthTitle.setGravity(Gravity.CENTER);
		header.addView(monthTitle);
		LinearLayout dayNames = new LinearLayout(context);
		final Locale locale = getResources().getConfiguration().locale;
		int startDayOfWeek = (Integer) getCaldroidData().get("startDayOfWeek");
		for (int i = 0; i < 7; i++) {
			TextView dayName = new TextView(context);
			dayName.setGravity(Gravity.CENTER);
			int day = (startDayOfWeek - 1 + i) % 7 + 1;
			dayName.setText(middleMonth.withDayOfWeek(day).dayOfWeek().getAsShortText(locale));
			dayNames.addView(dayName, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		header.addView(dayNames);
		root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		dateViewPager = new InfiniteViewPager(context);
		dateViewPager.setAdapter(new MonthPagerAdapter());
		dateViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				monthTitle.setText(middleMonth.plusMonths(position - MIDDLE).toString("MMMM yyyy", locale));
			}
		});
		dateViewPager.setCurrentItem(MIDDLE);
		monthTitle.setText(middleMonth.toString("MMMM yyyy", locale));
		root.addView(dateViewPager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		return root;
	}

	/**
	 * Sizes the pager before measuring: the height it is given less the header's, or else square
	 * cells in 6 rows; the cell heights are that height over 5 and over 6 rows.
	 */
	private class CalendarLayout extends LinearLayout {

		CalendarLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int gridHeight = width * 6 / 7;
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
				gridHeight = MeasureSpec.getSize(heightMeasureSpec) - header.getMeasuredHeight();
			}
			dateViewPager.getLayoutParams().height = gridHeight;
			if (calendarCellHeight1 != gridHeight / 5 || calendarCellHeight2 != gridHeight / 6) {
				calendarCellHeight1 = gridHeight / 5;
				calendarCellHeight2 = gridHeight / 6;
				refreshView();
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private class MonthPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// A fixed 2401 pages here, whereas Caldroid's own pager cycles four month pages
			// without end.
			return 2 * MIDDLE + 1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LocalDate month = middleMonth.plusMonths(position - MIDDLE);
			CaldroidGridAdapter adapter = getNewDatesGridAdapter(month.getMonthOfYear(), month.getYear());
			GridView grid = new GridView(container.getContext());
			grid.setNumColumns(7);
			grid.setVerticalScrollBarEnabled(false);
			grid.setAdapter(adapter);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (caldroidListener != null) {
						CaldroidGridAdapter adapter = (CaldroidGridAdapter) parent.getAdapter();
						caldroidListener.onSelectDate(adapter.datetimeList.get(position).toDate(), view);
					}
				}
			});
			container.addView(grid);
			shownAdapters.put(position, adapter);
			return grid;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			shownAdapters.remove(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
