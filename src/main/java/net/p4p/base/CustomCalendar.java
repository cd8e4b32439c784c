/*
 * Calendar fragment that shows a workout's planned dates with a status mark on each one, and
 * stores that plan and a notifications on/off flag in the activity's private preferences. initiate
 * must run first, because it sets the preference key, the preferences object and the Notifications
 * helper that saveProgram, readProgram and the notification accessors all use. readProgram fills
 * selectedDatesList from the saved string, and saveProgram writes it back and rebuilds the
 * notifications. The grid adapter reads the same list to draw each cell. Keys are built from
 * Utils.selectedWorkout.index, so each workout keeps its own plan and flag.
 */
package net.p4p.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldroid.CaldroidFragment;
import com.caldroid.CaldroidGridAdapter;
import com.crashlytics.android.Crashlytics;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.joda.time.DateTime;

public class CustomCalendar extends CaldroidFragment {
	public static final String tag = "CustomCalendar";
	 /**
	  * Shared by the adapter, saveProgram, readProgram and normalizeStatuses. It is never created
	  * in this class, so it must be assigned before any cell is drawn, or getView throws.
	  */
	 DateArrayList selectedDatesList;
	 private SharedPreferences preferences;
	 private String notificationStatus_prefKey;
	 private Notifications notifications;
	 private boolean notificationsOn;
	 
	 public void initiate(){
		 // One flag per workout: workout index 4 uses the key notifStat4. The flag reads as off
		 // when it was never saved.
		 notificationStatus_prefKey = "notifStat" + Utils.selectedWorkout.index;
		 preferences =  Utils.curentActivity.getPreferences(Context.MODE_PRIVATE);   
		 notificationsOn = preferences.getBoolean(notificationStatus_prefKey, false);
		 notifications = new Notifications();
	 }
	
