/*
 * Lists the exercises of the selected workout, shows each one's video download state, and lets the
 * user download, cancel, delete or play each video. onCreate first matches every exercise against
 * the download manager, so the list opens with current states. ExRequest callbacks from the
 * download manager write status and progress into the shared Exercise object and refresh the list.
 * ExercisesAdapter turns each status into a label, colour and progress bar. A row click opens the
 * exercise's dialog, whose buttons are handled by PopUpCklListener; playback may first show an
 * interstitial ad and then starts PlayerActivity.
 */
package net.p4p.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.List;

import net.p4p.base.player.PlayerActivity;

public class ExercisesFragment extends Fragment {
	
	/**
	 * Tag for the Crashlytics and logcat messages written below.
	 */
	public static final String tag = "ExercisesFragment";
	
	/**
	 * Built in onCreate before onCreateView attaches it to the list; the download callbacks and
	 * dialog handlers all refresh the list through it.
	 */
	ExercisesAdapter adapter;
	InterstitialAd mInterstitialAd;
		
    @Override
	public void onCreate(Bundle savedInstanceState) {
		// The adapter wraps the same list the loop below walks, so status changes made in the loop
		// appear once the view is created.
		adapter = new ExercisesAdapter(Utils.selectedWorkout.exeTrain);
		
		File dir = Utils.getExternalFilesDir_Settings();
		// When the settings directory is null, the folder setup and file filtering are skipped,
		// but the loop below still runs.
		if(dir != null)
		{
			File f = new File(dir, "exercises");
			f.mkdir();
			
			Utils.filterAllExercisesFiles(dir);
		}
		
		for(ExerciseTrainer exT: Utils.selectedWorkout.exeTrain)
		{
			Exercise ex = exT.ex;
			ExRequest request = new ExRequest(ex);

			// status 0: not downloaded, 5: on device; anything else is a download in progress
			if(ex.status != 0 && ex.status != 5)
			{	
				// For an exercise already mid-download, only resetRequest is called, guarded by a
				// null check, and its stored key is left unchanged.
				if(Utils.downloadManager != null)
				{
					Utils.downloadManager.resetRequest(request);
				}
				continue;
			}
			
			
			// For idle exercises (status 0 or 5), resetRequest and then restoreDownload are tried
			// in that order. A result other than -1 is stored as the key and the status is left
			// alone. Only when both return -1 does getSetStatus recompute the status.
			int dwlKey = Utils.downloadManager.resetRequest(request);
			if(dwlKey != -1)
			{
				ex.downloadKey = dwlKey;
				continue;
			}
			
			dwlKey = Utils.downloadManager.restoreDownload(request);
			if(dwlKey != -1)
			{
				ex.downloadKey = dwlKey;
				continue;
			}
			
			ex.getSetStatus();
		}
         
        super.onCreate(savedInstanceState);
        
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId(Utils.admobId);
        
        // The ad loads only when both flags are true; otherwise isLoaded stays false and playback
        // starts without an ad.
        if(Utils.selectedWorkout.comercial == true && Utils.purchasesEnabled == true) requestNewInterstitial();
	}
    /**
     * Called from onCreate and again after each ad closes, so an ad can be ready for the next
     * playback.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
    	View mainView = inflater.inflate(R.layout.activity2_exercises_fragment, container, false);
    	
    	// The workout title, image and description are filled in only when Utils.laregeScreen is
    	// set.
    	if(Utils.laregeScreen){
	    	TextView tv = (TextView)mainView.findViewById(R.id.WorkoutTitleExercises);
	    	tv.setText(Utils.selectedWorkout.title);
	    	
	    	ImageView image = (ImageView)mainView.findViewById(R.id.workoutImageExercises);
	    	image.setImageResource(Utils.selectedWorkout.getTitleImageId());
	    	
	    	TextView tvd = (TextView)mainView.findViewById(R.id.workoutDescriptionExercise);
	    	tvd.setText(Utils.selectedWorkout.description);
    	}
    	
    	ListView exercises = (ListView)mainView.findViewById(R.id.listWiev_exDescriptions);
    	exercises.setAdapter(adapter);
    	ListViewItemCklListener ckl = new ListViewItemCklListener();
    	exercises.setOnItemClickListener(ckl);
    	
        return mainView;
    }
    
    /**
     * Ties one Exercise to one download. The usual status path is 1 pending, 2 initializing, 3
     * downloading, 4 canceling, and then either getSetStatus or 0 on failure. Each callback
     * updates the exercise and refreshes the list.
     */
    public class ExRequest implements MyDownloadManager.MyDownloadRequest {
    	        			
