package net.p4p.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This BroadcastReciever restores the saved notifications and sets the next alarm, e.g. after a reboot.
 *
 */
public class NotificationReciever extends BroadcastReceiver {
	public final static String tag="MainReciever";			

	@Override
	public void onReceive(Context context, Intent intent) {
		// sett a new alarm		
		Notifications notifications=new Notifications();
		// The saved list must be loaded first, or setAlarm sees only empty alarm arrays.
		notifications.restore(context.getApplicationContext(), false);
		// With true, alarms earlier today still count as upcoming.
		notifications.setAlarm(context, true);
	}

}