	@Override
	public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
		// Replaces Caldroid's default cell adapter, so every month grid is drawn by
		// CustomCalendarAdapter.
		return new CustomCalendarAdapter(Utils.curentActivity, month, year, getCaldroidData(),
	                extraData);
	}
	
	/**
	 * Cached child views of one cell, stored as the cell's tag so a recycled view skips the
	 * findViewById lookups. selectable is false for days outside the shown month.
	 */
	public class ViewHolder
    {
		FrameLayout containerFrame;
        TextView dateTv;
        FrameLayout status1;
        FrameLayout status2;
        ImageView status3;
        boolean selectable = true;
    }
	
	/// Each cell has three views that show the status of its date:
	/// status1, status2, status3
	private class CustomCalendarAdapter extends CaldroidGridAdapter{
		public CustomCalendarAdapter(Context context, int month, int year,
				HashMap<String, Object> caldroidData,
				HashMap<String, Object> extraData) {
			super(context, month, year, caldroidData, extraData);
			resources = context.getResources();
			colorYelow = resources.getColor(R.color.yellow);
			colorBlue = resources.getColor(R.color.blue);
			BitmapFactory.Options options = new BitmapFactory.Options(); // decode the bitmaps downscaled
		    // inSampleSize 3 decodes at one third of the width and height, about one ninth of the
		    // pixels. Both marks are decoded once per adapter and shared by all its cells.
		    options.inSampleSize = 3;
		    missedBmp = BitmapFactory.decodeResource(resources,R.drawable.cross,options);
		    doneBmp =BitmapFactory.decodeResource(resources,R.drawable.tick,options);
		}
		
		
		int rows;
		Bitmap missedBmp;
		Bitmap doneBmp;
		int colorYelow;
		int colorBlue;
		Resources resources;
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View cellView;
	    	ViewHolder cellHolder;
	    	
	    	
	        // For reuse
	        if (convertView == null) {
		         LayoutInflater inflater = (LayoutInflater) context
		                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        cellView = inflater.inflate(R.layout.activity2_calendar_cellitem, null);
		        cellHolder = new ViewHolder();
		        cellHolder.containerFrame = (FrameLayout)cellView.findViewById(R.id.containerFrame);
		        cellHolder.dateTv = (TextView)cellView.findViewById(R.id.date);
		        cellHolder.status1 = (FrameLayout)cellView.findViewById(R.id.status1); 
		        cellHolder.status2 = (FrameLayout)cellView.findViewById(R.id.status2);
		        cellHolder.status3 = (ImageView)cellView.findViewById(R.id.status3);
		        cellView.setTag(cellHolder);
	        }else{
	        	cellView = convertView;
	        	cellHolder = (ViewHolder) cellView.getTag();
	        }
	        // Counted for every cell, since the month can change under reused cells. The grid
	        // holds whole weeks, so 35 dates give 5 rows and 42 give 6.
	        rows = datetimeList.size() / 7;
	        
        	// A recycled cell still carries the marks of the date it showed before, so all three
        	// status views are cleared before the new date's marks are applied.
        	cellHolder.status1.setBackgroundColor(Color.TRANSPARENT);
        	cellHolder.status2.setBackgroundColor(Color.TRANSPARENT);
        	cellHolder.status3.setImageDrawable(null);
        	
	        if(rows == 5){
	        	cellHolder.containerFrame.getLayoutParams().height = (int) calendarCellHeight1;
	        }else { 
	        	cellHolder.containerFrame.getLayoutParams().height = (int) calendarCellHeight2;
	        }
	        
	       
	        // Get dateTime of this cell
	        DateTime dateTime = this.datetimeList.get(position);
	        // Days from the neighbouring months fill the leading and trailing week slots; they are
	        // grayed and marked unselectable.
	        if (dateTime.getMonthOfYear() != month) {
	        	cellHolder.dateTv.setTextColor(resources.getColor(R.color.caldroid_darker_gray));
	        	cellHolder.selectable = false;
	        } else {
	        	cellHolder.dateTv.setTextColor(resources.getColor(android.R.color.black));
	        	cellHolder.selectable = true;
	        }
	        
	        
	        int index;

	        Boolean isError = false;
	        // Both problems are logged to Crashlytics before the Error is thrown, so the log goes
	        // with the crash.
	        if(selectedDatesList == null ) {
	        	isError  = true;;
	        	Crashlytics.log("selectedDatesList is null.");
	        }
	        if(dateTime == null ) {
	        	isError = true;
	        	Crashlytics.log("dateTime is null");
	        }
	        if (isError){
	        	throw new Error();
	        }
	        	// A date not in the list gives index -1, and getStatus4Index(-1) returns -1. That
	        	// matches no case below, so the cell gets no mark.
	        	index = selectedDatesList.getIndex4Date(dateTime.toDate());
		        int status =selectedDatesList.getStatus4Index(index);
		        // Status 1 shows a yellow bar in status2. Status 2 shows the cross and status 3
		        // the tick in status3.
		        switch (status) {
		        case 1:
		        	cellHolder.status2.setBackgroundColor(colorYelow);
		        	break;
		        case 2:
		        	cellHolder.status3.setImageBitmap(missedBmp);
		        	break;
		        case 3:
		        	cellHolder.status3.setImageBitmap(doneBmp);
		        	break;
		        }
	        
		        int size = selectedDatesList.getSize();
		        // The entry at index 0 gets a yellow status1 bar and the entry at the last index a
		        // blue one. With a single entry only the yellow bar is shown, since blue needs
		        // size>1.
		        if(size>0 && dateTime.toDate().compareTo(selectedDatesList.getDate4Index(0)) == 0)
		        	cellHolder.status1.setBackgroundColor(colorYelow);
		        if(size>1 && dateTime.toDate().compareTo(selectedDatesList.getDate4Index(size-1)) == 0)
		        	cellHolder.status1.setBackgroundColor(colorBlue);
		        
	        // Set custom color if required
	        if (dateTime.equals(getToday())) {
	        	// Today's cell gets a red border. Every other cell has its background reset, so a
	        	// recycled cell loses a border it had before.
	        	cellView.findViewById(R.id.containerFrame).setBackgroundResource(R.drawable.red_border);
	        } else {
	        	cellHolder.containerFrame.setBackgroundResource(0);
	        }
	        
	        // Set text
	        cellHolder.dateTv.setText(""+ dateTime.getDayOfMonth());
	        
	        return cellView;
	    }
	}
	
	void saveProgram(){
		// Save the new program to the preferences
		notifications.clearNotifications(Utils.selectedWorkout.index);
		SharedPreferences.Editor prefEditor = preferences.edit();
		StringBuilder sb = new StringBuilder();
		SimpleDateFormat sdf = new SimpleDateFormat("dd:MM:yyyy", Locale.getDefault());
		for (int i = 0; i<selectedDatesList.getSize(); i++){
			Date date = selectedDatesList.getDate4Index(i);
			int status = selectedDatesList.getStatus4Index(i);
			// Each entry becomes 13 characters: a space, the dd:MM:yyyy date, a space and a
			// one-digit status. Two entries give " dd:MM:yyyy 1 dd:MM:yyyy 3". readProgram depends
			// on this fixed layout.
			sb.append(" " + sdf.format(date) + " " + status);
			// Generate a notification if needed
			if(notificationsOn){
				if (status == 1) notifications.addNotification(date, Utils.selectedWorkout.index);
			}
		}
	    // Stored under "<workout index>prg". commit writes synchronously, before the notifications
	    // are saved and the alarm is set.
	    prefEditor.putString(""+ Utils.selectedWorkout.index + "prg", sb.toString());
	    prefEditor.commit();
	    
	    notifications.saveNotifications(Utils.curentActivity.getApplicationContext());
	    notifications.setAlarm(Utils.curentActivity, false);
		Log.d("atf", "Saved program is: " + sb.toString());
	}
	
	void readProgram(){
		//read notifications data
		notifications.restore(Utils.curentActivity.getApplicationContext(), false);
		
		// read program dates
		SimpleDateFormat sdf = new SimpleDateFormat("dd:MM:yyyy", Locale.getDefault());
		String programSt = preferences.getString("" + Utils.selectedWorkout.index + "prg", "");
		Log.d("atf", "the readed dates are: " + programSt);
		// Parses the layout written by saveProgram. The first read consumes the leading space.
		// Each loop then reads 10 date characters, skips the separating space and reads the one
		// status digit. It then reads one more character, which is the next entry's space, or -1
		// at the end.
		StringReader sr = new StringReader(programSt);
		try {
			int j = sr.read();
			int index = 0;
			while (j != -1){
				char [] dateCh = new char[10];
				sr.read(dateCh);
				String dateSt = String.valueOf(dateCh);
				Date date = sdf.parse(dateSt);
				sr.read();
				int status = Integer.valueOf(String.valueOf(((char)sr.read())));
				j = sr.read();
				// Entries go in at increasing positions, so they keep the saved order. They are
				// added to whatever the list already holds.
				selectedDatesList.insert(date, status, index++);
			}
		} catch (Exception e) {
			Log.d("atf", "Error CustomCalendar, readProgram");
		}
		
	} 
	
	/// change the items that have status 1 but are in the past to status 2, the ones with any other status that are in the future to status 1
	/// and the ones with status 2 on the reference date to status 1
	void normalizeStatuses(Date referenceDate){
		for (int i = 0; i<selectedDatesList.getSize(); i++){
			int status = selectedDatesList.getStatus4Index(i);
			Date date = selectedDatesList.getDate4Index(i);
			
			// status is read once, before the checks, so each test uses the original value and at
			// most one branch changes the entry. A status-1 entry dated before the reference date
			// becomes 2 and does not match the later tests.
			if(status == 1 && referenceDate.compareTo(date) > 0){
				// Removing and then inserting at i replaces the status in place without moving the
				// entry, so the list order and the loop index stay valid.
				selectedDatesList.dateArray.remove(i);
				selectedDatesList.insert(date, 2, i);
			}
			if(status != 1 && referenceDate.compareTo(date) < 0){
				selectedDatesList.dateArray.remove(i);
				selectedDatesList.insert(date, 1, i);
			}
			if(status == 2 && referenceDate.compareTo(date) == 0){
				selectedDatesList.dateArray.remove(i);
				selectedDatesList.insert(date, 1, i);
			}
		}
		
	}

	public boolean getNotificationStatus(){
		return notificationsOn;
	}
	
	public void setNotificationsStatus(boolean notificationsOn){
		// The flag is saved before the field is updated. Existing notifications are not touched
		// here; they follow the new flag on the next saveProgram.
		SharedPreferences.Editor ed = preferences.edit();
		ed.putBoolean(notificationStatus_prefKey, notificationsOn);
		ed.commit();
		this.notificationsOn = notificationsOn;
	}
	
	public void setNotificationsTime(Date date){
		notifications.setNotificationTime(date, Utils.selectedWorkout.index);
	}
	
	public Date getNotificationsTime(){
		return notifications.getNotificationsTime(Utils.selectedWorkout.index);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = null;
		// If Caldroid's view creation throws on a rooted device, a flag is set, the activity is
		// finished and this returns null. Other errors are passed to Utils.throwError.
		try{
			rootView =  super.onCreateView(inflater, container, savedInstanceState);
		}catch(Throwable e){
			if (Utils.isDeviceRooted()){
				Utils.mustShowRootedDeviceError = true;
				Utils.curentActivity.finish();
			}else {
				Utils.throwError(e);
			}
		}
		return rootView;
	}
}
