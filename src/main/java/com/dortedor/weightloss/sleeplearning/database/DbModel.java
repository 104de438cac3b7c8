/*
 * Keeps the store catalogue in one SQLite table and maps its rows to StoreItemDetails. The nested
 * helper creates the table on first open and seeds one free item, then the TITLES entries, so ids
 * run from 1 upward in that order. open must be called before any query or update, since they use
 * the database it opens. Queries read every column by position and close their cursor; each update
 * writes one column of one row, found by id.
 */
package com.dortedor.weightloss.sleeplearning.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortedor.weightloss.sleeplearning.R;
import com.dortedor.weightloss.sleeplearning.model.StoreItemDetails;

import java.util.ArrayList;

public class DbModel {
	private static final String TABLE = "store";
	/**
	 * Seeded after the free item, so a title's id is its index plus 2: 'Boost Metabolism' at index
	 * 12 gets id 14, and the table holds 15 rows.
	 */
	private static final String[] TITLES = { "All Products", "Strengthen Your Body",
			"Stop Emotional Eating", "Stop Binge Eating", "Serenity Sleep Music",
			"Runners Hypnosis", "Positive Body Image", "No More Funk Food",
			"Exercise Motivation", "Dreamscape Sleep Learning",
			"Confidence And Self Esteem", "Calm Nights Music", "Boost Metabolism",
			"Overcome Night Eating" };
	private DbHelper helper;
	private SQLiteDatabase db;

	public DbModel(Context context) {
		helper = new DbHelper(context);
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	public ArrayList<StoreItemDetails> getAllData() {
		// Ordered by _id, so list positions follow the seeding order: position 0 is the free item
		// with id 1.
		return read(db.query(TABLE, null, null, null, null, null, "_id"));
	}

	public ArrayList<StoreItemDetails> getData(String key) {
		// Wraps the key in % for a substring match, and SQLite's LIKE ignores ASCII case, so
		// 'MUSIC' finds 'Serenity Sleep Music' and 'Calm Nights Music'. An empty key gives '%%',
		// which matches every titled row.
		return read(db.query(TABLE, null, "title LIKE ?", new String[] { "%" + key + "%" },
				null, null, "_id"));
	}

	public void updatePriceInfo(int id, String price) {
		update(id, "price", price);
	}

	public void updatePurchasedInfo(int id, int value) {
		update(id, "purchased", value);
	}

	public void updateDownLoadInfo(int id, int value) {
		update(id, "downloaded", value);
	}

	private void update(int id, String column, Object value) {
		ContentValues values = new ContentValues();
		// Values are stored as strings; in the INTEGER columns SQLite's affinity turns '1' back
		// into 1, so getInt reads it.
		values.put(column, String.valueOf(value));
		// An id with no row changes nothing, and the updated-row count is discarded.
		db.update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
	}

	private ArrayList<StoreItemDetails> read(Cursor cursor) {
		ArrayList<StoreItemDetails> items = new ArrayList<StoreItemDetails>();
		while (cursor.moveToNext()) {
			StoreItemDetails item = new StoreItemDetails();
			// Reads by index, so this depends on the CREATE TABLE column order, _id first and
			// downloaded last; a null column list returns columns in table order.
			item.id = cursor.getInt(0);
			item.title = cursor.getString(1);
			item.audioName = cursor.getString(2);
			item.type = cursor.getString(3);
			item.link = cursor.getString(4);
			item.price = cursor.getString(5);
			item.isPurchased = cursor.getInt(6);
			item.isDownloaded = cursor.getInt(7);
			items.add(item);
		}
		cursor.close();
		return items;
	}

	private static class DbHelper extends SQLiteOpenHelper {
		private Context context;

		DbHelper(Context context) {
			// onCreate runs only when the database file is first created, and onUpgrade is empty,
			// so a changed schema or seed list never reaches an existing file.
			super(context, "sleeplearning.db", null, 1);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, title TEXT, audio TEXT,"
					+ " type TEXT, link TEXT NOT NULL, price TEXT, purchased INTEGER, downloaded INTEGER)");
			// The free item is seeded already purchased, with 'free' as its link and its title and
			// price taken from string resources.
			insert(db, context.getString(R.string.healthy_weitht_loss_audio),
					"Healthy Weight Loss & Self-Esteem SLS App .mp3", "free",
					context.getString(R.string.free), 1);
			for (String title : TITLES)
				insert(db, title, title + ".mp3", "com.dortedor.weightloss.sleeplearning."
						+ title.replace(" ", "").toLowerCase(), "", 0);
		}

		private void insert(SQLiteDatabase db, String title, String audio, String link,
				String price, int purchased) {
			ContentValues values = new ContentValues();
			values.put("title", title);
			values.put("audio", audio);
			values.put("type", "sls");
			values.put("link", link);
			values.put("price", price);
			values.put("purchased", purchased);
			values.put("downloaded", 0);
			db.insert(TABLE, null, values);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
