/*
 * Tests the rules directly on the app's objects rather than through taps: the date list, program
 * save and read, status normalizing, program generation, the alarm choice and the notification
 * text. Dates come from CalendarTest.day as offsets from today's midnight. Lists are compared
 * through describe's text, so a mismatch shows every entry. Status 1 is a day to do, 2 missed and
 * 3 done, as CalendarTest's tap cycles show.
 */
package net.p4p.base;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static net.p4p.base.CalendarTest.PROGRAM;
import static net.p4p.base.CalendarTest.day;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rules behind the calendar and the reminders. */
public class CalendarRulesTest extends AppTestBase {

	static String describe(DateArrayList list) {
		StringBuilder result = new StringBuilder();
		// One line per entry in list order, so both order and duplicates show.
		for (int i = 0; i < list.getSize(); i++) {
			result.append(list.getDate4Index(i)).append(" = ").append(list.getStatus4Index(i)).append('\n');
		}
		return result.toString();
	}

	/** describe's text for days (offsets from today) and statuses in the given order. */
	static String entries(int... dayAndStatus) {
		StringBuilder result = new StringBuilder();
		// Arguments come in pairs of offset and status; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < dayAndStatus.length; i += 2) {
			result.append(day(dayAndStatus[i])).append(" = ").append(dayAndStatus[i + 1]).append('\n');
		}
		return result.toString();
	}

	/** A list of days (offsets from today) with statuses, inserted in the given order. */
	static DateArrayList list(int... dayAndStatus) {
		DateArrayList list = new DateArrayList();
		for (int i = 0; i < dayAndStatus.length; i += 2) {
			list.insert(day(dayAndStatus[i]), dayAndStatus[i + 1]);
		}
		return list;
	}

	static Date at(int day, int hour, int minute) {
		// Adds the minutes as milliseconds to that day's midnight: at(1, 7, 30) is day(1) plus 450
		// minutes, 27,000,000 ms.
		return new Date(day(day).getTime() + (hour * 60 + minute) * 60000L);
	}

	@Test
	public void dateListKeepsOrderAndClearsEveryToDo() {
		// Inserted out of order as 5, -2, 3, 4, 0, 3. The list sorts by date and keeps both day-3
		// entries in insertion order, status 1 before 2.
		DateArrayList list = list(5, 1, -2, 2, 3, 1, 4, 1, 0, 3, 3, 2);
		assertEquals(entries(-2, 2, 0, 3, 3, 1, 3, 2, 4, 1, 5, 1), describe(list));
		// Removes every status-1 entry, including the day-3 one that shares its date with status
		// 2; statuses 2 and 3 stay.
		list.clearAllToDo();
		assertEquals(entries(-2, 2, 0, 3, 3, 2), describe(list));
	}

	@Test
	public void programSurvivesSaveAndReadAndStatusesFollowTheDate() throws Exception {
		CustomCalendar calendar = startWorkout("3").calendarFragment.calendar;
		// Spans more than a year back and a month ahead, so save and read must keep dates across
		// months and years.
		DateArrayList saved = list(-400, 2, -1, 3, 0, 1, 31, 1);
		calendar.selectedDatesList = saved;
		calendar.saveProgram();
		calendar.selectedDatesList = new DateArrayList();
		calendar.readProgram();
		assertEquals(describe(saved), describe(calendar.selectedDatesList));

		calendar.selectedDatesList = list(-3, 2, -2, 1, -1, 3, 0, 2, 1, 2, 2, 3, 3, 1);
		// Before the given date, to-do turns into missed (day -2) while missed and done stay. From
		// the date on, every status becomes to-do, including today's missed and day 2's done.
		calendar.normalizeStatuses(day(0));
		assertEquals(entries(-3, 2, -2, 2, -1, 3, 0, 1, 1, 1, 2, 1, 3, 1), describe(calendar.selectedDatesList));
	}

	@Test
	public void programStartsEveryOtherDayThenFollowsTheWorkoutFromMonday() throws Exception {
		CalendarFragment calendar = startWorkout("1").calendarFragment;
		// as if today were each day of a week, first blank, then already done
		for (int start = 0; start < 7; start++) {
			Calendar startDay = Calendar.getInstance();
			startDay.setTime(day(start));
			for (int done = 0; done < 2; done++) {
				// With the start day already done, the program skips offset 0, and the done entry
				// comes first in the list.
				calendar.dateList = done == 0 ? new DateArrayList() : list(start, 3);
				calendar.today.setTime(day(start));
				calendar.generateProgram();
				String expected = done == 0 ? "" : entries(start, 3);
				// Workout 1's programAlgorithm is {1, 3, 5}. A Tuesday start, for example, expects
				// offsets 0, 2, 4 and then 6, 8, 10.
				for (int offset : PROGRAM[startDay.get(Calendar.DAY_OF_WEEK)]) {
					if (done == 0 || offset > 0) {
						expected += entries(start + offset, 1);
					}
				}
				assertEquals(expected, describe(calendar.dateList));
			}
		}
	}

	@Test
	public void alarmGoesToTheEarliestUpcomingReminder() {
		TimeZone zone = TimeZone.getDefault();
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// a zone where it is now between 12:00 and 13:00, so 00:01 has passed today and 23:59 has not
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
		try {
			Application app = RuntimeEnvironment.getApplication();
			Notifications reminders = new Notifications();
			// Workout 1 is today at 00:01, already passed; workout 2 is in two days at 09:00;
			// workout 3 is tomorrow at 23:59; workout 4 is tomorrow with no time set. The day
			// comes from addNotification and only the time of day from at(0, ...), as the expected
			// at(1, 23, 59) shows.
			reminders.addNotification(day(0), 1);
			reminders.setNotificationTime(at(0, 0, 1), 1);
			reminders.addNotification(day(2), 2);
			reminders.setNotificationTime(at(0, 9, 0), 2);
			reminders.addNotification(day(1), 3);
			reminders.setNotificationTime(at(0, 23, 59), 3);
			reminders.addNotification(day(1), 4);
			AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
			reminders.setAlarm(app, false);
			// With false, today's passed 00:01 is skipped and tomorrow's 23:59 is the earliest;
			// with true, today's 00:01 is chosen.
			assertEquals(at(1, 23, 59).getTime(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
			reminders.setAlarm(app, true);
			assertEquals(at(0, 0, 1).getTime(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
		} finally {
			// Restored in finally so a failed assertion does not leave later tests in the changed
			// zone.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void notificationNamesTheDueWorkoutsAndOpensTheEarliest() {
		Application app = RuntimeEnvironment.getApplication();
		Notifications reminders = new Notifications();
		// Each row is workout, day offset and hour. At today's 10:00 firing, only workouts 1
		// (9:00) and 3 (8:00) are due; 2 is at 11:00 and 4 is tomorrow.
		int[][] workoutDayHour = {{1, 0, 9}, {2, 0, 11}, {3, 0, 8}, {4, 1, 8}};
		for (int[] reminder : workoutDayHour) {
			reminders.addNotification(day(reminder[1]), reminder[0]);
			reminders.setNotificationTime(at(0, reminder[2], 0), reminder[0]);
		}
		// Saved first, because the service receives only the date and time extras.
		reminders.saveNotifications(app);
		Intent fired = new Intent(app, NotificationService.class);
		fired.putExtra(NotificationService.fireDate, reminders.dateFormater.format(day(0)));
		// Hours and minutes joined by "-", as the fireTime extra carries them.
		fired.putExtra(NotificationService.fireTime, "10-00");
		Robolectric.buildService(NotificationService.class, fired).create().get().onHandleIntent(fired);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		// Titles appear in workout-number order joined by "; ", while the workout opened is 3, the
		// one with the earliest time.
		assertEquals(Utils.workoutsMap.get("1").title + "; " + Utils.workoutsMap.get("3").title, shadowOf(shown).getContentText());
		assertEquals(3, shadowOf(shown.contentIntent).getSavedIntent().getIntExtra(NotificationService.workoutToOpen, 0));
	}
}
