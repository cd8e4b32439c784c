// Stand-in for the AdColony video ads SDK: nothing is configured or fetched, so no video ad plays.
package com.jirbo.adcolony;

import android.app.Activity;

public class AdColony {

	public static void configure(Activity activity, String clientOptions, String appId,
			String... zoneIds) {
	}

	public static void pause() {
	}

	public static void resume(Activity activity) {
	}
}
