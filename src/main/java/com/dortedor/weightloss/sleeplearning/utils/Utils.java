/*
 * Static helpers for debug logging under one tag, checking connectivity, and showing a short
 * toast.
 */
package com.dortedor.weightloss.sleeplearning.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class Utils {
	public static void Log(String message) {
		android.util.Log.d("SleepLearning", message);
	}

	public static boolean hasActiveNetwork(Context context) {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active; that counts as offline, as
		// does a network not yet connected.
		return info != null && info.isConnected();
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
