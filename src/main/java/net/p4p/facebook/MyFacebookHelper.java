/*
 * Shares a workout on Facebook, chaining asynchronous Graph API requests through callback objects.
 * startSharing checks whether the native share dialog can be shown. If it can, getPictureUrl gets
 * a picture URL for the workout; otherwise the feed dialog opens at once with no URL.
 * getPictureUrl queries the picture id stored for the workout. When no id is stored, it first
 * uploads the title image squared, then calls itself again once the new id is saved. During each
 * request a WaitingDialog is shown, and cancelling it sets the callback's isCanceled flag so the
 * response is ignored.
 */
package net.p4p.facebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import java.io.InputStream;

import net.p4p.base.WaitingDialog;
import net.p4p.base.Workout;

public class MyFacebookHelper {

	public static final String tag = "MyFacebookHelper";

	/**
	 * Decodes the title image, pads it to a square ARGB_8888 bitmap and uploads it asynchronously.
	 * UploadPictureCallback stores the returned id and runs finishListener only when an id was
	 * read.
	 */
	public static void uploadPicture(final Session fbSession,
			final Workout workout, final Context context,
			final Runnable finishListener)
	{
		Log.d(tag, "uploadPictureUrlStarted");

		final WaitingDialog wd = new WaitingDialog(context);
		InputStream is = workout.getTitleImageStream();

		Bitmap bmp = BitmapFactory.decodeStream(is);

		int curentBmpWidth = bmp.getWidth();
		int curentBmpHeight = bmp.getHeight();

		// Rows the image is short of a square. For example, 400x300 gives 100, so the image is
		// drawn from y=50 on a 400x400 canvas and the rows above and below stay transparent. A
		// portrait image gives a negative count: it is drawn centered across a square as wide as
		// it is tall.
		int heightInsuficience = curentBmpWidth - curentBmpHeight;
		int side = Math.max(curentBmpWidth, curentBmpHeight);
		// Holds the whole image row by row with a stride equal to its width, so setPixels below
		// copies it unchanged.
		int[] pixels = new int[curentBmpWidth * curentBmpHeight];

		bmp.getPixels(pixels, 0, curentBmpWidth, 0, 0, curentBmpWidth,
				curentBmpHeight);

		// square canvas, the original image is centered on it
		Bitmap bmp2 = Bitmap.createBitmap(side, side,
				Bitmap.Config.ARGB_8888);

		// For a 300x400 portrait image, heightInsuficience is -100, so the x offset is 50, the y
		// offset is 0 and the canvas is 400x400.
		bmp2.setPixels(pixels, 0, curentBmpWidth, Math.max(-heightInsuficience, 0) / 2, Math.max(heightInsuficience, 0) / 2,
				curentBmpWidth, curentBmpHeight);
		
		// The stream is closed only after decoding; a failure to close is ignored.
		try {
			is.close();
		} catch (Exception e) {

		}
		// The fields are filled before the request starts, because onCompleted reads all of them.
		final UploadPictureCallback callback = new UploadPictureCallback();
		callback.context = context;
		callback.wd = wd;
		callback.workout = workout;
		callback.finishListener = finishListener;

		Runnable cancelation = new Runnable() {

			@Override
			public void run() {
				// The request itself keeps running; the flag only makes onCompleted skip storing
				// the id and calling the listener.
				callback.isCanceled = true;

			}
		};

		wd.prepare(cancelation);
		wd.show();

		Request upoladRequest = Request.newUploadPhotoRequest(fbSession, bmp2,
				callback);

		upoladRequest.executeAsync();

	}

	public static void getPictureUrl(final Session fbSession,
			final Workout workout, final Context context,
			final URLrecieveCallback finishListener) {
		Log.d(tag, "getPictureUrl started");

		// A value of 0 means no picture is stored; UrlRequestCallback also resets it to 0 to force
		// a new upload.
		long fbId = workout.getFacebookPictureId(context);

		if (fbId != 0) {
			WaitingDialog wd = new WaitingDialog(context);

			final UrlRequestCallback urlCallback = new UrlRequestCallback(wd,
					workout, context, fbSession, finishListener);

			Runnable cancelation = new Runnable() {

				@Override
				public void run() {
					urlCallback.isCanceled = true;

				}
			};

			wd.prepare(cancelation);
			wd.show();

			Request fbRequest = Request.newGraphPathRequest(fbSession,
					"/" + fbId, urlCallback);
			fbRequest.executeAsync();
		} else {
			// After a successful upload the id is nonzero, so this second call takes the Graph
			// query branch. If the upload fails, this Runnable never runs.
			Runnable pictureUploadCallback = new Runnable() {
				@Override
				public void run() {
					MyFacebookHelper.getPictureUrl(fbSession, workout, context,
							finishListener);
				}
			};

			MyFacebookHelper.uploadPicture(fbSession, workout, context,
					pictureUploadCallback);

		}

	}

	public static void startSharing(Workout workout, Session fbSesion,
			UiLifecycleHelper uiFBHelper, Activity activity) {

		URLrecieveCallback recieveCallback = new URLrecieveCallback(workout,
				fbSesion, uiFBHelper, activity);

		if (FacebookDialog.canPresentShareDialog(
				activity.getApplicationContext(),
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {

			MyFacebookHelper.getPictureUrl(fbSesion, workout, activity,
					recieveCallback);

		} else {

			// The web feed dialog needs no picture URL, so the upload and query steps are skipped.
			recieveCallback.onRecieve(null);
		}
	}

}
