/*
 * Robolectric tests of the store fragment inside MainActivity: search filtering, the billing flow,
 * the no-network path, and downloads through StoreItemDetailsActivity. Download tests run a local
 * HttpServer that answers each path with its own bytes, except paths starting with /Boost, which
 * get 404. They then poll the database or the button while idling the main looper until the
 * AsyncTask has reported. Items are read both through the list and through a fresh DbModel, so a
 * test can check the shown item and the stored row.
 */
package com.dortedor.weightloss.sleeplearning.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dortedor.weightloss.sleeplearning.R;
import com.dortedor.weightloss.sleeplearning.database.DbModel;
import com.dortedor.weightloss.sleeplearning.model.StoreItemDetails;
import com.dortedor.weightloss.sleeplearning.utils.Constatnts;
import com.dortedor.weightloss.sleeplearning.view.activity.MainActivity;
import com.dortedor.weightloss.sleeplearning.view.activity.StoreItemDetailsActivity;
import com.inapp.IabResult;
import com.inapp.Inventory;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StoreFragmentTest {
	/**
	 * Seeded audio name of the free item, id 1.
	 */
	private static final String AUDIO = "Healthy Weight Loss & Self-Esteem SLS App .mp3";
	/**
	 * Where the free item's download lands: DIR plus its name extra plus .sls.
	 */
	private final File freeFile = new File(Constatnts.DIR + "Healthy Weight Loss & Self-Esteem.sls");
	private MainActivity activity;
	private ListView list;

	/**
	 * setup true drives the activity to resumed; false only creates it and calls onStart through
	 * Instrumentation.
	 */
	private StoreFragment start(boolean setup) {
		if (setup)
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		else
			new Instrumentation().callActivityOnStart(activity = Robolectric.buildActivity(MainActivity.class).create().get());
		list = (ListView) activity.findViewById(R.id.lvStoreItems);
		// The store fragment is whatever MainActivity placed in the content view.
		return (StoreFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private StoreItemDetails item(int position) {
		return (StoreItemDetails) list.getItemAtPosition(position);
	}

	/**
	 * Rows come back in _id order, so index i holds id i + 1.
	 */
	private List<StoreItemDetails> stored() {
		DbModel db = new DbModel(activity);
		db.open();
		List<StoreItemDetails> items = db.getAllData();
		db.close();
		return items;
	}

	private void serveAndAwait(Runnable action, Callable<Boolean> done) throws Exception {
		// Fixed port 8765; create throws if that port is already bound.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		server.createContext("/", exchange -> {
			byte[] path = exchange.getRequestURI().getPath().getBytes();
			// A path starting with /Boost gets 404 with no body (length -1); any other gets 200
			// with its decoded path as the body, so a downloaded file holds '/<audio name>'.
			boolean found = !exchange.getRequestURI().getPath().startsWith("/Boost");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? path.length : -1);
			exchange.getResponseBody().write(found ? path : new byte[0]);
			exchange.close();
		});
		server.start();
		// Deleted first, so a file left by an earlier run cannot pass the later checks.
		freeFile.delete();
		action.run();
		// Up to 500 polls 10 ms apart, about 5 seconds; each idle lets the task's onPostExecute
		// run on the main looper.
		for (int i = 0; i < 500 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		server.stop(0);
		// Checked again after stopping the server, so a timeout fails here.
		assertTrue(done.call());
	}

	@Test
	public void searchFiltersTheStoredItems() {
		start(true);
		assertEquals(15, list.getCount());
		EditText search = (EditText) activity.findViewById(R.id.edtSearch);
		// Case does not matter: two titles contain 'Music', and Serenity comes first with id 5
		// against Calm Nights' 12.
		search.setText("MUSIC");
		assertEquals(2, list.getCount());
		assertEquals("Serenity Sleep Music", item(0).title);
		search.setText("nothing like it");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoItemsStore).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		// Clearing the text brings back all 15 rows.
		search.setText("");
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(15, list.getCount());
	}

	@Test
	public void billingShowsLoadingUntilTheInventoryAnswers() {
		start(false);
		View loading = activity.findViewById(R.id.rlRetrivePrice);
		// Loading shows right after start, before the posted inventory answer has run.
		assertEquals(View.VISIBLE, loading.getVisibility());
		// Idling runs the posted inventory answer, which holds no SKUs or purchases.
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, loading.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		// subList(1, 15) covers ids 2 to 15, the 14 paid rows, none of which an empty inventory
		// marks purchased.
		for (StoreItemDetails stored : stored().subList(1, 15))
			assertEquals(0, stored.isPurchased);
		// Response 6 is not 0, so this result is a failure, fed straight into the fragment's
		// listener; its message is expected in an alert.
		start(true).mGotInventoryListener.onQueryInventoryFinished(new IabResult(6, "Error"), null);
		assertEquals("Could not query the products,Error",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void inventoryWritesPricesAndPurchases() {
		StoreFragment fragment = start(true);
		Inventory inventory = new Inventory();
		// SKUs are the seeded links; positions 2 and 3 are ids 3 and 4.
		inventory.addSkuDetails(item(2).link, "$1.99");
		inventory.addSkuDetails(item(3).link, "$2.99");
		inventory.addPurchase(item(3).link, 0);
		fragment.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "ok"), inventory);
		assertEquals("$1.99", item(2).price);
		assertEquals("$1.99", stored().get(2).price);
		// A purchased SKU is expected to store 'Purchased' as its price instead of the SKU price.
		assertEquals("Purchased", stored().get(3).price);
		// Position 4 has no purchase in the inventory, so it stays 0.
		assertEquals(0, stored().get(4).isPurchased);

		// Only the item in the list changes, not its row; id 5, at position 4, is then expected to
		// be stored as Downloaded.
		item(4).isDownloaded = 1;
		// Buying position 1 (All Products, id 2) is expected to mark every row purchased and price
		// every other row Free.
		inventory.addSkuDetails(item(1).link, "$9.99");
		inventory.addPurchase(item(1).link, 0);
		fragment.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "ok"), inventory);
		for (StoreItemDetails stored : stored()) {
			assertEquals(1, stored.isPurchased);
			assertEquals(stored.id == 5 ? "Downloaded" : "Free", stored.price);
		}
	}

	@Test
	public void noNetworkShowsToastAndSkipsBilling() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start(false);
		assertEquals("No active network. Try again", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.rlRetrivePrice).getVisibility());
	}

	@Test
	public void itemOpensDetailsThatDownloadIt() throws Exception {
		start(true);
		// Position 0 is the free item, id 1.
		list.performItemClick(null, 0, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(StoreItemDetailsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(freeFile.getName(), intent.getStringExtra("name") + ".sls");
		assertEquals(AUDIO, intent.getStringExtra("audio"));
		// The extras carry the free item's seeded values: link 'free', id 1, purchased 1, not
		// downloaded.
		assertEquals("free", intent.getStringExtra("store_id"));
		assertEquals(1, intent.getIntExtra("_id", 0));
		assertEquals(1, intent.getIntExtra("purchased", 0));
		// Default 1, so a missing extra fails this check.
		assertEquals(0, intent.getIntExtra("downloaded", 1));

		StoreItemDetailsActivity details = Robolectric.buildActivity(StoreItemDetailsActivity.class, intent).setup().get();
		// Clicks Download and waits until row id 1 is marked downloaded.
		serveAndAwait(() -> details.findViewById(R.id.btnDownload).performClick(), () -> stored().get(0).isDownloaded == 1);
		// The server echoes the decoded request path, so the file shows which URL was fetched.
		assertEquals("/" + AUDIO, new String(Files.readAllBytes(freeFile.toPath())));
		assertEquals("Downloaded", stored().get(0).price);
	}

	@Test
	public void missingFileLeavesTheItemAsItWas() throws Exception {
		start(true);
		// Id 14 is Boost Metabolism; its path starts with /Boost, so the server answers 404.
		Intent intent = new Intent().putExtra("name", "Boost Metabolism").putExtra("_id", 14)
				.putExtra("audio", "Boost Metabolism.mp3").putExtra("purchased", 1);
		View download = Robolectric.buildActivity(StoreItemDetailsActivity.class, intent).setup().get()
				.findViewById(R.id.btnDownload);
		// Waits for onError to re-enable the button.
		serveAndAwait(() -> download.performClick(), () -> download.isEnabled());
		assertEquals(0, stored().get(13).isDownloaded);
		// A non-200 answer returns before the output file is opened, so no file appears.
		assertFalse(new File(Constatnts.DIR + "Boost Metabolism.sls").exists());
	}

	@Test
	public void restoreDownloadsTheFreeAndPurchasedAudio() throws Exception {
		DbModel db = new DbModel(RuntimeEnvironment.getApplication());
		db.open();
		// Id 2 (All Products) is marked purchased and downloaded before the fragment starts.
		db.updatePurchasedInfo(2, 1);
		db.updateDownLoadInfo(2, 1);
		db.close();
		start(true);
		File purchased = new File(Constatnts.DIR + "All Products.sls");
		// Restore is expected to fetch both the free audio and the purchased one; waiting on the
		// length, 17 for '/All Products.mp3', ensures that body is fully written.
		serveAndAwait(() -> shadowOf(activity).clickMenuItem(R.id.mnRestore),
				() -> stored().get(0).isDownloaded == 1 && purchased.length() == "/All Products.mp3".length());
		assertTrue(freeFile.canRead());
		// The same constant serves as both the preferences file name and the key.
		assertTrue(activity.getSharedPreferences(StoreFragment.KEY_IS_DB_STORED, Context.MODE_PRIVATE)
				.getBoolean(StoreFragment.KEY_IS_DB_STORED, false));
	}
}
