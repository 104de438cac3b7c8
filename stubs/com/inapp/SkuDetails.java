// Stand-in for Google Play in-app billing: a product's details.
package com.inapp;

public class SkuDetails {
	private String mPrice;

	SkuDetails(String price) {
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}
}
