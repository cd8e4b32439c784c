/*
 * Holds process-wide static state that activities and the application class read and write: the
 * selected workout, the workout map, the current activity and the app settings. It also has
 * helpers for dialogs, connectivity, storage, store prices and analytics. Most helpers take their
 * context from curentActivity, so it must be set before they run or they throw
 * NullPointerException. Each video's key file sits beside it under the same path plus ".key", and
 * the filter methods delete videos and key files that no longer match.
 */
package net.p4p.base;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's shared state and helpers. Calls that need a context use curentActivity.
 */
public class Utils {
	public static Workout selectedWorkout;
	public static HashMap<String, Workout> workoutsMap; // keys "1".."N"
	public static FragmentActivity curentActivity;
	public static Activity lastAccesedActivity;
	public static File lastAccessedFile;
	public static String lang;
	public static boolean laregeScreen;
	public static String moneyType;
	public static boolean isAmazon = false;
	public static boolean purchasesEnabled = true;
	public static boolean hasGoogleAcount;
	public static boolean mustShowRootedDeviceError;
	public static MyDownloadManager downloadManager;
	public static AppContentInterface baseApp;

	// the app's settings, set by the application class
	public static String appFullTitle, admobId, addColonyID, analyticsTrackerId, sku_prefix, ProVersionSKU;
	public static int notificationSmallIcon;
	public static Class<?> notificationContentClass;
	public static String base64EncodedPublicKey = "";

	/**
	 * Appended to a video's whole path, extension included: "a/b.mp4" gets the key file
	 * "a/b.mp4.key".
	 */
	private static final String keyFileSuffix = ".key";

	public static void showAlertMesage(int resId){
		AlertDialog.Builder adb = new AlertDialog.Builder(curentActivity);
		adb.setMessage(resId);
		adb.setPositiveButton(R.string.ok, null);
		adb.show();
	}

	/**
	 * Logs the error, then throws it on, wrapped when it is a checked one.
	 */
	public static void throwError(Throwable e){
		// Logged before throwing, so the report exists even if a caller catches the rethrown
		// exception.
		Crashlytics.logException(e);
		// Unchecked throwables go out unchanged and only checked ones are wrapped, so callers see
		// the original type wherever the language allows it.
		if(e instanceof RuntimeException)
			throw (RuntimeException) e;
		if(e instanceof Error)
			throw (Error) e;
		throw new RuntimeException(e);
	}

	public static int dpToPixels(int dp){
		// Uses the system display metrics, not the activity's, and truncates: 3 dp at density 1.5
		// is 4.5, which gives 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
	}

	public static boolean hasInternetAcces(){
		ConnectivityManager cm = (ConnectivityManager) curentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no network at all, hence the null check.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void checkforGoogleAcount(){
		// Caches the answer in hasGoogleAcount; it stays as it is after accounts change until this
		// runs again.
		hasGoogleAcount = AccountManager.get(curentActivity).getAccountsByType("com.google").length > 0;
	}

	public static boolean isDeviceRooted(){
		String[] suPaths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/sd/xbin/su",
				"/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"};
		// Returns true as soon as any one of the listed paths exists; a path that cannot be seen
		// counts as absent.
		for(String path: suPaths)
			if(new File(path).exists())
				return true;
		return false;
	}

