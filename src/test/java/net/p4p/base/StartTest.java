/*
 * Starts the main screen and checks that workout "1" becomes the selected workout and that its
 * title and exercise count are shown.
 */
package net.p4p.base;

import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTestBase {

	@Test
	public void mainScreenShowsTheFirstWorkout() throws Exception {
		MainActivity main = startMain();
		Workout first = Utils.workoutsMap.get("1");
		assertEquals(first, Utils.selectedWorkout);
		assertEquals(first.title, ((TextView) main.findViewById(R.id.workoutTitle)).getText().toString());
		assertEquals("3", ((TextView) main.findViewById(R.id.numberOfExercises)).getText().toString());
	}
}
