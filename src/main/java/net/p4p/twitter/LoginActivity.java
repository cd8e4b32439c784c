package net.p4p.twitter;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;

import net.p4p.base.R;
import net.p4p.base.Settings;
import net.p4p.base.Utils;
import net.p4p.base.WaitingDialog;

public class LoginActivity extends FragmentActivity {

	/**
	 * Intent key for the login page URL loaded into the WebView.
	 */
	public static final String intentKey_url = "browserUrl";
	/**
	 * Intent key for a Parcelable that must also implement Runnable, since it is cast to Runnable
	 * below.
	 */
	public static final String intentKey_onCompleteParcelable = "completionParcel";

	private WebView browser;
	private Runnable loginListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_twitter);

		Utils.curentActivity = this;

		// A null selected workout means the static state was lost, so it is rebuilt from the keys
		// written in onSaveInstanceState.
		if (Utils.selectedWorkout == null) {

			Utils.selectedWorkout = Utils.workoutsMap
					.get(savedInstanceState.get("workoutKey"));
			Utils.laregeScreen = savedInstanceState.getBoolean("screenSize");

			Settings.get_set_AppCurentLanguage(this);
			
			String filePath = savedInstanceState.getString("filePath");
			
			if(filePath != null){
				Utils.lastAccessedFile = new File(filePath);
			}

		}

		// Large screens use sensor landscape; others are locked to portrait.
		if (Utils.laregeScreen) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Settings.setResourcesLanguage(getResources());

		setContentView(R.layout.activity_twitter);

		this.setContentView(R.layout.activity_twitter);
		// Cookies are removed and refused, so each login starts with no Twitter session from
		// before.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		cookieManager.setAcceptCookie(false);
		Bundle extras = getIntent().getExtras();

		// If the extra is not a Runnable, this cast throws a ClassCastException; if it is absent,
		// loginListener is null and nothing runs after login.
		loginListener = (Runnable) extras
				.getParcelable(intentKey_onCompleteParcelable);
		browser = (WebView) findViewById(R.id.browser);
		browser.setWebViewClient(new MyWebClient());

		browser.loadUrl(extras.getString(intentKey_url));

		super.onCreate(savedInstanceState);

	}
	
	protected void onStart() {
		Utils.startEasyTracker(this);
		super.onStart();
	}

	protected void onPause() {

		if (Utils.isAmazon) {

			// Only when Utils.isAmazon is set is this activity recorded as last accessed;
			// onDestroy clears it.
			Utils.lastAccesedActivity = this;
		}

		Crashlytics.log("Activity twitter paused");
		super.onPause();
	}

	@Override
	protected void onStop() {
		EasyTracker.getInstance(this).activityStop(this);
		super.onStop();
	}

	
	@Override
	protected void onDestroy() {

		Utils.lastAccesedActivity = null;
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// These keys must match the ones read back in onCreate; the workout is saved by its index
		// as a string.
		outState.putString("workoutKey",
				String.valueOf(Utils.selectedWorkout.index));
		outState.putBoolean("screenSize", Utils.laregeScreen);
		if(Utils.lastAccessedFile != null){
			outState.putString("filePath", Utils.lastAccessedFile.getAbsolutePath());
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Shows a WaitingDialog while each page loads. Cancelling it stops loading and closes the
	 * activity.
	 */
	private class MyWebClient extends WebViewClient {

		private WaitingDialog wd;
		private Runnable wdActionCancelation = new Runnable() {

			@Override
			public void run() {
				browser.stopLoading();
				finish();

			}
		};

		public MyWebClient() {

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// A new dialog is created on every page start, and wd refers only to the latest one, so
			// the one before it is closed first.
			if (wd != null) {
				wd.dismiss();
			}
			wd = new WaitingDialog(LoginActivity.this);
			wd.prepare(wdActionCancelation);

			wd.show();

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onLoadResource(WebView view, String url) {

			// OAuth callback: exchange the verifier for an access token
			if (url.startsWith("oauth://t4jsample")) {

				// Loading stops here because the WebView does not handle the custom callback
				// scheme.
				view.stopLoading();
				Uri callbackUri = Uri.parse(url);

				String verifire = callbackUri.getQueryParameter("oauth_verifier");

				// A missing or empty verifier closes the activity without a login or a call to the
				// listener.
				if (verifire != null && !verifire.contentEquals("")) {
					
					// RequestRunable posts this through its Handler, so it runs on the main
					// thread. It runs even when the token exchange failed. Clearing reqToken makes
					// the next login fetch a new request token.
					Runnable finisher = new Runnable(){

						@Override
						public void run() {
							wd.dismiss();
							Shared.twitterUtils.reqToken = null;
							if (loginListener != null) {
								Log.d("TwitterUtils", "Login finished and ready to publish");
								loginListener.run();
							}
							wd.dismiss();
							finish();
						}};
						
						
					Runnable accessTokenGater = new RequestRunable(verifire,finisher);

					
					// The token exchange and user lookup are network calls, so they run off the
					// main thread.
					Thread thr = new Thread(accessTokenGater);
					thr.start();
				} else {
					Log.d("TwitterUtils", "Finished Twitter log in becouse verifire is: "+verifire);
					wd.dismiss();
					finish();
				}

			} else {
				super.onLoadResource(view, url);
			}

		}

		@Override
		public void onPageFinished(WebView view, String url) {

			// Closes the dialog shown in onPageStarted for this page.
			wd.dismiss();
			super.onPageFinished(view, url);
		}

	}
}
