/*
 * Shows a settings screen with two controls: a radio pair that picks where files are saved (SD
 * card or internal memory) and a language spinner paired with a "default" checkbox. onCreate first
 * rebuilds the static Utils state from the saved bundle if it has been lost, then sets orientation
 * and language, and only then inflates the layout, because both inner groups look up their views
 * when they are constructed. Listeners write each choice to Settings and send an analytics event.
 * The performCheck and performItemSelection flags keep changes made by the code itself from being
 * handled as user choices. After a language change, the spinner listener reloads app content and
 * relabels the screen.
 */
package net.p4p.base;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.Locale;

public class Activity_settings extends FragmentActivity
{
	private String tag="Activity_settings";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Crashlytics.log("Activity_settings, onCreate() started");
		Utils.curentActivity=this;
		
		// A null selectedWorkout means the static state is gone, so it is rebuilt from the bundle
		// written by onSaveInstanceState; this branch relies on that bundle being present.
		if (Utils.selectedWorkout==null)
		{
			// The key is the String form of the workout index, matching what onSaveInstanceState
			// stores.
			Utils.selectedWorkout=Utils.workoutsMap.get(savedInstanceState.get("workoutKey"));
			Utils.laregeScreen=savedInstanceState.getBoolean("screenSize");
			Settings.get_set_AppCurentLanguage(this);
			String filePath=savedInstanceState.getString("filePath");
			if (filePath!=null)
				Utils.lastAccessedFile = new File(filePath);
		}
		
		if (Utils.laregeScreen)		
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Runs before setContentView, so the language is applied before the layout's texts are
		// loaded.
		Settings.setResourcesLanguage(getResources());
		this.setContentView(R.layout.activity_settings);
		
		// Its fields call findViewById at construction, so it must be created after
		// setContentView.
		saveTo_Group saveTo = new saveTo_Group();
		boolean saveToSdCardStatus=Settings.getSaveToStatus(this.getApplicationContext());
		// The group listener is already attached by the constructor, so checking a radio here
		// fires onCheckedChanged and writes the same value back to Settings.
		saveTo.setSaveTo(saveToSdCardStatus);
		// && binds tighter than ||. Without a removable card, or with the card out while internal
		// memory is in use, only the option currently in use stays enabled, so the user cannot
		// switch.
		if (!Environment.isExternalStorageRemovable() || !Settings.isSdCardPresent() && !saveToSdCardStatus)
			if (saveToSdCardStatus)
				saveTo.setEnabled(true,false);
			else			
				saveTo.setEnabled(false,true);
		
