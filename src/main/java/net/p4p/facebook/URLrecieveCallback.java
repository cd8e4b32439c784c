/*
 * Last step of Facebook sharing: it shows a share dialog with the workout's language-specific link
 * and title. The picture URL is only used in the native dialog; the web feed dialog fallback gets
 * no picture.
 */
package net.p4p.facebook;

import android.app.Activity;
import android.util.Log;

import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import net.p4p.base.Workout;

public class URLrecieveCallback {
	Session fbSesion;
	Workout workout;
	UiLifecycleHelper uiFBHelper;
	Activity activity;

	
	public URLrecieveCallback(Workout workout, Session fbSesion,
			UiLifecycleHelper uiFBHelper, Activity activity) {
		this.workout = workout;
		this.fbSesion = fbSesion;
		this.uiFBHelper = uiFBHelper;
		this.activity = activity;
	}
	
	/**
	 * url may be null when called directly from startSharing. Availability is checked again here
	 * rather than taken from the caller.
	 */
	public void onRecieve(String url)
	{
		Log.d(MyFacebookHelper.tag, "Sharing dialog started");

		if (FacebookDialog.canPresentShareDialog(
				activity.getApplicationContext(),
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			
			FacebookDialog.ShareDialogBuilder fbDialogBuilder = new FacebookDialog.ShareDialogBuilder(
					activity);
			fbDialogBuilder.setLink(workout.getSharingLinkWithLang());
			fbDialogBuilder.setName(workout.title);
			
			fbDialogBuilder.setPicture(url);

			FacebookDialog shareDialog = fbDialogBuilder.build();
			// The pending call is registered with the helper so the result of the Facebook app
			// dialog can be handled when the activity resumes.
			uiFBHelper.trackPendingDialogCall(shareDialog.present());
		} else {

			WebDialog.FeedDialogBuilder feedDialogBuilder = new WebDialog.FeedDialogBuilder(
					activity, fbSesion);
			feedDialogBuilder.setLink(workout.getSharingLinkWithLang());
			feedDialogBuilder.setName(workout.title);

			WebDialog wd = feedDialogBuilder.build();
			wd.activity = activity;
			wd.show();

		}

	}
}
