package com.jalvarel.common.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.example.liabarcarandroid.MainActivity;
import com.example.liabarcarandroid.R;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.widgets.AsyncImageView;

import java.util.List;

import org.json.JSONObject;

/**
 * 首页列表：停车场、充电站、车辆(search/list.do 的 results)。
 */
public class ListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Resources re;
	private List<JSONObject> items;

	public ListAdapter(Context context, List<JSONObject> items) {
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
			view = inflater.inflate(R.layout.main_list_item, null);
		}
		View conpones_layout2 = view.findViewById(R.id.conpones_layout2);
		AsyncImageView list_item_img_iv = (AsyncImageView) view.findViewById(R.id.list_item_img_iv);
		TextView item_orther_tv = (TextView) view.findViewById(R.id.item_orther_tv);
		TextView list_item_name_tv = (TextView) view.findViewById(R.id.list_item_name_tv);
		TextView list_map_price_tv = (TextView) view.findViewById(R.id.list_map_price_tv);
		TextView list_map_xh_tv = (TextView) view.findViewById(R.id.list_map_xh_tv);
		TextView map_time_tv = (TextView) view.findViewById(R.id.map_time_tv);
		TextView list_map_address_tv = (TextView) view.findViewById(R.id.list_map_address_tv);

		JSONObject json = items.get(position);

		// 参与优惠的显示优惠标识
		conpones_layout2.setVisibility("0".equals(json.optString("isJoinShare", "0"))
				? View.GONE : View.VISIBLE);

		list_item_img_iv.picId = R.drawable.default_marker;
		list_item_img_iv.setUrl(json.optString("pic"));

		list_item_name_tv.setText(json.optString("name"));

		String type = json.optString("type");
		if (type.equals("0") || type.equals("1")) {
			// 停车场、充电站：显示营业时间
			list_map_price_tv.setVisibility(View.GONE);
			list_map_xh_tv.setVisibility(View.GONE);
			map_time_tv.setVisibility(View.VISIBLE);
			map_time_tv.setText(re.getString(R.string.car_park_time_title)
					+ ": " + json.optString("serviceTime"));
		} else {
			// 车辆：显示续航、价格
			map_time_tv.setVisibility(View.GONE);
			list_map_xh_tv.setVisibility(View.VISIBLE);
			list_map_xh_tv.setText(re.getString(R.string.main_item_xh_title)
					+ json.optString("kmKeep") + "公里");
			String price = json.optString("hourType");
			if (price.length() > 0 && !price.equals("null")) {
				list_map_price_tv.setVisibility(View.VISIBLE);
				list_map_price_tv.setText(price + "元/小时");
			} else {
				list_map_price_tv.setVisibility(View.GONE);
			}
		}

		String address = json.optString("address");
		if (address.equals("null") || address.length() == 0) {
			list_map_address_tv.setText(re.getString(R.string.car_detail_not_address_title));
		} else {
			list_map_address_tv.setText(address);
		}

		// 距离
		item_orther_tv.setText("");
		if (MainActivity.instance != null && MainActivity.instance.ll != null) {
			try {
				LatLng pLl = new LatLng(Double.parseDouble(json.getString("lat")),
						Double.parseDouble(json.getString("lng")));
				int distance = (int) DistanceUtil.getDistance(MainActivity.instance.ll, pLl);
				if (distance >= 1000) {
					item_orther_tv.setText(Tools.df.format(((double) distance) / 1000.0) + "km");
				} else {
					item_orther_tv.setText(distance + "m");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return view;
	}
}