		Exercise ex;
    	String videoLang;
    	
    	public ExRequest(Exercise exercise) {
    		super();
    		ex = exercise;
    		// Records the language at creation, so getDestination keeps pointing at that
    		// language's file even if Utils.lang changes later.
    		videoLang = new String(Utils.lang);
		}
    	@Override
		public void onPending() {

			// The cancel flag is set only by a timeout; every other callback but onDownloading clears it.
			ex.showCancelDownloadOnStatus2 = false;
			ex.status = 1;
			adapter.notifyDataSetChanged();
		}
    	@Override
		public void onPreDownload(int key) {
			ex.showCancelDownloadOnStatus2 = false;
			// Stores the key that the dialog's cancel action later passes to cancelDownload.
			ex.downloadKey = key;
			ex.status = 2;
			adapter.notifyDataSetChanged();
			
			// An open dialog is shown again so its buttons match the new status.
			if(ex.isDilogShown() == true)
			{
				ex.showDialog();
			}
			
		}
		@Override
		public void onDownloading(int progress) {

			ex.downloadProgress = progress;
			ex.status = 3;
			adapter.notifyDataSetChanged();
			
			// While progress arrives, the open dialog is shown again only when canReshow is also
			// set.
			if(ex.isDilogShown() == true && ex.canReshow == true)
			{
				ex.showDialog();
			}
		}
		@Override
		public void onPostDownload() {

			ex.showCancelDownloadOnStatus2 = false;
			// On completion the status is recomputed by getSetStatus rather than set directly.
			ex.getSetStatus();
			adapter.notifyDataSetChanged();
			
			if(ex.isDilogShown() == true)
			{
				ex.showDialog();
			}
		}
		@Override
		public void onCancel() {

			ex.showCancelDownloadOnStatus2 = false;
			// Status 4 shows the canceling text with an indeterminate bar until onPostCancel
			// recomputes the status.
			ex.status = 4;
			adapter.notifyDataSetChanged();
		}
		@Override
		public void onPostCancel() {

			ex.showCancelDownloadOnStatus2 = false;
			ex.getSetStatus();
			adapter.notifyDataSetChanged();
			if(ex.isDilogShown() == true)
			{
				ex.alertDialog.dismiss();
			}
		}
		@Override
		public void onFailed() {

			// Returning to 0 makes the row and dialog offer a download again.
			ex.status = 0;
			ex.showCancelDownloadOnStatus2 = false;
			
			adapter.notifyDataSetChanged();
			
			if(ex.isDilogShown() == true)
			{
				ex.alertDialog.dismiss();
			}
		}
		@Override
		public void onTimeOutReached() {

			// Only sets the flag and closes the dialog; the status stays as it was and the list is
			// not refreshed.
			ex.showCancelDownloadOnStatus2 = true;
			if(ex.isDilogShown() == true)
			{
				ex.alertDialog.dismiss();
			}
		}
		@Override
		public void onTimeOutRestored() {

			ex.showCancelDownloadOnStatus2 = false;
			
			if(ex.isDilogShown() == true)
			{
				ex.alertDialog.dismiss();
			}
		}
		@Override
		public String getUrl() {
			// An empty localized download URL falls back to the English one.
			return ex.eDownloadUrl.contentEquals("") ? ex.eDownloadUrlEn : ex.eDownloadUrl;
		}
		@Override
		public File getDestination() {
			return ex.getFile(videoLang);
		}
		@Override
		public String getAnalyticName() {
			return "Exercises";
		}
    }
    
	/**
	 * Maps status to a row. Statuses below 5 get a red label, which reads "online" if either URL
	 * is set and is blank otherwise; 1 to 4 also show a progress bar. Status 5 or above gets a
	 * green on-device label with no progress shown.
	 */
	class ExercisesAdapter extends ArrayAdapter<ExerciseTrainer>
	{
		private List<ExerciseTrainer> exercisesT;
		String initializing;
		String onLine;
		String onDevice;
		String canceling;
		String pending;
		
		int red;
		int green;
		
