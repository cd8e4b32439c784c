/*
 * Tests MyDownloadManager through the exercises tab of a started workout. Exercises are chosen in
 * their dialog so the manager holds download requests, and the shadow DownloadManager's request
 * for an exercise URL is driven by hand. The test then checks what resetRequest hands back to a
 * fresh request, what cancelDownload leaves behind, and the dialog shown when a download stalls.
 */
package net.p4p.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import static net.p4p.base.VideoTest.choose;
import static net.p4p.base.VideoTest.exercise;
import static net.p4p.base.VideoTest.exercisesTab;
import static net.p4p.base.VideoTest.queued;
import static net.p4p.base.VideoTest.waitGone;
import static net.p4p.base.VideoTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MyDownloadManager's rules: state replay, cancel, time-out. */
public class DownloadRulesTest extends AppTestBase {

	/**
	 * Builds an ExRequest bound to the exercises tab of the activity. If several ExercisesFragment
	 * instances are attached, the last one listed wins; with none, tab stays null and the
	 * inner-class creation throws.
	 */
	static ExercisesFragment.ExRequest request(FragmentActivity a, Exercise ex) {
		ExercisesFragment tab = null;
		for (Fragment fragment : a.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ExercisesFragment) {
				tab = (ExercisesFragment) fragment;
			}
		}
		return tab.new ExRequest(ex);
	}

	@Test
	public void freshRequestsGetTheLastStateAndCancelsEndDownloads() throws Exception {
		ActivityTwo a = startWorkout("1");
		ListView list = exercisesTab(a);
		final Exercise running = exercise(0), queued = exercise(1);
		// Both rows are chosen with the neutral button, so the manager holds requests for exercise
		// 0 and exercise 1 before the download is driven.
		choose(list, 0, DialogInterface.BUTTON_NEUTRAL);
		choose(list, 1, DialogInterface.BUTTON_NEUTRAL);
		String url = running.eDownloadUrl;
		ShadowDownloadManager.ShadowRequest download = queued(url);
		download.setBytesSoFar(420);
		write(running.getFile(Utils.lang), 10);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return running.status == 3;
			}
		});

		// The statuses are zeroed, so the asserts below can pass only if resetRequest writes the
		// remembered state back into the exercise: status 3 and progress 42 for exercise 0, and
		// status 1 for exercise 1. An exercise that was never requested gets -1.
		running.status = 0;
		queued.status = 0;
		MyDownloadManager manager = Utils.downloadManager;
		assertEquals(running.downloadKey, manager.resetRequest(request(a, running)));
		assertEquals(3, running.status);
		assertEquals(42, running.downloadProgress);
		assertEquals(queued.downloadKey, manager.resetRequest(request(a, queued)));
		assertEquals(1, queued.status);
		assertEquals(-1, manager.resetRequest(request(a, exercise(2))));

		// After cancelDownload the key is forgotten, so a fresh request for the same exercise gets
		// -1 again.
		manager.cancelDownload(queued.downloadKey);
		assertEquals(0, queued.status);
		assertEquals(-1, manager.resetRequest(request(a, queued)));

		running.getFile(Utils.lang).delete();
		manager.cancelDownload(running.downloadKey);
		assertEquals(0, running.status);
		waitGone(url);
	}

	@Test
	public void stalledDownloadAsksToTryAgainOrCancel() throws Exception {
		ActivityTwo a = startWorkout("1");
		choose(exercisesTab(a), 0, DialogInterface.BUTTON_NEUTRAL);
		String url = exercise(0).eDownloadUrl;
		queued(url);
		// The poll gives the time-out 45 seconds of wall time, sleeping 100 ms and running idle()
		// between checks. It fails with "no time-out" if showCancelDownloadOnStatus2 is still
		// false by then.
		long end = System.currentTimeMillis() + 45000;
		while (exercise(0).showCancelDownloadOnStatus2 == false) {
			assertTrue("no time-out", System.currentTimeMillis() < end);
			Thread.sleep(100);
			idle();
		}
		AlertDialog stalled = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.server_connection_lost), shadowOf(stalled).getMessage().toString());
		assertEquals("Try again", stalled.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Cancel download", stalled.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, exercise(0).status);
		waitGone(url);
	}
}
