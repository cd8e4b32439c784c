/*
 * Hosts a month calendar on which the user marks workout days, each date in a shared list carrying
 * a status, and persists that list. onCreate normalizes today to midnight, builds the list and the
 * calendar child fragment, and loads the stored program into it. onCreateView wires the generate
 * and clear buttons and the notification switch, then attaches the calendar. Cell taps move a date
 * from one status to the next according to whether it lies before, on or after today, and
 * generateProgram fills in to-do days from the selected workout's day offsets. The touch listener
 * flips a flag on the scroll view so the calendar pager can receive its own gestures, and onPause
 * saves the list.
 */
package net.p4p.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.veldefen.infiniteviewpager.OnViewPagerTouchHandle;
import com.caldroid.CaldroidListener;
import com.crashlytics.android.Crashlytics;

import de.ankri.views.Switch;

import java.util.Calendar;
import java.util.Date;

public class CalendarFragment extends Fragment {
	/**
	 * Child calendar fragment, created once in onCreate and reused each time the view is rebuilt.
	 */
	CustomCalendar calendar;
	/**
	 * The same list object is handed to the calendar in onCreate, so edits made by this fragment's
	 * handlers appear after calendar.refreshView().
	 */
	DateArrayList dateList;
	public static final String tag = "CalendarFragment";
	/**
	 * Truncated to midnight in onCreate; compareTo against a cell's calendar reports equality only
	 * when the cell's time is also midnight of the same day.
	 */
	Calendar today;
	/**
	 * Assigned in onCreateView; the touch listener toggles its dispatchTouchesToChildren flag.
	 */
	MyScroolView scroolView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		dateList = new DateArrayList();

		today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		
		calendar = new CustomCalendar();
		calendar.initiate();
		// The list is shared before readProgram and normalizeStatuses run, so the calendar and
		// this fragment's handlers work on one list object.
		calendar.selectedDatesList = dateList;
		calendar.readProgram();
		calendar.normalizeStatuses(today.getTime());

		CalendarCellListener ckl = new CalendarCellListener();
		calendar.setCaldroidListener(ckl);
		Bundle args = new Bundle();
		args.putBoolean("fitAllMonths", true);	
		args.putInt("startDayOfWeek", 1);
		calendar.setArguments(args);

