// Stand-in for Caldroid's CaldroidGridAdapter: the days of one month in whole weeks (with the
// neighbouring months' days that fill them), for a 7-column grid. caldroidData gives
// "startDayOfWeek" (Joda numbering, 1 = Monday) and "fitAllMonths" (true: 5 or 6 rows as the month
// needs, false: always 6).
package com.caldroid;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class CaldroidGridAdapter extends BaseAdapter {

	protected Context context;
	protected int month;
	protected int year;
	/**
	 * Joda DateTimes here, whereas Caldroid's adapter keeps date4j DateTimes.
	 */
	protected ArrayList<DateTime> datetimeList = new ArrayList<DateTime>();
	protected HashMap<String, Object> caldroidData;
	protected HashMap<String, Object> extraData;

	public CaldroidGridAdapter(Context context, int month, int year,
			HashMap<String, Object> caldroidData, HashMap<String, Object> extraData) {
		this.context = context;
		this.month = month;
		this.year = year;
		this.caldroidData = caldroidData;
		this.extraData = extraData;

		int startDayOfWeek = (Integer) caldroidData.get("startDayOfWeek");
		boolean fitAllMonths = (Boolean) caldroidData.get("fitAllMonths");
		LocalDate first = new LocalDate(year, month, 1);
		int daysBefore = (first.getDayOfWeek() - startDayOfWeek + 7) % 7;
		int rows = 6;
		if (fitAllMonths) {
			int days = daysBefore + first.dayOfMonth().getMaximumValue();
			rows = Math.max(5, (days + 6) / 7);
		}
		LocalDate day = first.minusDays(daysBefore);
		for (int i = 0; i < rows * 7; i++) {
			datetimeList.add(day.plusDays(i).toDateTimeAtStartOfDay(zone()));
		}
	}

	// The zone of java.util's default, so the dates match midnights made with java.util.Calendar.
	private static DateTimeZone zone() {
		return DateTimeZone.forTimeZone(TimeZone.getDefault());
	}

	public DateTime getToday() {
		return new LocalDate(zone()).toDateTimeAtStartOfDay(zone());
	}

	@Override
	public int getCount() {
		return datetimeList.size();
	}

	@Override
	public Object getItem(int position) {
		return datetimeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = (TextView) convertView;
		if (cell == null) {
			cell = new TextView(context);
			cell.setGravity(Gravity.CENTER);
		}
		DateTime dateTime = datetimeList.get(position);
		cell.setText(String.valueOf(dateTime.getDayOfMonth()));
		// Cells only tell this month's days from the neighbours' by colour; Caldroid's cells also
		// mark today and the selected and disabled days.
		cell.setTextColor(dateTime.getMonthOfYear() == month ? Color.BLACK : Color.GRAY);
		return cell;
	}
}
