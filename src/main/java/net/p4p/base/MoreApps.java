/*
 * Shows tiles that promote other apps inside a host FrameLayout, then opens the chosen app or its
 * store page. setView inflates the layout and builds MyPagerAdapter, whose list of app bundles
 * leaves out the running package. On small screens the bundles feed a ViewPager, and page changes
 * move a SquaresLayout indicator; on large screens each item's view is built at once in a row of
 * equal-width columns. Every fragment made by getItem is recorded in activeFragments, so
 * releaseView can detach them and clear the frame. A click on an image or a title goes to
 * CKLlistener, which reads the app data from the clicked view's tag.
 */
package net.p4p.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

/*
 * Screen showing more P4P apps: a swipeable pager on small screens,
 * a single row of items on large screens.
 */
public class MoreApps {
	/**
	 * Set by setView and cleared by removeView; onActivityResume rebuilds the view only while this
	 * is true.
	 */
	public boolean isShown = false;
	private FrameLayout containerFrame;
	private SquaresLayout squaresLayout;
	/**
	 * Every fragment returned by getItem is appended here, in both layouts, so releaseView can
	 * detach them all in one transaction; after that the list is replaced with a new empty one.
	 */
	private ArrayList<Fragment> activeFragments;

	public final static String tag = "MoreApps";
	
	public MoreApps(FrameLayout container){
		this.containerFrame = container;
		activeFragments = new ArrayList<Fragment>();
	}
	
	/**
	 * Does nothing when no fragment has been recorded, and the frame's children are then left in
	 * place.
	 */
	public void releaseView(){
		if(activeFragments.size() > 0){
			FragmentTransaction ft = Utils.curentActivity.getSupportFragmentManager().beginTransaction();
			for(Fragment frg : activeFragments){
				ft.detach(frg);
			}
			ft.commit();
			activeFragments = new ArrayList<Fragment>();
			
			containerFrame.removeAllViews();
		}
	}
	
	/**
	 * Rebuilds the tiles after the activity resumes if they were showing, using the current
	 * Utils.curentActivity for inflation and for the fragment manager.
	 */
	public void onActivityResume() {
		if(isShown){
			if(containerFrame == null)
				return;
			setView();
		}
	}
	
	/**
	 * Drops the fragments and views, then hides the frame and marks the screen as not shown.
	 */
	public void removeView(){
		releaseView();

		containerFrame.setVisibility(View.GONE);
		isShown = false;
	}
	
	public void setView() {

		LayoutInflater inflater = Utils.curentActivity.getLayoutInflater();
		
		// Inflated with no parent; it is added to the frame only at the end, once one of the two
		// layouts has been filled.
		View mainView = inflater.inflate(R.layout.more_apps, null);
		
		MyPagerAdapter adapter = new MyPagerAdapter(Utils.curentActivity.getSupportFragmentManager());
		
		if (!Utils.laregeScreen) {
			ViewPager viewPager = (ViewPager)mainView.findViewById(R.id.viewPager);
			squaresLayout = (SquaresLayout)mainView.findViewById(R.id.squres);
			viewPager.setAdapter(adapter);
			viewPager.setOnPageChangeListener(new PageChangeListener());
			// One square per remaining app, after the running package has been removed; square 0
			// matches the pager's first page.
			squaresLayout.setSquares(adapter.getCount());
			squaresLayout.setPosition(0);
		} else {
			LinearLayout ll = (LinearLayout)mainView.findViewById(R.id.linearScrool);
			int count = adapter.getCount();
			// The weight sum equals the item count, and each column has width 0 and weight 1, so
			// each gets an equal share: with 3 apps each column takes one third of the row.
			ll.setWeightSum(count);		
			for(int positon = 0; positon < count; positon++){
				// getItem also records the fragment in activeFragments; its onCreateView is called
				// directly, outside any transaction, and only needs the arguments that getItem
				// set.
				View v = adapter.getItem(positon).onCreateView(inflater, ll, null);
				LinearLayout ll2 = new LinearLayout(Utils.curentActivity);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
				ll2.setLayoutParams(lp);
				// Each item sits in its own wrapper, so it is centred in its column rather than
				// stretched across it.
				ll2.setGravity(Gravity.CENTER_HORIZONTAL);
				ll2.addView(v);
				ll.addView(ll2);
			}
		}	
		containerFrame.addView(mainView);
		containerFrame.setVisibility(View.VISIBLE);
		isShown = true;
	}

	/**
	 * Holds one Bundle per promoted app with the keys imgId, name, url and pack; the URL format
	 * depends on Utils.isAmazon, and for the first app the package name also differs between the
	 * two stores.
	 */
	private class MyPagerAdapter extends FragmentStatePagerAdapter {

		ArrayList<Bundle> aplications;

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
			Resources res = Utils.curentActivity.getResources();
			
			aplications = new ArrayList<Bundle>();
			
			Bundle ap = new Bundle();
			ap.putInt("imgId", R.drawable.abs_logo);
			ap.putString("name", res.getString(R.string.abs));
			if(Utils.isAmazon){
				ap.putString("url", "amzn://apps/android?p=net.p4p.abs");
				ap.putString("pack", "net.p4p.abs");
			} else {
				ap.putString("url", "market://details?id=net.p4p.absen");
				ap.putString("pack", "net.p4p.absen");
			}
			
			aplications.add(ap);
			
