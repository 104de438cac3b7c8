/*
 * Downloads one URL to a file off the main thread and reports the outcome to a listener on the
 * main thread. doInBackground streams the response body into dir + fileName and turns a non-200
 * answer or an I/O error into false. onPostExecute then calls onDownloadComplete or onError.
 */
package com.dortedor.weightloss.sleeplearning.api;

import android.content.Context;
import android.os.AsyncTask;

import com.dortedor.weightloss.sleeplearning.listener.DownLoadCompleteListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadMusicFromUrl extends AsyncTask<Void, Void, Boolean> {
	private String url;
	private String dir;
	private String fileName;
	private DownLoadCompleteListener listener;

	public DownLoadMusicFromUrl(Context context, String url, String dir,
			String fileName, DownLoadCompleteListener listener) {
		this.url = url;
		this.dir = dir;
		this.fileName = fileName;
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200, redirects included, fails before the folder or file is
			// touched.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			new File(dir).mkdirs();
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(dir + fileName)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (success)
			listener.onDownloadComplete();
		else
			listener.onError();
	}
}
