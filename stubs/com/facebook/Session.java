// Stand-in for Facebook SDK 3's Session. Sign-in is not rebuilt: opening the active session
// succeeds at once, without a login screen.
package com.facebook;

import android.app.Activity;

public class Session {

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	private SessionState state = SessionState.OPENED;

	private Session() {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/** Opens a new active session and reports it OPENED to the callback before returning. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		Session session = new Session();
		activeSession = session;
		if (callback != null) {
			callback.call(session, session.state, null);
		}
		return session;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
	}
}
