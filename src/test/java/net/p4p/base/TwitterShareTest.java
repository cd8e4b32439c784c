/*
 * Drives Twitter sharing from the workout screen against TwitterServer. It covers the OAuth login
 * in LoginActivity's WebView, posting a tweet with the workout's title image, logging out, and
 * what failed posts do to a saved login. The token, secret and user name live in the default
 * SharedPreferences under TwitterUtils' keys. Both the activity's twitterUtils and new
 * TwitterUtils instances read those keys, so the tests seed and inspect that store directly. Each
 * waitFor poll spans background network work started by a click, and waits for the exact state the
 * next assertions need.
 */
package net.p4p.base;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.twitter.standin.TwitterServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import net.p4p.twitter.LoginActivity;
import net.p4p.twitter.TwitterUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TwitterShareTest extends AppTestBase {

	@Test
	public void loginPostWithImageAndLogOut() throws Exception {
		final ActivityTwo two = startWorkout("1");
		Workout workout = Utils.selectedWorkout;
		// With no saved login, the menu item first shows a WaitingDialog, and the login activity
		// is started only after background work, hence the poll that follows.
		shadowOf(two).clickMenuItem(R.id.menu_twitter);
		assertTrue(lastDialog() instanceof WaitingDialog);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(two).peekNextStartedActivity() != null;
			}
		});
		Intent login = nextStarted(two);
		// The waiting dialog must already be closed once the login intent has been issued.
		assertFalse(lastDialog().isShowing());
		// Robolectric records started activities but does not run them, so LoginActivity is built
		// by hand from the captured intent.
		LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		WebView browser = (WebView) loginActivity.findViewById(R.id.browser);
		String authorizeUrl = shadowOf(browser).getLastLoadedUrl();
		assertTrue(authorizeUrl, authorizeUrl.contains("oauth_token="));

		// the user signs in on the login page, which redirects to the app's callback
		WebViewClient client = shadowOf(browser).getWebViewClient();
		client.onPageStarted(browser, authorizeUrl, null);
		// firstWait is the dialog opened by the first page start; after a second start and a
		// single finish, both it and the latest dialog must be closed, so a repeated start must
		// not leave a dialog stranded.
		Dialog firstWait = lastDialog();
		// a redirect starts the page again before it finishes
		client.onPageStarted(browser, authorizeUrl, null);
		client.onPageFinished(browser, authorizeUrl);
		assertFalse(firstWait.isShowing());
		assertFalse(lastDialog().isShowing());
		// The authorize URL must point at the server's configured authorization URL, so opening it
		// below reaches TwitterServer.
		assertTrue(authorizeUrl, authorizeUrl.startsWith(TwitterServer.settings().get("twitter4j.oauth.authorizationURL")));
		HttpURLConnection page = (HttpURLConnection) new URL(authorizeUrl).openConnection();
		// With redirects off, the Location header of the redirect answer is the app's callback URL
		// rather than a followed page.
		page.setInstanceFollowRedirects(false);
		String location = page.getHeaderField("Location");
		page.disconnect();
		assertTrue(location, location.startsWith("oauth://t4jsample?"));
		// The client sees the callback through onLoadResource; it then finishes the login in the
		// background and opens the tweet dialog, which the poll recognises by its postButton.
		client.onLoadResource(browser, location);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lastDialog().findViewById(R.id.postButton) != null;
			}
		});
		assertTrue(loginActivity.isFinishing());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(two);
		assertNotNull(prefs.getString(TwitterUtils.prefKey_accesToken, null));
		assertNotNull(prefs.getString(TwitterUtils.prefKey_accesTokenSecret, null));
		assertEquals(TwitterServer.USER_NAME, prefs.getString(TwitterUtils.prefKey_userName, null));

		final Dialog tweet = lastDialog();
		assertEquals("Logged in as " + TwitterServer.USER_NAME + " Log out", text(tweet, R.id.logedUserTv));
		assertEquals(workout.title, text(tweet, R.id.title));
		assertNotNull(((BitmapDrawable) ((ImageView) tweet.findViewById(R.id.image)).getDrawable()).getBitmap());
		((EditText) tweet.findViewById(R.id.userMessage)).setText("Day one");
		// The count taken before posting makes the wait look for a new post, not for any post
		// already on the server.
		final int before = TwitterServer.posts().size();
		tweet.findViewById(R.id.postButton).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TwitterServer.posts().size() > before && !tweet.isShowing();
			}
		});
		List<TwitterServer.Post> posts = TwitterServer.posts();
		TwitterServer.Post post = posts.get(posts.size() - 1);
		// The tweet text is the title, a blank line, the user's message, a newline and the sharing
		// link, e.g. title "T" gives "T\n\nDay one\n" followed by the link.
		assertEquals(workout.title + "\n\nDay one\n" + workout.getSharingLinkWithLang(), post.text);
		// The uploaded media must be exactly as many bytes as the title image stream, so the image
		// goes up whole.
		assertEquals(length(workout.getTitleImageStream()), post.mediaSize);

		// logged in now: the next share opens the dialog at once; its log-out link clears the login
		shadowOf(two).clickMenuItem(R.id.menu_twitter);
		Dialog again = lastDialog();
		assertTrue(again.isShowing());
		TextView user = (TextView) again.findViewById(R.id.logedUserTv);
		((Spanned) user.getText()).getSpans(0, user.length(), ClickableSpan.class)[0].onClick(user);
		assertFalse(again.isShowing());
		assertNull(prefs.getString(TwitterUtils.prefKey_accesToken, null));
		assertNull(prefs.getString(TwitterUtils.prefKey_userName, null));
		assertFalse(two.twitterUtils.isLogedIn);
	}

	@Test
	public void aFailedPostIsShownAndOnlyARefusedLoginIsDropped() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// A complete saved login (token, secret and name), so the menu item opens the tweet dialog
		// at once; the second half shows the server refusing this token.
		prefs.edit().putString(TwitterUtils.prefKey_accesToken, "1001-unknown").putString(TwitterUtils.prefKey_accesTokenSecret, "secret")
				.putString(TwitterUtils.prefKey_userName, "Saved User").commit();
		ActivityTwo two = startWorkout("1");
		String failed = two.getString(R.string.tweet_failed);

		// the server can't be reached: the login stays
		TwitterServer.stop();
		// The finally block restarts the server even if posting throws, so the later half of the
		// test, and the tests after it, still have one.
		try {
			post(two);
		} finally {
			TwitterServer.start();
		}
		// Both failures show the same tweet_failed alert; only the saved preferences and isLogedIn
		// tell them apart.
		assertEquals(failed, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNotNull(prefs.getString(TwitterUtils.prefKey_accesToken, null));
		assertTrue(two.twitterUtils.isLogedIn);

		// the server refuses the login: it is dropped
		ShadowAlertDialog.reset();
		post(two);
		assertEquals(failed, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(prefs.getString(TwitterUtils.prefKey_accesToken, null));
		assertFalse(two.twitterUtils.isLogedIn);
	}

	/** Opens the tweet dialog of a logged-in user, posts and waits until the dialog closes. */
	private static void post(ActivityTwo two) throws Exception {
		shadowOf(two).clickMenuItem(R.id.menu_twitter);
		// This assumes a logged-in user, so the latest dialog is the tweet dialog and not a
		// waiting dialog.
		final Dialog tweet = lastDialog();
		tweet.findViewById(R.id.postButton).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only the closing is awaited, because both a successful and a failed post close
				// the dialog.
				return !tweet.isShowing();
			}
		});
	}

	@Test
	public void savedLoginNeedsTokenAndSecretAndLogOutRemovesIt() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// A token and a name without a secret must not count as a login.
		prefs.edit().putString(TwitterUtils.prefKey_accesToken, "1001-token")
				.putString(TwitterUtils.prefKey_userName, "Saved User").commit();
		assertFalse(new TwitterUtils(RuntimeEnvironment.getApplication()).isLogedIn);

		prefs.edit().putString(TwitterUtils.prefKey_accesTokenSecret, "secret").commit();
		// A new TwitterUtils is built after each change to check what construction derives from
		// the preferences.
		TwitterUtils saved = new TwitterUtils(RuntimeEnvironment.getApplication());
		assertTrue(saved.isLogedIn);
		assertEquals("Saved User", saved.getUserName());

		// logOut must clear all three keys, so that a later instance also starts logged out.
		saved.logOut();
		assertFalse(saved.isLogedIn);
		assertNull(prefs.getString(TwitterUtils.prefKey_accesToken, null));
		assertNull(prefs.getString(TwitterUtils.prefKey_accesTokenSecret, null));
		assertNull(prefs.getString(TwitterUtils.prefKey_userName, null));
		assertFalse(new TwitterUtils(RuntimeEnvironment.getApplication()).isLogedIn);
	}

	/**
	 * Counts the stream's bytes one read at a time until -1 and then closes the stream; a 3-byte
	 * stream gives 3.
	 */
	private static int length(InputStream in) throws Exception {
		int n = 0;
		while (in.read() != -1) {
			n++;
		}
		in.close();
		return n;
	}
}
