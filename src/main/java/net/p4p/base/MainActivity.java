/*
 * Runs the main screen: a gallery of workouts plus one extra "more apps" cell, a horizontal
 * preview list of the selected workout's exercises with looping video and music, and in-app
 * purchases for commercial workouts. Purchases go through IabHelper, or through the Amazon
 * purchasing SDK when Utils.isAmazon is set. A gallery selection writes Utils.selectedWorkout,
 * which setButtons, the SKU builders, the popups and the purchase listeners all read. Ownership
 * lives in each Workout's comercial flag in Utils.workoutsMap and is mirrored into a local SQLite
 * table, which is read back when the store cannot be queried. onResume creates the SQL helper and
 * billing helper, whose setup callback starts a background restore; worker threads hand their
 * results back through uiHandler.
 */
package net.p4p.base;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.crashlytics.android.Crashlytics;
import com.devsmart.android.ui.HorizontalListView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyVideoAd;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.p4p.purchase.IabHelper;
import net.p4p.purchase.IabResult;
import net.p4p.purchase.Inventory;
import net.p4p.purchase.Purchase;
import net.p4p.purchase.SkuDetails;

public class MainActivity extends FragmentActivity {

	/**
	 * Created in onResume when missing or while a restore is pending; every user must open it with
	 * prepareWritableDB or prepareReadableDB first and close it afterwards, since insert and
	 * deleteAll use the handle those calls store.
	 */
	private MySqlHelper sqlHelper;
	
	
	/**
	 * setButtons shows either startB alone (free or owned workout) or the freeB and getitB pair
	 * (commercial workout), never all three.
	 */
	TextView startB,freeB, getitB;	
	Gallery gallery;	
	HorizontalListView hListPreview;
	Handler uiHandler;
	MoreApps moreApps;
	MusicPlayer musicPlayer;
	/**
	 * Rebuilt on each workout selection from that workout's zoneId.
	 */
	AdColonyVideoAd colonyVideo;
	private com.google.android.gms.ads.AdView mAdView;
	
	/**
	 * Closing this ad opens ActivityTwo, so the free button reaches a workout only after the ad
	 * has been shown; it is reloaded on every resume.
	 */
	private InterstitialAd interstitial;
	
	private final static String TAG = "MainActivity";
	/**
	 * Chooses what the free button does: true shows the interstitial, false opens the explanatory
	 * HTML popup.
	 */
	boolean greenButtonAplied = true;
	boolean freeButtonAvailable = true;
	
	/**
	 * Stays null until queryForPurchasesWithIabInstantiation runs from onResume;
	 * ProposeSpecialOfferPackage checks both null and IsSetup before using it.
	 */
	IabHelper iabhelper= null;
	
	/*
	 * Cleared once the billing setup has finished and purchases were restored.
	 */
	public static boolean p_need_restored = true;
	
	/**
	 * Set when the launching intent names a workout; the next onItemSelected consumes it and opens
	 * ActivityTwo if that workout is not commercial.
	 */
	boolean goToNextActivity = false;
	
	/**
	 * Copy of Utils.lang taken at creation; onResume compares it with the current value to decide
	 * whether to restart the screen.
	 */
	String uiLanguage;


	
	/***************Amazon purchase ***********************************/
	PurchasesAmazonClass amazon;
	/*****************************************************************/
	


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Crash reporting is started first so every later step, including the early forwarding
		// branch, can log.
		Crashlytics.start(this);
		Crashlytics.log("MainActivity, onCreate() started");
		Utils.mustShowRootedDeviceError = false;
	
		
		// On Amazon builds with a previously shown activity, that activity's intent is relaunched
		// with CLEAR_TOP and this one finishes without building views. super.onCreate still has to
		// run in this branch, as Android requires it.
		if(Utils.isAmazon && Utils.lastAccesedActivity!=null){
				Intent inte = Utils.lastAccesedActivity.getIntent();
				
				 inte.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				 startActivity(inte);
				 finish();
				 super.onCreate(savedInstanceState);
		}else{
			
			
			// Publishes this instance through Utils.curentActivity; onResume sets it again each
			// time the screen returns.
			Utils.curentActivity = this;

									
			// The language is resolved lazily, and resources are localized before setContentView
			// so the inflated layout picks up the chosen language.
			if(Utils.lang == null){
				Settings.get_set_AppCurentLanguage(this);
				
				Crashlytics.log(Log.WARN, TAG, "Utils.lang was null");
			}
			
			Settings.setResourcesLanguage(getResources());
			
			// Kept as a separate copy so that a later change of Utils.lang is detected in onResume
			// by contentEquals.
			uiLanguage = new String(Utils.lang);			
			

			// Loading starts now so the ad is ready by the time the free button is pressed;
			// isLoaded is checked before showing.
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(Utils.admobId);
			AdRequest adRequest = new AdRequest.Builder()
			.build();
			interstitial.loadAd(adRequest);
			interstitial.setAdListener(new AdListener(){
				@Override
				public void onAdClosed() {
					Intent inte = new Intent(MainActivity.this,ActivityTwo.class);
					startActivity(inte);
				}
				
			});
			
			 // A failing ad SDK must not stop the screen from opening, so every Throwable is
			 // swallowed and AdColony ads are simply unavailable.
			 try
		        {
		            AdColony.configure( this, "1.0", Utils.addColonyID, Utils.getAllZoneIds() );
		        }
				catch (Throwable e) 
		        {}
			
			// Masking screenLayout yields the size class. Large and xlarge lock to sensor
			// landscape and set Utils.laregeScreen, which later picks popup sizes, popup offsets
			// and free-button padding; all other sizes lock to portrait.
			int screenSize = getResources().getConfiguration().screenLayout &
			        Configuration.SCREENLAYOUT_SIZE_MASK;


			
			switch(screenSize) {
			    case Configuration.SCREENLAYOUT_SIZE_LARGE:
			    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			    	
			    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			    	Utils.laregeScreen = true;
			    	Log.d("atf", "Large Screen identified");
			        break;
			    default:
			        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			        Utils.laregeScreen = false;
			    	Log.d("atf", "Large Screen not identified");
			        break;
			}
			
			
			/***** Directory checks and making *****/
			File dir= Utils.getExternalFilesDir_Settings();
			// When the external settings directory exists, a "workouts" subdirectory is ensured.
			// mkdir simply returns false if it is already there.
			if(dir != null){
				File wcroutDir = new File(dir, "workouts");
				wcroutDir.mkdir();
				Utils.filterWorkoutFiles(dir);
				Utils.filterKeyFiles(dir);
			}
						
			setContentView(R.layout.activity_main);
			
			// The banner is loaded but stays hidden until setButtons finds a commercial workout.
			mAdView = (com.google.android.gms.ads.AdView) findViewById(R.id.admobWhiteBannerViewOnMain);
			mAdView.setVisibility(View.GONE);
			
			AdRequest bannerRequest = new AdRequest.Builder()
			        .build();

			// Start loading the ad in the background.
			mAdView.loadAd(bannerRequest);
			
			
			/****** Making Action Bar ***********/
			 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				 // Action bar APIs need API 11, hence the version check.
				 setActionBar();
			}
						
			uiHandler = new Handler();
				
			
			hListPreview = (HorizontalListView)findViewById(R.id.HorizontalListWiev);
			FrameLayout moreAppsContainer = (FrameLayout) findViewById(R.id.frameForOtherApps);
			
			TextView tvTitle = (TextView) findViewById(R.id.AppFullTitle);
			if(tvTitle!=null){
				tvTitle.setText(Utils.appFullTitle);
			}
		
			
			// A single listener serves all three buttons and dispatches on the view id.
			CKLlistener ckl = new CKLlistener();	
			startB=(TextView)findViewById(R.id.start);		
			startB.setOnClickListener(ckl);
			
			freeB=(TextView)findViewById(R.id.startFree);
			freeB.setOnClickListener(ckl);
			freeB.setBackgroundResource(R.drawable.yellow_button);
			
			getitB=(TextView)findViewById(R.id.getIt);
			getitB.setOnClickListener(ckl);
			getitB.setBackgroundResource(R.drawable.green_button);
			
			moreApps = new MoreApps(moreAppsContainer);
						
			
			// The gallery's selection listener drives the rest of the screen: title, preview list,
			// buttons and Utils.selectedWorkout.
			ImageAdapter imAdapter = new ImageAdapter(this);		
			gallery = (Gallery)findViewById(R.id.workoutGallery);	
			gallery.setAdapter(imAdapter);
			ItemSelectedListener galleryISL = new ItemSelectedListener();
			gallery.setOnItemSelectedListener(galleryISL);
			
			
			// First deep-link source is the one-based extra "workoutToOpen"; key 3 selects gallery
			// position 2 and arms goToNextActivity. Missing extras throw a NullPointerException,
			// which the catch ignores.
			Intent parentIntent = getIntent();
			try{
			Bundle extras = parentIntent.getExtras();					
			int workoutKey = extras.getInt("workoutToOpen", -1);	
			
				if(workoutKey>0){
					gallery.setSelection(workoutKey-1);
					goToNextActivity = true;
				}
				
			}catch(Exception e){}
			
