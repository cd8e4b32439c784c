/*
 * Completes Twitter OAuth on a background thread. It trades the verifier and request token for an
 * access token, looks up the user's name, and saves the token, secret and name in the default
 * SharedPreferences. It then posts publishRunnable back through a Handler.
 */
package net.p4p.twitter;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import twitter4j.User;
import twitter4j.auth.AccessToken;

public class RequestRunable implements Runnable {

	/**
	 * The Handler is bound to the constructing thread's looper, the main thread when built in
	 * LoginActivity, so publishRunnable runs there.
	 */
	private Handler handler = new Handler();
	private Runnable publishRunnable;
	private String verifire;

	public RequestRunable(String verifire,Runnable publishRunnable) {
		
		this.publishRunnable = publishRunnable;
		this.verifire = verifire;
	}

	@Override
	public void run() {
		try {

			// A request token is fetched only when none is held in the shared state.
			if (Shared.twitterUtils.reqToken == null)
				Shared.twitterUtils.reqToken = Shared.twitterUtils.twitter
						.getOAuthRequestToken("oauth://t4jsample");

			if (verifire != null && Shared.twitterUtils.reqToken != null) {
				
				
				AccessToken accesToken = Shared.twitterUtils.twitter.getOAuthAccessToken(Shared.twitterUtils.reqToken,
						verifire);

				long userId = accesToken.getUserId();
				final User user = Shared.twitterUtils.twitter.showUser(userId);
				Shared.twitterUtils.userName = user.getName();

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(Shared.twitterUtils.context);
				SharedPreferences.Editor ed = prefs.edit();
				// Keys "accesToken", "accesTokenSecret" and "userName" hold the saved login.
				ed.putString("accesToken",
						accesToken.getToken());
				ed.putString("accesTokenSecret",
						accesToken.getTokenSecret());
				ed.putString("userName", Shared.twitterUtils.userName);
				ed.commit();

				Shared.twitterUtils.isLogedIn = true;
				Log.d("TwitterUtils", "Log in saved");

			}

		} catch (Exception e) {
			// Any failure drops the request token and logs out.
			Shared.twitterUtils.reqToken = null;
			Shared.twitterUtils.logOut();
		}

		// Posted whether or not the login succeeded.
		if (publishRunnable != null) {
			Log.d("TwitterUtils", "RequestRunnable finished and going to publish");
			handler.post(publishRunnable);
		}

	}

}
