// Stand-in for the Crashlytics crash reporting SDK: nothing is reported, every call goes to
// android.util.Log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

	private static final String TAG = "Crashlytics";

	public static void start(Context context) {
		Log.i(TAG, "start");
	}

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static void log(int priority, String tag, String msg) {
		Log.println(priority, tag, msg);
	}

	public static void logException(Throwable throwable) {
		Log.e(TAG, "logException", throwable);
	}
}
