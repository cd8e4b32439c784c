/*
 * Tests the main screen. Moving the workout gallery updates the title, description and counts, and
 * decides which of start, startFree, getIt and the banner are visible; the last position turns
 * into a more-apps frame. Shadow media players cover the loop preview and the music button. The
 * shadow package manager and started-intent checks cover the more-apps logos, the start buttons,
 * and the workout chosen from a notification extra or a sharing link.
 */
package net.p4p.base;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static boolean shown(MainActivity main, int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * The settle() after setSelection lets queued work from the selection run before the caller
	 * reads the screen.
	 */
	private static void select(MainActivity main, int position) throws Exception {
		main.gallery.setSelection(position);
		settle();
	}

	@Test
	public void browsingTheGalleryShowsEachWorkoutAndItsButtons() throws Exception {
		MainActivity main = startMain();
		// Position 0 holds a free workout, so only start is shown, with no getIt button and no
		// banner.
		assertTrue(shown(main, R.id.start));
		assertTrue(!shown(main, R.id.getIt) && !shown(main, R.id.admobWhiteBannerViewOnMain));

		// Position 1 is workout "2", a paid one. Start gives way to startFree and getIt, and the
		// banner appears; its exercise count and length read "4" and "25 min".
		select(main, 1);
		Workout second = Utils.workoutsMap.get("2");
		assertEquals(second, Utils.selectedWorkout);
		assertEquals(second.title, text(main, R.id.workoutTitle));
		assertEquals(second.description, text(main, R.id.workoutDescription));
		assertEquals("4", text(main, R.id.numberOfExercises));
		assertEquals("25 min", text(main, R.id.duration));
		assertTrue(!shown(main, R.id.start) && shown(main, R.id.startFree) && shown(main, R.id.getIt));
		assertTrue(shown(main, R.id.admobWhiteBannerViewOnMain));

		// Position 4 is the "More apps" entry. It shows frameForOtherApps and leaves the preview
		// list empty; going back to 0 hides the frame again.
		select(main, 4);
		assertEquals("More apps", text(main, R.id.workoutTitle));
		assertTrue(shown(main, R.id.frameForOtherApps));
		assertEquals(0, main.hListPreview.getAdapter().getCount());

		select(main, 0);
		assertTrue(!shown(main, R.id.frameForOtherApps) && shown(main, R.id.start));
	}

	@Test
	public void tappingAPreviewPlaysItsLoopVideoAndTappingAgainRemovesIt() throws Exception {
		Uri loop = Uri.parse("android.resource://net.p4p.chest/raw/id_101_l_mark");
		// Registering media info, with a 3000 ms length, for the raw loop URI lets the shadow
		// media player accept it as a data source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), loop),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		MainActivity main = startMain();
		AdapterView<?> previews = main.hListPreview;
		View item = previews.getChildAt(0);
		ViewGroup container = (ViewGroup) item.findViewById(R.id.videoContainer);

		// The first click on the preview adds one view to its videoContainer and the second
		// removes it, so the container toggles between one child and none.
		previews.performItemClick(item, 0, 0);
		settle();
		assertEquals(1, container.getChildCount());
		previews.performItemClick(item, 0, 0);
		settle();
		assertEquals(0, container.getChildCount());
	}

	@Test
	public void musicButtonPlaysTheExerciseMusicAndStopsIt() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// The create listener records every shadow player the app makes, so the one playing the
		// music URL can be found afterwards.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		String url = RuntimeEnvironment.getApplication().getString(R.string.music_url_1);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MainActivity main = startMain();
		TextView music = (TextView) main.hListPreview.getChildAt(0).findViewById(R.id.playMusicBtn);
		ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// With the active network info set to null, the app sees no connection: the button stays
		// "Play" and the no-internet alert is shown.
		shadowOf(network).setActiveNetworkInfo(null);
		music.performClick();
		settle();
		assertEquals("Play", music.getText().toString());
		assertEquals(main.getString(R.string.no_internet_connection),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		shadowOf(network).setActiveNetworkInfo(online);
		music.performClick();
		settle();
		assertEquals("Stop", music.getText().toString());
		ShadowMediaPlayer playing = null;
		// Several players may exist; the last one whose data source is the music URL is taken. It
		// must be STARTED, and STOPPED after the third click.
		for (ShadowMediaPlayer p : players) {
			if (p.getDataSource() != null && p.getDataSource().equals(DataSource.toDataSource(url))) {
				playing = p;
			}
		}
		assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());

		music.performClick();
		settle();
		assertEquals("Play", music.getText().toString());
		assertEquals(ShadowMediaPlayer.State.STOPPED, playing.getState());
	}

	/**
	 * Depth-first search from view for an R.id.image view whose tag is a Bundle with "pack" equal
	 * to pack. Children are visited in order and the first match is returned, or null if the
	 * subtree has none.
	 */
	private static View logoOf(View view, String pack) {
		if (view.getId() == R.id.image && view.getTag() instanceof Bundle
				&& pack.equals(((Bundle) view.getTag()).getString("pack"))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = logoOf(((ViewGroup) view).getChildAt(i), pack);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void moreAppsOpensAnInstalledAppElseItsStorePage() throws Exception {
		MainActivity main = startMain();
		PackageInfo abs = new PackageInfo();
		abs.packageName = "net.p4p.absen";
		shadowOf(main.getPackageManager()).installPackage(abs);
		ComponentName absMain = new ComponentName("net.p4p.absen", "net.p4p.absen.Main");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(absMain);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(absMain, launcher);
		select(main, 4);
		View apps = main.findViewById(R.id.frameForOtherApps);

		logoOf(apps, "net.p4p.absen").performClick();
		assertEquals(absMain, nextStarted(main).getComponent());

		logoOf(apps, "net.p4p.buttocks").performClick();
		Intent store = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=net.p4p.buttocks"), store.getData());

		// With activity checks on, the shadow application will not start an intent that nothing
		// resolves. The market intent therefore starts nothing, and the app shows the
		// store-not-found alert instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		logoOf(apps, "net.p4p.buttocks").performClick();
		assertNull(nextStarted(main));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.google_store_notfound), shadowOf(alert).getMessage().toString());
	}

	@Test
	@Config(qualifiers = "ldpi")
	public void moreAppsShowsItsLogosOnASmallScreen() throws Exception {
		// the logos scale down to under 100 px here
		MainActivity main = startMain();
		select(main, 4);
		ImageView logo = (ImageView) logoOf(main.findViewById(R.id.frameForOtherApps), "net.p4p.buttocks");
		assertTrue(logo.getDrawable() instanceof StateListDrawable);
	}

	@Test
	public void startOpensAFreeWorkout() throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.start).performClick();
		assertEquals(ActivityTwo.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void startFreeOpensACommercialWorkoutAfterTheInterstitial() throws Exception {
		MainActivity main = startMain();
		// Position 2 is workout "3"; startFree must start ActivityTwo with that workout selected.
		select(main, 2);
		main.findViewById(R.id.startFree).performClick();
		assertEquals(ActivityTwo.class.getName(), nextStarted(main).getComponent().getClassName());
		assertEquals(Utils.workoutsMap.get("3"), Utils.selectedWorkout);
	}

	@Test
	public void notificationExtraOrSharingLinkSelectsTheWorkout() throws Exception {
		Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		// The workoutToOpen extra 1 selects workout "1" and goes straight on to ActivityTwo. A
		// sharing link, here the /it/ form of workout "3"'s link, only selects that workout on the
		// main screen and starts nothing.
		fromNotification.putExtra("workoutToOpen", 1);
		MainActivity main = start(MainActivity.class, fromNotification).get();
		assertEquals(Utils.workoutsMap.get("1"), Utils.selectedWorkout);
		assertEquals(ActivityTwo.class.getName(), nextStarted(main).getComponent().getClassName());

		String link = Utils.workoutsMap.get("3").sharingLink.replace("/en/", "/it/");
		main = start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
		assertEquals(Utils.workoutsMap.get("3").title, text(main, R.id.workoutTitle));
		assertNull(nextStarted(main));
	}
}
