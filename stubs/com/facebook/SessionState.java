// Stand-in for Facebook SDK 3's SessionState: whether a Session is open or closed.
package com.facebook;

/**
 * Only two states here; the SDK's enum also has states such as OPENING and CLOSED_LOGIN_FAILED.
 */
public enum SessionState {
	OPENED,
	CLOSED
}
