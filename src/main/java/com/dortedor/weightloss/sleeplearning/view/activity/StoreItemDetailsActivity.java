/*
 * Shows one store item from its launching intent and downloads its audio into the download folder
 * as '<name>.sls'. The button is enabled only for a purchased item, and reads Downloaded if the
 * intent says the item is already downloaded. A click disables it and starts DownLoadMusicFromUrl.
 * On success the activity records the download and a Downloaded price in the database; on failure
 * it re-enables the button.
 */
package com.dortedor.weightloss.sleeplearning.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortedor.weightloss.sleeplearning.R;
import com.dortedor.weightloss.sleeplearning.api.DownLoadMusicFromUrl;
import com.dortedor.weightloss.sleeplearning.database.DbModel;
import com.dortedor.weightloss.sleeplearning.listener.DownLoadCompleteListener;
import com.dortedor.weightloss.sleeplearning.utils.Constatnts;
import com.dortedor.weightloss.sleeplearning.utils.SLSURLEncoder;

public class StoreItemDetailsActivity extends Activity {
	private Button downloadButton;

	public static String encode(String fileName) {
		return SLSURLEncoder.encode(fileName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_item_details);
		final String name = getIntent().getStringExtra("name");
		// A missing extra gives 0, which matches no seeded row, since ids start at 1.
		final int id = getIntent().getIntExtra("_id", 0);
		final String audio = getIntent().getStringExtra("audio");
		((TextView) findViewById(R.id.tvNameDetails)).setText(name);
		downloadButton = (Button) findViewById(R.id.btnDownload);
		if (getIntent().getIntExtra("downloaded", 0) == 1)
			showDownloaded();
		else
			downloadButton.setEnabled(getIntent().getIntExtra("purchased", 0) == 1);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled before the task starts, so a second tap cannot start a parallel
				// download.
				downloadButton.setEnabled(false);
				// The URL is the download_url resource plus the encoded audio name, e.g. 'Boost
				// Metabolism.mp3' becomes Boost%20Metabolism.mp3.
				new DownLoadMusicFromUrl(StoreItemDetailsActivity.this,
						getString(R.string.download_url) + encode(audio), Constatnts.DIR,
						name + ".sls", new DownLoadCompleteListener() {

							@Override
							public void onError() {
								downloadButton.setEnabled(true);
							}

							@Override
							public void onDownloadComplete() {
								// Runs on the main thread once the task ends, opening and closing
								// its own database handle around the two updates.
								DbModel dbModel = new DbModel(StoreItemDetailsActivity.this);
								dbModel.open();
								dbModel.updateDownLoadInfo(id, 1);
								dbModel.updatePriceInfo(id, getString(R.string.downloaded));
								dbModel.close();
								showDownloaded();
							}
						}).execute();
			}
		});
	}

	private void showDownloaded() {
		downloadButton.setEnabled(false);
		downloadButton.setText(R.string.downloaded);
	}
}
