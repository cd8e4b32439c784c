// Stand-in for Amazon's in-app purchasing SDK (PurchasingManager). This is the Google Play build,
// so there is no Amazon store: every request is answered to the registered observer, on the main
// thread, with a failed status.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public class PurchasingManager {

	private static BasePurchasingObserver observer;

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	private static void answer(final Runnable call) {
		if (observer != null) {
			new Handler(Looper.getMainLooper()).post(call);
		}
	}

	public static void initiateGetUserIdRequest() {
		final BasePurchasingObserver o = observer;
		answer(new Runnable() {
			@Override
			public void run() {
				o.onGetUserIdResponse(new GetUserIdResponse(
						GetUserIdResponse.GetUserIdRequestStatus.FAILED));
			}
		});
	}

	/**
	 * skus is ignored here, whereas the SDK looks up the item data of those SKUs.
	 */
	public static void initiateItemDataRequest(Set<String> skus) {
		final BasePurchasingObserver o = observer;
		answer(new Runnable() {
			@Override
			public void run() {
				o.onItemDataResponse(new ItemDataResponse(
						ItemDataResponse.ItemDataRequestStatus.FAILED));
			}
		});
	}

	/**
	 * Returns nothing here; the SDK returns the id it gives this request.
	 */
	public static void initiatePurchaseRequest(String sku) {
		final BasePurchasingObserver o = observer;
		answer(new Runnable() {
			@Override
			public void run() {
				o.onPurchaseResponse(new PurchaseResponse(
						PurchaseResponse.PurchaseRequestStatus.FAILED));
			}
		});
	}

	public static void initiatePurchaseUpdatesRequest(final Offset offset) {
		final BasePurchasingObserver o = observer;
		answer(new Runnable() {
			@Override
			public void run() {
				o.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
						PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED, offset));
			}
		});
	}
}
