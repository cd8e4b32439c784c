/*
 * Tests the settings screen reached from a workout's settings menu item. It checks where downloads
 * are saved, which depends on the shadow external storage state, and the language spinner with its
 * default box. Changing the language saves it, rewrites Utils.lang and the workout titles at once,
 * and relabels the open settings screen. ActivityTwo and MainActivity then relaunch themselves
 * when they come back. text(lang, id) reads the expected string for a locale from resources, so no
 * translation is written into the asserts.
 */
package net.p4p.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

	/**
	 * The settings activity is started from the very intent the workout's menu item produced, so
	 * it opens as it would from the menu.
	 */
	private Activity_settings openSettings() throws Exception {
		ActivityTwo two = startWorkout("1");
		shadowOf(two).clickMenuItem(R.id.menu_settings);
		return start(Activity_settings.class, nextStarted(two)).get();
	}

	private static String text(String lang, int id) {
		Configuration config = new Configuration();
		config.setLocale(new Locale(lang));
		// A configuration context with the locale set resolves the resource in that language
		// without changing the application's own configuration.
		return RuntimeEnvironment.getApplication().createConfigurationContext(config).getString(id);
	}

	private static String text(Activity_settings settings, int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	@Test
	public void saveToSdCardOrInternalMemory() throws Exception {
		// a device with a removable card, mounted: the card is the default, and either can be chosen
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The removable flag is set on the default external storage directory, so the settings
		// treat it as an SD card.
		ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
		Activity_settings settings = openSettings();
		Context app = RuntimeEnvironment.getApplication();
		RadioButton sdCard = (RadioButton) settings.findViewById(R.id.sdCard_Radio);
		RadioButton internal = (RadioButton) settings.findViewById(R.id.internal_Radio);
		assertTrue(sdCard.isChecked());
		assertTrue(internal.isEnabled());

		internal.performClick();
		// A getSaveToStatus of false means internal memory, so Utils.getExternalFilesDir_Settings
		// gives getFilesDir; true gives getExternalFilesDir(null).
		assertFalse(Settings.getSaveToStatus(app));
		assertEquals(settings.getFilesDir(), Utils.getExternalFilesDir_Settings());

		sdCard.performClick();
		assertTrue(Settings.getSaveToStatus(app));
		assertEquals(settings.getExternalFilesDir(null), Utils.getExternalFilesDir_Settings());
	}

	@Test
	public void withoutAnSdCardOnlyInternalMemoryCanBeChosen() throws Exception {
		// storage that is not a removable card, mounted or not
		for (String state : new String[] {Environment.MEDIA_MOUNTED, Environment.MEDIA_REMOVED}) {
			ShadowEnvironment.setExternalStorageState(state);
			Activity_settings settings = openSettings();
			assertTrue(((RadioButton) settings.findViewById(R.id.internal_Radio)).isChecked());
			assertFalse(settings.findViewById(R.id.sdCard_Radio).isEnabled());
			assertTrue(settings.findViewById(R.id.internal_Radio).isEnabled());
		}
	}

	@Test
	public void pickingItalianoRelabelsAndRelaunchesInItalian() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Both screens are started and then stopped, main first, so each can later be restarted to
		// see whether it picks up the new language.
		ActivityController<MainActivity> main = start(MainActivity.class, new Intent(app, MainActivity.class));
		Utils.selectedWorkout = Utils.workoutsMap.get("1");
		ActivityController<ActivityTwo> two = start(ActivityTwo.class, new Intent(app, ActivityTwo.class));
		main.pause().stop();
		shadowOf(two.get()).clickMenuItem(R.id.menu_settings);
		two.pause().stop();
		Activity_settings settings = start(Activity_settings.class, nextStarted(two.get())).get();
		CheckBox defaultBox = (CheckBox) settings.findViewById(R.id.default_box);
		assertTrue(defaultBox.isChecked());
		// With no language saved, the default box starts checked.
		assertNull(Settings.getSavedLanguage(app));

		((Spinner) settings.findViewById(R.id.language_sp)).setSelection(1);
		settle();
		assertEquals("it", Settings.getSavedLanguage(app));
		assertEquals("it", Utils.lang);
		assertFalse(defaultBox.isChecked());
		String title = text("it", R.string.workout_1_title);
		assertEquals(title, Utils.workoutsMap.get("1").title);
		assertSame(Utils.workoutsMap.get("1"), Utils.selectedWorkout);
		assertEquals(text("it", R.string.save_to), text(settings, R.id.saveTo_tv));
		assertEquals(text("it", R.string.language), text(settings, R.id.language_tv));

		// back in the workout and the main screen, each relaunches itself in Italian
		two.restart().resume();
		// On resume the workout starts a new ActivityTwo intent and finishes itself; starting that
		// intent gives an Italian action bar title. The main screen then does the same with
		// MainActivity.
		Intent relaunch = nextStarted(two.get());
		assertEquals(ActivityTwo.class.getName(), relaunch.getComponent().getClassName());
		assertTrue(two.get().isFinishing());
		ActivityTwo italianTwo = start(ActivityTwo.class, relaunch).get();
		assertEquals(title, italianTwo.getActionBar().getTitle().toString());
		main.restart().resume();
		relaunch = nextStarted(main.get());
		assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
		assertTrue(main.get().isFinishing());
		MainActivity italianMain = start(MainActivity.class, relaunch).get();
		assertEquals(title, ((TextView) italianMain.findViewById(R.id.workoutTitle)).getText().toString());
	}

	@Test
	public void checkingDefaultGoesBackToTheDeviceLanguage() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Settings.savePreferedLanguage(app, "it");
		Utils.baseApp.setAppContent();
		Activity_settings settings = openSettings();
		CheckBox defaultBox = (CheckBox) settings.findViewById(R.id.default_box);
		Spinner languages = (Spinner) settings.findViewById(R.id.language_sp);
		assertFalse(defaultBox.isChecked());
		// A saved "it" shows as spinner position 1 with the default box unchecked. Clicking the
		// box clears the saved language and returns to position 0 and "en".
		assertEquals(1, languages.getSelectedItemPosition());

		defaultBox.performClick();
		settle();
		assertNull(Settings.getSavedLanguage(app));
		assertEquals(0, languages.getSelectedItemPosition());
		assertEquals("en", Utils.lang);
		assertEquals(text("en", R.string.workout_1_title), Utils.workoutsMap.get("1").title);
		assertEquals(text("en", R.string.save_to), text(settings, R.id.saveTo_tv));
	}

	@Test
	public void languageIsTheSavedOneOrTheDevicesWhenSupported() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// getDefaultLangForSystemLang keeps a supported code such as "ja" and falls back to "en"
		// for an unsupported one such as "nl".
		assertEquals("ja", Settings.getDefaultLangForSystemLang("ja"));
		assertEquals("en", Settings.getDefaultLangForSystemLang("nl"));
		Locale device = Locale.getDefault();
		// Locale.setDefault changes the default for the whole JVM, so the finally block restores
		// the device locale for later tests.
		try {
			Locale.setDefault(Locale.FRENCH);
			assertEquals("fr", Settings.get_set_AppCurentLanguage(app));
			assertEquals("fr", Utils.lang);
			Locale.setDefault(new Locale("nl"));
			assertEquals("en", Settings.get_set_AppCurentLanguage(app));
			// A saved language beats the device locale: with "nl" as the default and "de" saved,
			// "de" is returned and written to Utils.lang.
			Settings.savePreferedLanguage(app, "de");
			assertEquals("de", Settings.get_set_AppCurentLanguage(app));
			assertEquals("de", Utils.lang);
		} finally {
			Locale.setDefault(device);
		}
	}
}