	public static boolean checkforStorage(){
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static File getExternalFilesDir_SdCard(){
		// Null when external storage is not mounted, so callers must check before building paths
		// on it.
		if(!checkforStorage())
			return null;
		return curentActivity.getExternalFilesDir(null);
	}

	/**
	 * The folder for downloads: the SD card's or the internal one, as the settings say. Null when
	 * the SD card is chosen and missing.
	 */
	public static File getExternalFilesDir_Settings(){
		if(Settings.getSaveToStatus(curentActivity))
			return getExternalFilesDir_SdCard();
		return curentActivity.getFilesDir();
	}

	/**
	 * Returns the video file itself, or with keyFile its key file (the same path plus ".key").
	 */
	public static File getFile(File videoFile, boolean keyFile){
		if(keyFile)
			return new File(videoFile.getPath() + keyFileSuffix);
		return videoFile;
	}

	public static void deleteKeyFileFor(File videoFile){
		// The delete result is ignored, so a missing key file is not an error.
		getFile(videoFile, true).delete();
	}

	/**
	 * Deletes the key files in the workouts and exercises folders whose video is gone.
	 */
	public static void filterKeyFiles(File dir){
		// Each folder is handled on its own; a missing folder is skipped because listFiles returns
		// null for it.
		deleteLoneKeyFiles(new File(dir, "workouts"));
		deleteLoneKeyFiles(new File(dir, "exercises"));
	}

	/**
	 * Deletes broken workout videos: those under 50 bytes, as Workout.isOnDevice counts them.
	 */
	public static void filterWorkoutFiles(File dir){
		deleteShortVideos(new File(dir, "workouts"), 50);
	}

	/**
	 * Deletes broken exercise videos (under 5 bytes, as Exercise.getFileStatus counts them) and
	 * the key files left without a video.
	 */
	public static void filterAllExercisesFiles(File dir){
		File folder = new File(dir, "exercises");
		deleteShortVideos(folder, 5);
		deleteLoneKeyFiles(folder);
	}

	private static void deleteShortVideos(File folder, long minLength){
		File[] files = folder.listFiles();
		// listFiles gives null when the folder does not exist or cannot be read, and then nothing
		// is deleted.
		if(files == null)
			return;
		for(File f: files)
			if(f.getName().endsWith(".mp4") && f.length() < minLength)
				f.delete();
	}

	private static void deleteLoneKeyFiles(File folder){
		File[] files = folder.listFiles();
		if(files == null)
			return;
		for(File f: files){
			String path = f.getPath();
			// Strips ".key" to get the video's path, so "x.mp4.key" survives only while "x.mp4"
			// exists.
			if(path.endsWith(keyFileSuffix) && !new File(path.substring(0, path.length() - keyFileSuffix.length())).exists())
				f.delete();
		}
	}

	public static String getRawResourceBasePath(){
		// Appending a raw resource's name to this prefix gives an android.resource Uri that a
		// player can open.
		return "android.resource://" + curentActivity.getPackageName() + "/raw/";
	}

	/**
	 * The workouts' AdColony zone ids, in the order of their keys.
	 */
	public static String[] getAllZoneIds(){
		ArrayList<String> ids = new ArrayList<String>();
		// Keys are probed as "1" up to size, so the map must use consecutive keys from 1; a gap
		// leaves the highest key unread. Workouts without a zoneId are skipped, so the array can
		// be shorter than the map.
		for(int i = 1; i <= workoutsMap.size(); i++){
			Workout wrk = workoutsMap.get(String.valueOf(i));
			if(wrk != null && wrk.zoneId != null)
				ids.add(wrk.zoneId);
		}
		return ids.toArray(new String[ids.size()]);
	}

	/**
	 * The number in a store price: "$1.99", "1,99 €" and "US$ 1.99" all give 1.99. The last
	 * separator is the decimal one ("1.299,00 €" gives 1299) unless three digits follow it
	 * ("¥1,200" gives 1200).
	 */
	public static float extractFloatFromString(String price){
		// Keeps only digits and both separators, dropping currency signs, letters and spaces.
		String number = price.replaceAll("[^0-9.,]", "");
		int decimalSeparator = Math.max(number.lastIndexOf('.'), number.lastIndexOf(','));
		// Exactly three digits after the last separator mark it as a thousands separator. A number
		// with no separator also lands here, since -1 gives length + 1, with the same result.
		if(number.length() - decimalSeparator == 4)
			decimalSeparator = -1;
		String whole = decimalSeparator == -1 ? number : number.substring(0, decimalSeparator);
		String fraction = decimalSeparator == -1 ? "" : number.substring(decimalSeparator + 1);
		// Every separator left in the whole part is a thousands one: "1,200" becomes "1200." and
		// parses as 1200. A price with no digit at all leaves "." and Float.parseFloat throws
		// NumberFormatException.
		return Float.parseFloat(whole.replaceAll("[.,]", "") + "." + fraction);
	}

	/**
	 * The currency in a store price: "$1.99" gives "$", "1,99 €" gives "€", "US$ 12.00" gives "US$".
	 */
	public static String extractOnlyStringFromString(String price){
		// Also strips the no-break space that some locales put between the amount and the
		// currency.
		return price.replaceAll("[0-9.,\\s\\u00a0]", "");
	}

	public static int roundFloat(float value){
		return Math.round(value);
	}

	/**
	 * The developer payload of a purchase: the same SKU on the same device always gives the same
	 * payload.
	 */
	public static String createPayload(String sku){
		String deviceId = android.provider.Settings.Secure.getString(curentActivity.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		// String.hashCode is fixed by the language spec, so the hex text is repeatable across
		// runs; different SKU and device pairs can still share a value.
		return Integer.toHexString((sku + ":" + deviceId).hashCode());
	}

	/**
	 * Decodes nothing: returns the text as it is.
	 */
	public static String crypt(boolean encrypt, String text){
		return text;
	}

	/**
	 * Relaunches classOrNull, or the same activity when it is null, and finishes the old one.
	 */
	public static void restartActivty(Activity activity, Class<?> classOrNull){
		Intent intent;
		// With null, the old activity's own intent is copied, extras and flags included, so the
		// relaunch gets the same input.
		if(classOrNull == null)
			intent = new Intent(activity.getIntent());
		else
			intent = new Intent(activity, classOrNull);
		activity.startActivity(intent);
		// Finishing after startActivity queues the new activity first, then removes the old one
		// from the back stack.
		activity.finish();
	}

	public static void startEasyTracker(Activity activity){
		EasyTracker tracker = EasyTracker.getInstance(activity);
		// The tracking id is set on every call, before activityStart, so hits go to the
		// analyticsTrackerId the application class set.
		tracker.set("&tid", analyticsTrackerId);
		tracker.activityStart(activity);
	}

	public static void sendAnalyticEvent(Context context, String category, String action, String label){
		EasyTracker tracker = EasyTracker.getInstance(context);
		tracker.set("&tid", analyticsTrackerId);
		// The event value is null, so events carry only category, action and label.
		tracker.send(MapBuilder.createEvent(category, action, label, null).build());
	}
}
