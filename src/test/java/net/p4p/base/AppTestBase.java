/*
 * Every test class extends this. The static block runs once per class load, before any test. The
 * @Before method resets the static fields that Utils, MainActivity, ActivityTwo and IabHelper keep
 * across tests in one process. The helpers start activities and then pump the main looper, because
 * the app hands work to background threads that post their results back there. Tests read dialogs,
 * started intents and visible texts through Robolectric shadows.
 */
package net.p4p.base;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.p4p.purchase.IabHelper;

import com.twitter.standin.TwitterServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the app as its manifest starts it in Robolectric, a device with a
 * Google account, the process-wide state of earlier tests cleared, and waits that let the app's
 * background threads finish.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static {
		// twitter4j reads where its servers are once in a process: the stand-in's settings go first
		try {
			TwitterServer.start();
		} catch (Exception e) {
			// A failure to start becomes an unchecked exception, which fails class initialization
			// and so every test of the class.
			throw new RuntimeException(e);
		}
	}

	@Before
	public void resetProcessState() {
		// Static fields outlive a single test within the process, so state from an earlier test
		// would otherwise leak in.
		Utils.selectedWorkout = null;
		Utils.curentActivity = null;
		Utils.lastAccesedActivity = null;
		Utils.lastAccessedFile = null;
		Utils.laregeScreen = false;
		// Put back to their starting values: p_need_restored true and minTabTextSize the largest
		// float.
		MainActivity.p_need_restored = true;
		ActivityTwo.minTabTextSize = Float.MAX_VALUE;
		IabHelper.clearStore();
		// Adds a Google-type account on the shadow AccountManager, so Utils.checkforGoogleAcount
		// finds one.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("user@example.com", "com.google"));
	}

	/** Runs the main looper, and again while background threads post to it, until done or 5 s. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		// The deadline is 5000 ms after the call. The condition is checked after each idle, and a
		// false result past the deadline fails with "timed out".
		long end = System.currentTimeMillis() + 5000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The sleep gives background threads time to post before the next idle.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets the app's threads settle: runs the main looper for a while. */
	public static void settle() throws Exception {
		// About 200 ms of sleep over ten rounds, then a final idle to run what the last sleep let
		// arrive; unlike waitFor, it needs no condition.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) throws Exception {
		// setup() takes the activity from create through resume, and settle then lets its
		// background work finish.
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup().visible();
		settle();
		return controller;
	}

	public static MainActivity startMain() throws Exception {
		return start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
	}

	/** ActivityTwo for workout key, as MainActivity opens it. */
	public static ActivityTwo startWorkout(String key) throws Exception {
		// Set before the activity is built; an unknown key leaves it null.
		Utils.selectedWorkout = Utils.workoutsMap.get(key);
		return start(ActivityTwo.class, new Intent(RuntimeEnvironment.getApplication(), ActivityTwo.class)).get();
	}

	/** The activity the given one asked to start next, or null. */
	public static Intent nextStarted(Activity activity) {
		// Each call removes the intent it returns from the shadow's queue, so a second call gives
		// the next one.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The dialog shown last, or null. */
	public static Dialog lastDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the alert dialog shown last, and lets its click run. */
	public static void press(int which) {
		// Effects that the click posts to the main looper run in the idle() after it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	/** The text of a dialog's TextView. */
	public static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The visible texts under a view, in layout order. */
	public static List<String> texts(View view) {
		List<String> result = new ArrayList<String>();
		collectTexts(view, result);
		return result;
	}

	private static void collectTexts(View view, List<String> result) {
		// An invisible or gone view hides its whole subtree, and its children are not visited.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped. A view that is both a TextView and a ViewGroup is checked both
		// ways.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			result.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), result);
			}
		}
	}
}
