/*
 * Shows the selected workout (Utils.selectedWorkout) with two buttons whose actions follow a state
 * number in ViewHolder.dwlStatus: 0 not downloaded, 1 pending, 2 initializing, 3 downloading, 4
 * canceling, 5 downloaded. onCreateView picks the starting state from the workout's status, first
 * trying to attach a new WorkoutRequest to a download the shared download manager already tracks.
 * WorkoutRequest receives the manager's callbacks, redraws the buttons through ViewHolder and
 * copies each state into workout.status, so the state survives the fragment being rebuilt. For
 * commercial workouts with purchases enabled, an interstitial ad is loaded early and shown before
 * playback.
 */
package net.p4p.base;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import net.p4p.base.player.PlayerActivity;

public class  WorkoutFragment extends Fragment{
	private static String TAG="WorkoutFragment";
	ViewHolder vh;
    InterstitialAd mInterstitialAd;
    
	 @Override
		public void  onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			mInterstitialAd = new InterstitialAd(getActivity());
			mInterstitialAd.setAdUnitId(Utils.admobId);
			// The ad is only loaded for commercial workouts when purchases are enabled; the play
			// actions check the same condition plus isLoaded before showing it.
			if(Utils.selectedWorkout.comercial && Utils.purchasesEnabled)requestNewInterstitial();
		
		}
	  /**
	   * Called again from every onAdClosed, so a fresh ad is loading for the next playback.
	   */
	  private void requestNewInterstitial() {
		  
		    AdRequest adRequest = new AdRequest.Builder()
		        .addTestDevice("")
		        .build();

		    mInterstitialAd.loadAd(adRequest);
		  }
	
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		View mainView = inflater.inflate(R.layout.activity2_workout_fragment, container, false);
		vh=new ViewHolder();
		
		vh.workoutImage=(ImageView)mainView.findViewById(R.id.workoutImage);
		vh.leftBt=(TextView)mainView.findViewById(R.id.buttonLeft);
		vh.rightBt=(TextView)mainView.findViewById(R.id.buttonRight);
		vh.progressBar=(ProgressBar)mainView.findViewById(R.id.progressBar1);
		vh.progressFrame=(FrameLayout)mainView.findViewById(R.id.progressBarFrame);
		vh.progressText=(TextView )mainView.findViewById(R.id.progressText);
		vh.description =(TextView )mainView.findViewById(R.id.workoutDescription);

		// workoutTitle is only looked up on large screens and stays null otherwise.
		if (Utils.laregeScreen){
			vh.workoutTitle = (TextView) mainView.findViewById(R.id.WorkoutTitleWorkout);
			vh.workoutTitle.setText(Utils.selectedWorkout.title);
		}
		
		
		vh.description.setText(Utils.selectedWorkout.description);
		
		CKLlistener ckl=new CKLlistener();
		
		vh.leftBt.setOnClickListener(ckl);
		vh.rightBt.setOnClickListener(ckl);
        
        vh.workoutImage.setImageBitmap(Utils.selectedWorkout.getTitleBitmap());
        
        MyDownloadManager.MyDownloadRequest request;
        
        // The request takes selectedWorkout and Utils.lang at construction, so its destination
        // file keeps that language.
        request = new WorkoutRequest();
        
        // Status 0 or 5 means no download was recorded as running. resetRequest is tried first,
        // then restoreDownload; a result other than -1 is stored as the download key and no view
        // setup is done here. Only when both return -1 does setupView build the buttons from the
        // file on disk.
        if ((Utils.selectedWorkout.status == 0) 	||
        	(Utils.selectedWorkout.status == 5) 	) {
        	int currentKey = Utils.downloadManager.resetRequest(request);
	        if (currentKey != -1){
	        	Utils.selectedWorkout.downloadKey = currentKey;
	        } else {

	        	currentKey = Utils.downloadManager.restoreDownload(request);
		        if (currentKey != -1){
		        	Utils.selectedWorkout.downloadKey = currentKey;
		        } else {
            		vh.setupView();  
		        }
	        }

        } else {
        	// For any other status the request is still handed to resetRequest, with its result
        	// ignored, and the buttons follow the stored status. Status 3 has no case, so no setup
        	// method runs for it here.
        	Utils.downloadManager.resetRequest(request);
        
        	switch(vh.workout.status){
	        case 1:
	        	vh.setupPending();
	        	break;
	        case 2:
                // At status 2 the cancel button appears only if the timeout flag was already
                // raised before the view was rebuilt.
                vh.setupPreDownload(Utils.selectedWorkout.showCancelDownloadOnStatus2);
	        	break;
	        case 4:
	        	vh.setupCanceling();
	        	break;
        	}

        }

		return mainView;
		
	}
	private class CKLlistener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			int id=v.getId();
			if(R.id.buttonLeft==id){
				// While no local file is shown (dwlStatus below 5) this button streams
				// videostream_url; at 5 it deletes the file instead.
				if(vh.dwlStatus<5){// the button has the action play online
					Crashlytics.log(Log.VERBOSE, TAG, "Clicked button (Play online)");
					if(Utils.hasInternetAcces()){
						final Intent inte = new Intent(getActivity(),PlayerActivity.class);
						inte.setData( Uri.parse(Utils.selectedWorkout.videostream_url ));
						
						// When the ad is shown, the player starts only from onAdClosed, which also
						// loads the next ad; both paths use request code 10.
						if(Utils.selectedWorkout.comercial && Utils.purchasesEnabled && mInterstitialAd.isLoaded()){
							mInterstitialAd.setAdListener(new AdListener() {
						    public void onAdClosed() {
						      requestNewInterstitial();
						      getActivity().startActivityForResult(inte, 10);
						    				}
						
						    });
						  mInterstitialAd.show();
						}
						else getActivity().startActivityForResult(inte, 10);
					}else Utils.showAlertMesage(R.string.no_internet_connection);
				}//end play online action
				else{//the button has the action delete file
					Crashlytics.log(Log.VERBOSE, TAG, "Clicked button (Delete file)");
					// The key file tied to the video is removed before the video itself, then the
					// buttons go back to the not-downloaded form.
					File f=Utils.selectedWorkout.getFile(Utils.lang);
					Utils.deleteKeyFileFor(f);
					f.delete();
					
				
					vh.setupUndownloaded();

				}
			}//end left button action
			if(R.id.buttonRight==id){// the button's action depends on the download status
				// Right button by state: 0 downloads, 1 to 3 cancel, 5 plays. State 4 has no case
				// because setupCanceling hides this button.
				switch(vh.dwlStatus){
				case 0:
					Crashlytics.log(Log.VERBOSE, TAG, "Clicked button (Download)");
					File myDir=Utils.getExternalFilesDir_Settings();
					// The storage check comes first, so with no settings directory the no_sdcard
					// alert appears even when offline.
					if(myDir !=null){
						if(Utils.hasInternetAcces()){
							WorkoutRequest request = new WorkoutRequest();
							// The key is kept on the workout so Cancel, here or after the view is
							// rebuilt, can name this download.
							Utils.selectedWorkout.downloadKey = Utils.downloadManager.addDownload(request);
						} else Utils.showAlertMesage(R.string.no_internet_connection);
					}else Utils.showAlertMesage(R.string.no_sdcard);
					break;
				case 1:
				case 2:
				case 3:
					Crashlytics.log(Log.VERBOSE, TAG, "Clicked button (Cancel)");
					Utils.downloadManager.cancelDownload(Utils.selectedWorkout.downloadKey);
					break ;
				case 5:
					Crashlytics.log(Log.VERBOSE, TAG, "Clicked button (Play)");
					final Intent inte = new Intent(getActivity(),PlayerActivity.class);
					File videoFile=Utils.selectedWorkout.getFile(Utils.lang);
					videoFile=Utils.selectedWorkout.getFile(Utils.lang);
					// Utils.lastAccessedFile is set before the player starts, in both the ad path
					// and the direct path.
					Utils.lastAccessedFile=videoFile;
					inte.setData( Uri.fromFile(videoFile));
					
					//START THE TRAINER WITH THE FILE
					if(Utils.selectedWorkout.comercial && Utils.purchasesEnabled && mInterstitialAd.isLoaded()){
						mInterstitialAd.setAdListener(new AdListener() {
					    public void onAdClosed() {
					      requestNewInterstitial();
					      getActivity().startActivityForResult(inte, 10);
					    				}
					
					    });
					  mInterstitialAd.show();
					}
					else getActivity().startActivityForResult(inte, 10);
					break;
					
				}
				
						
			}
		}
		
	}

	private class ViewHolder{
		ImageView workoutImage;
		TextView leftBt;
		TextView  rightBt;
		ProgressBar progressBar;
		FrameLayout progressFrame;
		TextView progressText;
		TextView description;
		TextView workoutTitle;

		Workout workout;
		/**
		 * Records which setup method ran last; the click handler chooses each button's action from
		 * it. Starts at 0 until a setup method runs.
		 */
		int dwlStatus=0;
		public ViewHolder(){
			workout=Utils.selectedWorkout;
		}
		
		
		/**
		 * isOnDevice also sets workout.status to 5 or 0 and may delete a file that is too short.
		 */
		void setupView(){
			if(workout.isOnDevice())setupDownloaded();
			else setupUndownloaded();
		}
		
		
		
		void setupUndownloaded(){
			// the undownloaded form has the actions download and playOnYT
			Resources res=Utils.curentActivity.getResources();
			
			dwlStatus=0;
			
			leftBt.setText(res.getString(R.string.play_on_yt));
			leftBt.setBackgroundResource(R.drawable.blue_roundedgedbutton);
			
			rightBt.setVisibility(View.VISIBLE);
			rightBt.setText(res.getString(R.string.download));
			rightBt.setBackgroundResource(R.drawable.blue_roundedgedbutton);
			
			progressFrame.setVisibility(View.INVISIBLE);
		}
	
		void setupPending(){
			Resources res=Utils.curentActivity.getResources();
			dwlStatus=1;
			
			leftBt.setText(res.getString(R.string.play_on_yt));
			leftBt.setBackgroundResource(R.drawable.blue_roundedgedbutton);
			
			rightBt.setVisibility(View.VISIBLE);
			rightBt.setText(res.getString(R.string.cancel));
			rightBt.setBackgroundResource(R.drawable.red_roundedgedbutton);
			
			progressText.setText(res.getString(R.string.pending));
			progressFrame.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
			
		}
		/**
		 * With isTimeOutReached false the right button is hidden, so there is no cancel during
		 * initialization until the manager reports a timeout. The bar is set indeterminate.
		 */
		void setupPreDownload(boolean isTimeOutReached){
			Resources res=Utils.curentActivity.getResources();
			dwlStatus=2;
			
			leftBt.setText(res.getString(R.string.play_on_yt));
			leftBt.setBackgroundResource(R.drawable.blue_roundedgedbutton);
			
			if(isTimeOutReached){
				rightBt.setVisibility(View.VISIBLE);
				rightBt.setText(res.getString(R.string.cancel));
				rightBt.setBackgroundResource(R.drawable.red_roundedgedbutton);

			} else{
				rightBt.setVisibility(View.INVISIBLE);
			}

			
			progressText.setText(res.getString(R.string.initializing_download));
			progressFrame.setVisibility(View.VISIBLE);
			progressBar.setIndeterminate(true);
		}
		/*
		 * refreshview is true if this is the first time we have to set the view for the downloading status
		 */
		void setupDownloading(int dwlProgress,boolean refreshView){
			// Only the first call after a pre-download restyles the buttons and turns
			// indeterminate mode off; later calls just update the bar and text, e.g. progress 42
			// shows "42%".
			if(refreshView){
				Resources res=Utils.curentActivity.getResources();
				dwlStatus=3;
				
				leftBt.setText(res.getString(R.string.play_on_yt));
				leftBt.setBackgroundResource(R.drawable.blue_roundedgedbutton);
				
				rightBt.setVisibility(View.VISIBLE);
				rightBt.setBackgroundResource(R.drawable.red_roundedgedbutton);
				rightBt.setText(res.getString(R.string.cancel));
				


				progressFrame.setVisibility(View.VISIBLE);
				progressBar.setIndeterminate(false);
		
			} 
			progressText.setText(""+dwlProgress+"%");
			progressBar.setProgress(dwlProgress);
			
		}
		
		/**
		 * The progress bar keeps its last value; only the text changes to canceling.
		 */
		void setupCanceling(){
			Resources res=Utils.curentActivity.getResources();
			dwlStatus=4;
			
			leftBt.setText(res.getString(R.string.play_on_yt));
			leftBt.setBackgroundResource(R.drawable.blue_roundedgedbutton);


			rightBt.setVisibility(View.INVISIBLE);
			
			progressFrame.setVisibility(View.VISIBLE);
			progressText.setText(res.getString(R.string.canceling));
		}
		
	
		
		void setupDownloaded(){
			Resources res=Utils.curentActivity.getResources();
			dwlStatus=5;
			
			//left button placed on delete file and right button placed on play
			
			leftBt.setText(res.getString(R.string.delete_file));
			leftBt.setBackgroundResource(R.drawable.red_roundedgedbutton);
			
			rightBt.setVisibility(View.VISIBLE);
			rightBt.setText(res.getString(R.string.play));
			rightBt.setBackgroundResource(R.drawable.blue_roundedgedbutton);
			
			progressFrame.setVisibility(View.INVISIBLE);
		}
	
	}
    
    private class WorkoutRequest implements MyDownloadManager.MyDownloadRequest{
    	/**
    	 * Starts true so the first onDownloading restyles the view; set back to true by
    	 * onPreDownload and the timeout handlers, since setupPreDownload makes the bar
    	 * indeterminate again.
    	 */
    	private boolean refreshView= true;
    	private Workout workout;
    	private String videoLang;
    	
    	public WorkoutRequest() {
    		workout = Utils.selectedWorkout;
    		videoLang = new String(Utils.lang);
		}

    	@Override
		public void onPending() {
    		// Every callback clears the timeout flag, except onTimeOutReached, which sets it.
    		workout.showCancelDownloadOnStatus2 = false;
			vh.setupPending();
    		workout.status = 1;
		}

		@Override
		public void onPreDownload(int key) {
			workout.showCancelDownloadOnStatus2 = false;
			vh.setupPreDownload(false);
			refreshView=true;
    		workout.status = 2;
		}

		@Override
		public void onDownloading(int progress) {
			vh.setupDownloading(progress, refreshView);
			refreshView=false;
    		workout.status = 3;
		}

		@Override
		public void onPostDownload() {
			workout.showCancelDownloadOnStatus2 = false;
			// No status is set here; setupView calls isOnDevice, which sets status to 5 or 0 from
			// the file on disk.
			vh.setupView();
		}

		@Override
		public void onCancel() {
			workout.showCancelDownloadOnStatus2 = false;
			vh.setupCanceling();
    		workout.status = 4;
		}

		@Override
		public void onPostCancel() {
			workout.showCancelDownloadOnStatus2 = false;
			vh.setupView();
		}

		@Override
		public void onFailed() {
			workout.showCancelDownloadOnStatus2 = false;
			vh.setupUndownloaded();
    		workout.status = 0;
		}

		@Override
		public void onTimeOutReached() {
			workout.showCancelDownloadOnStatus2 = true;
			// The view is only redrawn while the workout is still initializing (status 2);
			// otherwise just the flag is stored, for onCreateView to read when the fragment is
			// rebuilt.
			if (workout.status == 2){
				vh.setupPreDownload(true);
				refreshView = true;
			}
		}

		@Override
		public void onTimeOutRestored() {
			workout.showCancelDownloadOnStatus2 = false;
			if (workout.status == 2) {
				vh.setupPreDownload(false);
				refreshView = true;
			}
		}

		@Override
		public String getUrl() {
			return workout.videostream_url;
		}

		@Override
		public File getDestination() {
			// Uses the language taken when the request was created, not the current Utils.lang.
			return workout.getFile(videoLang);
		}

		@Override
		public String getAnalyticName() {
			// A fixed label that this request gives to the download manager.
			return "Workouts";
		}
    }
}
