// Stand-in for the Google Play billing helper's Purchase: an owned product's SKU and the developer
// payload it was bought with.
package net.p4p.purchase;

public class Purchase {

	private final String sku;
	final String developerPayload;

	Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}
}
