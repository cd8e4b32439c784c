/*
 * Tests the Facebook share menu item of a workout. Without the Facebook package installed, a
 * WebDialog feed shows the workout title and its language-specific link. With the package
 * installed, the share goes to FacebookDialog with a picture whose id is kept per workout. A third
 * test checks that the link's site code follows Utils.lang.
 */
package net.p4p.base;

import android.content.pm.PackageInfo;

import com.facebook.Session;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FacebookShareTest extends AppTestBase {

	@Test
	public void withoutTheFacebookAppTheFeedDialogShowsTitleAndLink() throws Exception {
		// the user picked Portuguese, whose sharing site is /br/
		Settings.savePreferedLanguage(RuntimeEnvironment.getApplication(), "pt");
		// setAppContent runs after the language is saved, so the workouts in Utils.workoutsMap
		// match that language before the workout starts.
		Utils.baseApp.setAppContent();
		ActivityTwo two = startWorkout("2");
		shadowOf(two).clickMenuItem(R.id.menu_facebook);
		assertTrue(Session.getActiveSession().isOpened());
		assertTrue(lastDialog() instanceof WebDialog);
		assertTrue(lastDialog().isShowing());
		Workout workout = Utils.workoutsMap.get("2");
		assertTrue(texts(lastDialog().getWindow().getDecorView()).contains(workout.title));
		assertTrue(texts(lastDialog().getWindow().getDecorView()).contains(workout.sharingLink.replace("/en/", "/br/")));
	}

	@Test
	public void withTheFacebookAppTheShareDialogGetsTheUploadedPicture() throws Exception {
		PackageInfo facebookApp = new PackageInfo();
		// Installing a package named com.facebook.katana in the shadow package manager is what
		// moves the share from the web dialog to FacebookDialog.
		facebookApp.packageName = "com.facebook.katana";
		final ActivityTwo two = startWorkout("1");
		shadowOf(two.getPackageManager()).installPackage(facebookApp);
		final Workout workout = Utils.selectedWorkout;
		// lastPresented is static and is reset before each share, so the wait in shareAndWait can
		// only end on this share's dialog.
		FacebookDialog.lastPresented = null;
		shareAndWait(two);
		long id = workout.getFacebookPictureId(two);
		assertEquals(workout.getSharingLinkWithLang(), FacebookDialog.lastPresented.link);
		assertEquals(workout.title, FacebookDialog.lastPresented.name);
		assertEquals("https://photos.example.net/" + id + ".jpg", FacebookDialog.lastPresented.picture);

		// a picture id the server no longer knows (error 100) leads to a new upload
		workout.setFacebookPictureId(two, 7);
		FacebookDialog.lastPresented = null;
		shareAndWait(two);
		long newId = workout.getFacebookPictureId(two);
		assertNotEquals(7, newId);
		assertNotEquals(id, newId);
		assertEquals("https://photos.example.net/" + newId + ".jpg", FacebookDialog.lastPresented.picture);
	}

	@Test
	public void sharingLinkFollowsTheLanguageWithTheSiteCodes() throws Exception {
		Workout workout = Utils.workoutsMap.get("1");
		// Each pair is a language and the site code expected in place of /en/. Here ja maps to
		// /jp/, zh to /cn/ and pt to /br/, while en and it keep their own codes.
		String[][] cases = {{"en", "/en/"}, {"it", "/it/"}, {"ja", "/jp/"}, {"zh", "/cn/"}, {"pt", "/br/"}};
		for (String[] c : cases) {
			Utils.lang = c[0];
			assertEquals(workout.sharingLink.replace("/en/", c[1]), workout.getSharingLinkWithLang());
		}
	}

	private static void shareAndWait(ActivityTwo two) throws Exception {
		shadowOf(two).clickMenuItem(R.id.menu_facebook);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return FacebookDialog.lastPresented != null;
			}
		});
		// Once FacebookDialog has been presented, no dialog from the app may still be showing.
		assertFalse(lastDialog().isShowing());
	}
}
