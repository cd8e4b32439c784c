// Stand-in for Facebook SDK 3's FacebookDialog (the Facebook app's native share dialog). Nothing is
// posted: present() records the share in lastPresented, which a test can read.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class FacebookDialog {

	private static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";
	private static final int SHARE_REQUEST_CODE = 0xface;

	public enum ShareDialogFeature { SHARE_DIALOG }

	public interface Callback {
		public void onComplete(PendingCall pendingCall, Bundle data);

		public void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static class PendingCall {
		private final int requestCode;

		PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	/** The last dialog presented, or null. */
	public static FacebookDialog lastPresented;

	public final String link;
	public final String name;
	public final String picture;

	private FacebookDialog(String link, String name, String picture) {
		this.link = link;
		this.name = name;
		this.picture = picture;
	}

	/** The native dialog exists only where the Facebook app is installed. */
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		// features are ignored, so any installed version of the app counts; the SDK also checks
		// that the app's version supports the requested features.
		try {
			context.getPackageManager().getPackageInfo(FACEBOOK_APP_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public PendingCall present() {
		lastPresented = this;
		return new PendingCall(SHARE_REQUEST_CODE);
	}

	public static class ShareDialogBuilder {
		private String link;
		private String name;
		private String picture;

		public ShareDialogBuilder(Activity activity) {
		}

		public ShareDialogBuilder setLink(String link) {
			this.link = link;
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			this.name = name;
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			this.picture = picture;
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(link, name, picture);
		}
	}
}
