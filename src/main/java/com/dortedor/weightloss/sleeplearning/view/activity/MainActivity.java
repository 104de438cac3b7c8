/*
 * Hosts the store screen and swaps in the support screen from an options menu entry. Both
 * fragments fill the activity's content view, and back returns to the store because the swap is
 * added to the back stack.
 */
package com.dortedor.weightloss.sleeplearning.view.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.dortedor.weightloss.sleeplearning.R;
import com.dortedor.weightloss.sleeplearning.view.fragment.StoreFragment;
import com.dortedor.weightloss.sleeplearning.view.fragment.SupportFragment;

public class MainActivity extends FragmentActivity {
	private static final int MENU_SUPPORT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a fresh start: after recreation the fragment manager restores the existing
		// fragment, and adding again would stack a second store.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new StoreFragment()).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SUPPORT, Menu.NONE, R.string.support);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items with other ids, such as any added by the hosted fragment, go to the default
		// handling.
		if (item.getItemId() != MENU_SUPPORT)
			return super.onOptionsItemSelected(item);
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SupportFragment()).addToBackStack(null).commit();
		return true;
	}
}
