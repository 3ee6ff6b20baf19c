package com.jalvarel.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.liabarcarandroid.R;

import java.util.List;

import org.json.JSONObject;

/**
 * 首页店铺搜索结果(search/search.do 的 results)。
 */
public class StoreListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<JSONObject> items;

	public StoreListAdapter(Context context, List<JSONObject> items) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.store_list_item, null);
		}
		TextView list_storeName_tv = (TextView) view.findViewById(R.id.list_storeName_tv);
		TextView list_address_tv = (TextView) view.findViewById(R.id.list_address_tv);

		JSONObject json = items.get(position);
		list_storeName_tv.setText(json.optString("name"));
		String address = json.optString("address");
		list_address_tv.setText(address.equals("null") ? "" : address);
		return view;
	}
}
