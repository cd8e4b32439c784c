// Stand-in for Amazon's in-app purchasing SDK (PurchaseResponse): the answer to a purchase request.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

	private final PurchaseRequestStatus status;

	PurchaseResponse(PurchaseRequestStatus status) {
		this.status = status;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}

	/** Only a successful purchase has a receipt, and none succeeds here. */
	public Receipt getReceipt() {
		// Null even for SUCCESSFUL; Amazon's SDK returns the purchase's receipt then.
		return null;
	}
}
