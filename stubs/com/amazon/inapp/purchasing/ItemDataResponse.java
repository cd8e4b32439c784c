// Stand-in for Amazon's in-app purchasing SDK (ItemDataResponse): the answer to an item data
// request.
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Map;

public class ItemDataResponse {

	public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

	private final ItemDataRequestStatus status;

	ItemDataResponse(ItemDataRequestStatus status) {
		this.status = status;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return status;
	}

	public Map<String, Item> getItemData() {
		// Always empty, whatever the status; Amazon's SDK maps each found SKU to its Item.
		return Collections.<String, Item>emptyMap();
	}
}