			ap = new Bundle();
			ap.putInt("imgId", R.drawable.chest_logo);
			ap.putString("name", res.getString(R.string.chest));
			if(Utils.isAmazon)
				ap.putString("url", "amzn://apps/android?p=net.p4p.chest");
			else
				ap.putString("url", "market://details?id=net.p4p.chest");
			ap.putString("pack", "net.p4p.chest");
			aplications.add(ap);

			ap = new Bundle();
			ap.putInt("imgId", R.drawable.buttocks_logo);
			ap.putString("name", res.getString(R.string.buttocks));
			if(Utils.isAmazon)
				ap.putString("url", "amzn://apps/android?p=net.p4p.buttocks");
			else
				ap.putString("url", "market://details?id=net.p4p.buttocks");
			ap.putString("pack", "net.p4p.buttocks");
			aplications.add(ap);

			ap = new Bundle();
			ap.putInt("imgId", R.drawable.legs_logo);
			ap.putString("name", res.getString(R.string.legs));
			if(Utils.isAmazon)
				ap.putString("url", "amzn://apps/android?p=net.p4p.legs");
			else
				ap.putString("url", "market://details?id=net.p4p.legs");
			ap.putString("pack", "net.p4p.legs");
			aplications.add(ap);
			
			//Remove the current running package from slider data
			String packageName = Utils.curentActivity.getPackageName();
			// Removes any entry whose pack equals the running package; i is stepped back after a
			// removal so the entry that shifts into slot i is also checked. For example, when
			// net.p4p.chest is running, three entries and three pages remain.
			for(int i=0; i < aplications.size(); i++){
				String pk = aplications.get(i).getString("pack");
				if(pk.contentEquals(packageName)){
					aplications.remove(i);
					i--;
				}
			}
		}

	
		/**
		 * Builds a new fragment on each call, so each time the pager recreates a page, another
		 * entry is added to activeFragments.
		 */
		@Override
		public Fragment getItem(int position) {
			Log.d("atf", "Pager position is: "+position);
			
			MyFragment frg = new MyFragment();
			frg.setArguments(aplications.get(position));
			activeFragments.add(frg);
			
			return frg;
		}

		@Override
		public int getCount() {
			return aplications.size();
		}
		
	}
	
	/**
	 * Only attached on small screens, where setView has set squaresLayout.
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			squaresLayout.setPosition(position);
			Crashlytics.log(Log.VERBOSE, tag, "Swiped to position "+position);
		}
		
	}
	
	/**
	 * Renders one app tile from its argument bundle, which must hold the keys set by
	 * MyPagerAdapter.
	 */
	public static class MyFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View mainView = inflater.inflate(R.layout.moreapps_item, container, false);
			
			MyImageButton img = (MyImageButton) mainView.findViewById(R.id.image);
			TextView titleTv = (TextView) mainView.findViewById(R.id.title);
			
			Bundle args = getArguments();
			
			img.setImageResource(args.getInt("imgId"));
			// The image and the title both carry the bundle as their tag, because CKLlistener
			// reads the app data only from the clicked view.
			img.setTag(args);
			// The border width is 2 dp converted to pixels for the current screen.
			img.border = Utils.dpToPixels(2);
			img.borderColor = Utils.curentActivity.getResources().getColor(R.color.yellow);
			
			CKLlistener ckl = new CKLlistener();
			img.setOnClickListener(ckl);
			
			titleTv.setText(args.getString("name"));
			titleTv.setTag(args);
			titleTv.setOnClickListener(ckl);
		       

			img.setCustomImage2();
			return mainView;
       }
    };
    
    /**
     * Opens the app named by the tag's pack if it is installed; otherwise opens its store URL.
     */
    private static class CKLlistener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Bundle args = (Bundle)v.getTag();
			
			PackageManager pkM = Utils.curentActivity.getPackageManager();
			
			PackageInfo pkInfo = null;
			try {
				// Throws NameNotFoundException when the package is not installed, which leaves
				// pkInfo null and selects the store branch.
				pkInfo = pkM.getPackageInfo(args.getString("pack"), PackageManager.GET_ACTIVITIES);
			} catch (PackageManager.NameNotFoundException e) {
				//ok, package not installed
				//send to playstore
			}

			if(pkInfo != null) {
				Crashlytics.log(Log.VERBOSE, MoreApps.tag, args.getString("pack")+" clicked, going to launch app");
				Intent inte;
				// Can return null for an installed package that has no launch activity; setFlags
				// then throws NullPointerException, which is logged, and the null check below
				// skips the launch.
				inte = pkM.getLaunchIntentForPackage(args.getString("pack"));
				
				try{
					// REORDER_TO_FRONT brings an existing instance of the launched activity to the
					// front of its task instead of creating another.
					inte.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				}catch(NullPointerException e){
					Crashlytics.log(Log.WARN, MoreApps.tag, "Launch intent not found for package: "+args.getString("pack"));
					Crashlytics.logException(e);
				}

				if(inte != null)
					Utils.curentActivity.startActivity(inte);
			} else {
				Crashlytics.log(Log.VERBOSE, MoreApps.tag, args.getString("pack")+" clicked, going to playStore");
				//send user to market place.
				String url = args.getString("url");
				
				Intent inte = new Intent();
				inte.setAction(Intent.ACTION_VIEW);
				inte.setData(Uri.parse(url));
				try {
					Utils.curentActivity.startActivity(inte);
				} catch (ActivityNotFoundException e) {
					if(!Utils.isAmazon){
						Utils.showAlertMesage(R.string.google_store_notfound);
					} else {
						Crashlytics.logException(e);
					}
				}
			}
		
			
		}
	}   
}
