package com.jalvarel.common.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.liabarcarandroid.R;

import java.util.List;

import org.json.JSONObject;

/**
 * 财务统计：每个商家的余额和押金(user/freeList.do 的 results)。
 */
public class StatiListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Resources re;
	private List<JSONObject> items;

	public StatiListAdapter(Context context, List<JSONObject> items) {
		this.inflater = LayoutInflater.from(context);
		this.re = context.getResources();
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
			view = inflater.inflate(R.layout.stati_list_item, null);
		}
		TextView stati_name_tv = (TextView) view.findViewById(R.id.stati_name_tv);
		TextView stati_balance_tv = (TextView) view.findViewById(R.id.stati_balance_tv);
		TextView stati_deposit_tv = (TextView) view.findViewById(R.id.stati_deposit_tv);

		JSONObject json = items.get(position);
		stati_name_tv.setText(json.optString("name"));
		stati_balance_tv.setText(re.getString(R.string.finance_balance_title) + "："
				+ json.optString("freeCount", "0") + "元");
		stati_deposit_tv.setText(re.getString(R.string.finance_deposit_title) + "："
				+ json.optString("deposit", "0") + "元");
		return view;
	}
}
