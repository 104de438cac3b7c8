/*
 * Robolectric tests of the main screen: the store list on launch, the options menu that opens
 * support, back navigation, and the two support rows. JUnit builds a new instance per test, so
 * each test gets a freshly set-up activity. openSupport drives the menu through the activity's
 * panel callbacks, then idles the main looper so the fragment transaction has run before the
 * support list is looked up.
 */
package com.dortedor.weightloss.sleeplearning.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	private ListView openSupport() {
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// MainActivity adds only Support, so the restore item must come from the hosted fragment's
		// menu.
		assertNotNull(menu.findItem(R.id.mnRestore));
		// Index 0 is Support because the activity adds its item before the fragments add theirs.
		assertEquals("Support", menu.getItem(0).getTitle());
		// Reaches MainActivity.onOptionsItemSelected, which queues the replace; the next line's
		// idle lets the commit run.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
		ShadowLooper.idleMainLooper();
		return (ListView) activity.findViewById(R.id.lvSupport);
	}

	@Test
	public void startShowsStoreAndMenuOpensSupport() {
		assertEquals("Store", activity.getActionBar().getTitle());
		// 15 rows: the free item plus the 14 seeded titles.
		assertEquals(15, ((ListView) activity.findViewById(R.id.lvStoreItems)).getCount());

		ListView rows = openSupport();
		assertEquals("Support", activity.getActionBar().getTitle());
		assertEquals(2, rows.getCount());
		// Builds the second row straight from the adapter, without laying out the list.
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("Leave a review", ((TextView) row.findViewById(R.id.tvNameSupport)).getText().toString());

		// Back pops the support transaction off the back stack, which brings the store fragment
		// back.
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals("Store", activity.getActionBar().getTitle());
		assertNotNull(activity.findViewById(R.id.lvStoreItems));
	}

	@Test
	public void supportRowsSendMailAndOpenReview() {
		ListView rows = openSupport();
		// With activity checking on, an intent no installed activity handles fails to start, so
		// the first row falls back to its toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		rows.performItemClick(null, 0, 0);
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());

		// With checking off, started intents are recorded instead, so the chooser and the mail
		// intent it wraps can be inspected.
		shadowOf(activity.getApplication()).checkActivities(false);
		rows.performItemClick(null, 0, 0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(activity.getString(R.string.friend_mail_sub), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I lose weight with Weight Loss Sleep Learning: get it here",
				mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		// The second row opens the Play Store link as a VIEW intent.
		rows.performItemClick(null, 1, 1);
		Intent review = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		assertEquals(Uri.parse(activity.getString(R.string.playstore_link)), review.getData());
	}
}
