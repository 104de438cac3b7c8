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
import android.widget.Button;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StoreFragmentTest {
	private static final String FREE_FILE = "Healthy Weight Loss & Self-Esteem.sls";
	private MainActivity activity;
	private ListView list;
	private HttpServer server;

	private StoreFragment start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.lvStoreItems);
		return (StoreFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private StoreItemDetails item(int position) {
		return (StoreItemDetails) list.getAdapter().getItem(position);
	}

	private List<StoreItemDetails> stored() {
		DbModel db = new DbModel(activity);
		db.open();
		List<StoreItemDetails> items = db.getAllData();
		db.close();
		return items;
	}

	private void serveFreeAudio() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/Healthy Weight Loss & Self-Esteem SLS App .mp3");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? 5 : -1);
			if (found)
				exchange.getResponseBody().write("audio".getBytes());
			exchange.close();
		});
		server.start();
		new File(Constatnts.DIR + FREE_FILE).delete();
	}

	private void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	@Test
	public void searchFiltersTheStoredItems() {
		start();
		ShadowLooper.idleMainLooper();
		assertEquals(15, list.getAdapter().getCount());
		EditText search = (EditText) activity.findViewById(R.id.edtSearch);
		search.setText("MUSIC");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Serenity Sleep Music", item(0).title);
		search.setText("nothing like it");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoItemsStore).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		search.setText("");
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(15, list.getAdapter().getCount());
	}

	@Test
	public void billingShowsLoadingUntilTheInventoryAnswers() {
		activity = Robolectric.buildActivity(MainActivity.class).create().get();
		new Instrumentation().callActivityOnStart(activity);
		list = (ListView) activity.findViewById(R.id.lvStoreItems);
		View loading = activity.findViewById(R.id.rlRetrivePrice);
		assertEquals(View.VISIBLE, loading.getVisibility());
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, loading.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		for (StoreItemDetails stored : stored().subList(1, 15))
			assertEquals(0, stored.isPurchased);
	}

	@Test
	public void inventoryWritesPricesAndPurchases() {
		StoreFragment fragment = start();
		ShadowLooper.idleMainLooper();
		Inventory inventory = new Inventory();
		inventory.addSkuDetails(item(2).link, "$1.99");
		inventory.addSkuDetails(item(3).link, "$2.99");
		inventory.addPurchase(item(3).link, 0);
		fragment.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "ok"), inventory);
		assertEquals("$1.99", item(2).price);
		assertEquals("$1.99", stored().get(2).price);
		assertEquals("Purchased", item(3).price);
		assertEquals(1, stored().get(3).isPurchased);
		assertEquals(0, stored().get(4).isPurchased);

		item(4).isDownloaded = 1;
		inventory.addSkuDetails(item(1).link, "$9.99");
		inventory.addPurchase(item(1).link, 0);
		fragment.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "ok"), inventory);
		for (StoreItemDetails stored : stored()) {
			assertEquals(1, stored.isPurchased);
			assertEquals(stored.id == 5 ? "Downloaded" : "Free", stored.price);
		}
		assertEquals("Free", item(5).price);
	}

	@Test
	public void noNetworkShowsToastAndSkipsBilling() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
		start();
		assertEquals("No active network. Try again", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.rlRetrivePrice).getVisibility());
	}

	@Test
	public void itemOpensDetailsAndDownloadsIt() throws Exception {
		serveFreeAudio();
		start();
		ShadowLooper.idleMainLooper();
		list.performItemClick(null, 0, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(StoreItemDetailsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Healthy Weight Loss & Self-Esteem", intent.getStringExtra("name"));
		assertEquals(1, intent.getIntExtra("_id", 0));
		assertEquals("Healthy Weight Loss & Self-Esteem SLS App .mp3", intent.getStringExtra("audio"));
		assertEquals("free", intent.getStringExtra("store_id"));
		assertEquals(1, intent.getIntExtra("purchased", 0));

		StoreItemDetailsActivity details = Robolectric.buildActivity(StoreItemDetailsActivity.class, intent).setup().get();
		Button download = (Button) details.findViewById(R.id.btnDownload);
		download.performClick();
		await(() -> stored().get(0).isDownloaded == 1);
		assertEquals("audio", new String(Files.readAllBytes(new File(Constatnts.DIR + FREE_FILE).toPath())));
		assertEquals("Downloaded", stored().get(0).price);
		assertFalse(download.isEnabled());
	}

	@Test
	public void missingFileLeavesTheItemAsItWas() throws Exception {
		serveFreeAudio();
		start();
		ShadowLooper.idleMainLooper();
		Intent intent = new Intent().putExtra("name", "Boost Metabolism").putExtra("_id", 14)
				.putExtra("audio", "Boost Metabolism.mp3").putExtra("purchased", 1);
		StoreItemDetailsActivity details = Robolectric.buildActivity(StoreItemDetailsActivity.class, intent).setup().get();
		Button download = (Button) details.findViewById(R.id.btnDownload);
		download.performClick();
		await(() -> download.isEnabled());
		assertEquals(0, stored().get(13).isDownloaded);
		assertFalse(new File(Constatnts.DIR + "Boost Metabolism.sls").exists());
	}

	@Test
	public void restoreDownloadsTheFreeAudio() throws Exception {
		serveFreeAudio();
		start();
		ShadowLooper.idleMainLooper();
		shadowOf(activity).clickMenuItem(R.id.mnRestore);
		await(() -> stored().get(0).isDownloaded == 1);
		assertTrue(new File(Constatnts.DIR + FREE_FILE).canRead());
		assertTrue(activity.getSharedPreferences(StoreFragment.KEY_IS_DB_STORED, Context.MODE_PRIVATE)
				.getBoolean(StoreFragment.KEY_IS_DB_STORED, false));
	}
}
