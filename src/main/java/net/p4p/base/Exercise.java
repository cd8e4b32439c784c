package net.p4p.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.FileObserver;
import android.util.Log;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * One exercise video, with its URLs, download state and option dialog.
 */
public class Exercise {
	
	public static String TAG = "ExerciseModel";
	public String eTitle, eEquipment, eType, eStreamUrl, eDownloadUrl, eThumbName, eLocalVideoName, eVideoSize;
	public String eID, eMediaType, eStreamUrlEn, eDownloadUrlEn;
	public int eDifficulty;
	public boolean showCancelDownloadOnStatus2 = false;
	
	/// Download state of the exercise; 0 is undownloaded, 5 is downloaded.
	public int status;
	
	public int downloadProgress;
	
	public HttpURLConnection c;
	public boolean canReshow,canRefresh;   //can reshow - the dialog
	public int downloadKey;
	public SparseArray<Integer> thumbIDs;
	public String tmpFilename;
	public FileObserver fileObserver;
	public AlertDialog alertDialog;
	public DialogInterface.OnClickListener ckl;
	
	public Exercise(
			String theID,
	 		String theTitle,
	 		int theDifficulty,
	 		String theEquipment,
	 		String theType,
	 		String theThumb,
	 		String theUTube,
	 		String theEnUTube,
	 		String theVideoUrl,
	 		String theVideoUrlEn,
	 		String theLocalVideo,
	 		String theSize
	 		)
	{
		eID = theID;
		eTitle=theTitle;
		eDifficulty=theDifficulty;
		eEquipment=theEquipment;
		eType=theType;
		eThumbName=theThumb;
		eStreamUrl=theUTube;
		eStreamUrlEn=theEnUTube;
		eDownloadUrl=theVideoUrl;
		eDownloadUrlEn=theVideoUrlEn;
		eLocalVideoName=theLocalVideo;
		eVideoSize=theSize;
		canRefresh=true;
		thumbIDs = new SparseArray<Integer>();
	}
	
	//sets the status in the model, returns it
	int getSetStatus() {
		//see the file status
		int fStastus = getFileStatus();
		//if the file is not in  download folder, set the exercise to status 0
		switch (fStastus) {
		//the file does not exist
		case 0: setInUndownloaded();
		break;
		case 1: setInDownloaded();
		break;
		// very small file, not downloaded properly
		case -1: getFile(Utils.lang).delete();
		setInUndownloaded();
		default:
			break;
		}
		return this.status;
	}
	//sets the status in the model
	void setInDownloaded() {
		this.status = 5;
	}
	//sets the status in the model
	void setInUndownloaded() {
		this.status = 0;
	}
	
	/**
	 * Returns 0 if the file is missing, 1 if it has 5 or more bytes, and -1 if it exists with
	 * fewer.
	 */
	int getFileStatus(){
		File fileExist = getFile(Utils.lang);
		boolean isDownloaded = fileExist.exists();
		int retVal = 0;
		if (isDownloaded){
			retVal=1;
			//check size of downloaded exercise
			if (fileExist.length()<5) retVal = -1;
		}
		return retVal;
	}
	
	File getFile(String lang){
		// Language code is appended straight to the name: name "x" with lang "de" gives
		// exercises/xde.mp4.
		File fileExist  = new File(Utils.getExternalFilesDir_Settings(), "exercises/"+this.eLocalVideoName+lang+".mp4");
		fileExist = Utils.getFile(fileExist, false);
		return fileExist;
	}
	

	void showDialog(){
		//make sure it will not crash
		if(isDilogShown()) {
			try {
				alertDialog.dismiss();

			} catch (Throwable e){
				Crashlytics.log(Log.WARN, TAG,"Error on exercise dialog dismissal.");
			}
		}
		AlertDialog.Builder adb= new AlertDialog.Builder(Utils.curentActivity);
		// if localised url is missing set the error message
		if (this.eStreamUrl.contentEquals("")){
			Resources res = Utils.curentActivity.getResources();
			adb.setMessage(res.getString(R.string.locale_video_not_available));
		}
		// The status picks the buttons. Only state 3 sets canReshow false, and a status outside
		// 0–5 gets only Hide.
		switch (status) {
		//ex is undownloaded
		case 0:
			adb.setPositiveButton(R.string.play_on_yt, this.ckl);
			adb.setNeutralButton(R.string.download, this.ckl);
			canReshow=true;
			break;
			//ex is downloading
		case 1: 
			adb.setPositiveButton(R.string.play_on_yt, this.ckl);
			adb.setNeutralButton(R.string.cancel_download, this.ckl);
			canReshow=true;
			break;
		case 2:
			adb.setPositiveButton(R.string.play_on_yt, this.ckl);
			if (this.showCancelDownloadOnStatus2) adb.setNeutralButton(R.string.cancel_download, this.ckl);
			canReshow=true;
			break;
		case 3:
			adb.setPositiveButton(R.string.play_on_yt, this.ckl);
			adb.setNeutralButton(R.string.cancel_download, this.ckl);
			canReshow=false;
			break;
		case 4: 
			adb.setPositiveButton(R.string.play_on_yt, this.ckl); 
			canReshow=true;
			break;
		case 5: 
			adb.setPositiveButton(R.string.play, this.ckl);
			adb.setNeutralButton(R.string.delete_file, this.ckl);
			canReshow=true;
			break;
		}
		adb.setNegativeButton(R.string.hide, this.ckl);
		this.alertDialog=adb.create();
		this.alertDialog.show();

	}

	/** Returns true if the alert dialog is being shown.
	 */
	boolean isDilogShown(){
		return this.alertDialog != null && this.alertDialog.isShowing();
	}

	public String getStreamingUrl() {
		// An empty localised URL falls back to the English one.
		return (eStreamUrl.contentEquals("")?eStreamUrlEn:eStreamUrl);
	}
}
