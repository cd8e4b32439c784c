package net.p4p.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Locale;

public class Settings {
	private static final String lang_prefKey="language"; 
	private static final String saveTo_prefKey="SaveToStatus";
	
	public static void setSaveTo(boolean sdCard, Context context){
		SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed=sh.edit();
		ed.putBoolean(saveTo_prefKey, sdCard);	                   
		ed.commit(); 
	}

	public static boolean getSaveToStatus(Context context){        	
		// When nothing is saved, the default is true if external storage is removable.
		boolean defaultToSdCard=Environment.isExternalStorageRemovable(); // if the device supports sdcard we set the default to sdcard, otherwise internal memory
		SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
		return  sh.getBoolean(saveTo_prefKey, defaultToSdCard); 
	}

	/**
	 * For removable storage, this relies on Utils.checkforStorage. Otherwise it is true when an
	 * external files dir is returned.
	 */
	public static  boolean isSdCardPresent(){
		boolean result=false;
		if(Environment.isExternalStorageRemovable()){
			if(Utils.checkforStorage())
				 result=true;		
		}else{
			File sdDir= Utils.getExternalFilesDir_SdCard();
			if(sdDir!=null)
				 result=true;
			}
		
		return result;
	}
	
	public static String getSavedLanguage(Context context){
		// first look into the applicationContext, we will be able to find the saved language
		Context appContext= context.getApplicationContext(); // get the context
    	
    	String lang = PreferenceManager.getDefaultSharedPreferences(appContext).getString(lang_prefKey, null); // take the language from the shared prefrence
		return lang;
	}
	
	/**
	 * Uses the saved language, or else the system language mapped to a supported one. It stores
	 * the result in Utils.lang, which setResourcesLanguage reads.
	 */
	public static String get_set_AppCurentLanguage(Context context){
		// first look into the applicationContext, we will be able to find the saved language
		String lang= Settings.getSavedLanguage(context);
    	        	
    	if(lang==null){
    		lang= getDefaultLangForSystemLang(Locale.getDefault().getLanguage());
    	}   	
    	    	
    	Utils.lang=lang;   //save the lang into Utils
		
		return lang;
	}
	
	/**
	 * Needs Utils.lang set first. The current locale is compared after mapping, so an unsupported
	 * locale counts as "en" and needs no update when Utils.lang is "en".
	 */
	public static void setResourcesLanguage(Resources resources){
		Configuration config = resources.getConfiguration();
        
        String curentRlang=config.locale.getLanguage();
        	
    	if(curentRlang!=null){    		
    		String defChoosedLang=Settings.getDefaultLangForSystemLang(curentRlang);
    		    		    		    		    
    	    if(!Utils.lang.contentEquals(defChoosedLang)){ // set the lang only if is not the right one
    	    	config.locale = new Locale(Utils.lang);
    	    	resources.updateConfiguration(config, null);    
    	    }	
    	}
        else {
        	config.locale = new Locale(Utils.lang);
        	resources.updateConfiguration(config, null);
        }
    	
	}
	
	
	public static void savePreferedLanguage(Context context, String language){
		// we set the language into the applicationContext, to look into the applicationContext for language
		Context appContext= context.getApplicationContext(); // get the context
		SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = sh.edit();
		editor.putString(lang_prefKey, language);
		editor.commit();
	}
	
	
	/**
	 * Returns the supported language matching the system language, or the default one
	 * 
	 * @param language
	 */
	public static String getDefaultLangForSystemLang(String language){
		String lang=null;
		
		String[] langIds=getLangIDs();
		lang=langIds[0]; // we set the default language
		
		for(String langg:langIds) // if the system has a compatible language set it
			if(langg.contentEquals(language)){
				lang=langg;
				break;
			}				
		
		return lang;
	}	
	
	/*
	 * this function returns an array of all the supported languages IDs	 
	 */
	public static String[] getLangIDs(){
		// A new array on each call, so changes by a caller do not carry over.
		String[] langIDs={"en","it","es","fr","de","ru","pt","zh","ja","ko","pl","ar","tr"};
		return langIDs;
	}
}
