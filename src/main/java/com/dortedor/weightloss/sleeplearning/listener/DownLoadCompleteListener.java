/*
 * Callback pair through which a download reports failure or success.
 */
package com.dortedor.weightloss.sleeplearning.listener;

public interface DownLoadCompleteListener {
	void onError();

	void onDownloadComplete();
}
