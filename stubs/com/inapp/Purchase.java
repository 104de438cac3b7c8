// Stand-in for Google Play in-app billing: a purchase; state 0 is purchased.
package com.inapp;

public class Purchase {
	private int mPurchaseState;

	Purchase(int purchaseState) {
		mPurchaseState = purchaseState;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}
}
