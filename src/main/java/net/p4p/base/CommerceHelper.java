/*
 * Builds and shows a special-offer dialog from a products discount info object and, from its main
 * button, launches the in-app purchase flow for that offer's SKU. One static instance serves one
 * Activity at a time; get() replaces it whenever a different Activity asks and carries over the
 * last discount info. showDialog remembers any non-null discount info and builds the dialog only
 * when the user has not opted out in preferences, the instance has no dialog yet and some discount
 * info is known. A short sound plays on a background executor 250 ms after the dialog appears, and
 * hideDialog dismisses it.
 */
package net.p4p.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.p4p.purchase.IabHelper;

public class CommerceHelper {
	/**
	 * Preferences key set to true by the "do not show" button; once true, showDialog builds
	 * nothing.
	 */
	public static final String SPECIAL_OFFER_HIDE = "offerShown";
	
	private Activity mContext;
	private static CommerceHelper sCommerceHelper;
	/**
	 * Assigned once and never reset to null, so each instance builds the offer dialog at most
	 * once.
	 */
	Dialog dialog = null;
	
    /**
     * One shared background thread that runs the delayed sound tasks for every instance.
     */
    private static final ScheduledExecutorService worker = 
    		  Executors.newSingleThreadScheduledExecutor();
	
	public static CommerceHelper get(Activity context) {		
		if(sCommerceHelper == null || 
				context != sCommerceHelper.mContext) {
			// Only the discount info is carried over; the new instance has no dialog, so it may
			// show the offer again for the new Activity.
			CommerceHelper oldHelper = sCommerceHelper;
			sCommerceHelper = new CommerceHelper(context);
			if(oldHelper!=null) {
				sCommerceHelper.savedPDI = oldHelper.savedPDI;
			}
		} 
		
		return sCommerceHelper;
	}

	private CommerceHelper(Activity context) {
		mContext = context;
	}
	
	private MainActivity.ProductsDiscountInfo savedPDI = null;
	
	/**
	 * Values from 1 to 89 round to the nearest multiple of ten with halves rounding up, values of
	 * zero or below become 0, and 90 or more are returned unchanged. Examples: 34 gives 39 then
	 * 30; 35 gives 40; 87 gives 92 then 90; 93 stays 93.
	 */
	private int decimalRound(int number) {
		if(number<90) {
			if(number<=0) {
				number = 0;
			} else { 
				number = number+5; 
				number = number - (number % 10);
			}
		}
		
		return number;
	}
	
