// Stand-in for Google Play in-app billing: SKU details and purchases by SKU; only tests add any.
package com.inapp;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public void addSkuDetails(String sku, String price) {
		mSkuMap.put(sku, new SkuDetails(price));
	}

	public void addPurchase(String sku, int purchaseState) {
		mPurchaseMap.put(sku, new Purchase(purchaseState));
	}
}
