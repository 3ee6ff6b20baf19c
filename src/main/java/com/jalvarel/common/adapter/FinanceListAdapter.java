package com.jalvarel.common.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.liabarcarandroid.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 财务明细(account/list.do 的 results)：
 * type 0 充值, 1 消费, 2 押金, 3 赠送, 4 提现；value 金额；addTime 时间(毫秒)。
 */
public class FinanceListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Resources re;
	private List<JSONObject> items;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");

	public FinanceListAdapter(Context context, List<JSONObject> items) {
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
			view = inflater.inflate(R.layout.finance_list_item, null);
		}
		TextView item_type_tv = (TextView) view.findViewById(R.id.item_type_tv);
		TextView item_cash_tv = (TextView) view.findViewById(R.id.item_cash_tv);
		TextView item_balance_tv = (TextView) view.findViewById(R.id.item_balance_tv);
		TextView item_time_tv = (TextView) view.findViewById(R.id.item_time_tv);

		JSONObject json = items.get(position);
		String type = json.optString("type");
		String sign = "+";
		if (type.equals("1")) {
			item_type_tv.setText(re.getString(R.string.finance_consumption_title));
			sign = "-";
		} else if (type.equals("2")) {
			item_type_tv.setText(re.getString(R.string.finance_deposit_title));
		} else if (type.equals("3")) {
			item_type_tv.setText(re.getString(R.string.finance_give_title));
		} else if (type.equals("4")) {
			item_type_tv.setText(re.getString(R.string.finance_reflect_title));
			sign = "-";
		} else {
			item_type_tv.setText("充值");
		}
		item_cash_tv.setText(sign + json.optString("value", "0") + "元");

		String balance = json.optString("balance");
		if (balance.length() > 0 && !balance.equals("null")) {
			item_balance_tv.setText(re.getString(R.string.finance_balance_title)
					+ "：" + balance + "元");
		} else {
			String seller = json.optString("sellerName");
			item_balance_tv.setText(seller.equals("null") ? "" : seller);
		}

		String addTime = json.optString("addTime");
		try {
			item_time_tv.setText(sdf.format(new Date(Long.parseLong(addTime))));
		} catch (NumberFormatException e) {
			item_time_tv.setText(addTime);
		}
		return view;
	}
}
