package com.dortedor.weightloss.sleeplearning.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.dortedor.weightloss.sleeplearning.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsStoreAndMenuOpensSupport() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("Store", activity.getActionBar().getTitle());
		ListView store = (ListView) activity.findViewById(R.id.lvStoreItems);
		assertEquals(15, store.getAdapter().getCount());

		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertNotNull(menu.findItem(R.id.mnRestore));
		MenuItem support = menu.getItem(0);
		assertEquals("Support", support.getTitle());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, support);
		ShadowLooper.idleMainLooper();
		assertEquals("Support", activity.getActionBar().getTitle());
		ListView rows = (ListView) activity.findViewById(R.id.lvSupport);
		assertEquals(2, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("Leave a review", ((TextView) row.findViewById(R.id.tvNameSupport)).getText().toString());

		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals("Store", activity.getActionBar().getTitle());
		assertNotNull(activity.findViewById(R.id.lvStoreItems));
	}
}
