/*
 * Drives ActivityTwo's calendar tab through its views: taps on month-grid cells, the program
 * buttons, and the reminder switch with its dialogs. It then checks the date list, the state saved
 * per workout, the scheduled alarm and the posted notification. Helpers open a workout, turn
 * offsets into midnight dates, find a date's cell in the pager's grids and read statuses back.
 * Status 0 means no entry, 1 to do, 2 missed and 3 done.
 */
package net.p4p.base;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TimePicker;

import de.ankri.views.Switch;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The calendar tab: days, program, reminders. */
public class CalendarTest extends AppTestBase {

	/** generateProgram's to-do days for the offsets 1, 3, 5, counted from the start day, by its Calendar.DAY_OF_WEEK. */
	static final int[][] PROGRAM = {null, {1, 3, 5}, {0, 2, 4}, {0, 2, 4, 6, 8, 10}, {0, 2, 5, 7, 9},
			{0, 2, 4, 6, 8}, {0, 3, 5, 7}, {0, 2, 4, 6}};

	static ActivityController<ActivityTwo> open(String key) throws Exception {
		// Works like startWorkout but returns the controller, so a test can drive the lifecycle.
		Utils.selectedWorkout = Utils.workoutsMap.get(key);
		return start(ActivityTwo.class, new Intent(RuntimeEnvironment.getApplication(), ActivityTwo.class));
	}

	/** Today at midnight plus offset days. */
	static Date day(int offset) {
		Calendar cal = Calendar.getInstance();
		// The time fields are cleared before adding, and Calendar.add counts calendar days, so
		// each result is local midnight even across a daylight-saving change.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DATE, offset);
		return cal.getTime();
	}

	static List<Date> days(int[] offsets) {
		List<Date> result = new ArrayList<Date>();
		for (int offset : offsets) {
			result.add(day(offset));
		}
		return result;
	}

	static List<Date> toDos(DateArrayList list) {
		List<Date> result = new ArrayList<Date>();
		for (int i = 0; i < list.getSize(); i++) {
			// Keeps only status-1 dates, in list order.
			if (list.getStatus4Index(i) == 1) {
				result.add(list.getDate4Index(i));
			}
		}
		return result;
	}

	/** Taps the day's cell in the calendar's month grids. */
	static void tap(ActivityTwo a, Date date) {
		ViewGroup pager = a.calendarFragment.calendar.dateViewPager;
		// Each pager child is a month GridView; the first grid that holds the date gets the tap.
		for (int g = 0; g < pager.getChildCount(); g++) {
			GridView grid = (GridView) pager.getChildAt(g);
			for (int p = 0; p < grid.getCount(); p++) {
				if (((DateTime) grid.getItemAtPosition(p)).toDate().equals(date)) {
					// getChildAt counts only visible children, so the adapter position is shifted
					// by the first visible one.
					grid.performItemClick(grid.getChildAt(p - grid.getFirstVisiblePosition()), p, p);
					idle();
					return;
				}
			}
		}
		// Fails when no loaded grid shows the date.
		fail("no cell for " + date);
	}

	static int status(ActivityTwo a, Date date) {
		return a.calendarFragment.dateList.getStatus4Date(date);
	}

	@Test
	public void tappedDaysCycleAndAreSavedPerWorkout() throws Exception {
		ActivityController<ActivityTwo> c = open("1");
		ActivityTwo a = c.get();
		// a day, then its status after each tap: to do and back later, to do, done and back today,
		// missed, done and back in the past
		int[][] taps = {{1, 1, 0}, {0, 1, 3, 0}, {-1, 2, 3, 0, 2, 3}, {2, 1}};
		// Each row is the day offset followed by the status expected after each tap; day -1, for
		// example, goes missed, done, none, missed, done.
		for (int[] cycle : taps) {
			for (int i = 1; i < cycle.length; i++) {
				tap(a, day(cycle[0]));
				assertEquals(cycle[i], status(a, day(cycle[0])));
			}
		}
		// The full close before reopening makes the reread come from saved state, not from the old
		// activity's list.
		c.pause().stop().destroy();

		ActivityTwo again = open("1").get();
		assertEquals(3, status(again, day(-1)));
		assertEquals(1, status(again, day(2)));
		// Days 1 and 0 ended at status 0 and are not kept, so only days -1 and 2 remain.
		assertEquals(2, again.calendarFragment.dateList.getSize());
		// Workout 2 has its own empty list, since the taps were saved under workout 1 only.
		assertEquals(0, open("2").get().calendarFragment.dateList.getSize());
	}

