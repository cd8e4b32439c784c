// Stand-in for the AdColony SDK's AdColonyAdListener: told when a video ad starts and when an
// attempt to show one ends.
package com.jirbo.adcolony;

public interface AdColonyAdListener {

	public void onAdColonyAdStarted(AdColonyAd ad);

	public void onAdColonyAdAttemptFinished(AdColonyAd ad);
}