		public ExercisesAdapter(List<ExerciseTrainer> objects)
		{
			// Uses Utils.curentActivity as the context, so it must be set before the fragment is
			// created.
			super(Utils.curentActivity, R.layout.activity2_exercise_cell, objects);
			
			exercisesT = objects;
			
			Resources res = Utils.curentActivity.getResources();
			initializing = res.getString(R.string.initializing_download);
			onLine = res.getString(R.string.online);
			onDevice = res.getString(R.string.ondevice);
			canceling = res.getString(R.string.canceling);
			pending = res.getString(R.string.pending);
			
			red = res.getColor(R.color.red);
			green = res.getColor(R.color.green);

		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	    	View listItem;
	    	
	    	// A ViewHolder is made only for a new row; recycled rows reuse the one in their tag.
	    	if(convertView == null)
	    	{
	    		listItem = Utils.curentActivity.getLayoutInflater().inflate(R.layout.activity2_exercise_cell, parent, false);
	    		
	    		ViewHolder vh=new ViewHolder();
	    		vh.image=(ImageView)listItem.findViewById(R.id.image);
	    		vh.title = (TextView)listItem.findViewById(R.id.title);
	    		vh.status = (TextView)listItem.findViewById(R.id.video_status_label);
	    		vh.progreessBar = (ProgressBar)listItem.findViewById(R.id.progress_bar);
	    		vh.progressText = (TextView)listItem.findViewById(R.id.progressText);
	    		
	    		listItem.setTag(vh);
	    	}
	    	else
	    	{
	    		listItem = convertView;
	    	}
	    	
	
		     ViewHolder vh = (ViewHolder)listItem.getTag();
		     
		     ExerciseTrainer exT = exercisesT.get(position);
		     vh.image.setImageResource(exT.getThumbResourseId());
		     
		     Exercise ex = exT.ex;
		     vh.title.setText(ex.eTitle);
		     
		     // For example, status 3 with downloadProgress 42 gives the red label, a determinate
		     // bar at 42 and the text "42%"; status 0 hides both the bar and the text.
		     if(ex.status < 5)
		     {
		    	 if(ex.eDownloadUrl.contentEquals("") == false || ex.eDownloadUrlEn.contentEquals("") == false)
		    	 {
		    		 vh.status.setText(onLine);
		    	 }
		    	 else
		    	 {
		    		 vh.status.setText("");
		    	 }
		    	 vh.status.setTextColor(red);

		    	 if(ex.status > 0)
		    	 {
		    		 vh.progreessBar.setVisibility(View.VISIBLE);
			    	 vh.progressText.setVisibility(View.VISIBLE);
			    	 
			    	 switch(ex.status)
			    	 {
			    	 case 1:
			    		 vh.progreessBar.setIndeterminate(true);
			    		 vh.progressText.setText(pending);
			    		 break;
			    	 case 2:
			    		 vh.progreessBar.setIndeterminate(true);
			    		 vh.progressText.setText(initializing);
			    		 break;
			    	 case 3:
			    		 vh.progreessBar.setIndeterminate(false);
			    		 vh.progreessBar.setProgress(ex.downloadProgress);
			    		 vh.progressText.setText("" + ex.downloadProgress + "%");
			    		 break;
			    	 case 4:
			    		 vh.progreessBar.setIndeterminate(true);
			    		 vh.progressText.setText(canceling);
			    		 break;
			    	 }
		    	 }
		    	 else
		    	 {
		    		 vh.progreessBar.setVisibility(View.INVISIBLE);
			    	 vh.progressText.setVisibility(View.INVISIBLE);
		    	 }
		     }
		     else
		     {
		    	 vh.status.setText(onDevice);
		    	 vh.status.setTextColor(green);
		    	 vh.progreessBar.setVisibility(View.INVISIBLE);
		    	 vh.progressText.setVisibility(View.INVISIBLE);
		     }
		     
		     return listItem;
	    }
		
