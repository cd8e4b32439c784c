/*
 * Holds one workout's data as public fields filled elsewhere, and resolves its media: the title
 * image from app resources via the current activity, the video file under the settings directory's
 * workouts folder, and a per-language sharing link. isOnDevice sets status to 5 when the video for
 * the current language is present, or to 0 otherwise, and the download screen reads that status. A
 * long picture id per workout is kept in the default shared preferences, keyed by the workout
 * index.
 */
package net.p4p.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.format.Time;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class Workout {
	 public static ArrayList<Integer> imagesIds=new ArrayList<Integer>();
	int getTitleImageId(){
		return imageId;
	}
	public int downloadKey;
    
     public String zoneId;
    public int index,difficulty;
	 public String title = "Default name";
	 public int imageId;
	  public String description;
	  public int duration;
	  public int[] programAlgorithm;
	 public Time[] schedule;
	 public String video_url;
	 public String sharingLink;// this is in english
	 /**
	  * Replaces only the first "/en/" segment with the current language code, mapping ja, zh and
	  * pt to jp, cn and br; with lang "pt", "/en/" becomes "/br/". Both Utils.lang and sharingLink
	  * must be non-null.
	  */
	 public String getSharingLinkWithLang(){//after the lng has been loaded use this function to get the sharinglink
		 String myLang=Utils.lang;
		 if(myLang.contentEquals("ja"))myLang="jp";
		 else if(myLang.contentEquals("zh"))myLang="cn";
		 else if(myLang.contentEquals("pt"))myLang="br";
		 return sharingLink.replaceFirst("/en/", "/"+myLang+"/");
	 }
	 public boolean comercial;
	 public boolean notifications;
	 public int status;
	 public String videostream_url;
	 public String price;
	 public String local_filename;
	 public String yt_url;
	 public ArrayList<ExerciseTrainer> exeTrain;
	 public int imageRawId;
	 public Bitmap getTitleBitmap(){
			Resources res = Utils.curentActivity.getResources();
			return BitmapFactory.decodeResource(res,getTitleImageId());
	 }
	 public boolean showCancelDownloadOnStatus2 = false;
	 public InputStream getTitleImageStream(){
		 Resources res=Utils.curentActivity.getResources(); 
		 return res.openRawResource(imageRawId);
			
	 }
	public Workout( int index, int imageId) {
		super();
		price=null;
		this.exeTrain=new ArrayList<ExerciseTrainer>();
		this.index = index;
		this.imageId = imageId;
		status=0;
	 }
	
	/**
	 * A file shorter than 50 bytes counts as broken: it is deleted and status goes back to 0, so
	 * the workout shows as not downloaded.
	 */
	boolean isOnDevice() {
		boolean existsFile=false;
		status=0;
		
		File f=getFile(Utils.lang);
		if( f.exists() ){
			existsFile=true;
			status=5;
			if(f.length() < 50){
				existsFile=false;
				status = 0;
				f.delete(); 
			}
		}

		return existsFile;
	}

	
	File getFile(String lang){
		File myDir=Utils.getExternalFilesDir_Settings();
		// Each language has its own file, named workouts/<local_filename><lang>.mp4;
		// local_filename "abs" with lang "en" gives workouts/absen.mp4.
		File f=new File(myDir,"workouts/"+local_filename+lang+".mp4");
		return Utils.getFile(f, false);
	}

	
	private String getPrefKey_FBpictureId() {
		return "FBPictureId"+index;
	}
	public long getFacebookPictureId(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 when no id has been stored for this index.
		return prefs.getLong(getPrefKey_FBpictureId(), 0);
	}
	public void setFacebookPictureId(Context context,long pictId){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed=prefs.edit();
		ed.putLong(getPrefKey_FBpictureId(), pictId);
		// commit writes synchronously, so a following read sees the new id.
		ed.commit();
	}
	
}
