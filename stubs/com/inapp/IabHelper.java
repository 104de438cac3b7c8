// Stand-in for Google Play in-app billing: set-up succeeds, and every inventory is empty (nothing bought).
package com.inapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {
	private boolean mDisposed = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Always posts an empty inventory, unlike the real helper, which fetches owned items and
		// prices from Google Play.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!mDisposed)
					listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."),
							new Inventory());
			}
		});
	}

	public void dispose() {
		mDisposed = true;
	}
}