	@Test
	public void theCalendarShowsAgainWhenItsTabsViewIsRebuilt() throws Exception {
		ActivityTwo a = open("1").get();
		FragmentManager fm = a.getSupportFragmentManager();
		// as a pager does with a page that it leaves and comes back to
		fm.beginTransaction().detach(a.calendarFragment).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(a.calendarFragment).commit();
		fm.executePendingTransactions();
		settle();
		ViewGroup frame = (ViewGroup) a.calendarFragment.getView().findViewById(R.id.frameForCalendar);
		// The calendar's view must be put back into the new frame, and taps must still reach the
		// same list.
		assertSame(a.calendarFragment.calendar.getView(), frame.getChildAt(0));
		tap(a, day(1));
		assertEquals(1, status(a, day(1)));
	}

	@Test
	public void generateAndClearProgram() throws Exception {
		ActivityTwo a = open("1").get();
		DateArrayList list = a.calendarFragment.dateList;
		// One tap marks yesterday missed, so the list holds an entry outside the program.
		tap(a, day(-1));
		// The expected to-do days are workout 1's program for today's weekday, taken from PROGRAM.
		List<Date> program = days(PROGRAM[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)]);
		a.findViewById(R.id.generateProgram).performClick();
		// With no to-do days yet, generating needs no confirmation.
		assertNull(lastDialog());
		assertEquals(program, toDos(list));

		// With to-do days present, the button asks first, and confirming regenerates the same days
		// instead of adding a second set.
		a.findViewById(R.id.generateProgram).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.generate_program_message), shadowOf(ask).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(program, toDos(list));
		// The program plus the missed day: generating keeps that day and adds no duplicates.
		assertEquals(program.size() + 1, list.getSize());

		a.findViewById(R.id.clearProgram).performClick();
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.clear_program_message), shadowOf(ask).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		// Clearing removes only to-do days, so yesterday's missed mark stays.
		assertEquals(1, list.getSize());
		assertEquals(2, status(a, day(-1)));
	}

	@Test
	public void remindersSetTheAlarmAndPostTheNotification() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<ActivityTwo> c = open("1");
		ActivityTwo a = c.get();
		Switch onOff = (Switch) a.findViewById(R.id.notificationSwitch);
		// Switching on with no to-do day shows a dialog, and its negative button keeps the switch
		// off.
		onOff.performClick();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(onOff.isChecked());

		tap(a, day(1));
		tap(a, day(3));
		// With days 1 and 3 to do, the switch opens the options dialog with time, sound and light.
		onOff.performClick();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker time = (TimePicker) options.findViewById(R.id.timePicker);
		time.setCurrentHour(7);
		time.setCurrentMinute(30);
		((CheckBox) options.findViewById(R.id.soundBox)).setChecked(false);
		assertTrue(((CheckBox) options.findViewById(R.id.lightBox)).isChecked());
		// Light is on by default; with sound off, the notification's defaults are lights only, as
		// checked below.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(onOff.isChecked());
		c.pause();

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The earliest to-do day is day 1: its midnight plus 7:30, which is 450 minutes or
		// 27,000,000 ms.
		long dueAt = day(1).getTime() + (7 * 60 + 30) * 60000L;
		assertEquals(dueAt, alarm.triggerAtTime);

		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		// Runs the service's handler directly with the alarm's own intent, as the alarm would
		// deliver it.
		Robolectric.buildService(NotificationService.class, fired).create().get().onHandleIntent(fired);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(Utils.workoutsMap.get("1").title, shadowOf(shown).getContentText());
		assertEquals(Notification.DEFAULT_LIGHTS, shown.defaults);
		Intent target = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
		assertEquals(1, target.getIntExtra(NotificationService.workoutToOpen, 0));

		alarms.cancel(alarm.operation);
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		// After the alarm is cancelled, a boot broadcast must schedule it again at the same time
		// from the saved reminders.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(dueAt, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
	}
}
