/*
 * Runs the screen for one selected workout: three tab fragments (calendar, exercises, workout),
 * sharing menu items, two ad banners, and a dialog after the video or exercise screens that leads
 * to a purchase offer. onCreate restores the workout from the saved Bundle when the shared Utils
 * state is empty. It then registers the three fragments with a TabContentManager and wires the
 * tabs into either the action bar or a tab bar in the layout. Selecting a tab swaps the visible
 * fragment, sends an analytics screen view and decides which banner shows. Results from other
 * screens are handled at once while the activity is active, or deferred to onResume through
 * mustHandleResult.
 */
package net.p4p.base;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import net.p4p.facebook.MyFacebookHelper;
import net.p4p.purchase.IabHelper;
import net.p4p.purchase.IabResult;
import net.p4p.purchase.Purchase;
import net.p4p.twitter.TwitterUtils;

public class ActivityTwo extends FragmentActivity implements MyTextViewInterface {

	public static final String TAG = "ActivityTwo";
	
	/**
	 * Request code of the most recent onActivityResult; handleActivityResult reads it, possibly
	 * later in onResume.
	 */
	int requestCode;
	/**
	 * Set when a result arrives while the activity is not active; onResume then runs
	 * handleActivityResult, which clears it.
	 */
	boolean mustHandleResult = false;
	
	UiLifecycleHelper uiFBHelper;
	
	/**
	 * True only between the end of onResume and the start of onPause.
	 */
	boolean activityActive = false;
	
	TextView tabTitle1;
	TextView tabTitle2;
	TextView tabTitle3;
	
	CalendarFragment calendarFragment;
	
	/**
	 * Copy of Utils.lang taken in onCreate; onResume compares it to the current value and restarts
	 * the activity when they differ.
	 */
	String uiLanguage;
	public static float minTabTextSize = Float.MAX_VALUE; // this is used to align text dinamicaly set with MyTextView
	
	/**
	 * Created lazily on the first dialog dismissal in handleActivityResult and reused on later
	 * dismissals.
	 */
	IabHelper iabhelper = null;
	
	TwitterUtils twitterUtils;
	
