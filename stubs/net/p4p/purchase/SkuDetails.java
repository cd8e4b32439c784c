// Stand-in for the Google Play billing helper's SkuDetails: a product's title and price string as
// the store shows them (e.g. "$1.99").
package net.p4p.purchase;

public class SkuDetails {

	private final String title;
	private final String price;

	SkuDetails(String title, String price) {
		this.title = title;
		this.price = price;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}
}
