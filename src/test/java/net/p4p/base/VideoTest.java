/*
 * Tests the workout screen's videos. It covers streaming or playing local exercise and workout
 * videos in PlayerActivity, downloading them through the system DownloadManager, and cancelling
 * and deleting them. It also covers the question asked after a video is watched. The app's workers
 * poll DownloadManager, so the helpers drive Robolectric's download records by hand: queued waits
 * for the app's request and marks it running, and the test then writes the target file and sets
 * the status to successful. Files are written to and deleted from the paths that getFile gives,
 * and the cells and buttons follow whether those files exist.
 */
package net.p4p.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import net.p4p.base.player.PlayerActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The exercises and workout tabs' videos and the post-watch question. */
public class VideoTest extends AppTestBase {

	static DownloadManager downloads() {
		return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/** The id of the system download of url, or -1. */
	static long downloadOf(String url) {
		// Scans every row, so if the URL appears more than once the last row's id wins; it stays
		// -1 when no row matches.
		long id = -1;
		Cursor c = downloads().query(new DownloadManager.Query());
		for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
			if (url.equals(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)))) {
				id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
			}
		}
		c.close();
		return id;
	}

	/**
	 * Waits for the app to queue url with the system, and gives the download a size of 1000 bytes.
	 * The main looper is not run meanwhile, so the app's worker, which waits for it after queueing,
	 * sees that size in its first poll.
	 */
	static ShadowDownloadManager.ShadowRequest queued(final String url) throws Exception {
		// Polls up to 250 times at 20 ms, about five seconds, before failing with "not queued".
		for (int i = 0; downloadOf(url) == -1; i++) {
			assertTrue("not queued", i < 250);
			Thread.sleep(20);
		}
		// The first shadowOf gives the download shadow and its request; the second gives that
		// request's shadow, which allows setting size and status.
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads()).getRequest(downloadOf(url)));
		request.setTotalSize(1000);
		request.setStatus(DownloadManager.STATUS_RUNNING);
		return request;
	}

	static void waitGone(final String url) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return downloadOf(url) == -1;
			}
		});
	}

	static void write(File file, int bytes) throws Exception {
		// Creates the folder first because the video's directory may not exist yet; the bytes are
		// zeros because only the file's presence and size matter.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[bytes]);
		out.close();
	}

	static void waitText(final TextView view, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(view.getText().toString());
			}
		});
	}

	static Exercise exercise(int i) {
		return Utils.selectedWorkout.exeTrain.get(i).ex;
	}

	/** The status label, and the progress text while it shows, of an exercise's cell. */
	static String cell(ListView list, int i) {
		// Builds a fresh cell from the adapter, so the text reflects the current model without
		// waiting for the list to redraw.
		View cell = list.getAdapter().getView(i, null, list);
		TextView progress = (TextView) cell.findViewById(R.id.progressText);
		String status = ((TextView) cell.findViewById(R.id.video_status_label)).getText().toString();
		// The progress text is appended only while it is visible, e.g. "Online" and "42%" give
		// "Online 42%".
		return progress.getVisibility() == View.VISIBLE ? status + " " + progress.getText() : status;
	}

	static ListView exercisesTab(ActivityTwo a) {
		a.findViewById(R.id.tabExercises).performClick();
		// Idling runs the work posted by the tab click before the list is looked up.
		idle();
		return (ListView) a.findViewById(R.id.listWiev_exDescriptions);
	}

	/** Taps an exercise's cell and presses a button of the dialog it opens. */
	static void choose(ListView list, int i, int button) {
		// Passes child i as the view for position i, which assumes the list has not scrolled.
		list.performItemClick(list.getChildAt(i), i, i);
		press(button);
	}

	static void assertPlayer(Activity a, int requestCode, Uri video) {
		// Taking the next started activity consumes it, so each call checks a new start.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(PlayerActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		assertEquals(video, started.intent.getData());
	}

	@Test
	public void exercisesTabPlaysDownloadsAndDeletes() throws Exception {
		ActivityTwo a = startWorkout("1");
		File onDevice = exercise(0).getFile(Utils.lang);
		write(onDevice, 10);
		ListView list = exercisesTab(a);
		assertEquals("On device", cell(list, 0));
		assertEquals("Online", cell(list, 1));

		choose(list, 1, DialogInterface.BUTTON_POSITIVE);
		// The exercises tab starts the player with request code 11, while the workout tab uses 10;
		// an online exercise plays its stream URL.
		assertPlayer(a, 11, Uri.parse(exercise(1).eStreamUrl));

		Exercise ex = exercise(1);
		// A separate download URL lets downloadOf tell this exercise's download apart from its
		// stream.
		ex.eDownloadUrl = ex.eStreamUrl + "?download";
		choose(list, 1, DialogInterface.BUTTON_NEUTRAL);
		choose(list, 2, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Online Pending…", cell(list, 2));
		// Pressing download again on a pending cell cancels it and returns the cell to "Online".
		choose(list, 2, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Online", cell(list, 2));

		ShadowDownloadManager.ShadowRequest request = queued(ex.eDownloadUrl);
		// 420 of the 1000 bytes set by queued show as 42%.
		request.setBytesSoFar(420);
		// The file is written while the download is still running, before the success status is
		// set.
		write(ex.getFile(Utils.lang), 10);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return exercise(1).status == 3;
			}
		});
		assertEquals("Online 42%", cell(list, 1));
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return exercise(1).status == 5;
			}
		});
		assertEquals("On device", cell(list, 1));
		// The restart shows that "On device" comes from the stored file and not from in-memory
		// state.
		a.finish();
		a = startWorkout("1");
		list = exercisesTab(a);
		assertEquals("On device", cell(list, 1));

		// The neutral button on an on-device cell deletes the file.
		choose(list, 0, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(onDevice.exists());
		assertEquals("Online", cell(list, 0));
		choose(list, 1, DialogInterface.BUTTON_POSITIVE);
		// A downloaded exercise plays from its file URI instead of the stream.
		assertPlayer(a, 11, Uri.fromFile(ex.getFile(Utils.lang)));
	}

	@Test
	public void workoutTabPlaysDownloadsCancelsAndDeletes() throws Exception {
		ActivityTwo a = startWorkout("1");
		a.findViewById(R.id.tabWorkout).performClick();
		idle();
		TextView left = (TextView) a.findViewById(R.id.buttonLeft);
		TextView right = (TextView) a.findViewById(R.id.buttonRight);
		TextView progress = (TextView) a.findViewById(R.id.progressText);
		String url = Utils.selectedWorkout.videostream_url;
		File video = Utils.selectedWorkout.getFile(Utils.lang);
		assertEquals("Download", right.getText().toString());
		left.performClick();
		assertPlayer(a, 10, Uri.parse(url));

		right.performClick();
		assertEquals("Pending…", progress.getText().toString());
		ShadowDownloadManager.ShadowRequest request = queued(url);
		request.setBytesSoFar(420);
		write(video, 60);
		waitText(progress, "42%");
		assertEquals("Cancel", right.getText().toString());
		right.performClick();
		// Cancelling shows "Canceling…" until the request leaves DownloadManager, which waitGone
		// checks.
		assertEquals("Canceling…", progress.getText().toString());
		waitGone(url);
		// The test removes the partial file itself before checking that the button returns to
		// "Download".
		video.delete();
		waitText(right, "Download");

		right.performClick();
		request = queued(url);
		write(video, 60);
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		waitText(right, "Play");
		a.finish();
		// After the restart, the existing file alone makes the buttons read "Play" and "Delete
		// file".
		a = startWorkout("1");
		a.findViewById(R.id.tabWorkout).performClick();
		idle();
		left = (TextView) a.findViewById(R.id.buttonLeft);
		right = (TextView) a.findViewById(R.id.buttonRight);
		assertEquals("Play", right.getText().toString());
		assertEquals("Delete file", left.getText().toString());
		right.performClick();
		assertPlayer(a, 10, Uri.fromFile(video));
		left.performClick();
		assertFalse(video.exists());
		assertEquals("Download", right.getText().toString());
	}

	@Test
	public void questionAfterWatchingMarksTodayDone() throws Exception {
		ActivityController<ActivityTwo> c = CalendarTest.open("1");
		ActivityTwo a = c.get();
		ListView list = exercisesTab(a);
		choose(list, 0, DialogInterface.BUTTON_POSITIVE);
		Intent player = shadowOf(a).getNextStartedActivityForResult().intent;
		Dialog before = lastDialog();
		// The result arrives while the activity is paused, and no new dialog may open then; the
		// question appears only after resume and idle.
		c.pause();
		shadowOf(a).receiveResult(player, Activity.RESULT_OK, null);
		assertSame(before, lastDialog());
		c.resume();
		idle();
		assertEquals(a.getString(R.string.video_postwatch_mesage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Answering no leaves today's calendar status at 0.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, CalendarTest.status(a, CalendarTest.day(0)));

		a.findViewById(R.id.tabWorkout).performClick();
		idle();
		a.findViewById(R.id.buttonLeft).performClick();
		// A workout video's result asks the same question, and answering yes sets today's status
		// to 3.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, CalendarTest.status(a, CalendarTest.day(0)));
	}
}
