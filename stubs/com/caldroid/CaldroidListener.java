// Stand-in for Caldroid's CaldroidListener: told which day cell was tapped.
package com.caldroid;

import android.view.View;

import java.util.Date;

public abstract class CaldroidListener {

	/** date is the tapped day at midnight, view its cell. */
	public abstract void onSelectDate(Date date, View view);
}
