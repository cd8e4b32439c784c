/*
 * Checks the workout screen's three tabs. Each tab shows only its own content and selection
 * marker. The banner depends on both the tab and the workout, and a long tab title shrinks all
 * three titles to one size. On a large landscape screen the tabs sit in the action bar, and every
 * tab shows the workout's title, image and description.
 */
package net.p4p.base;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The workout screen's tabs and banners and its large-screen form. */
public class WorkoutScreenTest extends AppTestBase {

	/**
	 * Calendar, exercises and workout, in the order used to index the content and banner arrays.
	 */
	static final int[] TABS = {R.id.tabCalendar, R.id.tabExercises, R.id.tabWorkout};

	/** Which of the white and yellow banners show, as "white", "yellow" or "". */
	static String banner(ActivityTwo a) {
		String shown = "";
		// Both checks can add text, so a screen showing both banners gives "whiteyellow" and fails
		// any single expected value.
		if (a.findViewById(R.id.admobWhiteBannerViewOnActivity2).getVisibility() == View.VISIBLE) {
			shown += "white";
		}
		if (a.findViewById(R.id.admobYellowBannerViewOnActivity2).getVisibility() == View.VISIBLE) {
			shown += "yellow";
		}
		return shown;
	}

	static boolean shown(ActivityTwo a, int viewId) {
		View view = a.findViewById(viewId);
		// Null counts as not shown, because some ids are missing from the large-screen layout.
		return view != null && view.isShown();
	}

	@Test
	public void tabsSwitchContentAndBanners() throws Exception {
		ActivityTwo a = startWorkout("2");
		int[] content = {R.id.generateProgram, R.id.listWiev_exDescriptions, R.id.buttonLeft};
		// For workout "2", the calendar and exercises tabs show the white banner and the workout
		// tab the yellow one; workout "1" shows none.
		String[] banners = {"white", "white", "yellow"};
		for (int tab : new int[] {1, 2, 0}) {
			a.findViewById(TABS[tab]).performClick();
			idle();
			for (int i = 0; i < 3; i++) {
				assertEquals(i == tab, shown(a, content[i]));
				assertEquals(i == tab, a.findViewById(TABS[i]).findViewById(R.id.tabSelection).isShown());
			}
			assertEquals(banners[tab], banner(a));
		}

		TextView[] titles = new TextView[3];
		StringBuilder longTitle = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			titles[i] = (TextView) a.findViewById(TABS[i]).findViewById(R.id.tabTitle);
			longTitle.append(titles[i].getText()).append(' ');
		}
		float size = titles[0].getTextSize();
		// Four copies of all three titles force the exercises title to shrink; the other titles
		// must then match it exactly, with a delta of 0.
		titles[1].setText(longTitle.toString() + longTitle + longTitle + longTitle);
		idle();
		assertTrue(titles[1].getTextSize() < size);
		assertEquals(titles[1].getTextSize(), titles[0].getTextSize(), 0);
		assertEquals(titles[1].getTextSize(), titles[2].getTextSize(), 0);

		ActivityTwo free = startWorkout("1");
		for (int tab : new int[] {1, 2, 0}) {
			free.findViewById(TABS[tab]).performClick();
			idle();
			assertEquals("", banner(free));
		}
	}

	@Test
	@Config(qualifiers = "large-land")
	public void largeScreenPutsTabsInTheActionBar() throws Exception {
		startMain();
		// laregeScreen is checked after startMain, before the workout screen is opened under it.
		assertTrue(Utils.laregeScreen);
		ActivityTwo a = startWorkout("2");
		Workout workout = Utils.selectedWorkout;
		View tabs = a.getActionBar().getCustomView();
		// With the tabs in the action bar, the tabView container is absent from the layout.
		assertNull(a.findViewById(R.id.tabView));
		int[][] views = {{R.id.WorkoutTitleCalendar, R.id.workoutImageCalendar, R.id.workoutDescriptionCalendar},
				{R.id.WorkoutTitleExercises, R.id.workoutImageExercises, R.id.workoutDescriptionExercise},
				{R.id.WorkoutTitleWorkout, R.id.workoutImage, R.id.workoutDescription}};
		for (int tab = 0; tab < 3; tab++) {
			tabs.findViewById(TABS[tab]).performClick();
			idle();
			assertEquals(workout.title, ((TextView) a.findViewById(views[tab][0])).getText().toString());
			assertNotNull(((ImageView) a.findViewById(views[tab][1])).getDrawable());
			assertEquals(workout.description, ((TextView) a.findViewById(views[tab][2])).getText().toString());
		}
	}
}
