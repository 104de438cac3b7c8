/*
 * Shows the store catalogue loaded from the local database in a list, filters it as the user
 * types, and opens a details screen for the tapped item. The first time the view is built with a
 * network available, it sets up in-app billing. Once setup succeeds it queries the store for a
 * fixed SKU list and writes each item's price and purchase state into both the in-memory items and
 * the database, hiding the loading panel when done. After that query the Restore menu item
 * re-downloads missing audio files for items marked purchased and downloaded. DbModel is opened
 * just before and closed just after its reads and writes.
 */
package com.dortedor.weightloss.sleeplearning.view.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.inapp.IabHelper;
import com.inapp.IabResult;
import com.inapp.Inventory;
import com.inapp.Purchase;
import com.inapp.SkuDetails;
import com.dortedor.weightloss.sleeplearning.R;
import com.dortedor.weightloss.sleeplearning.adapter.StoreAdapter;
import com.dortedor.weightloss.sleeplearning.api.DownLoadMusicFromUrl;
import com.dortedor.weightloss.sleeplearning.database.DbModel;
import com.dortedor.weightloss.sleeplearning.listener.DownLoadCompleteListener;
import com.dortedor.weightloss.sleeplearning.model.StoreItemDetails;
import com.dortedor.weightloss.sleeplearning.utils.Constatnts;
import com.dortedor.weightloss.sleeplearning.utils.SLSURLEncoder;
import com.dortedor.weightloss.sleeplearning.utils.Utils;
import com.dortedor.weightloss.sleeplearning.view.activity.StoreItemDetailsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StoreFragment extends Fragment implements Constatnts {
	public static final String KEY_IS_DB_STORED = "isDbStored";
	private DbModel dbModel;
	private View retrivePriceView;
	private StoreAdapter adapter;
	private TextView noItems;
	private EditText searchText;
	private String searchKey;
	private ListView storeItemsList;
	private ArrayList<StoreItemDetails> searchList;
	private IabHelper mHelper;
	private ArrayList<StoreItemDetails> list = new ArrayList<StoreItemDetails>();
	private Activity mActivity;
	private boolean iABSetup = false;
	private boolean isFetchedInfo = false;
	private String downUrl = "";
	private int index;
	private int downComplete;
	private int itemIdAll;
	DownLoadCompleteListener listenerAll;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_store, container, false);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			getActivity().getActionBar().setTitle(getString(R.string.store));
		}
		// set has options menu
		setHasOptionsMenu(true);

		// The database stays open only while initView loads the catalogue; the search watcher and
		// later callbacks open and close it again themselves.
		dbModel = new DbModel(getActivity());
		dbModel.open();
		initView(view);
		dbModel.close();
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.store_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retn = false;
		if (item.getItemId() == R.id.mnRestore) {

			retn = true;
			RestoreButtonAction();

		} else {
			retn = super.onOptionsItemSelected(item);
		}
		return retn;
	}

	private void initView(View view) {

		mActivity = getActivity();
		getActivity().getSharedPreferences("sleepLearningSharedPref", Context.MODE_PRIVATE);

		retrivePriceView = view.findViewById(R.id.rlRetrivePrice);
		noItems = (TextView) view.findViewById(R.id.tvNoItemsStore);
		searchText = (EditText) view.findViewById(R.id.edtSearch);
		storeItemsList = (ListView) view.findViewById(R.id.lvStoreItems);

		// list keeps the full catalogue: search results are swapped into the adapter, but clearing
		// the search and the inventory update both go back to this list.
		list = dbModel.getAllData();
		adapter = new StoreAdapter(getActivity(), list);
		storeItemsList.setAdapter(adapter);
		// mHelper is nulled only in onDestroy, so billing setup runs once per fragment instance
		// even if its view is rebuilt.
		if(mHelper == null){
			if(Utils.hasActiveNetwork(getActivity()))
				getPriceInfo();
			else
				Utils.showToast(getActivity(), "No active network. Try again");
		}
		searchList = new ArrayList<StoreItemDetails>();

		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				searchKey = searchText.getText().toString();
				// An empty query restores the full catalogue rather than running a database
				// search.
				if (searchKey.equalsIgnoreCase("")) {
					Utils.Log("Search NUll");
					adapter.swapItems(list);
					noItems.setVisibility(View.GONE);
					storeItemsList.setVisibility(View.VISIBLE);
				} else {
					dbModel.open();
					searchList = dbModel.getData(searchKey);
					dbModel.close();
					int size = searchList.size();
					Utils.Log("Search Size" + size);
					// Zero matches swap the list for the "no items" text; the adapter keeps the
					// previous rows.
					if (searchList.size() > 0) {
						adapter.swapItems(searchList);
						noItems.setVisibility(View.GONE);
						storeItemsList.setVisibility(View.VISIBLE);
					} else {
						noItems.setVisibility(View.VISIBLE);
						storeItemsList.setVisibility(View.GONE);
					}
				}
			}
		});

		storeItemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View view,
					int position, long id) {
				StoreItemDetails details = (StoreItemDetails) parentView
						.getItemAtPosition(position);

				// "store_id" carries link, the same value used as the SKU in the inventory lookup.
				Intent intent = new Intent(getActivity(),
						StoreItemDetailsActivity.class);
				intent.putExtra("name", details.title);
				intent.putExtra("_id", details.id);
				intent.putExtra("audio", details.audioName);
				intent.putExtra("type", details.type);
				intent.putExtra("downloaded", details.isDownloaded);
				intent.putExtra("purchased", details.isPurchased);
				intent.putExtra("store_id", details.link);
				startActivity(intent);

			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		dbModel.open();
		// Reloading on every resume picks up purchase or download flags that the details screen
		// may have changed in the database.
		list = dbModel.getAllData();
		adapter.swapItems(list);
		dbModel.close();
	}

	private void getPriceInfo() {

		mHelper = new IabHelper(mActivity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		mHelper.enableDebugLogging(true);
		// Setup reports back through this listener. On success the flag is set first because
		// onRestoreBtnClicked returns early without it, and the loading panel then stays up until
		// the inventory listener hides it.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Utils.Log("Setup finished.");

				if (!result.isSuccess()) {
					Utils.Log("Oh noes, there was a problem." + result);
					alert(getString(R.string.error_inapp_settings));
				} else {
					iABSetup = true;
					onRestoreBtnClicked();
					setLodingScreen(true);
				}

			}
		});
	}

	/**
	 * Exactly one of the loading panel and the list is visible: true shows the panel, false shows
	 * the list.
	 */
	private void setLodingScreen(boolean value) {

		if (value) {
			storeItemsList.setVisibility(View.GONE);
			retrivePriceView.setVisibility(View.VISIBLE);
		} else {
			retrivePriceView.setVisibility(View.GONE);
			storeItemsList.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// dispose releases the billing connection, and nulling the field makes onRestoreBtnClicked
		// a no-op afterwards.
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

	/**
	 * Merges the store's answer into the catalogue. An item with no SkuDetails keeps its stored
	 * price. With details, the store price is shown; an owned purchase (state 0) replaces that
	 * price with the "purchased" label, or with "downloaded" if the file is already on the device.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {

			dbModel.open();

			Utils
					.Log("Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				// A failed query returns here, so the loading panel stays visible and
				// isFetchedInfo stays false, which keeps Restore disabled.
				alert(getString(R.string.error_product_query)+","+ result.getMessage());
				Utils.Log("Failed to query inventory: "
						+ result);
				return;
			}
			Utils
					.Log("Query inventory was successful.");
			Utils.Log("Message:"+result.getMessage());
			for (int i = 0; i < list.size(); i++) {
				String SKU = list.get(i).link;
				StoreItemDetails sd = list.get(i);
				SkuDetails skuDetails = inventory.getSkuDetails(SKU);
				Purchase purchase = inventory.getPurchase(SKU);
				if(skuDetails != null){
					sd.price = skuDetails.getPrice();
					dbModel.updatePriceInfo(sd.id, skuDetails.getPrice());
					if (purchase != null) {
						int value = purchase.getPurchaseState();
						if(value == 0){ //Item Purchased
							dbModel.updatePurchasedInfo(sd.id, 1);
							sd.isPurchased = 1;
							sd.price = getString(R.string.purchased);
							dbModel.updatePriceInfo(sd.id, getString(R.string.purchased));
							if(sd.isDownloaded == 1){
								sd.price = getString(R.string.downloaded);
								dbModel.updatePriceInfo(sd.id, getString(R.string.downloaded));
							}
						}
					}
				}
			}

			// The bundle item is found by its SKU. If it is owned, every item counts as purchased:
			// downloaded ones show "downloaded" and the rest show "free" instead of a price.
			StoreItemDetails allProductItem = null;
			for (StoreItemDetails itemDetails : list) {
				if(itemDetails.link.equals("com.dortedor.weightloss.sleeplearning.allproducts")){
					allProductItem = itemDetails;
					break;
				}
			}

			// isPurchased here is either the value loaded from the database or the value set by
			// the loop above for an owned purchase.
			if(allProductItem != null && allProductItem.isPurchased == 1){
				// update item as purchased
				for (StoreItemDetails sid : list) {
					dbModel.updatePurchasedInfo(sid.id, 1);
					sid.isPurchased = 1;
					if(sid.isDownloaded == 1){
						dbModel.updatePriceInfo(sid.id, getString(R.string.downloaded));
						sid.price = getString(R.string.downloaded);
					}else{
						dbModel.updatePriceInfo(sid.id, getString(R.string.free));
						sid.price = getString(R.string.free);
					}
				}
			}

			if (adapter != null) {
				adapter.notifyDataSetChanged();
				setLodingScreen(false);
			}
			// Set only on success; RestoreButtonAction checks it so restores use store-confirmed
			// purchase flags.
			isFetchedInfo  = true;
			dbModel.close();
		}
	};


	/**
	 * Requests 14 SKUs, the bundle plus 13 single titles; true asks for item details, which supply
	 * the prices read in the listener.
	 */
	public void onRestoreBtnClicked() {

		if (!iABSetup || mHelper == null)
			return;

		List<String> moreSkus = new ArrayList<String>();
		moreSkus.add("com.dortedor.weightloss.sleeplearning.allproducts");
		moreSkus.add("com.dortedor.weightloss.sleeplearning.strengthenyourbody");
		moreSkus.add("com.dortedor.weightloss.sleeplearning.stopemotionaleating");
		moreSkus.add("com.dortedor.weightloss.sleeplearning.stopbingeeating");
		moreSkus.add("com.dortedor.weightloss.sleeplearning.serenitysleepmusic");
		moreSkus.add("com.dortedor.weightloss.sleeplearning.runnershypnosis");
		moreSkus.add("com.dortedor.weightloss.sleeplearning.positivebodyimage");
		moreSkus.add("com.dortedor.weightloss.sleeplearning.nomorefunkfood");
		moreSkus.add("com.dortedor.weightloss.sleeplearning.exercisemotivation");
		moreSkus.add("com.dortedor.weightloss.sleeplearning.dreamscapesleeplearning");
		moreSkus.add("com.dortedor.weightloss.sleeplearning.confidenceandselfesteem");
		moreSkus.add("com.dortedor.weightloss.sleeplearning.calmnightsmusic");
		moreSkus.add("com.dortedor.weightloss.sleeplearning.boostmetabolism");
		moreSkus.add("com.dortedor.weightloss.sleeplearning.overcomenighteating");
		Utils.Log("Setup successful. Querying inventory.");
		mHelper.queryInventoryAsync(true,moreSkus,mGotInventoryListener);
	}

	/**
	 * Ignored until an inventory query has succeeded.
	 */
	private void RestoreButtonAction() {
		if (isFetchedInfo)
			restoreDownloaded();
	}

	private void restoreDownloaded() {

		// The main bundled audio is restored first if its file can't be read. On completion,
		// database item 1 is marked downloaded and the KEY_IS_DB_STORED flag is written to a
		// preferences file of the same name.
		File file = new File(DIR + getString(R.string.healthy_weitht_loss_audio) + ".sls");
		if (!file.canRead()) {
			String url = getString(R.string.download_url)
					+ SLSURLEncoder
					.encode("Healthy Weight Loss & Self-Esteem SLS App .mp3");
			new DownLoadMusicFromUrl(getActivity(), url, DIR,
					getString(R.string.healthy_weitht_loss_audio) + ".sls",
					new DownLoadCompleteListener() {

						@Override
						public void onError() {

						}

						@Override
						public void onDownloadComplete() {

							dbModel.open();
							dbModel.updateDownLoadInfo(1, 1);
							getActivity()
									.getSharedPreferences(KEY_IS_DB_STORED,
											Context.MODE_PRIVATE).edit()
									.putBoolean(KEY_IS_DB_STORED, true)
									.commit();
							dbModel.close();
						}
					}).execute();
		}
		
		// Only items both purchased and marked downloaded whose file is unreadable are fetched
		// again; their database flags are not touched on completion.
		for(int i = 0 ; i < list.size() ; i++){
			index = i;
			StoreItemDetails sdInner = list.get(i);
			if(sdInner.isPurchased == 1 && sdInner.isDownloaded == 1){
				File audioFile = new File(DIR + sdInner.title.replace("'", "") +".sls");
				if(!(audioFile.canRead())){
					downUrl = StoreItemDetailsActivity.encode(sdInner.audioName);
					new DownLoadMusicFromUrl(getActivity(),
								getString(R.string.download_url) + downUrl, DIR, sdInner.title + ".sls",
								new DownLoadCompleteListener() {

									@Override
									public void onError() {

									}

									@Override
									public void onDownloadComplete() {
									}
								}).execute();
				}
			}
		}
	}

	/**
	 * Downloads purchased items one at a time: each completion marks the current item (itemIdAll)
	 * downloaded, counts it and starts the next. An error re-requests the same index because
	 * downComplete is not incremented.
	 */
	private void downLoadAll() {
		final ArrayList<StoreItemDetails> list = dbModel.getAllData();
		downComplete = 0;
		listenerAll = new DownLoadCompleteListener() {

			@Override
			public void onError() {
				checkIsDownloaded(list, downComplete + 1);
			}

			@Override
			public void onDownloadComplete() {
				dbModel.updateDownLoadInfo(itemIdAll, 1);
				dbModel.updatePriceInfo(itemIdAll, getString(R.string.downloaded));
				downComplete++;
				if (downComplete < list.size() - 1) {
					checkIsDownloaded(list, downComplete + 1);
				}
			}
		};

		// The walk starts at index downComplete + 1 = 1. For a 4-item list it visits indexes 1, 2
		// and 3, stopping once downComplete reaches size - 1 = 3.
		checkIsDownloaded(list, downComplete + 1);
	}

	/**
	 * itemIdAll must be set before the download starts, because listenerAll reads it to know which
	 * row to update. Skipped items (not purchased, or already downloaded) are counted and the next
	 * one is tried at once.
	 */
	private void checkIsDownloaded(ArrayList<StoreItemDetails> sList, int index) {
		StoreItemDetails sdInner = sList.get(index);
		itemIdAll = sdInner.id;
		if (sdInner.isPurchased == 1) {
			if (sdInner.isDownloaded == 0) {
				downUrl = StoreItemDetailsActivity.encode(sdInner.audioName);
				new DownLoadMusicFromUrl(getActivity(),
						getString(R.string.download_url) + downUrl, Constatnts.DIR,
						sdInner.title, listenerAll).execute();
			} else {
				downComplete++;
				if (downComplete < sList.size() - 1) {
					checkIsDownloaded(sList, downComplete + 1);
				} else {
					// Reached when the last visited item is already downloaded; it re-marks that
					// item's row.
					dbModel.updateDownLoadInfo(itemIdAll, 1);
				}
			}

		} else {
			downComplete++;
			if (downComplete < sList.size() - 1) {
				checkIsDownloaded(sList, downComplete + 1);
			}
		}
	}
}