		// The constructor fills the spinner, and setUp then attaches the listeners and restores
		// the current state.
		Language_Group language_group=new Language_Group();
		language_group.setUp();
		Crashlytics.log("Activity_settings created");
	}
	
	@Override
    protected void onStart()
	{
		Utils.startEasyTracker(this);
		super.onStart();
	}
	@Override
    protected void onResume()
	{
		Crashlytics.log("Activity settings resumed");
		super.onResume();
	}
	@Override
	protected void onPause()
	{
		// Only Amazon builds remember this activity; onDestroy clears the reference again.
		if (Utils.isAmazon)
			Utils.lastAccesedActivity=this;
		Crashlytics.log("Activity settings paused");
		super.onPause();
	}
	@Override
	protected void onStop()
	{
		EasyTracker.getInstance(this).activityStop(this);
		super.onStop();
	}
	@Override
	protected void onDestroy()
	{
		Crashlytics.log(Log.VERBOSE, tag, "Activity is destroing");
		Utils.lastAccesedActivity=null;
		super.onDestroy();
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The index is stored as a String because onCreate uses it as the workoutsMap lookup key.
		outState.putString("workoutKey", String.valueOf(Utils.selectedWorkout.index));
		outState.putBoolean("screenSize", Utils.laregeScreen);
		if (Utils.lastAccessedFile!=null)
			outState.putString("filePath", Utils.lastAccessedFile.getAbsolutePath());
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Its fields are initialised from the activity's views when the object is created, and the
	 * constructor registers this object as the group's listener.
	 */
	private class saveTo_Group implements RadioGroup.OnCheckedChangeListener
	{
		RadioButton sdCard=(RadioButton)findViewById(R.id.sdCard_Radio);
		RadioButton internal=(RadioButton)findViewById(R.id.internal_Radio);
		RadioGroup group=(RadioGroup)findViewById(R.id.saveToGroup);
		
		public saveTo_Group()
		{
			group.setOnCheckedChangeListener(this);
		}
		
		public void setEnabled(boolean sdCard, boolean internal)
		{
			this.sdCard.setEnabled(sdCard);
			this.internal.setEnabled(internal);
		}
		
		public void setSaveTo(boolean sdCard)
		{
			if (sdCard)
				this.sdCard.setChecked(true);
			else
				internal.setChecked(true);
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			// Any id other than the two radios is ignored.
			if (checkedId==R.id.sdCard_Radio)
      		{
				Crashlytics.log(Log.VERBOSE, tag, "Set to save on SD card");
      			Settings.setSaveTo(true, getApplicationContext());
      		}
    		else
    			if (checkedId==R.id.internal_Radio)
    			{
    				Crashlytics.log(Log.VERBOSE, tag, "Set to save on InternalMemmory");
    				Settings.setSaveTo(false, getApplicationContext());
    			}
			
		}
	}
	
	/**
	 * Sets the labels again from resources, because views that are already inflated keep the
	 * strings they were created with.
	 */
	private void resetUIlanguage()
	{
		TextView saveTo=(TextView)findViewById(R.id.saveTo_tv);
		TextView language=(TextView)findViewById(R.id.language_tv);
		RadioButton sdCrad=(RadioButton)findViewById(R.id.sdCard_Radio);
		RadioButton internalMem=(RadioButton)findViewById(R.id.internal_Radio);
		CheckBox defaultt=(CheckBox)findViewById(R.id.default_box);

		saveTo.setText(R.string.save_to);
		language.setText(R.string.language);
		sdCrad.setText(R.string.sd_card);
		internalMem.setText(R.string.internal_memmory);
		defaultt.setText(R.string.defaultt);
	}
	
	private class Language_Group
	{
		CheckBox defaultt_box=(CheckBox)findViewById(R.id.default_box);
		Spinner language_sp=(Spinner)findViewById(R.id.language_sp);
		
		public Language_Group()
		{
			// Adapter positions must line up with Settings.getLangIDs() and with the flag switch
			// in LanguageAdapter, since both the listeners and the flag lookup index by position.
			String languages[]=getResources().getStringArray(R.array.languages);
			LanguageAdapter langAdap=new LanguageAdapter(Activity_settings.this, languages,getLayoutInflater());
			language_sp.setAdapter(langAdap);
		}
		
		public void setUp()
		{
			LanguageItemListener itemListener=new LanguageItemListener();
			// The spinner reports its initial selection through onItemSelected. With this flag
			// false, that first call saves nothing, and because performActivityRefresh starts
			// false it does not refresh either; both flags are true afterwards.
			itemListener.performItemSelection=false;
			language_sp.setOnItemSelectedListener(itemListener);
			CheckBoxListener boxListener=new CheckBoxListener();
			defaultt_box.setOnCheckedChangeListener(boxListener);
			
			// A saved language means the user picked one explicitly, so the box is unchecked
			// without running the listener's save logic.
			String language=Settings.getSavedLanguage(Activity_settings.this);
			if (language!=null)
			{
				boxListener.performCheck=false;//make sure there is no performing checked changed, when it is set.
				defaultt_box.setChecked(false);
			}
			
			String languageIDs[]=Settings.getLangIDs();
			// If Utils.lang is not in the list, the spinner keeps its default position.
			for (int i=0; i<languageIDs.length; i++)
			{
				if (Utils.lang.contentEquals(languageIDs[i]))
				{
					language_sp.setSelection(i);
					break;
				}
			}
		}
		
		private class CheckBoxListener implements CompoundButton.OnCheckedChangeListener
		{
			/**
			 * Cleared before a programmatic setChecked; the listener resets it to true after every
			 * call.
			 */
			public boolean performCheck=true;//needed to escape performing the actions from setChecked/Selected in setUp()
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (performCheck)
				{
					Crashlytics.log(Log.VERBOSE, tag, "Language chekbox changed. Is cheked = "+isChecked);
					if (isChecked)
					{
						// Checking the box clears the saved language, so the app follows the
						// system language.
						Settings.savePreferedLanguage(Activity_settings.this, null);

						String defLang=Locale.getDefault().getLanguage();
						if (defLang!=null)
						{
							// Maps the system language to a supported code. For example, if the
							// result is the code at index 2 and the spinner shows index 0, the
							// spinner moves to index 2.
							defLang=Settings.getDefaultLangForSystemLang(defLang);
							Utils.sendAnalyticEvent(Activity_settings.this,"Language change", "Default - "+defLang,"Default - "+defLang);
							String[] langCodes=Settings.getLangIDs();
							for (int i=0; i<langCodes.length; i++)
							{
								if (defLang.contentEquals(langCodes[i]))
								{
									if (language_sp.getSelectedItemPosition()!=i)
									{
										((LanguageItemListener)language_sp.getOnItemSelectedListener()).performItemSelection=false;
										language_sp.setSelection(i);
									}
									break;
								}
							}
						}
					}
					else
					{
						// Unchecking stores the spinner's current language as an explicit choice.
						int position=language_sp.getSelectedItemPosition();
						String langCode=Settings.getLangIDs()[position];
						Settings.savePreferedLanguage(Activity_settings.this, langCode);
						Utils.sendAnalyticEvent(Activity_settings.this,"Language change", langCode,langCode);
					}
				}
				// Reset whether or not the body ran, so only one programmatic change is skipped.
				performCheck=true;//listener performed, reset the settings for performCheck to default value
			}
		}
		private class LanguageItemListener implements AdapterView.OnItemSelectedListener
		{
			public boolean performItemSelection=true;
			public boolean performActivityRefresh=false;
			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View v, int position, long arg3)
			{
				if (performItemSelection)
				{
					Crashlytics.log(Log.VERBOSE, tag, "Language item selected. Position "+position);
					// Unchecking the box runs CheckBoxListener's else branch, which saves the
					// language now selected in the spinner, so no save is needed here.
					if (defaultt_box.isChecked())
					{
						defaultt_box.setChecked(false);
					}
					else
					{
						String langCode=Settings.getLangIDs()[position];
						Settings.savePreferedLanguage(Activity_settings.this,langCode);
						Utils.sendAnalyticEvent(Activity_settings.this,"Language change", langCode,langCode);
					}
				}
				performItemSelection=true;
				if (performActivityRefresh)
				{
					// The workout key is read before setAppContent, and the workout is looked up
					// again afterwards, so selectedWorkout points to the entry in the reloaded
					// map.
					String selectedWorkoutKey=String.valueOf(Utils.selectedWorkout.index);
					Utils.baseApp.setAppContent();
					Utils.selectedWorkout=Utils.workoutsMap.get(selectedWorkoutKey);
					resetUIlanguage();
				}
				performActivityRefresh=true;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0){}
		}
		
		private class LanguageAdapter extends ArrayAdapter<CharSequence>
		{
			private LayoutInflater inflater;
			
			public LanguageAdapter(Context context, CharSequence[] objects, LayoutInflater inflater)
			{
				// A resource id of 0 is passed because both row views are inflated by the
				// overrides below, not by ArrayAdapter.
				super(context, 0, 0, objects);
				this.inflater=inflater;
			}
			
			/**
			 * Maps each spinner position to a flag. Positions outside 0–12 return 0.
			 */
			private int getCountryFlagDrawableId(int position)
			{
				int drawableId=0;
				switch (position)
				{
					case 0: drawableId=R.drawable.en_flag; break;
					case 1: drawableId=R.drawable.it_flag; break;
					case 2: drawableId=R.drawable.es_flag; break;
					case 3: drawableId=R.drawable.fr_flag; break;
					case 4: drawableId=R.drawable.de_flag; break;
					case 5: drawableId=R.drawable.ru_flag; break;
					case 6: drawableId=R.drawable.br_flag; break;
					case 7: drawableId=R.drawable.cn_flag; break;
					case 8: drawableId=R.drawable.jp_flag; break;
					case 9: drawableId=R.drawable.ko_flag; break;
					case 10: drawableId=R.drawable.pl_flag; break;
					case 11: drawableId=R.drawable.ar_flag; break;
					case 12: drawableId=R.drawable.tr_flag; break;
				}
				return drawableId;
			}
			
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent)
			{
				View v;
	    		ViewHolder vh;
	    		// A recycled view is assumed to come from this method's layout, so its holder has
	    		// ctv set.
	    		if (convertView==null)
	    		{
	    			v=inflater.inflate(R.layout.language_spinner_dropdownitem, parent, false);
	    			vh=new ViewHolder();
	    			vh.ctv=(CheckedTextView)v.findViewById(R.id.language_ctv);
	    			vh.imgV=(ImageView)v.findViewById(R.id.flagImage);
	    			v.setTag(vh);
	    		}
	    		else
	    			v=convertView;
	    		
	    		vh=(ViewHolder)v.getTag();
	    		vh.ctv.setText(getItem(position));
	    		// Marks the row of the spinner's current selection as checked and every other row
	    		// as unchecked.
	    		if (language_sp.getSelectedItemPosition()==position)
	    			vh.ctv.setChecked(true);
	    		else
	    			vh.ctv.setChecked(false);
	    		vh.imgV.setImageResource(getCountryFlagDrawableId(position));
	    		return v;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View v;
	    		ViewHolder vh;
	    		if (convertView==null)
	    		{
	    			// The closed spinner uses a separate layout whose holder fills tv instead of
	    			// ctv.
	    			v=inflater.inflate(R.layout.language_spinner_ittem, parent, false);
	    			vh=new ViewHolder();
	    			vh.tv=(TextView)v.findViewById(R.id.language_tv);
	    			vh.imgV=(ImageView)v.findViewById(R.id.flagImage);
	    			v.setTag(vh);
	    		}
	    		else
	    			v=convertView;
	    		
	    		vh=(ViewHolder)v.getTag();
	    		vh.tv.setText(getItem(position));
	    		vh.imgV.setImageResource(getCountryFlagDrawableId(position));
	    		return v;
			}
			
			/**
			 * Only the fields for the layout that was inflated are set: tv for getView, ctv for
			 * getDropDownView, and imgV for both.
			 */
			private class ViewHolder
			{
				TextView tv;
				CheckedTextView ctv;
				ImageView imgV;
			}
		}
	}	
}
