/*
 * Keeps, for each workout, a list of alarm dates and an optional time of day in a JSONArray
 * indexed by workout id minus one. It also saves that list as JSON text in the default shared
 * preferences together with a sound flag, and schedules one AlarmManager alarm for the earliest
 * future date and time across all workouts. Callers restore, change entries, then save and call
 * setAlarm; the service that the alarm starts parses the fireDate and fireTime extras back with
 * these same formatters.
 */
package net.p4p.base;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class will manage the notifications for the application.
 *
 */
public class Notifications {
	// the saved string holding the notifications in JSON format.
	private static final String notificationsString="notificationsString";
	private static final String notificationsSound="notificationsSound";
	// the json notifications object
	public JSONArray notificationList=new JSONArray();
	/**
	 * Saved and restored with the list, but changed only through setSoundEnabled.
	 */
	private boolean sound=true;
	static final String tag="Notifications";
	public static final String alarms_Jkey="alarms";
	public static final String time_Jkey="time";
	/**
	 * Fixed patterns in Locale.US keep stored strings parseable whatever the device locale is;
	 * setAlarm joins a stored date and time with a space to match dateTimeFormater.
	 */
	public SimpleDateFormat dateFormater;
	public SimpleDateFormat timeFormater;
	public SimpleDateFormat dateTimeFormater;
	
	// constructor
	public Notifications(){
		//initialize the notification list, for each workout one
		for (int i=0;i<Utils.workoutsMap.size();i++)
			try{ 
				// Each workout starts with an empty alarms array and no time key; a missing time
				// key means no notification was requested.
				JSONObject wrkAlarms=new JSONObject();
				JSONArray alarms=new JSONArray();
				wrkAlarms.put(alarms_Jkey, alarms); 
				notificationList.put(wrkAlarms);
			} catch(Exception e){Utils.throwError(e);}				
		dateFormater=new SimpleDateFormat("dd-MM-yyyy",Locale.US);
		timeFormater=new SimpleDateFormat("HH-mm",Locale.US);	
		dateTimeFormater=new SimpleDateFormat("dd-MM-yyyy HH-mm",Locale.US);
	}

	/**
	 * workoutId is 1-based, and duplicates are not checked, so a date added twice is stored twice.
	 */
	public void addNotification(Date date, int workoutId){
		try{
			JSONArray alarms=notificationList.getJSONObject(workoutId -1).getJSONArray(Notifications.alarms_Jkey);
			String dateSt=dateFormater.format(date);
			alarms.put(dateSt);
		} catch(Exception e){Utils.throwError(e);}
	}

	/**
	 * Rebuilds the array without every entry equal to date and returns true if any was dropped;
	 * stored dates parse to midnight, so a date at 15:30 matches nothing.
	 */
	public boolean removeNotification(Date date, int workoutId){
		boolean result=false;
		try{
			JSONObject wrkAlarms=notificationList.getJSONObject(workoutId -1);
			JSONArray alarms=wrkAlarms.getJSONArray(Notifications.alarms_Jkey);
			JSONArray alarms2=new JSONArray();

			for(int i=0;i<alarms.length();i++){
				String dateSt=alarms.getString(i);
				Date date_=dateFormater.parse(dateSt);

				if(date_.compareTo(date)==0)
					result=true;
				else
					alarms2.put(dateSt);
			}
			// The array is replaced only when something was removed.
			if(result)
				wrkAlarms.put(Notifications.alarms_Jkey, alarms2);
		}catch (Exception e){Utils.throwError(e);}
		return result;
	}

