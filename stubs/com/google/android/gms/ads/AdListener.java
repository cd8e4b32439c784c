// Stand-in for the AdMob SDK's AdListener: the one event the app listens to, the ad being closed.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}
}
