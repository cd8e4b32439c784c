package net.p4p.base;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * This Notification Serivice runs when an alarm is fired and displays the corresponding notification in the notification area.
 *  
 *
 */
public class NotificationService extends IntentService {
	private Resources resources;
	public final static String tag="NotificationService";
	public final static String fireDate="fireDate";
	public final static String fireTime="fireTime";
	public final static String workoutToOpen="workoutToOpen";
	private static final String sound_prefKey="notificationSound";
	private static final String light_prefKey="notificationLight";
	
	public NotificationService() {
		super("");
	}

	/**
	 * Shows one notification listing every workout due on the fired date at or before the fired
	 * time. It drops past dates, saves the list and schedules the next alarm.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		try{			
			
			// get the wake lock
			PowerManager pm=(PowerManager)getSystemService(POWER_SERVICE);
			PowerManager.WakeLock wk = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP,"");	
			wk.acquire();
			
			resources=getResources();

			Notifications notifications=new Notifications();
			notifications.restore(getApplicationContext(),false);	

			Bundle extras = intent.getExtras();			
			String curentDateSt=extras.getString(fireDate);
			String curentTimeSt=extras.getString(fireTime);
			Log.d(tag,"Curent time is: "+curentTimeSt);

			Date curentDate=notifications.dateFormater.parse(curentDateSt);
			Date curentTime=notifications.timeFormater.parse(curentTimeSt);

			ArrayList<String>notificationMesages=new ArrayList<String>();
			int workoutToOpen=0;
			Date workoutToOpen_Time=null;
			// List index i belongs to workout id i+1.
			for (int i=0;i<notifications.notificationList.length();i++){
				JSONObject workoutAlarms=notifications.notificationList.getJSONObject(i);
				JSONArray alarms=workoutAlarms.getJSONArray(Notifications.alarms_Jkey);	

				// check to see if the time exists
				String timeSt=null;
				// getString throws when "time" is missing, and a null timeSt then means no
				// reminder for this workout.
				try{
					timeSt=workoutAlarms.getString(Notifications.time_Jkey);
				}catch(Exception e){
					// if this arrises, it means that the "time" key does not exists. 
				}

				if(timeSt!=null){ // if a time is set for this notification

					Date time=notifications.timeFormater.parse(timeSt);

					for(int j=0;j<alarms.length();j++){
						String dateSt=alarms.getString(j);
						Date date=notifications.dateFormater.parse(dateSt);

						// removeNotification swaps in a new array, so this loop keeps walking the
						// old one unaffected.
						if(date.compareTo(curentDate)<0) // check to see if date has passed and with it, the planed workout
							notifications.removeNotification(date,i+1);
						else if(date.compareTo(curentDate)==0)
							if(time.compareTo(curentTime)<=0){ 
								// if date is today and time is in the range							
								// add the notification to the notification list
								notificationMesages.add(Utils.workoutsMap.get(String.valueOf(i+1)).title);
								//get the id of the workout connected with alarm if it's the first time ot it's time is smalest
								if(workoutToOpen_Time==null || workoutToOpen_Time.compareTo(time)>0){
									workoutToOpen_Time=time;
									workoutToOpen=i+1;
								}
							}						
					}
				}
			}

			// save the notifications, if any has been deleted
			notifications.saveNotifications(getApplicationContext());			
			// set the alarm for the next time
			notifications.setAlarm(this,false);

			// build the notification to be displayed.
			StringBuilder messageB=new StringBuilder();
			// Titles are joined as "A; B; C".
			for(int i=0;i<notificationMesages.size();i++){
				if(i!=0)
					messageB.append("; ");
				messageB.append(notificationMesages.get(i));
			}

			NotificationCompat.Builder notBuilder= new NotificationCompat.Builder(this);
			notBuilder.setAutoCancel(true);

			boolean[] notificationOptions=getOptions(getApplicationContext());

			int flagSound=0;
			int flagLight=0;

			// Index 0 is sound and index 1 is light, as filled by getOptions.
			if(notificationOptions[0])
				flagSound=Notification.DEFAULT_SOUND;
			if(notificationOptions[1])
				flagLight=Notification.DEFAULT_LIGHTS;

			notBuilder.setDefaults(flagSound|flagLight);
			notBuilder.setSmallIcon(Utils.notificationSmallIcon);
			notBuilder.setContentTitle(resources.getString(R.string.workout_time_for));
			notBuilder.setTicker(resources.getString(R.string.workout_time));
			notBuilder.setContentText(messageB.toString());

			// add the intent that will open the main activity
			// The ID of the workout that has to display once we've opened the main activity

			Intent contentIntent=new Intent(this,Utils.notificationContentClass);
			Bundle extras2=new Bundle();
			// Stays 0 when no workout matched.
			extras2.putInt(NotificationService.workoutToOpen, workoutToOpen);
			contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			contentIntent.putExtras(extras2);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras each time.
			PendingIntent pendingIntent=PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);			

			notBuilder.setContentIntent(pendingIntent);				


			// show the notification
			NotificationManager notificationManager =(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);			
			// Id 0 makes each notification replace the previous one, and an empty list removes it.
			if(notificationMesages.size()>0)
				notificationManager.notify(0, notBuilder.build() );
			else
				notificationManager.cancel(0);
			wk.release();

		}catch(Exception e){
			// Missing extras or unparsable dates end here, and no notification is shown.
			Utils.throwError(e);
		}		
	}

	public static void saveOptions(Context context, boolean sound,boolean light){
		SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = sh.edit();
		ed.putBoolean(sound_prefKey, sound);
		ed.putBoolean(light_prefKey, light);
		ed.commit();
	}

	/**
	 * Both options default to true when nothing has been saved.
	 */
	public static boolean[] getOptions(Context context){
		boolean[] result = new boolean[2];
		SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
		result[0]=sh.getBoolean(sound_prefKey, true);
		result[1]=sh.getBoolean(light_prefKey, true);
		return result;
	}
}