	public void setAlarm(Context context, boolean afterReboot){
		try{			
			Date dateTimeToSet=null;
			Date curentDateTime=new Date();
			// After a reboot the lower bound is the start of today, so alarms earlier today whose
			// time has passed can still be chosen.
			if(afterReboot){
				Calendar cal=Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);

				curentDateTime=cal.getTime();
			}
			// determin the next date to set the alarm for
			for (int i=0;i<notificationList.length();i++){
				JSONObject workoutAlarms=notificationList.getJSONObject(i);
				JSONArray alarms=workoutAlarms.getJSONArray(Notifications.alarms_Jkey);					

				// get the notification time from the workout notification
				String timeSt=null;
				try{
					timeSt=workoutAlarms.getString(Notifications.time_Jkey);;
				}catch(Exception e){
					// if this arrises, it means that the "time" key does not exists. 
				}	

				if(timeSt!=null) //only if user has requested a notification
				{
					for(int j=0;j<alarms.length();j++){
						String dateSt=alarms.getString(j);
						String dateTimeSt=dateSt+" "+timeSt;
						Date dateTime=dateTimeFormater.parse(dateTimeSt);

						// Keeps the earliest date and time strictly after the bound.
						if(dateTime.compareTo(curentDateTime)>0)// we set the date only if the alarm time/date is after the curent date/time
							if( (dateTimeToSet==null || dateTime.compareTo(dateTimeToSet)<0) ) // also set it only if is before date
								dateTimeToSet=dateTime;
					}
				}
			}			

			// if dateToSet is null it means that there are no alarms to set
			if(dateTimeToSet!=null){
				// RTC alarms do not wake a sleeping device.
				AlarmManager alarmManager = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);			

				Intent serviceInte=new Intent(context ,NotificationService.class);
				Bundle extras=new Bundle();
				extras.putString(NotificationService.fireDate, dateFormater.format(dateTimeToSet));				
				extras.putString(NotificationService.fireTime, timeFormater.format(dateTimeToSet));				

				serviceInte.putExtras(extras);
				// Request code 0 with FLAG_UPDATE_CURRENT means each call replaces the one pending
				// alarm rather than adding another.
				PendingIntent pendingService = PendingIntent.getService(context, 0, serviceInte, PendingIntent.FLAG_UPDATE_CURRENT);			
				alarmManager.set(AlarmManager.RTC, dateTimeToSet.getTime(), pendingService);
				Log.d(tag, "Alarms time is :  "+dateTimeFormater.format(dateTimeToSet));
			}
		} catch(Exception e){Utils.throwError(e);}
	}

	/**
	 * Intent matching ignores extras, so this extras-free intent cancels the alarm that setAlarm
	 * scheduled.
	 */
	public void removeAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);			

		Intent serviceInte=new Intent(context ,NotificationService.class);
		PendingIntent pendingService = PendingIntent.getService(context, 0, serviceInte,0);			
		alarmManager.cancel(pendingService);
	}

	public void saveNotifications(Context context){
		try{
			SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor ed=sp.edit();
			String notificationsSt=notificationList.toString(2);
			ed.putString(notificationsString, notificationsSt);
			ed.putBoolean(notificationsSound, sound); //save the sound value
			ed.commit();
			Log.d(tag, "The notifications JSON is:"+notificationsSt);
		} catch(Exception e){Utils.throwError(e);}
	}

	public void clearNotifications(int workoutId){
		int i=workoutId -1;
		try{
			// Only the upper bound is checked; an id of 0 or less reaches getJSONObject and its
			// exception.
			if(i<notificationList.length()){
				JSONObject workoutAlarms=notificationList.getJSONObject(workoutId -1);
				JSONArray alarms=new JSONArray();
				workoutAlarms.put(Notifications.alarms_Jkey, alarms);
			}
		} catch(Exception e){Utils.throwError(e);}
	}

	/**
	 * Overwrites any earlier time for that workout.
	 */
	public void setNotificationTime(Date time, int workoutId){
		try{
			//lest replace the previous time
			JSONObject workoutAlarms=notificationList.getJSONObject(workoutId -1);;
			String timeSt=timeFormater.format(time);
			workoutAlarms.put(time_Jkey, timeSt);
		}catch(Exception e){Utils.throwError(e);}
	}

	/**
	 * Returns null when no time is set or parsing fails, since every exception is swallowed.
	 */
	public Date getNotificationsTime(int workoutId){
		Date result=null;
		try{
			JSONObject workoutAlarms=notificationList.getJSONObject(workoutId -1);
			String timeSt=workoutAlarms.getString(time_Jkey);;
			result=timeFormater.parse(timeSt);
			workoutAlarms.put(time_Jkey, timeSt);
		}catch(Exception e){			
		}

		return result;
	}

	/**
	 * With onlySound true, only the sound flag is reloaded. With no saved string, the list built
	 * by the constructor stays, and a saved list replaces it wholesale whatever its length.
	 */
	public void restore(Context context, boolean onlySound){
		try{
			SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
			if(!onlySound){
				String notificationsSt=sp.getString(notificationsString, null);		
				if(notificationsSt!=null)
					notificationList=new JSONArray(notificationsSt);
			}
			this.sound=sp.getBoolean(notificationsSound, true);
		} catch(Exception e){Utils.throwError(e);}
	}

	public void setSoundEnabled(boolean enabled){
		this.sound=enabled;
	}

}