		 private class ViewHolder
		 {
			  ImageView image;
			  TextView title;
			  TextView status;
			  ProgressBar progreessBar;
			  TextView progressText;
		 }
	}

/**
 * An inner class, so it can refresh ExercisesFragment.this.adapter; it reads the row's exercise
 * from the list's adapter.
 */
class ListViewItemCklListener implements AdapterView.OnItemClickListener
{
	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position,	long arg3) {
		
		Crashlytics.log(Log.VERBOSE, tag, "Exercise clicked for position " + position);
		
		ExercisesAdapter exAdapter = (ExercisesAdapter)parent.getAdapter();
		ExerciseTrainer exT = exAdapter.exercisesT.get(position);
		
		Exercise ex = exT.ex;
		
		// Only idle exercises get their status recomputed here; statuses of running downloads are
		// left to the download callbacks.
		if(ex.status == 0 || ex.status == 5)
		{
			ex.getSetStatus();
			ExercisesFragment.this.adapter.notifyDataSetChanged();
		}
		
		// With neither URL set, a message dialog is shown in place of the action dialog.
		if(ex.eDownloadUrl.contentEquals("") == true && ex.eDownloadUrlEn.contentEquals("") == true)
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(Utils.curentActivity);
			Resources res = Utils.curentActivity.getResources();
			adb.setMessage(res.getString(R.string.video_not_available));
			
			AlertDialog ad = adb.create();
			ad.show();
			return;
		}
		
		// A new listener is bound to this exercise and stored on it before showDialog.
		PopUpCklListener ckl = new PopUpCklListener();
		ckl.ex = ex;
		ex.ckl = ckl;
		
		ex.showDialog();
	}
}

/**
 * The neutral button acts by status: 0 starts a download, 1 to 3 cancel it, and 5 deletes the
 * file; status 4 does nothing. The positive button plays the video.
 */
class PopUpCklListener implements DialogInterface.OnClickListener
{
	Exercise ex;
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which)
		{
		case DialogInterface.BUTTON_NEUTRAL:
			//download / cancel download / delete
			switch (ex.status) {
			case 0:
				
				Crashlytics.log(Log.VERBOSE, tag, "Dialog (Download) clicked");
				
				File dir = Utils.getExternalFilesDir_Settings();
				if(dir != null)
				{
					if(Utils.hasInternetAcces() == true)
					{
						ExRequest req = new ExRequest(ex);
						// onPreDownload later replaces this key with the one it receives.
						ex.downloadKey = Utils.downloadManager.addDownload(req);
					}
					else
					{
						Utils.showAlertMesage(R.string.no_internet_connection);
					}
				}
				else
				{
					Utils.showAlertMesage(R.string.no_sdcard);
				}
				break;
			case 1:
			case 2:
			case 3:
				Crashlytics.log(Log.VERBOSE, tag, "Dialog (Cancel download) clicked");
				
				// The resulting state changes reach the row through onCancel and onPostCancel.
				Utils.downloadManager.cancelDownload(ex.downloadKey);
				break;
			case 5:
				
				Crashlytics.log(Log.VERBOSE, tag, "Dialog (Delete file) clicked");
				
				// The key file is removed before the video file, and then the exercise is reset
				// and the list refreshed.
				File file = ex.getFile(Utils.lang);
				Utils.deleteKeyFileFor(file);
				file.delete();
				ex.setInUndownloaded();
				adapter.notifyDataSetChanged();
				break;

			}
			
			break;
		case DialogInterface.BUTTON_POSITIVE:
			//play online / offline
			
			final Intent inte=new Intent(getActivity(), PlayerActivity.class);
			
			// Statuses below 5 stream from the network, and nothing starts when there is no
			// connection.
			if(ex.status < 5)
			{
				Crashlytics.log(Log.VERBOSE, tag, "Dialog (Play online) clicked");
				
				Log.i(tag, "ONLINE URI: " + Uri.parse(ex.getStreamingUrl()));
				if(Utils.hasInternetAcces() == false)
				{
					Utils.showAlertMesage(R.string.no_internet_connection);
					return;
				}	
				inte.setData(Uri.parse(ex.getStreamingUrl()));
			}
			else
			{
				Crashlytics.log(Log.VERBOSE, tag, "Dialog (Play) clicked");
				
				File file = ex.getFile(Utils.lang);
				Utils.lastAccessedFile = file;
				inte.setData(Uri.fromFile(file));
			}
			
		
			
			// With a loaded ad, playback starts from onAdClosed, which also requests the next ad;
			// otherwise it starts at once. Request code 11 identifies the player's result.
			if(Utils.selectedWorkout.comercial == true && Utils.purchasesEnabled == true && mInterstitialAd.isLoaded()){
				
				mInterstitialAd.setAdListener(new AdListener(){
					@Override
					public void onAdClosed() {
						requestNewInterstitial();
				
						getActivity().startActivityForResult(inte, 11);
						
					}
				});
				mInterstitialAd.show();
			}else{
				getActivity().startActivityForResult(inte, 11);
			}
			
			
			break;
		
		// Other buttons are ignored.
		default:
			
		}
	}
}

}