			try{
			if(!goToNextActivity){
			
				// Second deep-link source, used only if the first did not match. The intent URI is
				// searched for the part of each workout's sharingLink after its first 36
				// characters, and the first match is selected. This assumes map keys run "1".."n".
				// A null URI throws and is ignored.
				Uri data = parentIntent.getData();
				String link = data.toString();
			
				for (int i = 1; i <= Utils.workoutsMap.size(); i++) {
					Workout wrk = Utils.workoutsMap.get(String.valueOf(i));
					int index = link.indexOf(wrk.sharingLink.substring(36));
					
					if( index != -1 ){
						gallery.setSelection(i - 1);
						goToNextActivity = true;
					
						break;
					}
				}
			}
			
			}catch(Exception e){}
			
			
			// Also called from the billing setup callback, where iabhelper is ready; here the
			// IsSetup check decides whether anything happens.
			ProposeSpecialOfferPackage();
			
			
			Crashlytics.log("MainActivity created");
			// super.onCreate runs after the views are set up, at the end of this branch.
			super.onCreate(savedInstanceState);
		}
	}

	
	/**************** Showing Special Offer Package *******************************/
	private void ProposeSpecialOfferPackage() {


		// The offer is proposed only when the user has not hidden it (flag in the "prefs"
		// preferences) and billing is set up.
		boolean offerHidden = getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean(CommerceHelper.SPECIAL_OFFER_HIDE, false);
			
		if(offerHidden==false && iabhelper!=null && iabhelper.IsSetup()){			
			
			Crashlytics.log(Log.VERBOSE, "MainActivity", "Proposing Special Offer!");						
							
			try{				
				// Only the Google path proposes it. querySpecialOfferDiscount runs on a worker
				// thread behind a waiting dialog, and cancelling the dialog drops the reference so
				// the result is not shown.
				if(!Utils.isAmazon){
					WaitingDialog wd = new WaitingDialog(this);
					SpecialOfferRestorePurchasesRunable hrpr = new SpecialOfferRestorePurchasesRunable();
					hrpr.waitingDialog = wd;
					SpecialOfferWaitingDialogCancelation rprCancelation = new SpecialOfferWaitingDialogCancelation(hrpr);

					wd.prepare(rprCancelation);
					wd.show();
					Thread thr = new Thread(hrpr);
					thr.start();
				}
			}catch(Exception e){
				// Any failure while starting the proposal abandons it silently.
				return;
			}
			
	
		}
	}
	
	
	
	@Override
	protected void onStart() {
		// Analytics tracking starts here and is paired with activityStop in onStop.
		Utils.startEasyTracker(this);
		super.onStart();
	}
	
	@Override
	protected void onPause() {		
		// Pauses the banner, AdColony, the more-apps view, music and the preview video so nothing
		// keeps playing while the screen is hidden.
		mAdView.pause();

		AdColony.pause();
		
		moreApps.releaseView();
		if(musicPlayer != null){
			musicPlayer.stop();
			musicPlayer.releasePlayer();
		}
		// The preview list has no adapter until the first gallery selection, hence the null check.
		PreviewAdapter adapter = (PreviewAdapter)hListPreview.getAdapter();
		if(adapter !=null)
			adapter.videoPlayer.stop();		
		
		Crashlytics.log("Activity one paused");
		super.onPause();
	}

	@Override
	protected void onResume() {
		// If the language changed while the screen was away, it restarts and skips the rest of
		// onResume. Clearing lastAccesedActivity keeps the Amazon branch of onCreate from
		// forwarding elsewhere on the relaunch.
		if(!(uiLanguage.contentEquals(Utils.lang))){
			Crashlytics.log("Activity main on relunch");
			Utils.lastAccesedActivity = null;
			Utils.restartActivty(this, MainActivity.class);
			super.onResume();
			return;
		}
		
		// A fresh request is made on every resume so the free button has an ad ready again after
		// one was shown.
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
		
		Utils.curentActivity = this;
		
		Settings.setResourcesLanguage(getResources());
		
		AdColony.resume( this );
		
		moreApps.onActivityResume();
				
				
		// Rebinding the preview cells resyncs the video and music button state after onPause
		// stopped the players.
		PreviewAdapter adapter = (PreviewAdapter)hListPreview.getAdapter();
		if(adapter !=null)
			adapter.notifyDataSetChanged();
		
		if(musicPlayer != null){
			musicPlayer.recoverPlayer();
		}
		
		if(Utils.mustShowRootedDeviceError){
			Utils.showAlertMesage(R.string.rooted_device_error);
			Utils.mustShowRootedDeviceError = false;
		}
		
		// Restoration repeats on each resume until the setup callback clears p_need_restored, and
		// also runs for an instance that has no SQL helper yet. The helper must exist before the
		// restore call, which opens the database straight away.
		if(p_need_restored || (sqlHelper==null)){
			
			sqlHelper = new MySqlHelper();
			Utils.checkforGoogleAcount();
			if(!Utils.hasGoogleAcount){
				Utils.showAlertMesage(R.string.no_google_account);
			}
			queryForPurchasesWithIabInstantiation();
		}
		Crashlytics.log("MainActivity resumed");
		super.onResume();
		// The banner resumes after super.onResume, mirroring its pause at the start of onPause.
		mAdView.resume();
	}
	
 

    

	@Override
	protected void onStop() {
		EasyTracker.getInstance(this).activityStop(this);

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The view is missing when onCreate only forwarded to the last activity
		if(mAdView!=null)
			mAdView.destroy();
		Crashlytics.log(Log.VERBOSE, "MainActivity", "Activity is destroing");
		
		// dispose can throw if setup never completed; that is logged and ignored so destruction
		// continues.
		if(iabhelper!=null){
			try{
				iabhelper.dispose();
			}catch(Exception e){
				Log.e("atf", "IabHelper couldn't dispose, probably it wasn't set up");
			}			
		}
		super.onDestroy();
	} 

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("atf", "Intent respons with request "+requestCode+" recieved");
		// Request code 1 is the one every launchPurchaseFlow call here passes, so only purchase
		// results are forwarded to the helper.
		if (requestCode == 1) { 
			iabhelper.handleActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
			
	}

	@Override
	public void onBackPressed() {
		Crashlytics.log(Log.VERBOSE, "MainActivity", "Back hard key pressed");
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu1) {
		// The menu is inflated only on API 11 and later; returning true displays it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.app_booster, menu1);
			MenuItem mItem = menu1.findItem(R.id.menu_appBooster);
			FrameLayout actionView = (FrameLayout) getActionView(mItem);
		}
		return true;
	}

	/**
	 * getActionView exists only from API 11, so it is isolated behind TargetApi.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private View getActionView(MenuItem menuItem) {
		return menuItem.getActionView();
	}

	/**
	 * Updates the whole workout panel for the gallery position that becomes selected.
	 */
	private class ItemSelectedListener implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
		
			// Music from the previously selected workout stops before the new one is shown.
			if(musicPlayer!=null){				
				musicPlayer.stop();				
			}
			
			Crashlytics.log("Selected workout index: "+(position+1));
								
			Log.v(TAG, "Selected workout index: "+(position+1));
			
			TextView workoutTitle = (TextView)findViewById(R.id.workoutTitle);
			// Positions at or beyond the map size are the extra "more apps" cell from
			// ImageAdapter.getCount; it gets the other-apps view, an empty preview list and a
			// hidden banner.
			if(position >= Utils.workoutsMap.entrySet().size()){
				if(moreApps.isShown==false){
					moreApps.setView();
				}
				
				workoutTitle.setText(R.string.other_p4p_aps);
				ArrayList<ExerciseTrainer> emptyArray = new ArrayList<ExerciseTrainer>();
				PreviewAdapter previewList = new PreviewAdapter(emptyArray);
				
				hListPreview.setAdapter(previewList);
				
				mAdView.setVisibility(View.GONE);
				
				
			}else{
				if(moreApps.isShown == true){
					moreApps.removeView();
				}
				
				// Gallery positions are zero-based and map keys one-based: position 0 reads key
				// "1".
				Utils.selectedWorkout = Utils.workoutsMap.get(Integer.toString(position+1));
				
				colonyVideo = new AdColonyVideoAd( Utils.selectedWorkout.zoneId);
							
				PreviewAdapter previewList = new PreviewAdapter(Utils.selectedWorkout.exeTrain);
			
				// A missing preview list ends in an Error whose message carries the position and
				// whether the activity is finishing.
				if(hListPreview==null){
					String errorMsg = getResources().getString(R.string.er2)+position;
					if(isFinishing())errorMsg = errorMsg + " activity is finishing";
					throw new Error(errorMsg);
				}
				
				hListPreview.setAdapter(previewList);
				hListPreview.setOnItemClickListener(previewList);
				
				workoutTitle.setText(Utils.selectedWorkout.title);
				
				TextView exNr = (TextView)findViewById(R.id.numberOfExercises);
				TextView duration = (TextView)findViewById(R.id.duration);
				
				
				exNr.setText(String.valueOf(Utils.selectedWorkout.exeTrain.size()));	
				
				String min = MainActivity.this.getResources().getString(R.string.min);
				
				duration.setText(new StringBuilder().append(String.valueOf(Utils.selectedWorkout.duration)).append(" ").append(min).toString());
				
				
				ImageView intensety1 =(ImageView) findViewById(R.id.intensetyImage1);
				ImageView intensety2 =(ImageView) findViewById(R.id.intensetyImage2);
				ImageView intensety3 =(ImageView) findViewById(R.id.intensetyImage3);
				
				intensety1.setImageResource(R.drawable.intensity_gray_iphone);
				intensety2.setImageResource(R.drawable.intensity_gray_iphone);
				intensety3.setImageResource(R.drawable.intensity_gray_iphone);
				
				// Difficulty lights icons left to right: 0 leaves all gray, 2 lights the first
				// two, 3 or more lights all three.
				int intensety = Utils.selectedWorkout.difficulty;
				
				if(intensety > 0)
					intensety1.setImageResource(R.drawable.intensity_blue_iphone);
				if(intensety > 1)
					intensety2.setImageResource(R.drawable.intensity_blue_iphone);
				if(intensety > 2)
					intensety3.setImageResource(R.drawable.intensity_blue_iphone);
				
				
				TextView description = (TextView)findViewById(R.id.workoutDescription);
				description.setText(Utils.selectedWorkout.description);
				
				// Must follow the assignment of Utils.selectedWorkout, which setButtons reads.
				setButtons();
			}
	
			/********* Launch the next Activity if needed **************/
			if(goToNextActivity){
				// The flag is cleared first, so only the first selection after a deep link
				// navigates; a commercial workout stays here to be bought.
				goToNextActivity = false;
				if(Utils.selectedWorkout.comercial==false){
					Intent inte = new Intent(MainActivity.this,ActivityTwo.class);
					startActivity(inte);
				}
			}
			/***********************************************************/						
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}}
	
	/**
	 * Handles the start, free and get-it buttons, all acting on Utils.selectedWorkout.
	 */
	private class CKLlistener implements View.OnClickListener{


		@Override
		public void onClick(View v) {
			
			// If the gallery is still scrolling, it is pinned to its current selection so the
			// button acts on the workout now shown.
			if(!gallery.isScrollFinished()){
				gallery.setSelection(gallery.getSelectedItemPosition());
				
			}
			
			
			int id = v.getId();
			if(id == R.id.start){
				Crashlytics.log(Log.VERBOSE, "MainActivity", "Start button pressed");
				
				Intent inte = new Intent(MainActivity.this,ActivityTwo.class);
				startActivity(inte);
			}else if(id == R.id.startFree){
				
				// If the ad has not finished loading, nothing happens on this press.
				if(greenButtonAplied){
					Crashlytics.log(Log.VERBOSE, "MainActivity", "StartFree button pressed (green)");
					
					
					if(interstitial.isLoaded())
						interstitial.show();
				
				}else{
					// Shows an anchored popup with bundled HTML named free_button_<language>.html,
					// falling back to "en" when the default locale has no language.
					Crashlytics.log(Log.VERBOSE, "MainActivity", "StartFree button pressed (gray)");
					 View pv = MainActivity.this.getLayoutInflater().inflate(R.layout.popup, null);
					 
						
					 WebView wv = (WebView) pv.findViewById(R.id.webView1);
					 java.util.Locale locale= Locale.getDefault();			 
					 String lang = locale.getLanguage();
					 
					 if(lang.contentEquals(""))
						 lang="en";
					
					 wv.loadUrl("file:///android_asset/free_button_"+lang+".html");

					 // Popup size depends on the screen class. On large screens the x offset
					 // centers it under the button; on others it shifts by a quarter width. With
					 // width 300 px and a 100 px button: large gives -100, small gives -75+50 =
					 // -25.
					 int width;
					 int height;
					 if(Utils.laregeScreen){
						  width =  Utils.dpToPixels(350);
						  height =  Utils.dpToPixels(470);
					 }else{
						  width =  Utils.dpToPixels(300);
						  height =  Utils.dpToPixels(433);
					 }
					 final PopupWindow pw = new PopupWindow(pv,width, height, false);
					 
					 int freeButtonWidth = freeB.getWidth();
					 
					 
					 // Outside touches dismiss the popup only because a background drawable is
					 // also set.
					 pw.setOutsideTouchable(true);
					 pw.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_bg));
					 if(Utils.laregeScreen){
						 pw.showAsDropDown(freeB,-width/2+freeButtonWidth/2,0);
					 }else{
						 pw.showAsDropDown(freeB,-width/4+freeButtonWidth/2,0);
						 
					 }
					
					 
					 TextView popClose=(TextView)pv.findViewById(R.id.popupCloseBt);
					 
					 popClose.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							pw.dismiss();
						}
					});
				}
				
			}else if(id == R.id.getIt){
				Crashlytics.log(Log.VERBOSE, "MainActivity", "Get it! button pressed");
				try{
					// Amazon stores the dialog on the observer, which dismisses it when item data
					// arrives. Google runs RestorePurchasesRunable on a thread, whose result leads
					// either to the bundle popup or to a single purchase.
					if(Utils.isAmazon==true){
						WaitingDialog wd = new WaitingDialog(MainActivity.this);
						wd.show();
						amazon.getProductDetails(wd);					
					}else{
						 WaitingDialog wd = new WaitingDialog(MainActivity.this);
						 RestorePurchasesRunable rpr = new RestorePurchasesRunable();
						 rpr.waitingDialog = wd;
							WaitingDialogCancelation rprCancelation = new WaitingDialogCancelation(rpr);
							wd.prepare(rprCancelation);
							wd.show();
						 
						 Thread thr = new Thread(rpr);
						 thr.start();
					}
					
				}catch(Exception e){
					
					// The failure message depends on whether a Google account was found.
					if(Utils.hasGoogleAcount)
						showGoogle_Amazon_Error();
					else
						Utils.showAlertMesage(R.string.no_google_account);
				
				}
			}

		}}

	
	 /**
	  * Any finished ad attempt, shown or not, proceeds to ActivityTwo.
	  */
	 private class AdColonyVideoListener implements AdColonyAdListener {
	        public void onAdColonyAdStarted(AdColonyAd ad) {}
	        public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
	        	comercialFinishedAction();
	        	            
	        }     
	    }
	 
	 /**
	  * Opens ActivityTwo for the selected workout after an ad.
	  */
	 public void comercialFinishedAction(){
			Intent inte2 = new Intent(MainActivity.this,ActivityTwo.class);
			startActivity(inte2);
	}
	
	 
	 /**
	  * Buy buttons and the banner appear only for a commercial workout while purchases are
	  * enabled; large screens get 60 dp horizontal padding on the free button. Otherwise only the
	  * start button shows.
	  */
	 public void setButtons(){
			if(Utils.selectedWorkout.comercial==true && Utils.purchasesEnabled == true){
				freeB.setVisibility(View.VISIBLE);
				getitB.setVisibility(View.VISIBLE);
				
				int pading = Utils.dpToPixels(60);
				if(Utils.laregeScreen){
					freeB.setPadding(pading, freeB.getPaddingTop(), pading, freeB.getPaddingBottom());
		
				}
				
				startB.setVisibility(View.GONE);
				mAdView.setVisibility(View.VISIBLE);
				
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
			}else{
				freeB.setVisibility(View.GONE);
				getitB.setVisibility(View.GONE);
				startB.setVisibility(View.VISIBLE);
				mAdView.setVisibility(View.GONE);
			}
		}
		
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void setActionBar() {			
			Resources resources = getResources();
			ActionBar actionBar = getActionBar();
			
			Drawable background = resources.getDrawable(R.drawable.yelow_gradient_bar);
			actionBar.setBackgroundDrawable(background);
			
			actionBar.setTitle(Utils.appFullTitle);
			
		
		// The plain title set above is replaced by a spanned copy whose color and large text
		// appearance cover the whole title.
		int textColor = resources.getColor(R.color.blue);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(textColor);
		TextAppearanceSpan textSizeSpan = new TextAppearanceSpan(this, android.R.style.TextAppearance_Large);
		SpannableString title = new SpannableString(Utils.appFullTitle);
		title.setSpan(textSizeSpan, 0, Utils.appFullTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		title.setSpan(colorSpan, 0, Utils.appFullTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		actionBar.setTitle(title);
			
		}
		

	 /**
	  * Buys the selected workout alone. Amazon's answer arrives in onPurchaseResponse; Google's
	  * flow uses request code 1, matching onActivityResult, and reports to bfl. Any exception,
	  * such as an unset helper, shows the account or store error.
	  */
	 private void startSinglePurchaseFlow(BuyFinishedListener bfl){
		 try{
				// The single SKU is the prefix plus the workout index, and the payload is derived
				// from it.
				String sku = createSingleSku(Utils.selectedWorkout);
				String payLoad = Utils.createPayload(sku);
										
				if(Utils.isAmazon == true){
					PurchasingManager.initiatePurchaseRequest(sku);
				}else{
					iabhelper.launchPurchaseFlow(this, sku, 1,bfl,payLoad );	
				}
				
			}catch(Exception e){
				if(Utils.hasGoogleAcount==false && Utils.isAmazon == false)
					Utils.showAlertMesage(R.string.no_google_account);
				else
					showGoogle_Amazon_Error();				
			
			}
	 }
	  /*************** Amazon Purchases ************************************************************************************/
	private class PurchasesAmazonClass {
		/**
		 * Registered with PurchasingManager by initiate, which also requests the user id; restore
		 * asks for all purchase updates from the beginning.
		 */
		AmazonPurchaseObserver amazonPurchaseObserver;
		
		/**
		 * Responses reach this class only after the observer is registered, so this must run
		 * before any other request.
		 */
		private void initiate(){
			amazonPurchaseObserver = new AmazonPurchaseObserver(MainActivity.this);
			
			
			PurchasingManager.registerObserver(amazonPurchaseObserver);
			PurchasingManager.initiateGetUserIdRequest();
			
		}
		
		/**
		 * Answers arrive in onPurchaseUpdatesResponse, possibly over several pages.
		 */
		private void restore(){
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
		}
		
	
		
		/**
		 * Receives every Amazon purchasing callback and updates the workout flags and the SQLite
		 * mirror from them.
		 */
		private class AmazonPurchaseObserver extends BasePurchasingObserver{
			/**
			 * Collects entitled SKUs across all pages of one restore; it is recreated on the first
			 * page.
			 */
			ArrayList<String> skusForRestoring;
			/**
			 * Set by getProductDetails and dismissed when the item data response arrives.
			 */
			WaitingDialog wd;
			public AmazonPurchaseObserver(Context context) {
				super(context);				
			}
			
			@Override
			public void onSdkAvailable(boolean isSandboxMode) {
				Log.d(TAG, "onSdkAvailable Trigered, result is: " + isSandboxMode);
				
				super.onSdkAvailable(isSandboxMode);
			}
			
			@Override
			public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
				Log.d(TAG, "onGetUserIdResponse Trigered");
				
				// The user id is only logged; nothing else here uses it.
				if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
					final String amazonUserId = getUserIdResponse.getUserId();
					Log.d(TAG, "succesfull" + amazonUserId);
				}else{
					Log.d(TAG, "unsuccesful");
				}
				
				super.onGetUserIdResponse(getUserIdResponse);
			}
			
			@Override
			public void onItemDataResponse(ItemDataResponse itemDataResponse) {
				Log.d(TAG, "onItemDataResponse Trigered");
				
				// The waiting dialog closes first, whatever the outcome.
				if (wd != null) {
					wd.dismiss();
					wd = null;
				}
				switch (itemDataResponse.getItemDataRequestStatus()) {
			        case SUCCESSFUL:
			            
			            // Get the map of item data from the response
			            final Map<String, Item> itemData = itemDataResponse.getItemData();
			            
			        	ProductsDiscountInfo pdi = new ProductsDiscountInfo();
			        	pdi.totalPrice = 0;
			        	pdi.realPriceForUser = 0;
			        	String sku;
			        	String price;
			        	int totalItems = 0;
			        	boolean getMoneyType = true;
			        	
			        	
			        	for(String key : itemData.keySet()){
			        		Item it = itemData.get(key);
			        		sku = it.getSku();
			        		
			        		// A SKU whose part after the prefix contains '.' is the bundle made by
			        		// createSkuForAll, and its price becomes the discount price. Any other
			        		// SKU maps to one workout, whose price is stored and added to both
			        		// totals. Example: 2 at 1.99, 3 at 2.99 and bundle "2.3" at 3.99 give
			        		// totals of 4.98 and a discount price of 3.99.
			        		if(sku.substring(Utils.sku_prefix.length()).contains(".")
			        				){
			        			pdi.discountPrice = Utils.extractFloatFromString(it.getPrice());
			        			pdi.sku = sku;
			        			Log.d(TAG, "DiscountSku: "+pdi.sku);
			        		}else{
			        			String[] skuArr = {sku};
				        		ArrayList<String> keyList =  getWorkoutKeys(skuArr);
				        		Workout wrk = Utils.workoutsMap.get(keyList.get(0));
				        		price=it.getPrice();
				        		wrk.price = price;
				        		pdi.totalPrice+=Utils.extractFloatFromString(price);
				        		pdi.realPriceForUser+=Utils.extractFloatFromString(price);
				        		// The currency text is taken once, from the first single item's
				        		// price.
				        		if(getMoneyType){
				        			Utils.moneyType = Utils.extractOnlyStringFromString(it.getPrice());
				        			getMoneyType=false;
				        		}
				        		
				        		totalItems++;
				        		Log.d(TAG, "Sku: "+sku);
			        		}
		        			
			        	}
			        	
			        	// The bundle popup appears only if the bundle SKU came back and more than
			        	// two single items did; with two or fewer, the selected workout is bought
			        	// directly.
			        	if(pdi.sku!=null && totalItems>2 ){
			        		showPrebuyPopUp(pdi);
			        	}else{
			        		sku = createSingleSku(Utils.selectedWorkout);
							
							amazon.initiatePurchase(sku);
			        	}

			            break;
			        
			        // When some SKUs are unavailable, the popup is skipped and the single SKU is
			        // bought.
			        case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
			        	
			            sku = createSingleSku(Utils.selectedWorkout);
						
						amazon.initiatePurchase(sku);
			        	
			            Log.v(TAG, "ItemDataRequestStatus: SUCCESSFUL_WITH_UNAVAILABLE_SKUS");
			            break;

			        // Any other status shows the store error.
			        default:
			        	showGoogle_Amazon_Error();
			            Log.v(TAG, "ItemDataRequestStatus: FAILED");
			            break;
			    }
				super.onItemDataResponse(itemDataResponse);
			}
						
			
			@Override
			public void onPurchaseResponse(PurchaseResponse purchaseResponse) {			
				Log.d(TAG, "onPurchaseResponse Trigered");
				
				PurchaseResponse.PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();
				
				switch (status){
				// Only SUCCESSFUL changes state; the other statuses are just logged.
				case ALREADY_ENTITLED:
					Log.d(TAG, "This item ollready owned");
					
					break;
				case FAILED:
					Log.d(TAG, "Purchase failed");
					break;
				case INVALID_SKU:
					Log.d(TAG, "Invalid sku");
					break;
				case SUCCESSFUL:
					
					// The receipt SKU expands to its workout keys, several for a bundle. Each is
					// unlocked and stored with the placeholder price "0 $" and a purchased
					// payload, then the buttons refresh.
					sqlHelper.prepareWritableDB();
					
					Receipt receipt = purchaseResponse.getReceipt();
					String[] skuArr = {receipt.getSku()};
					ArrayList<String> workoutKeys =  getWorkoutKeys(skuArr);
					
					for(String key:workoutKeys){					
						Workout wrk = Utils.workoutsMap.get(key);
						wrk.comercial = false;
						
						String sku = createSingleSku(wrk);
						sqlHelper.insert(key, sku, "0 $", true);
					}
					
					sqlHelper.close();
					
					
					MainActivity.this.setButtons();
					
					break;
						
				}
				
				super.onPurchaseResponse(purchaseResponse);
			}
			
			
			/**
			 * Counts pages within one restore; zero means the next response is the first page.
			 */
			int purchaseUpdatesIterations=0;
			@Override
			public void onPurchaseUpdatesResponse(
					PurchaseUpdatesResponse response) {
				Log.d(TAG, "onPurchaseUpdatesResponse Trigered");
				
				
				switch (response.getPurchaseUpdatesRequestStatus()){
				case SUCCESSFUL:
					Log.d(TAG, "Succesfull");
					// On the first page, workouts of revoked SKUs are marked commercial, and then
					// every workout except key "1" is marked commercial too, so only receipts from
					// this restore unlock anything.
					if(purchaseUpdatesIterations==0){
						
						String[] revokedSkus = new String[response.getRevokedSkus().size()];
						int i=0;
						
						for(String sku : response.getRevokedSkus())
						{
							Log.v(TAG, "Revoked Sku:" +sku);
							revokedSkus[i]=sku;
							i++;
						}
						
						// Revoked SKUs expand through the same parsing as purchases, so a revoked
						// bundle relocks all of its workouts.
						ArrayList<String> workoutKeys =  getWorkoutKeys(revokedSkus);
						for(String key:workoutKeys){					
							Workout wrk = Utils.workoutsMap.get(key);
							wrk.comercial = true;
						}
						
						// Recreated only on the first page; later pages append to the same list.
						skusForRestoring = new ArrayList<String>();
						
						Set<String> wrkKeySet = Utils.workoutsMap.keySet();
						Iterator<String> keyIter = wrkKeySet.iterator();
						
						while(keyIter.hasNext()){
							String key = keyIter.next();
							
							if(key.contentEquals("1")==false){
								Workout wrk = Utils.workoutsMap.get(key);
								wrk.comercial = true;
							}
						}

					}					
					
					// Only entitled receipts are kept for restoring; consumables and subscriptions
					// are just logged.
					for(Receipt receipt : response.getReceipts()){
						switch (receipt.getItemType()){
						
						case CONSUMABLE:
							Log.d(TAG, "Curent receipt item is: "+receipt.getSku()+" Consumable");
							break;
						case ENTITLED:
							skusForRestoring.add(receipt.getSku());							
							Log.d(TAG, "Curent receipt item is: "+receipt.getSku()+" Entitled");
							break;
						case SUBSCRIPTION:
							Log.d(TAG, "Curent receipt item is: "+receipt.getSku()+" Subscription");
							break;
						
						}
					}		
					
					Offset newOffset = response.getOffset();
					
					
					// If more pages exist, the next request continues from the returned offset.
					// The last page resets the counter, expands all collected SKUs, empties the
					// table and rewrites it, so the mirror matches the store.
					if(response.isMore()){//Here we intiate another request
						purchaseUpdatesIterations++;
						Log.v(TAG, "Initiating Another Purchase Updates with offset: "+newOffset.toString());
																	
						PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
					}else{

						
						purchaseUpdatesIterations=0;
						String[] skus = new String[skusForRestoring.size()];
						
						
						skusForRestoring.toArray(skus);
						ArrayList<String> workoutKeys =  getWorkoutKeys(skus);
						sqlHelper.prepareWritableDB();
						sqlHelper.deleteAll();
						for(String key:workoutKeys){					
							Workout wrk = Utils.workoutsMap.get(key);							
							wrk.comercial = false;							
							String sku = createSingleSku(wrk);
							sqlHelper.insert(key, sku, "0 $", true);
							
						}
						
						sqlHelper.close();	
					}					
					
					break;
					
				case FAILED:
					Log.d(TAG, "onPurchaseUpdatesResponse failed");
					break;
				}	
				
				super.onPurchaseUpdatesResponse(response);
			}
		
		}  
		/**
		 * Runs on the UI thread; the item data request is asynchronous and its answer goes to
		 * onItemDataResponse, which dismisses wd.
		 */
		private void getProductDetails(WaitingDialog wd){
			
			amazonPurchaseObserver.wd = wd;
			
			try{			
				HashSet<String> skusList = new HashSet<String>();
				
	    		Set<String> wrkKeySet = Utils.workoutsMap.keySet();
	    		Iterator<String> keyIter = wrkKeySet.iterator();
	    		
	    		while(keyIter.hasNext()){
	    			String key = keyIter.next();	  
	    			Workout wrk = Utils.workoutsMap.get(key);
	    			
	    			// Asks only for SKUs of workouts still locked, skipping index 1; the HashSet
	    			// prevents duplicates.
	    			if(wrk.index!=1 && wrk.comercial == true)	{
	    				
	    				String sku = createSingleSku(wrk);
						
						skusList.add(sku);	
	    				
	    			}
	    		}	    
	    		// The bundle SKU covers every currently commercial workout, so its price reflects
	    		// what remains to buy.
	    		skusList.add(createSkuForAll());
		

	    		PurchasingManager.initiateItemDataRequest(skusList);
								
			}catch(Exception e){
				Log.e(TAG, "Quering purchases failed");
			}
		}
		
		/**
		 * The result arrives in onPurchaseResponse.
		 */
		private void initiatePurchase(String sku){
			PurchasingManager.initiatePurchaseRequest(sku);
		}
	}

	
	  /**************************************************************************************************************/
	  /********************************************Preview ListView***************************************************/
	  /**************************************************************************************************************/
	
	
	private class PreviewAdapter extends ArrayAdapter<ExerciseTrainer> implements AdapterView.OnItemClickListener{
		
		
		/**
		 * Stays -1 until the first cell is measured; afterwards every music button shares this
		 * width, so toggling between the play and stop labels never resizes it.
		 */
		int musicButtonSize=-1;
		/**
		 * -1 means no video; getView starts playback only in the cell at this position.
		 */
		private int plaingVideoPosition = -1;
		/**
		 * Set by a music button press so that the single item click that may follow is swallowed.
		 */
		private boolean ignoreClick = false;
		

		
		/**
		 * One player per adapter; onPause stops it through the current adapter.
		 */
		TextureVideoPlayer videoPlayer;
		
		LayoutInflater layInflater;
		Resources res;
		ArrayList<ExerciseTrainer> exercises_trainer;

		
		public PreviewAdapter(ArrayList<ExerciseTrainer> exercisess_tr) {
			super(MainActivity.this, R.layout.activity_main_preview_item, exercisess_tr);
			// musicPlayer is an activity field created lazily by the first adapter and reused by
			// every later selection.
			videoPlayer = new TextureVideoPlayer(MainActivity.this);
			layInflater = getLayoutInflater();
			exercises_trainer = exercisess_tr;
			res = MainActivity.this.getResources();
			
			if(musicPlayer==null){
					musicPlayer = new MusicPlayer();
			}
			
		}

		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vHolder;
			ExerciseTrainer exT = exercises_trainer.get(position);
			View cellView;
			
			
			// Recycled cells carry their ViewHolder in the tag, so lookups and listener setup
			// happen only at inflation.
			if(convertView!=null){					
				cellView = convertView;
				vHolder = (ViewHolder) cellView.getTag();				
			}else{				
				cellView = layInflater.inflate(R.layout.activity_main_preview_item, parent, false);
								
				vHolder = new ViewHolder();
				vHolder.line = (FrameLayout)cellView.findViewById(R.id.line);
				
				vHolder.musicBtn = (Button)cellView.findViewById(R.id.playMusicBtn);
				vHolder.progressBar = (ProgressBar)cellView.findViewById(R.id.progress_bar);
				vHolder.image = (ImageView) cellView.findViewById(R.id.imageView1);
				vHolder.videoContainer = (FrameLayout) cellView.findViewById(R.id.videoContainer);
				
				
				MusicCklListener ckl = new MusicCklListener();
				vHolder.musicBtn.setOnClickListener(ckl);
				vHolder.musicBtn.setTag(vHolder);
				
				
				/*Measuring button size*/
				if(musicButtonSize==-1){	
				
						vHolder.musicBtn.setText(R.string.stop);
					
						// measure(0, 0) measures unconstrained. The width is taken for both labels
						// and the larger kept; "Stop" at 80 px and "Play" at 90 px give 90.
						vHolder.musicBtn.measure(0, 0);
						
						musicButtonSize = vHolder.musicBtn.getMeasuredWidth();
						
						vHolder.musicBtn.setText(R.string.play);
						
						vHolder.musicBtn.measure(0, 0);
						int size = vHolder.musicBtn.getMeasuredWidth();
						
						if(size>musicButtonSize)
							musicButtonSize = size;
					
				}			
				// Applied to every newly inflated button, whether or not it did the measuring.
				vHolder.musicBtn.getLayoutParams().width= musicButtonSize;
				
				cellView.setTag(vHolder);
				
			}
			
			vHolder.itemPosition= position;
			// The thumbnail is decoded again on every bind.
			Bitmap bmp = BitmapFactory.decodeResource(res, exT.getThumbResourseId());		
			vHolder.image.setImageBitmap(bmp);
			
			vHolder.videoUri = exT.getLoopUri();
			vHolder.urlStringId = exT.musicUrlStringId;
			

			
			Log.v(TAG, "View requested, pos "+position+ "  convertView-"+(convertView!=null)+" plaingVideoPosition = "+plaingVideoPosition);
			
			//Use this conditions to define what video shoud be played
			if(plaingVideoPosition == position){
				// An empty container means the video isn't running, so rebinding the playing cell
				// never restarts it. Recycled cells at other positions lose any leftover surface.
				if(vHolder.videoContainer.getChildCount()==0){
					videoPlayer.play(vHolder.videoContainer, vHolder.videoUri);
					Log.v(TAG, "Video play requested");
				}
				
			}else{
				if(vHolder.videoContainer.getChildCount()>0){
				
					vHolder.videoContainer.removeAllViews();
					Log.v(TAG, "Video surface removal requested");
				}
			}
			

			//Settings the play back buton state
			if(musicPlayer.mpi == vHolder){
				Log.d(TAG, "viewHolders are equivalent for position"+position);
				// A holder recycled for a different track is detached from the player and shown
				// stopped.
				if(musicPlayer.playingUrlId != vHolder.urlStringId ){
					Log.d(TAG, "UrlIds are diferent for position"+position);
					musicPlayer.mpi = null;
					vHolder.setStoppedUI(false);
				}
				
			}
			
			// The cell now showing the playing track becomes the player's holder and shows the
			// playing state, and the previous holder is reset.
			if(musicPlayer.playingUrlId == vHolder.urlStringId){
				Log.d(TAG, "UrlIds are equivalent for position"+position);				
				if(musicPlayer.mpi!=null)
					musicPlayer.mpi.setStoppedUI(false);
				
				musicPlayer.mpi = vHolder;
				musicPlayer.mpi.setPlayingUI(false);	
			}				
			
			
			// The separator line is hidden only in the last cell.
			if(position == exercises_trainer.size()-1){//Here we remove the line in the last cell
				vHolder.line.setVisibility(View.INVISIBLE);
				
			}else{
				vHolder.line.setVisibility(View.VISIBLE);
			}
			return cellView;
		}

	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// The click is resolved through the holder stored on the cell.
			ViewHolder vHolder = (ViewHolder) view.getTag();
			
			// One click is skipped after a music button press, then normal clicks resume.
			if(ignoreClick==true){
 
				ignoreClick = false;
				return;
			}
			
			Crashlytics.log(Log.VERBOSE, "MainActivity", "Preview item clicked, position "+position);
			
			// Toggle: a showing video is stopped and cleared; otherwise playPreviewVideo marks
			// this position and the rebind starts it.
			if(vHolder.videoContainer!=null && vHolder.videoContainer.getChildCount()>0){
				plaingVideoPosition = -1;
				vHolder.videoContainer.removeAllViews();
			}else{
				
				vHolder.playPreviewVideo();		

			}
			
			notifyDataSetChanged();
			
		
		}

		
		
		/**
		 * Play/stop toggle per cell, routed through the shared MusicPlayer.
		 */
		private class MusicCklListener implements View.OnClickListener{

			@Override
			public void onClick(View v) {
				ViewHolder vh = (ViewHolder)v.getTag();
				ignoreClick = true;
				Crashlytics.log(Log.VERBOSE, "MainActivity", "Preview music button clicked for item position: "+vh.itemPosition);

				
				// Pressing another cell stops the current track, then that cell takes over and
				// plays its own track; pressing the same cell only stops.
				if (vh != musicPlayer.mpi) {
					musicPlayer.stop();
					musicPlayer.mpi = vh;
					musicPlayer.play(vh.urlStringId, res);
				}else{
					musicPlayer.stop();
				}			
				
			}}
		/**
		 * Implements MusicPlayerInterface so the shared MusicPlayer can drive this cell's button,
		 * progress bar and video.
		 */
		private class ViewHolder implements MusicPlayerInterface{
			FrameLayout line;
			FrameLayout videoContainer;
			Button musicBtn;
			ImageView image;

			ProgressBar progressBar;


			int itemPosition;		
			int urlStringId;		
			Uri videoUri;

			@Override
			public void setStoppedUI(boolean stopVideo) {
				// The update is posted with runOnUiThread, so it can be called from any thread;
				// stopVideo true also clears the video.
				final boolean finalStopVideo = stopVideo;
				MainActivity.this.runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						Crashlytics.log(Log.VERBOSE, "MainActivity", "setStopedUi called for position "+itemPosition+" (on UI thread)");

						progressBar.setVisibility(View.INVISIBLE);
						progressBar.setProgress(0);
						musicBtn.setBackgroundResource(R.drawable.yellow_button2);
						musicBtn.setText(R.string.play);
						musicBtn.setTextColor(res.getColor(R.color.blue));
						
						if(finalStopVideo==true){
							plaingVideoPosition = -1;
							videoContainer.removeAllViews();
						}						
					}
				});
			}

			@Override
			public void setPlayingUI(boolean video) {	
				if(video==true){//Here can be two options at False we use progressBar, at true we use video
					playPreviewVideo();
					return;
				}else{					
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setIndeterminate(true);
					musicBtn.setBackgroundColor(Color.TRANSPARENT);
					musicBtn.setText(R.string.stop);
					musicBtn.setTextColor(Color.WHITE);
				}
			}

			@Override
			public void setProgress(int progressValue) {
				// -1 leaves the bar indeterminate; any other value switches it to determinate
				// progress.
				if(progressValue!=-1){			
					progressBar.setIndeterminate(false);
					progressBar.setProgress(progressValue);
				}
			}
			
			/**
			 * Only marks the position and refreshes; getView does the actual playing.
			 */
			public void playPreviewVideo(){
				plaingVideoPosition = itemPosition;
				notifyDataSetChanged();
			}

		}
		


	}

	  /**************************************************************************************************************/
	  /****************************************Gallery ListView***************************************************/
	  /**************************************************************************************************************/
	private class ImageAdapter extends ArrayAdapter<Bitmap>{
		
		
		/**
		 * Supplies gallery images: one per workout plus a final "more apps" image.
		 */
		LayoutInflater layInflater;
		public ImageAdapter(Context context){
            super(context, 0);
            layInflater =getLayoutInflater();
		}

		
		@Override
		public int getCount() {
			// The extra cell is the "more apps" entry that onItemSelected recognizes by position.
			return Utils.workoutsMap.size()+1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vw;
			ImageView imView;
			// The tag holds the ImageView, so recycled views skip findViewById.
			if(convertView!=null){
				vw=convertView;
				
			}else{
				vw=layInflater.inflate(R.layout.image_view, parent, false);
			
				imView = (ImageView) vw.findViewById(R.id.imageView);
				vw.setTag(imView);
			}
			
			imView = (ImageView) vw.getTag();
			
			// Position p shows workout key p+1; the last position shows the more-apps drawable.
			if(position<getCount()-1){
				imView.setImageResource(Utils.workoutsMap.get(String.valueOf(position+1)).imageId);
				
			}else{
				
				
				imView.setImageResource(R.drawable.more_apps);
			}
			
			
			return vw;
		}

	}
		  /**************************************************************************************************************/
		  /****************************************************************************************************************/



	 private class BuyFinishedListener implements IabHelper.OnIabPurchaseFinishedListener{

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			 // A success that carries no purchase throws an Error holding the response code and
			 // message.
			 if (result.isSuccess()) 
		     {
				 if(info==null){
						String erString=getResources().getString(R.string.er1);
						boolean activityInMemory = true;
						if(MainActivity.this==null)
							activityInMemory = false;
						
						Error er = new Error(erString+" response:"+result.getResponse()+"  mesage"+result.getMessage()+"  activityInMemory: "+activityInMemory);
						throw er;
						
					}
				 
				 // setPurchasedItem clears the commercial flags, and each key is stored as
				 // purchased at the selected workout's price before the buttons refresh.
				 sqlHelper.prepareWritableDB();
				 
				 
				 ArrayList<String> keys = setPurchasedItem(info.getSku());
					
					for(String key:keys){					
						Workout wrk = Utils.workoutsMap.get(key);
						String sku = createSingleSku(wrk);
						sqlHelper.insert(key, sku, Utils.selectedWorkout.price, true);
					}

				 sqlHelper.close();				 
				setButtons();
				
				
		     }else{
		    	 // A failed or cancelled payment is only logged.
		    	 Log.w("atf", "Payment didn't go throug");
		    	
		     }
		}
		 
	 }

	 /**************************** Purchase speciffic methods *****************************/
	 
	 private void showGoogle_Amazon_Error() {
			// Picks the Amazon or Google store error message, depending on Utils.isAmazon.
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			if(Utils.isAmazon){
				adb.setMessage(R.string.amazon_purchase_error);
			}else{
				adb.setMessage(R.string.google_play_error);
			}
			
			final AlertDialog ad = adb.create();
			ad.show();
			
		}

		private void showPrebuyPopUp(final ProductsDiscountInfo sumsInfo){
			 // A negative total is treated as a failed price query.
			 if(sumsInfo.totalPrice<0){
					showGoogle_Amazon_Error();
					return;
				}


				Log.d("atf", "Sum to purchase is: "+sumsInfo.totalPrice);
				
				final Resources resources = getResources();
				
				Dialog dialog;
				
				
				dialog = new Dialog(MainActivity.this);					
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
				View popView = getLayoutInflater().inflate(R.layout.prebuy_popup, null);
				
				final Workout wrk = Utils.selectedWorkout;
				
				ImageView img =(ImageView) popView.findViewById(R.id.image);
				TextView textTitle = (TextView)popView.findViewById(R.id.workoutTitle);				 
				TextView textDiscount = (TextView)popView.findViewById(R.id.discoutText);
				LinearLayout buyAllBundle_linear = (LinearLayout)popView.findViewById(R.id.linear_bundleDescription);
				 
				TextView buyBt = (TextView)popView.findViewById(R.id.buyBt);				 
				TextView buyAllBt =(TextView)popView.findViewById(R.id.getAllBt_details);
				 
				PreBuyCklListener ckl = new PreBuyCklListener(dialog, sumsInfo);
				 
				 
				buyBt.setOnClickListener(ckl);
				// The single-buy button shows the selected workout's price; both bundle controls
				// lead to the discount details.
				buyBt.setText(String.format(resources.getString(R.string.buy), wrk.price));
				buyAllBt.setOnClickListener(ckl);
				buyAllBundle_linear.setOnClickListener(ckl);
				
				 
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferQualityOverSpeed = true;
				Bitmap  bmp = BitmapFactory.decodeResource(resources, wrk.imageId, options);
				img.setImageBitmap(bmp);
				textTitle.setText(wrk.title);
				 
				 
				// Must run before the message is formatted: total 10 with discount 6 gives 40,
				// shown as "40%".
				sumsInfo.createProcentage();
				
				String orOffer = String.format(resources.getString(R.string.buyall_message), sumsInfo.procentage+"%");
				 
				SpannableString spSt = new SpannableString(Html.fromHtml(orOffer));
				
				 textDiscount.setText(spSt);
				 
				 dialog.setContentView(popView);
				 dialog.setTitle(null);
				 dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				 dialog.show();			
		}

		
		/**
		 * Unlocks every workout the SKU covers and returns their keys for storing.
		 */
		private ArrayList<String> setPurchasedItem(String sku){
			String[] skus = new String[1];
			skus[0]= sku;			
			ArrayList<String> keys =  getWorkoutKeys(skus);			
			
			for(String key:keys){					
				Workout wrk = Utils.workoutsMap.get(key);
				wrk.comercial = false;
			}		
			
			return keys;
		}

		/**
		 * Turns purchase SKUs into workout keys, keeping duplicates across SKUs.
		 */
		private ArrayList<String> getWorkoutKeys(String[] skus) {
			ArrayList<String> result = new ArrayList<String>();
			
			for (String sku: skus){
				// The pro-version SKU unlocks every workout except key "1".
				if(sku.equals(Utils.ProVersionSKU)){
					Set<String> keys = Utils.workoutsMap.keySet();
					for(String level:keys){
						if(level.equals("1"))
							continue;
						result.add(level);
					
					}
				}else{
					// The prefix is stripped and the rest split on '.': prefix+"2.5.7" gives
					// ["2","5","7"], prefix+"4" gives ["4"].
					sku = sku.substring(Utils.sku_prefix.length());
					int delimiterPosition=0;
					
					do{
						delimiterPosition = sku.indexOf('.');
						
						if(delimiterPosition!=-1){
							String level = sku.substring(0, delimiterPosition);
							result.add(level);
							sku = sku.substring(delimiterPosition+1, sku.length());
						}else{
							result.add(sku);
						}
						
					}while(delimiterPosition!=-1);
				}
					
			}
			
			return result;
		}


		/**
		 * Builds the bundle SKU from the commercial workouts' indexes in ascending order.
		 */
		private String createSkuForAll(){
			StringBuilder sb = new StringBuilder();
		
			ArrayList<Integer> lvls = new ArrayList<Integer>();
			
    		sb.append(Utils.sku_prefix);
    		
    		Iterator<String> keys = Utils.workoutsMap.keySet().iterator();
    		
    		
    		while(keys.hasNext()){
    			Workout wrk = Utils.workoutsMap.get(keys.next());			
    			

    			// Insertion into a sorted list: commercial indexes 5, 2, 3 produce [2, 3, 5] and
    			// then prefix+"2.3.5".
    			if(wrk.comercial == true){								
    				boolean putLast = true;
    				
    				for (int i=0; i<lvls.size(); i++){
    				    if (lvls.get(i) > wrk.index ){
    				    	lvls.add(i, wrk.index);
    				    	putLast = false;
    				        break;
    				    }			        
    				}//for
    				
    				if(putLast == true)
    					lvls.add(wrk.index);	    				
    				
    			}
    			
    			
    		}
    	
    		for(int k:lvls){    				    					
				sb.append(new StringBuilder().append(String.valueOf((k))).append('.').toString());
			}
    		// Drops the trailing '.'; if no workout is commercial, the last character of the
    		// prefix is dropped instead.
    		sb.deleteCharAt(sb.length()-1);
    		return sb.toString();
		}
		
		/**
		 * The special offer always uses the pro-version SKU.
		 */
		private String createSpecialOfferSku(){	
			return Utils.ProVersionSKU;			
		}
		
		/**
		 * Index 4 gives prefix+"4", the form that getWorkoutKeys parses back.
		 */
		private String createSingleSku(Workout wrk){
			return Utils.sku_prefix+String.valueOf(wrk.index);
		}
	 /***************** Querying Purchases ************************************************************************************/
	 private ProductsDiscountInfo queryForPurchases(){
		 // Opened before the try so the catch can close it and reopen the database for reading.
		 sqlHelper.prepareWritableDB();
	    	try{	    		
	    		
	    		float sumItems = 0;
	    		// -1 marks "no bundle price", which shouldShowOffer tests for.
	    		final float noDiscount = -1;
	    		float proVersionPrice=noDiscount;
	    		
	    		
	    		Set<String> wrkKeySet = Utils.workoutsMap.keySet();
	    		Iterator<String> keyIter = wrkKeySet.iterator();
	    		
	    		ArrayList<String> skusList = new ArrayList<String>();
	    		while(keyIter.hasNext()){
	    			String key = keyIter.next();	    			
	    			Workout wrk = Utils.workoutsMap.get(key);    			
	    			// Workout index 1 is never sold, so it is left out of the query.
	    			if(wrk.index!=1)	{	    				
	    				String sku = createSingleSku(Utils.workoutsMap.get(key));
	    				skusList.add(sku);	    				
	    			}
	    		}
	    		
	    		
	    		// A blocking store query, which is why this method runs only on worker threads.
	    		Inventory inv = iabhelper.queryInventory(true, skusList);
	    		
	    		List<Purchase> purchaseList = inv.getAllPurchases();
	    		
	    		String[] purchaseSkus = new String[purchaseList.size()];
	    		
	    		for(int i = 0;i<purchaseSkus.length;i++){
	    			String sku = purchaseList.get(i).getSku();
	    			purchaseSkus[i]=sku;	    			
	    		}
	    		
	    		ArrayList<String> purchasedWorkoutKeys = getWorkoutKeys(purchaseSkus);
	    		
	    		// The table is emptied and rewritten with one row per sold workout, so it always
	    		// mirrors the latest successful query.
	    		sqlHelper.deleteAll();
	    		
	    		
	    		keyIter = wrkKeySet.iterator();
	    		boolean getMoneyType = true;
	    		int purchasedNr = 0;
	    		
	    		while(keyIter.hasNext()){
	    			String key = keyIter.next();	    			
	    			Workout wrk = Utils.workoutsMap.get(key);
	    			
	    			if(wrk.index!=1)	{
	    				String sku = createSingleSku(wrk);
	    				
	    				SkuDetails skuDetails = inv.getSkuDetails(sku);
	    				String price = skuDetails.getPrice();
	    				
	    				wrk.price = price;
	    				Log.d("atf", "price for product "+skuDetails.getTitle()+" is "+price);
	    				
	    				if(getMoneyType){
	    					Utils.moneyType = Utils.extractOnlyStringFromString(price);
	    					getMoneyType=false;
	    				}
	    				
	    				boolean hasPurchase = false;
	    				
	    				for(String purchasedKey:purchasedWorkoutKeys){
	    					if(purchasedKey.contentEquals(key)){
	    						hasPurchase=true;
	    						break;
	    					}
	    				}
	    				
	    				// Owned workouts are counted; locked ones add their price to the sum the
	    				// user would still pay.
	    				if(hasPurchase){
	    					wrk.comercial = false;
	    					
	    					sqlHelper.insert(key, sku, wrk.price, true);
	    					
	    					purchasedNr++;
	    					Log.d("atf", "Inventory has purchase for: "+wrk.title);
	    				}else{
	    					wrk.comercial = true;
	    					
	    					sqlHelper.insert(key, sku, wrk.price, false);
	    					
	    					float priceF = Utils.extractFloatFromString(price);
	    					sumItems+=priceF;
	    				}	   				
	    				
	    			}
	    		}	   
	    		
	    		ProductsDiscountInfo result = new ProductsDiscountInfo(); 
	    		
					
					boolean skuExists = true;
			    
				    // The bundle is queried only while at least two sold workouts remain locked: 6
				    // workouts with 3 owned gives 6>5, a query; 4 owned gives 6>6, no query.
				    if(Utils.workoutsMap.size()>purchasedNr+2) 
				    if(skuExists){
				    	String discountSku = Utils.ProVersionSKU;
				    	
				    	ArrayList<String> skusList1 = new ArrayList<String>();
				    	skusList1.add(discountSku);
				    	
				    	Inventory proVersionInv = iabhelper.queryInventory(true, skusList1);
				    	SkuDetails skuDetails = proVersionInv.getSkuDetails(discountSku);
				    	
				    	String priceSt = skuDetails.getPrice();
				    	
				    	proVersionPrice = Utils.extractFloatFromString(priceSt);
				    	// The bundle price is stored under the key "dis", which restorePurchases
				    	// reads back as the discount.
				    	sqlHelper.insert("dis", discountSku, priceSt, false);
				    	result.sku = discountSku;
			    }	   
				
				
	    		Log.d("atf", "Total price is "+sumItems+"   discounted price is: "+proVersionPrice);	    			    	
				result.totalPrice = sumItems;
				result.realPriceForUser = sumItems;
				// Stays -1 when the bundle was not queried, so no offer is shown.
				result.discountPrice = proVersionPrice;
				
				sqlHelper.close();
				return result;
				
			}catch(Exception e){
				// On any failure the last stored state is used instead; an empty table yields
				// null, and the caller shows the store error.
				Log.e("atf","Quering purchases failed, restoring from db");	
				sqlHelper.close();
				sqlHelper.prepareReadableDB();
				ProductsDiscountInfo result =  sqlHelper.restorePurchases();
			
				sqlHelper.close();
				return result;
			}
	    }

	 /**
	  * Like queryForPurchases but writes no database rows, always fetches the bundle price and
	  * returns null on failure.
	  */
	 private ProductsDiscountInfo querySpecialOfferDiscount(){
		 ProductsDiscountInfo result;
		 
	    	try{
	    	
	    		result = new ProductsDiscountInfo();
	    		float totalSum = 0;
	    		float realSumForUser = 0;
	    		final float noDiscount = -1;
	    		float discountPrice = noDiscount;
	    			    		
	    		Set<String> wrkKeySet = Utils.workoutsMap.keySet();
	    		Iterator<String> keyIter = wrkKeySet.iterator();
	    		
	    		ArrayList<String> skusList = new ArrayList<String>();
	    		while(keyIter.hasNext()){
	    			String key = keyIter.next();
	    			String sku;
	    			Workout wrk = Utils.workoutsMap.get(key);
	    			if(wrk.index!=1)	{		
	    				sku = createSingleSku(Utils.workoutsMap.get(key));
	    				skusList.add(sku);
	    			}
	    		}
	    		
	    		
	    		Inventory inv = iabhelper.queryInventory(true, skusList);
	    		
	    		List<Purchase> purchaseList = inv.getAllPurchases();
	    		
	    		String[] purchaseSkus = new String[purchaseList.size()];
	    		
	    		for(int i = 0;i<purchaseSkus.length;i++){
	    			String sku = purchaseList.get(i).getSku();
	    			purchaseSkus[i]=sku;	    			
	    		}
	    		
	    		ArrayList<String> purchasedWorkoutKeys = getWorkoutKeys(purchaseSkus);	    			    		
	    		
	    		keyIter = wrkKeySet.iterator();
	    		boolean getMoneyType = true;
	    		int purchasedNr = 0;
	    		
	    		while(keyIter.hasNext()){
	    			String key = keyIter.next();	    			
	    			Workout wrk = Utils.workoutsMap.get(key);
	    			
	    			if(wrk.index!=1)	{
	    				String sku = createSingleSku(wrk);
	    				
	    				SkuDetails skuDetails = inv.getSkuDetails(sku);
	    				String price = skuDetails.getPrice();
	    				
	    				wrk.price = price;
	    				Log.d("atf", "price for product "+skuDetails.getTitle()+" is "+price);
	    				
	    				if(getMoneyType){
	    					Utils.moneyType = Utils.extractOnlyStringFromString(price);
	    					getMoneyType=false;
	    				}
	    				
	    				boolean hasPurchase = false;
	    				
	    				for(String purchasedKey:purchasedWorkoutKeys){
	    					if(purchasedKey.contentEquals(key)){
	    						hasPurchase=true;
	    						break;
	    					}
	    				}
	    				
	    				if(hasPurchase){
	    					wrk.comercial = false;
	    					purchasedNr++;
	    					Log.d("atf", "Inventory has purchase for: "+wrk.title);
	    				}else{
	    					wrk.comercial = true;
	    					float priceF = Utils.extractFloatFromString(price);
	    					realSumForUser+=priceF;
	    				}	   				
	    				// totalSum includes every sold workout, owned or not, while realSumForUser
	    				// counts only locked ones: prices 2, 3, 4 with the 2 owned give 9 and 7.
	    				float priceF = Utils.extractFloatFromString(price);
    					totalSum+=priceF;
	    			}
	    		}	   
	    				
	    		Log.d("atf", "Total price is "+totalSum+"   discounted price is: "+discountPrice);	    			    	
				result.totalPrice = totalSum;
				result.realPriceForUser = realSumForUser;
				
				
		    	// Unlike queryForPurchases, the bundle is looked up whatever the number of owned
		    	// workouts.
		    	String discountSku = Utils.ProVersionSKU;
		    	
		    	ArrayList<String> skusList1 = new ArrayList<String>();
		    	skusList1.add(discountSku);
		    	
		    	Inventory proVersionInv = iabhelper.queryInventory(true, skusList1);
		    	SkuDetails skuDetails = proVersionInv.getSkuDetails(discountSku);
		    	
		    	String priceSt = skuDetails.getPrice();
		    	
		    	discountPrice = Utils.extractFloatFromString(priceSt);
		    	result.sku = discountSku;
		    	result.discountPrice = discountPrice;
			
				
				return result;
				
			}catch(Exception e){
				// Any exception yields null, which the caller treats as "show nothing".
				result = null;
				Log.e("atf","Quering purchases failed, restoring from db");				
				
			}
	    	return result;
	    }
	 
	 /**
	  * Worker-thread job behind the get-it button and the setup callback: it queries purchases,
	  * then reacts on the UI thread.
	  */
	 private class RestorePurchasesRunable implements Runnable{
		 ProductsDiscountInfo resullt;
		 Dialog waitingDialog = null;
		 
		 /**
		  * True only while the query runs; a cancel in that window drops the dialog so the result
		  * is never acted on.
		  */
		 private volatile boolean canBeCanceled;
		 @Override
		public void run() {		
		
			 canBeCanceled = true;
			resullt = null;
			// Blocks on store queries, so this must never run on the UI thread.
			resullt = queryForPurchases();
			canBeCanceled = false;
			 
			 // With no dialog (cancelled, or started by the setup callback) nothing is posted; the
			 // flags and database are still updated.
			 if(waitingDialog!=null){
				
				 Runnable quitDialog = new Runnable(){
					
							@Override
							public void run() {
							ProductsDiscountInfo pdi = resullt;
							if(pdi==null){
							MainActivity.this.showGoogle_Amazon_Error();
							}else{
							
							// A worthwhile bundle opens the bundle popup; otherwise the selected
							// workout is bought alone.
							if(pdi.shouldShowOffer()){
								showPrebuyPopUp(pdi);
							}else{
								BuyFinishedListener bfl = new BuyFinishedListener();
								startSinglePurchaseFlow(bfl);
							}
							
							}
							
							waitingDialog.dismiss();
							}
							};
				 
				 
		 			// UI work is posted through uiHandler, created on the UI thread in onCreate.
		 			uiHandler.post(quitDialog);
		 			return;
		 		}
		 
		 }
		 public void cancel(){
			 if(canBeCanceled)
				 waitingDialog = null;
		 }
		 
	 }
	 
	 
	 /**
	  * Same pattern as RestorePurchasesRunable, but it only offers the special deal and never
	  * starts a single purchase.
	  */
	 private class SpecialOfferRestorePurchasesRunable implements Runnable{
		 ProductsDiscountInfo resullt;
		 Dialog waitingDialog = null;
		 
		 private volatile boolean canBeCanceled;
		 
		 
		 @Override
		public void run() {		
		
			 canBeCanceled = true;
			resullt = null;
			resullt = querySpecialOfferDiscount();
			canBeCanceled = false;
			 
			 if(waitingDialog!=null){
				 
				 Runnable quitDialog = new Runnable(){
					
							@Override
							public void run() {
								ProductsDiscountInfo pdi = resullt;
								// The offer dialog opens only with a result worth offering.
								if(pdi!=null && pdi.shouldShowOffer()){
									BuyFinishedListener bfl = new BuyFinishedListener();
									CommerceHelper.get(MainActivity.this).showDialog(iabhelper, pdi, bfl);
								}
								
								// Dismissal is guarded, as the dialog may already be closed or its
								// window gone.
								if(waitingDialog!=null && waitingDialog.isShowing() == true){
									try{
										waitingDialog.dismiss();
									}catch(Exception e){};
								}
							}
							};
				 
				 
		 			uiHandler.post(quitDialog);
		 			return;
		 		}
		 
		 }
		 public void cancel(){
			 if(canBeCanceled)
				 waitingDialog = null;
		 }
		 
	 }
	 

     /**
      * Order matters: the stored state is applied first, then billing is set up, and only its
      * callback queries the store.
      */
     private void queryForPurchasesWithIabInstantiation(){
    	 // Restoring from the database first makes the flags reflect the last known purchases
    	 // before the store answers.
    	 sqlHelper.prepareReadableDB();
    	 sqlHelper.restorePurchases();
    	 sqlHelper.close();
     	
    	 // The helper receives the key produced by Utils.crypt from the stored public key.
    	 iabhelper = new IabHelper(this, Utils.crypt(false,Utils.base64EncodedPublicKey));
     	
     	try{	
     		// The callback ignores whether setup succeeded: it restores on a thread without a
     		// dialog, proposes the offer and clears p_need_restored.
     		iabhelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){

     			@Override
     			public void onIabSetupFinished(IabResult result) {
     				 RestorePurchasesRunable rpr = new RestorePurchasesRunable();
					 Thread thr = new Thread(rpr);
					 thr.start();
					 
					 ProposeSpecialOfferPackage();
					 // Cleared only here, so onResume keeps retrying until a setup callback has
					 // run.
					 p_need_restored = false;
     			}

     		});
     	
     	}catch(Throwable th){
     		// A setup that throws shows the rooted-device message on rooted devices; otherwise the
     		// error is passed to Utils.throwError.
     		if(Utils.isDeviceRooted()){
				Utils.showAlertMesage(R.string.rooted_device_error);
				
			}else{
     		Utils.throwError(th);
			}
     		
     	}
     }
		/**************** Purchase speciffic methods end *****************************/
	 
	 
	 private class PreBuyCklListener implements View.OnClickListener{
		 /**
		  * dl is the popup that opened this listener, and pdi holds its prices and bundle SKU.
		  */
		 ProductsDiscountInfo pdi;
		 Dialog dl;
		 /**
		  * Set by showDiscountDetails so buying the bundle closes both the first popup and the
		  * details dialog.
		  */
		 Dialog dl2=null;
		 public PreBuyCklListener(Dialog dialog, ProductsDiscountInfo sumsInfo){
			 this.dl = dialog;
			 this.pdi = sumsInfo;
		 }
	
		public void setSecondDialog(Dialog dialog) {
			this.dl2 = dialog;
			
		}

		@Override
		public void onClick(View v) {
			final BuyFinishedListener bfl = new BuyFinishedListener();
			int id = v.getId();
			// Buy the selected workout alone, after closing the popup.
			if(id == R.id.buyBt){
				Crashlytics.log(Log.VERBOSE, "MainActivity", "Buy... button pressed");
				
				dl.dismiss();
				
				if(Utils.isAmazon == true){
					
					amazon.initiatePurchase(createSingleSku(Utils.selectedWorkout));
				}else{
					startSinglePurchaseFlow(bfl);
				}				
				
			}else if(id == R.id.getAllBt_details
					|| id == R.id.linear_bundleDescription
					|| id == R.id.getSpecialOfferAllBt_details
					|| id == R.id.specialOffer_bundleDescription){
				// Any bundle control opens the discount details, which reuse this listener.
				Crashlytics.log(Log.VERBOSE, "MainActivity", "Get discount! button pressed");
				showDiscountDetails(pdi,this);
			}else if(id == R.id.getAllBt){
				Crashlytics.log(Log.VERBOSE, "MainActivity", "ALL FOR... button pressed");
				try{	
					// Both dialogs close before the bundle purchase starts, using pdi.sku with
					// request code 1 and no payload.
					dl.dismiss();
					
					if(dl2!=null) dl2.dismiss();					
					
					if(Utils.isAmazon){
						
						PurchasingManager.initiatePurchaseRequest(pdi.sku);
					}else{
						// The result arrives through onActivityResult and then bfl.
						iabhelper.launchPurchaseFlow(MainActivity.this,pdi.sku,1,bfl ,null);
					}
					
					
				}catch(Throwable e){
					if(Utils.hasGoogleAcount==false && Utils.isAmazon == false)
					Utils.showAlertMesage(R.string.no_google_account);
				else
					showGoogle_Amazon_Error();
					
				}
			}
					
		}}
		 
	 /**
	  * Special-offer variant of the prebuy popup, showing only the bundle controls.
	  */
	 private void showSpecialOfferPrebuyPopUp(final ProductsDiscountInfo sumsInfo){

		 if(sumsInfo.totalPrice<0){
			showGoogle_Amazon_Error();
			return;
			}
	
		Log.d("atf", "Sum to purchase is: "+sumsInfo.totalPrice);
		
		final Resources resources = getResources();
		
		Dialog dialog = new Dialog(MainActivity.this);					
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		View popView = getLayoutInflater().inflate(R.layout.special_offer_popup, null);
		
		
		ImageView view =(ImageView) popView.findViewById(R.id.specialOffer_image);
		
		  
		LinearLayout buyAllBundle_linear =(LinearLayout) popView.findViewById(R.id.specialOffer_bundleDescription);
		
		
		TextView buyAllBt = (TextView) popView.findViewById(R.id.getSpecialOfferAllBt_details);
					
		// The button shows the bundle price followed by the currency text from Utils.moneyType.
		buyAllBt.setText(String.format(resources.getString(R.string.all_for), sumsInfo.discountPrice, Utils.moneyType));
					
		PreBuyCklListener ckl = new PreBuyCklListener(dialog, sumsInfo);
					
		buyAllBt.setOnClickListener(ckl);
		buyAllBundle_linear.setOnClickListener(ckl);
					
		sumsInfo.createProcentage();
				
		
		dialog.setContentView(popView);
				 
		dialog.setTitle(null);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();
	 
	 }
	 
	 
	/**
	 * Lists the workouts the bundle would unlock, with the regular price, the bundle price and the
	 * saving.
	 */
	private void showDiscountDetails(final ProductsDiscountInfo discountInfo, final PreBuyCklListener prebuyCkl){
		 
		 Resources resources = getResources();
		 Dialog dialog = new Dialog(this);
		 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 
		 Display display = getWindowManager().getDefaultDisplay(); 
		 DisplayMetrics dspMetrics = new DisplayMetrics();
		 display.getMetrics(dspMetrics);
		 
				 		 
		View popView = getLayoutInflater().inflate(R.layout.discount_details_popup, null);
		
		TextView regularPriceTv = (TextView) popView.findViewById(R.id.regularPrice);
		TextView saveTv = (TextView) popView.findViewById(R.id.save);
		MyListView mylistView = (MyListView) popView.findViewById(R.id.mylistView);
		
		TextView getBt = (TextView) popView.findViewById(R.id.getAllBt);
		
		
		// This listener also handles the get-all button, closing both dialogs.
		prebuyCkl.setSecondDialog(dialog);
		getBt.setOnClickListener(prebuyCkl);
		
		getBt.setBackgroundResource(R.drawable.green_button);
		getBt.setText(String.format(resources.getString(R.string.all_for), discountInfo.discountPrice, Utils.moneyType));
		
		regularPriceTv.setText(String.format(resources.getString(R.string.regular_price), discountInfo.totalPrice, Utils.moneyType));
		// The saving is total minus discount with the percentage computed earlier: 10 and 6 give 4
		// and 40%.
		saveTv.setText(String.format(resources.getString(R.string.save), discountInfo.totalPrice - discountInfo.discountPrice, Utils.moneyType, discountInfo.procentage, '%'));
		
		
		ArrayList<String> keyList  = new ArrayList<String>(); 
		
		// Keys 2..n that are still commercial, the same set the bundle SKU covers.
		for (int i = 2; i <=Utils.workoutsMap.size() ; i++) {
			String key = String.valueOf(i);
			Workout wrk = Utils.workoutsMap.get(key);
		if(wrk.comercial == true)
			keyList.add(key);
		}
		
		ArrayList<String> workoutsToShowInTheList  = keyList; 
		
		
		DiscountDetailsAdapter dda = new DiscountDetailsAdapter(this, workoutsToShowInTheList);			
		
		
		mylistView.setAdapter(dda);
		
		// The list is capped at half the screen height.
		mylistView.maxHeight = dspMetrics.heightPixels/2;
		
		dialog.setContentView(popView);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();
		
	 }

	/**
	 * Rows show each listed workout's image, title and price, with a shared price-column width.
	 */
	private class DiscountDetailsAdapter extends ArrayAdapter<String>{
		/**
		 * Measuring happens once, at the first inflated row.
		 */
		boolean measure = true;
		int maxWidth = 0;
		Resources res;
		LayoutInflater inflater;
		
		public DiscountDetailsAdapter(Context context,
				ArrayList<String> workoutKeys) {
			super(context, R.layout.discount_details_cell, workoutKeys);
			inflater = getLayoutInflater();
			res = getResources();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View mainV;
			if(convertView==null){												
				mainV= inflater.inflate(R.layout.discount_details_cell,parent, false);
				
				ViewHolder vh = new ViewHolder();
				vh.image=(ImageView)mainV.findViewById(R.id.image);
				vh.title=(TextView)mainV.findViewById(R.id.title);
				vh.price=(TextView)mainV.findViewById(R.id.price);
				vh.lineFrame = (FrameLayout)mainV.findViewById(R.id.lineFrame);
				mainV.setTag(vh);
				
				
				if(measure){
					
					// Finds the longest price string by character count, measures it
					// unconstrained, and uses that width for every row so the prices line up.
					int maxLength = 0;
					String longestPrice = "";
					
					final int size = this.getCount();
					
					for(int i=0;i<size;i++){
						String key = this.getItem(i);
						String price = Utils.workoutsMap.get(key).price;
						if(price!=null){
							int length = price.length();
							if(length>maxLength){
								maxLength=length;
								longestPrice = price;
							}
						}
					}
					
					maxWidth = 0;
					
					vh.price.setText(longestPrice);
					
					vh.price.measure(0, 0);
					int width = vh.price.getMeasuredWidth();
					if(maxWidth<width) maxWidth = width;
						
					
					measure = false;
					
					Log.d("atf","Measuring finished");
				}
				// Set only on newly inflated rows; recycled rows keep the width they already have.
				vh.price.getLayoutParams().width = maxWidth;
			}else{
				mainV = convertView;
			}
			
			ViewHolder vh = (ViewHolder) mainV.getTag();
			Workout wrk = Utils.workoutsMap.get(this.getItem(position));
			
			
			vh.title.setText(wrk.title);
			vh.price.setText(wrk.price);
			
			if(position==this.getCount()-1)
				vh.lineFrame.setVisibility(View.GONE);
			else
				vh.lineFrame.setVisibility(View.VISIBLE);
			
			
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferQualityOverSpeed = true;
				// A sample size of 2 decodes at half width and half height.
				options.inSampleSize = 2;
				
				Bitmap  bmp = BitmapFactory.decodeResource(res, wrk.imageId, options);
				vh.image.setImageBitmap(bmp);
	
			
			return mainV;
		}
		
		 private class ViewHolder{
			ImageView image;
			TextView title;
			TextView price;
			FrameLayout lineFrame;
						
		}


	}
	 
	 /**
	  * Passed to WaitingDialog.prepare; running it cancels the wrapped special-offer job, and a
	  * null target is tolerated.
	  */
	 private class SpecialOfferWaitingDialogCancelation implements Runnable{
		 SpecialOfferRestorePurchasesRunable runableToCancel;
		
		
		 public SpecialOfferWaitingDialogCancelation( SpecialOfferRestorePurchasesRunable runableToCancel){
			 this.runableToCancel=runableToCancel;			
		}
		 
		public void run() {
			if(runableToCancel!=null)
				runableToCancel.cancel();			
		}	
	 }
	 
	 
	 /**
	  * Same role for RestorePurchasesRunable.
	  */
	 private class WaitingDialogCancelation implements Runnable{
		 RestorePurchasesRunable runableToCancel;
		
		
		 public WaitingDialogCancelation( RestorePurchasesRunable runableToCancel){
			 this.runableToCancel=runableToCancel;			
		}
		 
		public void run() {
			if(runableToCancel!=null)
				runableToCancel.cancel();			
		}	
	 }

	
	 /**
	  * Holds the prices for one offer decision: the sum of all items, what the user would still
	  * pay, the bundle price and its SKU.
	  */
	 public class ProductsDiscountInfo {
	/**
	 * -1 means no bundle price is known.
	 */
	float discountPrice;
	float totalPrice;
	float realPriceForUser;
	int procentage;
	String sku=null;
	
	/**
	 * An offer is worthwhile only when a bundle price exists and does not exceed what the user
	 * would pay: 3.99 against 5.98 is true, 3.99 against 2.99 is false.
	 */
	public boolean shouldShowOffer(){
		if(discountPrice==-1 || discountPrice>realPriceForUser)
			return false;
				
		return true;
			
	}
	
	/**
	 * Rounded saving relative to the full total: (10-6)/10*100 = 40.
	 */
	public int getPercentage(){
		return Utils.roundFloat((totalPrice - discountPrice)/totalPrice*100);
    	}
    	public void createProcentage(){
		this.procentage = Utils.roundFloat((totalPrice - discountPrice)/totalPrice*100);
    	}
	
	
}
	
	
	/**
	 * Local mirror of purchase state, used when the store query fails and at startup.
	 */
	private class MySqlHelper extends SQLiteOpenHelper{
		/**
		 * Handle opened by the prepare methods and released by close.
		 */
		SQLiteDatabase db;

		public MySqlHelper(){
			super(MainActivity.this, "inventory.db", null, 1);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			 	// One row per sold workout plus the "dis" bundle row; the column sizes are not
			 	// enforced by SQLite.
			 	db.execSQL("CREATE TABLE purchases (key c(3), payload c(150), price c(10));");
			
		}

		/**
		 * Only version 1 exists, so there is nothing to migrate.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
		
		public void prepareWritableDB(){
			 db = getWritableDatabase();
		}
		
		public void prepareReadableDB(){
			 db = getReadableDatabase();
		}
		
		/**
		 * Closes the helper and also the stored handle, so the next use must call a prepare method
		 * again.
		 */
		@Override
		public void close(){
			super.close();
			
			if(db!=null){
				db.close();
				db = null;
			}
		}
		
		 public void insert(String key,String sku,String price,boolean purchased){
	        	// Unowned rows store a single space; owned rows store Utils.createPayload of the
	        	// SKU, which restorePurchases recomputes and compares.
	        	String payload = " ";
	        	if(purchased){
	        		payload = Utils.createPayload(sku);
	        	}
	        	  
	        	db.execSQL("INSERT INTO purchases (key, payload, price) VALUES (?, ?, ?);", new Object[]{key, payload, price});
	        }

	
		public void deleteAll() {
			db.execSQL("DELETE FROM purchases;");	
			
		}

		/**
		 * Reapplies stored ownership to the workout flags and returns what is known about the
		 * bundle.
		 */
		public ProductsDiscountInfo restorePurchases() {
			float priceSum = 0;
    		float discountedSum = -1;
    		
    		Cursor c = db.query("purchases", null, null, null, null, null, null);
    		
    		int key_index = c.getColumnIndex("key");
    		int price_index = c.getColumnIndex("price");
    		int payload_index = c.getColumnIndex("payload");
    	
    		// An empty table returns null before the cursor is closed.
    		if(c.moveToFirst()){
    			do{    				
    				String key = c.getString(key_index);
    				
    				// The "dis" row supplies the bundle price; every other row is a workout key.
    				if(key.contentEquals("dis")){
    					discountedSum = Utils.extractFloatFromString(c.getString(price_index));    					
    				}else{
    					Workout wrk = Utils.workoutsMap.get(key);
    					String payload = c.getString(payload_index);
    					// A workout is unlocked only if its stored payload equals the one
    					// recomputed from its own SKU, so unowned rows with " " change nothing.
    					if(payload != null && payload.equals(Utils.createPayload(MainActivity.this.createSingleSku(wrk)))){
    						wrk.comercial = false;
    					}
    				}
    				
    			}while(c.moveToNext());
    		}else{
    			return null;
    		}

    		c.close();
    		
    		ProductsDiscountInfo info = new ProductsDiscountInfo(); 
			
			// priceSum is never added to, so both totals come back as 0.
			info.totalPrice = priceSum;
			info.realPriceForUser = priceSum;
			info.discountPrice = discountedSum;
			
			// The bundle SKU is built after the flags are updated, so it covers only the workouts
			// still locked.
			info.sku=MainActivity.this.createSkuForAll();
			return info;
		}
		
	}

}
