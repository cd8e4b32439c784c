// Stand-in for the AdColony SDK's AdColonyAd: the ad type its listener receives.
package com.jirbo.adcolony;

public class AdColonyAd {
}
