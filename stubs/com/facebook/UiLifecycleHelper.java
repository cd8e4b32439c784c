// Stand-in for Facebook SDK 3's UiLifecycleHelper: follows the activity's life cycle and hands the
// result of a tracked share dialog call to the activity's FacebookDialog.Callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

	private FacebookDialog.PendingCall pendingCall;

	/**
	 * activity and callback are ignored, and every life-cycle method is empty, whereas the SDK's
	 * helper keeps the active session in step with the activity.
	 */
	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
		pendingCall = call;
	}

	/** A result for the tracked call reaches the callback; any other result is not ours. */
	public void onActivityResult(int requestCode, int resultCode, Intent data,
			FacebookDialog.Callback callback) {
		if (pendingCall == null || requestCode != pendingCall.getRequestCode()) {
			return;
		}
		FacebookDialog.PendingCall call = pendingCall;
		pendingCall = null;
		if (callback == null) {
			return;
		}
		Bundle extras = data != null ? data.getExtras() : null;
		if (resultCode == Activity.RESULT_OK) {
			callback.onComplete(call, extras);
		} else {
			callback.onError(call, new Exception("Share dialog failed"), extras);
		}
	}
}
