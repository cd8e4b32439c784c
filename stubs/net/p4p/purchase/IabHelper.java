// Stand-in for the Google Play in-app billing helper. No store is reached and the key it is given
// is neither decoded nor checked. Setup always succeeds; the store answers unpaid: it knows only the
// products and purchases a test has put in with addSkuDetails and grantPurchase.
package net.p4p.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private static final Map<String, SkuDetails> storeDetails = new HashMap<String, SkuDetails>();
	private static final List<String> grantedSkus = new ArrayList<String>();

	/** For tests: the store offers this product. */
	public static synchronized void addSkuDetails(String sku, String title, String price) {
		storeDetails.put(sku, new SkuDetails(title, price));
	}

	/** For tests: the user owns this product. */
	public static synchronized void grantPurchase(String sku) {
		if (!grantedSkus.contains(sku)) {
			grantedSkus.add(sku);
		}
	}

	/** For tests: forget every product and purchase put in before. */
	public static synchronized void clearStore() {
		storeDetails.clear();
		grantedSkus.clear();
	}

	private static synchronized boolean isGranted(String sku) {
		return grantedSkus.contains(sku);
	}

	private volatile boolean setupDone = false;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				setupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
						"Setup successful."));
			}
		});
	}

	public boolean IsSetup() {
		return setupDone;
	}

	public void dispose() {
		setupDone = false;
	}

	private void checkSetupDone(String operation) {
		if (!setupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform " + operation);
		}
	}

	/** The purchase flow answers at once, so no activity result is ever the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
		checkSetupDone("queryInventory");
		Inventory inv = new Inventory();
		synchronized (IabHelper.class) {
			for (String sku : grantedSkus) {
				inv.addPurchase(new Purchase(sku, null));
			}
			if (querySkuDetails && moreSkus != null) {
				for (String sku : moreSkus) {
					if (storeDetails.containsKey(sku)) {
						inv.addSkuDetails(sku, storeDetails.get(sku));
					}
				}
			}
		}
		return inv;
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		if (isGranted(sku)) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
					new Purchase(sku, extraData));
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
					"Purchase failed: " + sku), null);
		}
	}
}
