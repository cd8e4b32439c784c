/*
 * Holds the one TwitterUtils instance that the Twitter classes reach through a static field.
 */
package net.p4p.twitter;

public class Shared {

	public static TwitterUtils twitterUtils = null;
	
}