		// Called after every field is set, so nothing in the superclass sees a half-built
		// calendar.
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.activity2_calendar_fragment, container, false);

		TextView genProgBt = (TextView) mainView.findViewById(R.id.generateProgram);
		TextView clearProgBt = (TextView) mainView.findViewById(R.id.clearProgram);
		BtCKLlistener ckl = new BtCKLlistener();
		genProgBt.setOnClickListener(ckl);
		clearProgBt.setOnClickListener(ckl);

		Switch notificationsSwitch = (Switch) mainView.findViewById(R.id.notificationSwitch);
		// The initial state is set before the listener is attached, so restoring it does not open
		// the notification options dialog.
		notificationsSwitch.setChecked(calendar.getNotificationStatus());
		SwitchListener swL = new SwitchListener();
		notificationsSwitch.setOnCheckedChangeListener(swL);

		scroolView = (MyScroolView) mainView.findViewById(R.id.myScroolViewCalendar);
		// Large screens show the selected workout's title, image and description beside the
		// calendar; small screens get the legend instead.
		if(Utils.laregeScreen) {
	        FrameLayout calendarContainer = (FrameLayout) mainView.findViewById(R.id.frameForCalendar);
	        scroolView.setViewtoFillParent(calendarContainer);
	        
	        TextView title = (TextView) mainView.findViewById(R.id.WorkoutTitleCalendar);
	        title.setText(Utils.selectedWorkout.title);
	        
	        ImageView image = (ImageView) mainView.findViewById(R.id.workoutImageCalendar);
	        image.setImageResource(Utils.selectedWorkout.getTitleImageId());
	        
	        TextView description = (TextView) mainView.findViewById(R.id.workoutDescriptionCalendar);
	        description.setText(Utils.selectedWorkout.description);	        
		}
		
		// The calendar instance outlives this view; after a detach it is re-attached instead of
		// being added a second time under the same tag, and one still added to an earlier view
		// is moved into this one.
		FragmentTransaction frTransaction = getFragmentManager().beginTransaction();
		if(calendar.isDetached()) {
			frTransaction.attach(calendar);
		} else if(calendar.isAdded()) {
			frTransaction.detach(calendar).attach(calendar);
		} else {
			frTransaction.add(R.id.frameForCalendar, calendar, "calendarFragment");
		}
		frTransaction.commit();

		FrameLayout legendFrame = (FrameLayout) mainView.findViewById(R.id.frameForLegend);
		if(!Utils.laregeScreen) {
			Legend legend = new Legend(scroolView);
			legend.setLegend(legendFrame);
		}
		
		return mainView;
	}

	public void onStart() {
		makeScrollWork();
		super.onStart();
	}

	public void onResume() {
		// Reinstalled on every resume so the pager's touch reports reach the scroll view of the
		// current view.
		calendar.dateViewPager.setOnViewPagerTouchHandleListener(new CalendarTouchHandleListener());
		super.onResume();
	}
	
	public void onPause() {
		// Saving on every pause persists all cell taps and generated days made since the previous
		// save.
		calendar.saveProgram();
		super.onPause();
	}

	/**
	 * While the pager reports that it handles the gesture, DOWN and MOVE let the scroll view pass
	 * touches on to its children and UP or CANCEL stop that; other actions leave the flag
	 * unchanged, and handle=false always clears it.
	 */
	private class CalendarTouchHandleListener implements OnViewPagerTouchHandle {
		@Override
		public void onTouchHandle(MotionEvent ev, boolean handle) {
			if(handle) {
				int action = ev.getActionMasked();
				Log.d(tag, "Calendar touch handle - evAction = " + action);
				switch(action) {
				case MotionEvent.ACTION_DOWN:
					scroolView.dispatchTouchesToChildren = true;
					break;
				case MotionEvent.ACTION_UP:
					scroolView.dispatchTouchesToChildren = false;
					break;
				case MotionEvent.ACTION_MOVE:
					scroolView.dispatchTouchesToChildren = true;
					break;
				case MotionEvent.ACTION_CANCEL:
					scroolView.dispatchTouchesToChildren = false;
					break;
				default:					
				}
				
			} else {
				Log.d(tag, "Calendar touch handle - false");
				scroolView.dispatchTouchesToChildren = false;
			}
		}	
	}

	private class CalendarCellListener extends CaldroidListener {
		/**
		 * Reused for every tap, so the comparisons below use the last tapped date.
		 */
		Calendar cellCalendar = Calendar.getInstance();
		@Override
		public void onSelectDate(Date date, View view) {
			cellCalendar.setTime(date);
			int status = dateList.getStatus4Date(date);
			// status: 0 unselected, 1 to do, 2 missed, 3 done
			switch(status) {
			case 0:
				// Today or later becomes to-do; an earlier day becomes missed. With today
				// Wednesday 00:00, tapping Tuesday gives compareTo > 0, so Tuesday is marked
				// missed.
				if(today.compareTo(cellCalendar)<=0) {
					setInTodo(date);
					Crashlytics.log(Log.VERBOSE, tag, "Clicked date for setting in ToDo: " + date.toString());
				} else {
					setInMised(date);
					Crashlytics.log(Log.VERBOSE, tag, "Clicked date for setting in Mised: " + date.toString());
				}
				break;
			case 1:
				// Only today's to-do can become done; a to-do entry on any other day is cleared.
				// Past days therefore cycle unselected, missed, done, unselected; today cycles
				// unselected, to-do, done, unselected; future days toggle between unselected and
				// to-do.
				if(today.compareTo(cellCalendar)==0) {
					setInDone(date);
					Crashlytics.log(Log.VERBOSE, tag, "Clicked date for setting in Done: " + date.toString());
				} else {
					setInUnselected(date);
					Crashlytics.log(Log.VERBOSE, tag, "Clicked date for setting in Unselected: " + date.toString());
				}
				break;
			case 2:
				setInDone(date);
				Crashlytics.log(Log.VERBOSE, tag, "Clicked date for setting in Done: " + date.toString());
				break;
			case 3:
				setInUnselected(date);
				Crashlytics.log(Log.VERBOSE, tag, "Clicked date for setting in Unselected: " + date.toString());
				break;
			default:
			}
			// Runs after every tap, including an unknown status that changed nothing.
			calendar.refreshView();
		}
	}

	private class BtCKLlistener implements View.OnClickListener {
		public void onClick(View v) {
			int id = v.getId();
			if(R.id.generateProgram == id) {
				Crashlytics.log(Log.VERBOSE, tag, "Generate program clicked");
				// When the last entry in the list is to-do, the user is asked first, and
				// confirming clears all to-do entries before generating; otherwise new days are
				// added on top of the existing ones.
				if(dateList.getStatus4Index(dateList.getSize()-1)==1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.generate_program_message);
					DialogCKLlistener_Generate ckl = new DialogCKLlistener_Generate();
					builder.setPositiveButton(R.string.ok, ckl);
					builder.setNegativeButton(R.string.cancel, ckl);
					AlertDialog alg = builder.create();
					alg.show();
				} else {
					generateProgram();
					calendar.refreshView();
				}
			} else if(R.id.clearProgram == id) {
				Crashlytics.log(Log.VERBOSE, tag, "Clear program clicked");
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.clear_program_message);
				DialogCKLlistener_Clear ckl = new DialogCKLlistener_Clear();
				builder.setPositiveButton(R.string.ok, ckl);
				builder.setNegativeButton(R.string.cancel, ckl);
				AlertDialog alg = builder.create();
				alg.show();
			}
		}
	}

	private class DialogCKLlistener_Generate implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			// Any button other than positive leaves the list untouched.
			if(which==DialogInterface.BUTTON_POSITIVE) {
				dateList.clearAllToDo();
				generateProgram();
				calendar.refreshView();
			}
		}
	
	}

	private class DialogCKLlistener_Clear implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			if(which==DialogInterface.BUTTON_POSITIVE) {
				Crashlytics.log(Log.VERBOSE, tag, "Clear program dialog, OK clicked");
				dateList.clearAllToDo();
				calendar.refreshView();
			}
		}
	
	}

	private class SwitchListener implements CompoundButton.OnCheckedChangeListener {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Crashlytics.log(Log.VERBOSE, tag, "Notifications switch changed: Is checked = " + isChecked);
			// The status is stored before the dialog opens; if the dialog closes without a stored
			// time, the dismiss listener unchecks the switch, which calls this method again with
			// false.
			calendar.setNotificationsStatus(isChecked);
			
			if(isChecked) {
				Calendar cal = Calendar.getInstance();
				Date alarmDate = calendar.getNotificationsTime();
				// The picker starts at the stored notification time, or at the current time when
				// none is stored.
				if(alarmDate != null) { cal.setTime(alarmDate); }
				LinearLayout optionsView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.notification_options, null); 
				
				
				boolean is24HourFormat = DateFormat.is24HourFormat(getActivity());
				TimePicker timePicker = (TimePicker) optionsView.findViewById(R.id.timePicker);
				// Mirrors the device's 12/24-hour setting.
				if(is24HourFormat) {
					timePicker.setIs24HourView(true);
				} else {
					timePicker.setIs24HourView(false);
				}
				
				timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
				
				CheckBox soundBox = (CheckBox) optionsView.findViewById(R.id.soundBox);
				CheckBox lightBox = (CheckBox) optionsView.findViewById(R.id.lightBox);
				// Index 0 holds the sound option and index 1 the light option.
				boolean[] notificationOptions = NotificationService.getOptions(getActivity().getApplicationContext());
				soundBox.setChecked(notificationOptions[0]);
				lightBox.setChecked(notificationOptions[1]);

				AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
				adb.setView(optionsView);
				
				NotificationDialogListener ndl = new NotificationDialogListener();
				// The listener holds the picker and boxes so it can read their values when a
				// button is pressed.
				ndl.timePicker = timePicker;
				ndl.soundBox = soundBox;
				ndl.lightBox = lightBox;
				
				Resources res = getActivity().getResources();
				SpannableString positiveBtn = new SpannableString(res.getString(R.string.set));
				SpannableString negativeBtn = new SpannableString(res.getString(R.string.cancel));
				
				// The same span objects are applied to both button labels.
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(res.getColor(R.color.blue));
				StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
				positiveBtn.setSpan(colorSpan, 0, positiveBtn.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				negativeBtn.setSpan(colorSpan, 0, negativeBtn.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				positiveBtn.setSpan(styleSpan, 0, positiveBtn.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				negativeBtn.setSpan(styleSpan, 0, negativeBtn.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				
				adb.setPositiveButton(positiveBtn, ndl);
				adb.setNegativeButton(negativeBtn, ndl);
				
				AlertDialog ad = adb.create(); 
				// Runs after either button, or after the dialog is cancelled; the switch is
				// unchecked only when no notification time has been stored.
				ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Crashlytics.log(Log.VERBOSE, tag, "Notifications dialog dissmised" );
						Date date = calendar.getNotificationsTime();
						if(date==null) {
							((Switch)getActivity().findViewById(R.id.notificationSwitch)).setChecked(false);
						}
					}
				});

				ad.show();

			}
		}
	}
	
	private class NotificationDialogListener implements DialogInterface.OnClickListener {
		TimePicker timePicker;
		CheckBox soundBox;
		CheckBox lightBox;
		
		public void onClick(DialogInterface dialog, int which) {
			switch(which) {
			case DialogInterface.BUTTON_POSITIVE:
				Crashlytics.log(Log.VERBOSE, tag, "Notifications set: " 
						+ "SoundBox checked = " + soundBox.isChecked()
						+ " LightBox checked = " + lightBox.isChecked()
						+ " time: " + timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute());
				
				// Hour and minute come from the picker while date and seconds stay current: at
				// 14:37:52, picking 08:15 stores today at 08:15:52.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
				cal.set(Calendar.MINUTE, timePicker.getCurrentMinute());
				calendar.setNotificationsTime(cal.getTime());
				
				NotificationService.saveOptions(getActivity().getApplicationContext(), soundBox.isChecked(), lightBox.isChecked());
				break;
			default:
			}
		}
	}

	void makeScrollWork() {
	}

	/**
	 * Starting at today, walks forward to the next Monday and marks every other day as to-do,
	 * except Sunday. If today is already done it is not marked but still counts, so tomorrow is
	 * skipped and the day after is marked. Then each programAlgorithm value x marks the Monday
	 * reached plus x-1 days. Example, Thursday not done: Thursday and Saturday are marked, Friday
	 * and Sunday are not, and the offsets count from the following Monday.
	 */
	void generateProgram() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(today.getTime());
		boolean setToDo = true;
		boolean isDone = false;
		int todayStatus = dateList.getStatus4Date(today.getTime());
		if(todayStatus==3) {
			isDone = true;
		}
		// every other day until the end of the week, skipping Sundays
		while(getDayOfweek(cal)!=1) {
			if(isDone==false) {
				if(setToDo) {
					if(getDayOfweek(cal)!=7) {
						setInTodo(cal.getTime());
					}
				}
			}

			if(setToDo) {
				setToDo = false;
			} else { 
				setToDo = true; 
			}
			
			// Only the first day walked can carry the done state.
			isDone = false;
			cal.add(Calendar.DATE, 1);
		}
		
		Calendar cal2 = Calendar.getInstance();
		Date date = cal.getTime();

		int[] programAlgorithm = Utils.selectedWorkout.programAlgorithm;
		for(int x: programAlgorithm) {
			cal2.setTime(date);
			cal2.add(Calendar.DATE, x-1);
			// isDone can be true only for the first offset and only when the loop above did not
			// run, so a done Monday is not reset to to-do by an offset of 1.
			if(isDone==false || cal2.compareTo(today)!=0) {
				setInTodo(cal2.getTime()); 
			}
			isDone = false;
		}
	}
	
	// 1 = Monday ... 7 = Sunday
	int getDayOfweek(Calendar cal) {
		// Calendar.SUNDAY is 1 and becomes 7; TUESDAY is 3 and becomes 2.
		int day = cal.get(Calendar.DAY_OF_WEEK);
		if(day>Calendar.SUNDAY) { day--; } else { day = 7; }
		
		return day;
	}

	void setInUnselected(Date date) {
		dateList.removeDate(date);
	}

	void setInTodo(Date date) {
		dateList.insert(date, 1);
	}
	
	void setInMised(Date date) {
		dateList.insert(date, 2);
	}

	void setInDone(Date date) {
		// The entry is removed and reinserted at the same index as done, keeping its place in the
		// list; the cell listener calls this only for dates with status 1 or 2, which are already
		// in the list.
		int index = dateList.getIndex4Date(date);
		dateList.dateArray.remove(index);
		dateList.insert(date, 3, index);
	}

}