	public void showDialog(final IabHelper iabhelper, 
			MainActivity.ProductsDiscountInfo pdi,
			final IabHelper.OnIabPurchaseFinishedListener pListener) {  
		// A null argument keeps discount info passed to an earlier call.
		if(pdi!=null) {
			savedPDI = pdi;
		}
		
		SharedPreferences prefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		boolean hide = prefs.getBoolean(SPECIAL_OFFER_HIDE, false);
		
		// The dialog is built only when the user has not opted out, none was built yet by this
		// instance and some discount info is known.
		if(hide==false && dialog==null && savedPDI!=null) {

			// Set Dialog
			dialog = new Dialog(mContext);
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(R.layout.dialog_banner);
	
			// Create Fonts
			Typeface bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/ProximaNova-Bold.ttf");        
			Typeface light = Typeface.createFromAsset(mContext.getAssets(), "fonts/ProximaNova-Light.ttf");
			Typeface regular = Typeface.createFromAsset(mContext.getAssets(), "fonts/ProximaNova-Reg.ttf");    
			Typeface.createFromAsset(mContext.getAssets(), "fonts/ProximaNova-Sbold.ttf");
			Typeface.createFromAsset(mContext.getAssets(), "fonts/ProximaNova-Thin.ttf");
			                   
	        Resources resources = mContext.getResources();
			
			// Set the Don't Miss This Offer text
	        TextView text = (TextView) dialog.findViewById(R.id.top_text);
	        text.setTypeface(bold);
	        // Font sizes are stored as string resources and parsed with Float.valueOf, so a
	        // non-numeric value throws NumberFormatException.
	        text.setTextSize(Float.valueOf(resources.getString(R.string.dont_miss_this_offer_font_size)));
	        text.setText(resources.getString(R.string.dont_miss_this_offer).toUpperCase());
	
	        // Set "Save Up To X%" text
	        TextView text1 = (TextView) dialog.findViewById(R.id.ribbon_text);
	        text1.setTypeface(regular);
	        text1.setTextSize(Float.valueOf(resources.getString(R.string.save_up_to_font_size)));
	
	        // The rounded percentage with '%' is formatted into the resource text, and the whole
	        // result is uppercased before Html.fromHtml parses it.
	        text1.setText(Html.fromHtml(String.format(resources.getString(R.string.save_up_to),
	        					String.valueOf(decimalRound(savedPDI.getPercentage()))+'%').toUpperCase()));
	        
	        // unlock all workouts
	        TextView text2 = (TextView) dialog.findViewById(R.id.first_option_text);
	        text2.setTypeface(regular);
	        text2.setText(resources.getString(R.string.unlock_all_workouts).toUpperCase());
	        text2.setTextSize(Float.valueOf(resources.getString(R.string.unlock_all_workouts_font_size)));
	        RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) text2.getLayoutParams();
			// Left margin is 10 dp; the top margin is read from a string resource in dp, and both
			// are converted to pixels by px.
			textParams.setMargins(px(10), 
					px(Integer.valueOf(resources.getString(R.string.unlock_all_workouts_top_margin))), 0, 0);
			text2.setLayoutParams(textParams);
			
			// remove advertising
			TextView text3 = (TextView) dialog.findViewById(R.id.second_option_text);
	        text3.setTypeface(regular);
	        text3.setText(resources.getString(R.string.remove_advertising).toUpperCase());
	        text3.setTextSize(Float.valueOf(resources.getString(R.string.remove_advertising_font_size)));
	        RelativeLayout.LayoutParams textParams1 = (RelativeLayout.LayoutParams) text3.getLayoutParams();
			textParams1.setMargins(px(10), 
					px(Integer.valueOf(resources.getString(R.string.remove_advertising_top_margin))), 0, 0);
			text3.setLayoutParams(textParams1);
			
			// no connection required
			TextView text4 = (TextView) dialog.findViewById(R.id.third_option_text);
	        text4.setTypeface(regular);
	        text4.setText(resources.getString(R.string.no_connection_required).toUpperCase());
	        text4.setTextSize(Float.valueOf(resources.getString(R.string.no_connection_required_font_size)));
	        RelativeLayout.LayoutParams textParams2 = (RelativeLayout.LayoutParams) text4.getLayoutParams();
			textParams2.setMargins(px(10), 
					px(Integer.valueOf(resources.getString(R.string.no_connection_required_top_margin))), 0, 0);
			text4.setLayoutParams(textParams2);
			
			// last bundle
			TextView text5 = (TextView) dialog.findViewById(R.id.last_bundle_text);
	        text5.setTypeface(regular);
	        text5.setText(resources.getString(R.string.last_bundle).toUpperCase());
	        text5.setTextSize(Float.valueOf(resources.getString(R.string.last_bundle_font_size)));			
	
	        // all of your products
	        TextView text6 = (TextView) dialog.findViewById(R.id.all_of_your_products_text);
	        
	        // Fills the resource format with the total price and the currency from
	        // Utils.moneyType.
	        text6.setText(Html.fromHtml(String.format(resources.getString(R.string.all_of_your_products),
	        		                                  savedPDI.totalPrice, Utils.moneyType)));
	        
	        text6.setTextSize(Float.valueOf(resources.getString(R.string.all_of_your_products_font_size)));
	        text6.setTypeface(light);
	        
	        // all for button text
			Button button = (Button) dialog.findViewById(R.id.all_for_button);
	        button.setTypeface(light);
	        Spanned buttonText = Html.fromHtml(String.format(resources.getString(R.string.all_for_price),
	        		                        savedPDI.discountPrice, Utils.moneyType).toUpperCase());
	        button.setText(buttonText);
	        
	        RelativeLayout.LayoutParams textParams3 = (RelativeLayout.LayoutParams) button.getLayoutParams();
			textParams3.setMargins(px(20), 
					px(Integer.valueOf(resources.getString(R.string.all_for_price_top_margin))), 
					px(20), px(0));
			button.setLayoutParams(textParams3);
	
			// Final copies let the click listener capture the values; savedPDI is captured as it
			// is when the dialog is built.
			final IabHelper finalIabHelper = iabhelper; 
			final MainActivity.ProductsDiscountInfo finalPDI = savedPDI;
			final IabHelper.OnIabPurchaseFinishedListener finalPurchaseListener = pListener;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starts the purchase for the captured SKU with request code 1 and a payload
					// built from the same SKU, then closes the dialog.
					finalIabHelper.launchPurchaseFlow(mContext, finalPDI.sku, 1, 
							finalPurchaseListener, Utils.createPayload(finalPDI.sku));
					hideDialog();
				}
			});
			
			// available at single purchase price text 
			TextView text7 = (TextView) dialog.findViewById(R.id.available_at_price_text);
			text7.setText(resources.getString(R.string.available_at_price));
	        text7.setTypeface(light);
			
	        // do not show button
			Button button1 = (Button) dialog.findViewById(R.id.do_not_show_button);
			button1.setText(resources.getString(R.string.do_not_show));
			button1.setTypeface(light);
			// The underline flag is OR-ed in so the button's other paint flags are kept.
			button1.setPaintFlags(button1.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences prefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			    	SharedPreferences.Editor editor = prefs.edit();
			    	editor.putBoolean(SPECIAL_OFFER_HIDE, true);
			    	// Stores the opt-out so every later showDialog call skips building the offer.
			    	editor.commit();
					hideDialog();
				}
			});

			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					playSound();
				}
			});
			
			// When the Activity is finishing the dialog is not shown, yet it stays assigned, so
			// this instance will not build another.
			if(!mContext.isFinishing()) { 
				dialog.show();
			}
		}
    }

	void playSound() { 
		// Runs on the worker thread; the player releases itself when playback completes.
		Runnable task = new Runnable() {
			@Override public void run() {
				MediaPlayer mp = MediaPlayer.create(mContext, R.raw.toy);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mp.start();
			}
		};
		
		// Scheduled 250 ms ahead and started from onShow, so the sound follows the dialog's
		// appearance.
		worker.schedule(task, 250, TimeUnit.MILLISECONDS); 
	}
	
	public void hideDialog() {
		// Only a dialog that is currently showing is dismissed, and any exception from dismiss is
		// swallowed.
		if (dialog != null && dialog.isShowing()) { 
	        try {
	        	dialog.dismiss();
	        } catch (Exception e) {
	          // ignore dismiss failures
	        }
	    }
	}
	
    // converts density-independent pixels to pixels
    private int px(int dips) {
    	// Multiplies by the screen density; at density 2.0, px(10) returns 20.
    	Resources r = mContext.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, 
                                                     r.getDisplayMetrics()));
    }
}