    protected void onCreate(Bundle savedInstanceState) {
    	
    	Crashlytics.log("ActivityTwo, onCreate() started");
    		// Dropping these keys stops the support library from re-creating the old fragments and
    		// view hierarchy; the three tab fragments are built anew below and added on first
    		// selection.
    		if (savedInstanceState != null) {
    			savedInstanceState.remove("android:support:fragments");
    			savedInstanceState.remove("android:viewHierarchyState");
    		}
    		
        	super.onCreate(savedInstanceState);
        	
    		Utils.curentActivity = this;
        	
        	// A null workout means the shared Utils state was lost while saved state survived, so
        	// it is rebuilt from the keys written in onSaveInstanceState; an Error is thrown if
        	// either source is missing.
        	if (Utils.selectedWorkout == null){
        		if (Utils.workoutsMap == null) {
        			throw new Error("workoutsMap is null");
        		}
        		if (savedInstanceState == null) {
        			throw new Error("savedInstanceState is null");
        		}
        		
        		// The key was saved as String.valueOf(index), so the map is looked up by that
        		// string.
        		Utils.selectedWorkout = Utils.workoutsMap.get(savedInstanceState.get("workoutKey"));
            	Utils.laregeScreen = savedInstanceState.getBoolean("screenSize");
            	Settings.get_set_AppCurentLanguage(this);
            	
            	String filePath = savedInstanceState.getString("filePath");
            	if (filePath != null) {
            		Utils.lastAccessedFile = new File(filePath);
            	}
        		
        	}
        	
        	/*********************** FACEBOOK ********************************************/
            uiFBHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state, Exception exception) {
				}
			});
            
            // Must receive the same Bundle so the Facebook helper can restore its own saved state.
            uiFBHelper.onCreate(savedInstanceState);
        	/*********************** END FACEBOOK ********************************************/
                    
        	/********************** TWITTER *********************************************************/
        	twitterUtils = new TwitterUtils(this);
        	/********************** END TWITTER *****************************************************/
        	
        	if (Utils.laregeScreen) {
        		// Large screens are locked to landscape (either way, by sensor), all others to
        		// portrait.
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        	} else {
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	}
        	
        	uiLanguage = new String(Utils.lang);
        	// Applies the current app language to this activity's resources before the layout is
        	// inflated.
        	Settings.setResourcesLanguage(this.getResources());
    		
    		setContentView(R.layout.activity2);
    		
    		mWhiteAdView = (AdView) findViewById(R.id.admobWhiteBannerViewOnActivity2);
    		// Both banners start hidden; TabContentManager.setSelectedTab decides which one, if
    		// any, to show.
    		mWhiteAdView.setVisibility(View.GONE);
    		
    		mYellowAdView = (AdView) findViewById(R.id.admobYellowBannerViewOnActivity2);
    		mYellowAdView.setVisibility(View.GONE);
        	
        	String activityTitle;
        	if (Utils.laregeScreen) {
        		activityTitle = Utils.appFullTitle;
        	} else {
        		activityTitle = Utils.selectedWorkout.title;
        	}
        	
        	// the list of content for each tab
        	TabContentManager tabContnetManager = new TabContentManager(getSupportFragmentManager(), R.id.tabContent);
        	
        	// creating tab content (Calendar)
        	calendarFragment = new CalendarFragment();
        	// Order of addTabContent sets tab indexes: 0 calendar, 1 exercises, 2 workout,
        	// matching the three tab views and the screen names in setSelectedTab.
        	tabContnetManager.addTabContent(calendarFragment);
        	
        	// creating list of exercises
        	ExercisesFragment exercises_Frag = new ExercisesFragment();
        	tabContnetManager.addTabContent(exercises_Frag);
        	
        	// create workout fragment
        	WorkoutFragment wrk_Frag = new WorkoutFragment();
        	tabContnetManager.addTabContent(wrk_Frag);
        	
        	// From Honeycomb on, large screens put the tabs in the action bar, while small screens
        	// keep only a styled title there and use the layout's tab bar; older versions use the
        	// layout's title TextView and tab bar.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        		if (Utils.laregeScreen){
    	        	// put teh tabs in the action bar
    	        	setActionBar(activityTitle, tabContnetManager);
    	        } else {
    	        	// custome design this is to avoid the action bar as much as posible
    	        	setActionBar(activityTitle, null);
    	        	
    				setTabBar(tabContnetManager);
    	        }
        	} else {
        		TextView title = (TextView) findViewById(R.id.titleBar);
            	title.setText(activityTitle);        		
        		
        		setTabBar(tabContnetManager);
        		
        	}
        	
    		Crashlytics.log("ActivityTwo created");
    }

    // this is to know the minimum text size for all tabs
	@Override
	public void changedSize(float newSize) {
		// Keeps one shared minimum: minTabTextSize starts at Float.MAX_VALUE, so the first report
		// always applies. For reports of 30, 24 and 28, all titles become 24 px and the 28 is
		// ignored. The field is static, so the minimum carries over to later instances.
		if (newSize < minTabTextSize){
			minTabTextSize = newSize;
			if (tabTitle1 != null){
				tabTitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX, minTabTextSize);
			}
			if (tabTitle2 != null){
				tabTitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, minTabTextSize);
			}
			if (tabTitle3 != null){
				tabTitle3.setTextSize(TypedValue.COMPLEX_UNIT_PX, minTabTextSize);
			}
		}
		
	}
	
	/********************************* ADMOB ********************************************/
	private AdView mWhiteAdView;
	private AdView mYellowAdView;
	/****************************** END ADMOB ***********************************************/
	
	protected void onPause() {
	    mWhiteAdView.pause();
	    mYellowAdView.pause();
		activityActive = false;
		uiFBHelper.onPause();
		// The download manager is told about pause and resume so it can follow the activity's
		// visibility.
		Utils.downloadManager.onActivityPausse();
		if (Utils.isAmazon) {
			// Only when Utils.isAmazon is set is this activity kept as the last one accessed;
			// onDestroy clears it.
			Utils.lastAccesedActivity = this;
		}
		Crashlytics.log(Log.VERBOSE, TAG, "Activity 2 paused");
		
	    super.onPause();
	  }
	protected void onStop() {
		uiFBHelper.onStop();
		super.onStop();
	  }
	protected void onDestroy() {
		Crashlytics.log(Log.VERBOSE, "ActivityTwo", "Activity is destroing");
		mWhiteAdView.destroy();
	    mYellowAdView.destroy();
		uiFBHelper.onDestroy();
		Utils.lastAccesedActivity = null;
		super.onDestroy();
	  }
	protected void onActivityResult(int requestCode, int resultInt, Intent data) {
		Log.d("ActivityTwo", "OnActivity result called : " + requestCode + " resultInt: " + resultInt);
		this.requestCode = requestCode;
		// Facebook gets the result first, using FacebookListener for dialog completion or error.
		uiFBHelper.onActivityResult(requestCode, resultInt, data, new FacebookListener());
		
		if (activityActive) {// if the activity is visible handle the data here
			handleActivityResult();
		} else { // else mark the need to handle data it in onResume
			mustHandleResult = true;
		}
	    super.onActivityResult(requestCode, resultInt, data);
	}
	protected void onResume() {
	    uiFBHelper.onResume();

		// A language change made elsewhere restarts this activity; super.onResume is still called
		// before the early return because the platform requires it, and the rest of the resume
		// work is skipped.
		if (!uiLanguage.contentEquals(Utils.lang)) {
			Crashlytics.log("Activity 2 on relunch");
	    	Utils.restartActivty(this, null);
	    	super.onResume();
			return;
	    }
		
		Settings.setResourcesLanguage(this.getResources());
		
		Utils.downloadManager.setHiddenUi(false);
		
		activityActive = true;	
		Utils.curentActivity = this;
		// Handles a result that arrived while the activity was paused.
		if (mustHandleResult) {
			handleActivityResult();
		}
		
		Utils.downloadManager.onActivityResume();
		
		Crashlytics.log(Log.VERBOSE, "ActivityTwo", "Activity 2 ressumed");
	    super.onResume();
	    
	    // Ads resume only after super.onResume, the reverse of onPause where they pause first.
	    mWhiteAdView.resume();
	    mYellowAdView.resume();
	  }
	
	protected void onSaveInstanceState(Bundle outState) {
		
		uiFBHelper.onSaveInstanceState(outState);
	    
	    // These keys are exactly the ones onCreate reads back when Utils.selectedWorkout is null.
	    outState.putString("workoutKey", String.valueOf(Utils.selectedWorkout.index));
	    outState.putBoolean("screenSize", Utils.laregeScreen);
	    if (Utils.lastAccessedFile != null) {
	    	outState.putString("filePath", Utils.lastAccessedFile.getAbsolutePath());
	    }
	    
	    Log.d("ActivityTwo", "Instance state saved");
	    
	    super.onSaveInstanceState(outState);
	  }
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.activity2, menu);
	    return true;
	}
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        Crashlytics.log(Log.VERBOSE, TAG, "Settings clicked");
	        boolean result = false;
	        int itemId = item.getItemId();
	        if (itemId == R.id.menu_settings) {
	            Intent inte = new Intent(this, Activity_settings.class);
	            startActivity(inte);
	            result = true;
	        } else if (itemId == R.id.menu_facebook){
	        	Crashlytics.log(Log.VERBOSE, TAG, "Share with facebook selected");
	        	result = true;
	        	if (! Utils.hasInternetAcces()){
					Utils.showAlertMesage(R.string.no_internet_connection);
					return result;
				}
	        	
	        	
	    		Session fbSesion = Session.getActiveSession();
	    		// With an open session, sharing starts now; otherwise a session is opened and
	    		// FacebookListener.call starts sharing once it reports an opened state.
	    		if (fbSesion!= null && fbSesion.isOpened()){
	    			Log.d("ActivityTwo", "Session is opened");
	    			MyFacebookHelper.startSharing(Utils.selectedWorkout, fbSesion, uiFBHelper, this);
	    		} else {
	    			Log.d("ActivityTwo", "Session will open");
	    			Session.openActiveSession(this, true, new FacebookListener());
	    		}
	    		
	        } else if (itemId == R.id.menu_twitter) {
	        	Crashlytics.log(Log.VERBOSE, TAG, "Share with twiter selected");
	        	result = true;
	        	if (! Utils.hasInternetAcces()) {
	        		Utils.showAlertMesage(R.string.no_internet_connection);
					return result;
	        	}
	        	
	        	twitterUtils.postTweet(Utils.selectedWorkout.title, Utils.selectedWorkout.getSharingLinkWithLang());
	        } else if (itemId == R.id.menu_sharing) {
	        	Crashlytics.log(Log.VERBOSE, TAG, "Sharing option clicked");
	        }
	        return result;
	        
	    }
	
	 @TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void setActionBar (String activityTitle, TabContentManager tabContentManager){
			Resources resources = getResources();
			ActionBar actionBar = getActionBar();
			
			Drawable background = resources.getDrawable(R.drawable.yelow_gradient_bar);
			actionBar.setBackgroundDrawable(background);
			
			int textColor = resources.getColor(R.color.blue);
			
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(textColor);
			
			
			// create custom title and put it in the action bar
			TextAppearanceSpan textSizeSpan = new TextAppearanceSpan(ActivityTwo.this, android.R.style.TextAppearance_Small);
			TypefaceSpan textTypefaceSpan = new TypefaceSpan("sans-serif");
			StyleSpan textStyleSpan = new StyleSpan(Typeface.BOLD);
			
			
			SpannableString title = new SpannableString(activityTitle);
			// Each span covers the whole title, from 0 to its length.
			title.setSpan(textSizeSpan, 0, activityTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			title.setSpan(colorSpan, 0, activityTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			title.setSpan(textTypefaceSpan, 0, activityTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			title.setSpan(textStyleSpan, 0, activityTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			
			actionBar.setTitle(title);
			
			if (tabContentManager != null){
				actionBar.setDisplayShowCustomEnabled(true);
				
				View tabView = getLayoutInflater().inflate(R.layout.tabview, null);
				
				LinearLayout tab1 = (LinearLayout) tabView.findViewById(R.id.tabCalendar);
				LinearLayout tab2 = (LinearLayout) tabView.findViewById(R.id.tabExercises);
				LinearLayout tab3 = (LinearLayout) tabView.findViewById(R.id.tabWorkout);
				tabTitle1 = tabTitle(tab1);
				tabTitle2 = tabTitle(tab2);
				tabTitle3 = tabTitle(tab3);
				
				// put all of a tabs at the same lenght as that of largest tab
				tab1.measure(0, 0);
				tab2.measure(0, 0);
				tab3.measure(0, 0);
				
				// Widest natural width wins: for 120, 150 and 90 px, all three tabs get 150.
				int maxWidth = tab1.getMeasuredWidth();
				int width = tab2.getMeasuredWidth();
				if (width > maxWidth){
					maxWidth = width;
				}
				width = tab3.getMeasuredWidth();
				if (width > maxWidth) {
					maxWidth = width;
				}
				
				// apply max width for all tabs
				tab1.getLayoutParams().width = maxWidth;
				tab2.getLayoutParams().width = maxWidth;
				tab3.getLayoutParams().width = maxWidth;
				
				actionBar.setCustomView(tabView);
				
				TabSelectListener tsl = new TabSelectListener(tabContentManager);
				TabManager tabManager = new TabManager(tabView, tsl);
				tabManager.addTab(tab1);
				tabManager.addTab(tab2);
				tabManager.addTab(tab3);
				// Selecting tab 0 runs the listener, which shows the calendar fragment and sets
				// the ad banners.
				tabManager.setTabSelected(0);
			}

		}
	 
	 /**
	  * Same wiring as setActionBar, but using the tab bar already in the activity layout.
	  */
	 private void setTabBar(TabContentManager tabContnetManager){
		 TabSelectListener tsl = new TabSelectListener(tabContnetManager);
			
			View tabView = findViewById(R.id.tabView);
			TabManager tabManager = new TabManager(tabView, tsl);
			
			LinearLayout tab1 = (LinearLayout) findViewById(R.id.tabCalendar);
			LinearLayout tab2 = (LinearLayout) findViewById(R.id.tabExercises);
			LinearLayout tab3 = (LinearLayout) findViewById(R.id.tabWorkout);
			tabTitle1 = tabTitle(tab1);
			tabTitle2 = tabTitle(tab2);
			tabTitle3 = tabTitle(tab3);
			
			tabManager.addTab(tab1);
			tabManager.addTab(tab2);
			tabManager.addTab(tab3);
			
			tabManager.setTabSelected(0);
	 }
	 
	 // the tab's title reports its text size to this activity, which keeps all three at one size
	 private TextView tabTitle(View tab){
		 MyTextView title = (MyTextView) tab.findViewById(R.id.tabTitle);
		 // Registers this activity so the title's text size reports reach changedSize.
		 title.IMyTextViewInterface = this;
		 return title;
	 }
	 
	 /**
	  * Shows or hides each tab's selection indicator; only selection also switches the content.
	  */
	 private class TabSelectListener implements TabManager.SelectListener {
		TabContentManager tabContentManager;
			
		public TabSelectListener(TabContentManager tabContentManager){
			this.tabContentManager = tabContentManager;
		}
		
		// when I select a tab this is called
		@Override
		public void onSelect(View v, int index) {
				
			View selection = v.findViewById(R.id.tabSelection);
			selection.setVisibility(View.VISIBLE);
			
			// The index is the tab's position in TabManager, which matches the fragment order in
			// TabContentManager.
			tabContentManager.setSelectedTab(index);
		}

		@Override
		public void onDeselect(View v, int index) {
			View selection = v.findViewById(R.id.tabSelection);
			selection.setVisibility(View.INVISIBLE);
				
		}
	 }
	 
	// handle the content of a tab
		private class TabContentManager {
			
			FragmentManager fragmentManager;
			private Fragment curentSelectedTab;
			private int tabContainerId;
			
			ArrayList<Fragment> fragmentTabs;
			
			public TabContentManager(FragmentManager fragmentManager, int tabContainerId){
				this.fragmentManager = fragmentManager;
				this.tabContainerId = tabContainerId;
				fragmentTabs = new ArrayList<Fragment>();
			}
			public void addTabContent(Fragment tab){
				fragmentTabs.add(tab);
			}
			
			/**
			 * In one transaction, hides the current fragment, then shows the target if it is
			 * hidden or adds it if not. The first time a tab is chosen its fragment is not hidden,
			 * so it is added to the container.
			 */
			public void setSelectedTab(int index){
				FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
				
				if (curentSelectedTab != null){
					fragTransaction.hide(curentSelectedTab);
				}
				
				curentSelectedTab = fragmentTabs.get(index);
				
				if (curentSelectedTab.isHidden()){
					fragTransaction.show(curentSelectedTab);
				} else {
					fragTransaction.add(tabContainerId, curentSelectedTab);
				}
				
				fragTransaction.commit();
				
				// handle tracking events when clicking the tabs
				EasyTracker tracker = EasyTracker.getInstance(ActivityTwo.this);
				// The tracker id is set before each send, so every tab view goes to
				// Utils.analyticsTrackerId.
				tracker.set("&tid", Utils.analyticsTrackerId);
		    	
				String screenName = null;
				// An index outside 0 to 2 leaves screenName null.
				switch(index){
				case 0:
					screenName = "Calendar";
					break;
				case 1:
					screenName = "Exercises";
					break;
				case 2:
					screenName = "Workout";
					break;
				}
				
				tracker.set("&cd", screenName); // setting the screen view
				
				// sending the action of choosing the tab
				tracker.send(MapBuilder.createAppView().build());
				Crashlytics.log(Log.VERBOSE, TAG, screenName + " tab selected");
				
				// Banners show only for commercial workouts with purchases enabled: the workout
				// tab (2) gets the yellow banner and the other tabs the white one, each with a
				// fresh ad request; otherwise both stay hidden.
				if (Utils.selectedWorkout.comercial && Utils.purchasesEnabled)
                {
					if (index == 2) {
						// load yellow banner	
						mWhiteAdView.setVisibility(View.GONE);
						mYellowAdView.setVisibility(View.VISIBLE);
						AdRequest bannerRequest = new AdRequest.Builder().build();
						mYellowAdView.loadAd(bannerRequest);
					} else {
						// load white banner
						mWhiteAdView.setVisibility(View.VISIBLE);
						mYellowAdView.setVisibility(View.GONE);
						AdRequest bannerRequest = new AdRequest.Builder().build();
						mWhiteAdView.loadAd(bannerRequest);
					}
                } else {
                	mWhiteAdView.setVisibility(View.GONE);
        			mYellowAdView.setVisibility(View.GONE);
                }
			}
		}
		/**
		 * Handles the yes/no dialog from handleActivityResult; date must be set before the dialog
		 * is shown.
		 */
		class DialogCklListener implements DialogInterface.OnClickListener {
			 
			 Date date;
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						Crashlytics.log(Log.VERBOSE, TAG, "Clicked ok -> (Set workout in done) in Workout postwatch dialog");
						if (calendarFragment.dateList.getStatus4Date(date) == 0){
							calendarFragment.setInTodo(date);
						}
						calendarFragment.setInDone(date);
						calendarFragment.calendar.refreshView();
					} 				
				}
			 
		 }
		
		/**
		 * Serves as the share dialog callback in onActivityResult and as the session callback when
		 * a session is opened from the menu.
		 */
		private class FacebookListener implements FacebookDialog.Callback, Session.StatusCallback {

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				Log.i("ActivityTwo", "Facebook dialog,    success!");
				if (data == null){
					return;
				}
				String gesture = data.getString("com.facebook.platform.extra.COMPLETION_GESTURE");
			    // A cancelled share closes the session and clears its token, so the next share
			    // attempt opens a new session.
			    if (gesture != null && gesture.contentEquals("cancel")){// if the actio is canceld cloase the sesion
			    	Session fbSession = Session.getActiveSession();
					if (fbSession != null){
			    	fbSession.closeAndClearTokenInformation();
			    	Log.d("ActivityTwo", "fbSesion closed");
					}
			    }
			}

			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				// if there is an error close the sesion
				Session fbSession = Session.getActiveSession();
				if (fbSession != null){
		    	fbSession.closeAndClearTokenInformation();
		    	Log.d("ActivityTwo", "fbSesion closed");
				}
			}

			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
				// Called on each session state change; sharing starts only when the session is
				// open.
				if (session != null && session.isOpened()) {
					Log.d("ActivityTwo", "Sesion become oppened");
					MyFacebookHelper.startSharing(Utils.selectedWorkout, session, uiFBHelper, ActivityTwo.this);
				}
			}
			
		}
		
		/**
		 * Acts only for request codes 10 and 11, when today's status is not 3; mustHandleResult is
		 * cleared in every case.
		 */
		private void handleActivityResult() {
			// request codes of the video and exercise details screens
			if (requestCode == 10 || requestCode == 11){
				
				Date today = calendarFragment.today.getTime();
				
				 if (calendarFragment.dateList.getStatus4Date(today) != 3){
					 
					 // The user just closed the video, now we are preseting a dialog box asking if the workout has been watch
					 AlertDialog.Builder adb = new AlertDialog.Builder(this);
					 DialogCklListener ckl = new DialogCklListener();
					 ckl.date = today;
					 adb.setMessage(R.string.video_postwatch_mesage);
					 adb.setPositiveButton(R.string.yes, ckl);
					 adb.setNegativeButton(R.string.no, ckl);
					 AlertDialog ad = adb.create();
					 // Runs on any dismissal, yes or no: the first time, it sets up billing and
					 // shows the offer when setup finishes, whatever the setup result; later it
					 // reuses the existing helper.
					 ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (iabhelper == null){
								iabhelper = new IabHelper(ActivityTwo.this, Utils.crypt(false, Utils.base64EncodedPublicKey));
								try {
									iabhelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
										@Override
										public void onIabSetupFinished(IabResult result) {
											PresentOffer();
										}});
								} catch (Throwable th){
									if (Utils.isDeviceRooted()){
										Utils.showAlertMesage(R.string.rooted_device_error);
									} else {
										Utils.throwError(th);
									}
								}

								}else {
									PresentOffer();
							} 
							
						}
						
					});
					 ad.show();
					 
				}

			}
			
			mustHandleResult = false;
		}
		
		 private void PresentOffer(){
			 // Shows the purchase dialog with the billing helper; the finish listener logs the
			 // outcome.
			 CommerceHelper.get(this).showDialog(iabhelper, null, new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase info) {
						if (result.isSuccess()){
							Log.i("atf", "Purchase OK");
						}else{
							Log.w("atf", "Payment didn't go throug");
						}
						// Set whether or not the purchase succeeded.
						MainActivity.p_need_restored = true;
					}
				});
		 }
		
}
