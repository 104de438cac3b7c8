/*
 * Backs a list of store items by showing each item's title and price in a row inflated from
 * store_list_item. swapItems replaces the whole list and tells the list view to redraw.
 */
package com.dortedor.weightloss.sleeplearning.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortedor.weightloss.sleeplearning.R;
import com.dortedor.weightloss.sleeplearning.model.StoreItemDetails;

import java.util.ArrayList;

public class StoreAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<StoreItemDetails> items;

	public StoreAdapter(Context context, ArrayList<StoreItemDetails> items) {
		this.context = context;
		this.items = items;
	}

	public void swapItems(ArrayList<StoreItemDetails> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public StoreItemDetails getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a different item after swapItems reorders
		// or filters the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Inflates only when the list hands over no recycled row; a reused row keeps its layout
		// and just gets new texts below.
		if (row == null)
			row = LayoutInflater.from(context).inflate(R.layout.store_list_item, parent, false);
		((TextView) row.findViewById(R.id.tvTitleStore)).setText(items.get(position).title);
		((TextView) row.findViewById(R.id.tvPriceStore)).setText(items.get(position).price);
		return row;
	}
}
