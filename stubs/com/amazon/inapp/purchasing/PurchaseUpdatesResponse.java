// Stand-in for Amazon's in-app purchasing SDK (PurchaseUpdatesResponse): the answer to a request
// for the user's past purchases.
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Set;

public class PurchaseUpdatesResponse {

	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	private final PurchaseUpdatesRequestStatus status;
	private final Offset offset;

	PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status, Offset offset) {
		this.status = status;
		this.offset = offset;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return status;
	}

	public Set<Receipt> getReceipts() {
		// Always empty in this stub; Amazon's SDK returns the receipts of the purchases the
		// request found.
		return Collections.<Receipt>emptySet();
	}

	public Set<String> getRevokedSkus() {
		return Collections.<String>emptySet();
	}

	public Offset getOffset() {
		return offset;
	}

	public boolean isMore() {
		return false;
	}
}
