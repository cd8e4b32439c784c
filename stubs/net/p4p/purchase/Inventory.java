// Stand-in for the Google Play billing helper's Inventory: the purchases and product details one
// queryInventory call found.
package net.p4p.purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

	private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	private final List<Purchase> purchases = new ArrayList<Purchase>();

	void addSkuDetails(String sku, SkuDetails details) {
		skuMap.put(sku, details);
	}

	void addPurchase(Purchase purchase) {
		purchases.add(purchase);
	}

	/** null when the store did not describe this SKU. */
	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases);
	}
}
