// Stand-in for the AdColony SDK's AdColonyVideoAd: a video ad for one zone, never shown.
package com.jirbo.adcolony;

public class AdColonyVideoAd extends AdColonyAd {

	public AdColonyVideoAd(String zoneId) {
	}
}
