package com.example.liabarcarandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.common.view.XListView;
import com.jalvarel.http.requesthandler.HttpRequestHandlerPost;
import com.jalvarel.http.responsehandler.ResponseResultHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的订单：car/orderList.do 分页(page从1开始,每页rows条)，点击进入订单详情
 */
@SuppressLint("SimpleDateFormat")
public class OrderListActivity extends BaseActivity{
	
	public static OrderListActivity instance = null;
	private Resources re = null;
	
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	private CustomProgressDialog dialog = null;
	
	public List<JSONObject> items = new ArrayList<JSONObject>();
	
	private OrderListAdapter adapter = null;
	private XListView orderList = null;
	private Button order_back_btn = null;
	
	private int refreshType = -1;	//-1为首次加载，0为下拉刷新，1为上拉加载
	
	private int page = 1;			//请求的页码，从1开始
	private final int rows = 10;	//每页条数
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_list);
		
		re = getResources();
		
		order_back_btn = (Button) findViewById(R.id.order_back_btn);
		orderList = (XListView) findViewById(R.id.orderList);
		
		adapter = new OrderListAdapter(this);
		
		orderList.setPullLoadEnable(true);//开启上拉加载
		orderList.setAdapter(adapter);
		
		//用于处理XlistView 下拉与上拉
		orderList.setXListViewListener(new XListener());
		
		//点击进入订单详情(XListView有头部，位置要减1)
		orderList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				int index = position - 1;
				if (index < 0 || index >= items.size()) {
					return;
				}
				try {
					Intent dIntent = new Intent(OrderListActivity.this,OrderDetailActivity.class);
					dIntent.putExtra("orderId", items.get(index).getString("orderId"));
					startActivity(dIntent);
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
		
		order_back_btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				ExitActivity();
			}
			
		});
		
		RequestOrderList();
		
		instance = this;
	}
	
	/**
	 * 订单状态变化后(支付等)从第一页重新加载
	 */
	public void refreshList(){
		refreshType = 0;
		page = 1;
		RequestOrderList();
	}
	
	private void stopList(){
		if(refreshType == 0){
			orderList.stopRefresh();
		} else if(refreshType == 1){
			orderList.stopLoadMore();
		}
	}
	
	public void RequestOrderList(){
		if(!Tools.isNetwork(this)){
			stopList();
		} else {
			if(refreshType == -1){
				dialog = Tools.cereateProgressDialog(this, re.getString(R.string.order_request_title), 1);
				dialog.show();
			}
			
			JSONObject orderJson = new JSONObject();
			try {
				orderJson.put("page", page);
				orderJson.put("rows", rows);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			post.post(Tools.getURL(orderJson, "car/orderList.do"), new ResponseResultHandler<String>(){

				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					if(dialog != null){
						dialog.cancel();
					}
					try {
						JSONObject resultJson = new JSONObject(t);
						String resultCord = resultJson.getString("flag");
						if(resultCord.equals("0")){
							SetListViewAdapter(resultJson.getJSONArray("results"));
						} else if(resultCord.equals("100")){
							stopList();
						}else {
							stopList();
							Tools.showToast(OrderListActivity.this, re.getString(R.string.request_error_title));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						stopList();
						Tools.showToast(OrderListActivity.this, re.getString(R.string.request_error_title));
					}
				}
				
				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					if(dialog != null){
						dialog.cancel();
					}
					stopList();
					Tools.showToast(OrderListActivity.this, re.getString(R.string.request_error_title));
				}
				
			});
		}
	}
	
	public void SetListViewAdapter(JSONArray jsonArray){
		stopList();
		if(page == 1){
			items.clear();
		}
		for(int i=0; i<jsonArray.length(); i++){
			try {
				items.add(jsonArray.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		//不足一页说明没有更多了
		orderList.setPullLoadEnable(jsonArray.length() >= rows);
		adapter.notifyDataSetChanged();
	}
	
	class XListener implements XListView.IXListViewListener {
		public void onRefresh() {
			refreshType = 0;
			page = 1;
			RequestOrderList();
		}
		
		public void onLoadMore() {
			refreshType = 1;
			page = items.size() / rows + 1;
			RequestOrderList();
		}
	}
	
	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}
	
	/**
	 * 订单列表适配器
	 */
	class OrderListAdapter extends BaseAdapter{
		
		private LayoutInflater inflater;
		
		public OrderListAdapter(Context context){
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			if(view == null){
				view = inflater.inflate(R.layout.order_list_item, null);
			}
			TextView item_orderId_tv = (TextView) view.findViewById(R.id.item_orderId_tv);
			TextView item_name_tv = (TextView) view.findViewById(R.id.item_name_tv);
			TextView item_time_tv = (TextView) view.findViewById(R.id.item_time_tv);
			TextView item_money_tv = (TextView) view.findViewById(R.id.item_money_tv);
			TextView item_orderStatus_tv = (TextView) view.findViewById(R.id.item_orderStatus_tv);
			
			try {
				JSONObject json = items.get(position);
				item_orderId_tv.setText("订单号: " + json.getString("orderIsn"));
				item_name_tv.setText(json.getString("carName"));
				item_time_tv.setText(sdf.format(new Date(Long.parseLong(json.getString("startTime")))));
				item_money_tv.setText(json.getString("accountPay") + "元");
				
				String status = json.getString("status");
				if (status.equals("0")) {
					item_orderStatus_tv.setText("订单进行中");
					item_orderStatus_tv.setTextColor(re.getColor(R.color.login_register_color));
				} else if (status.equals("1")) {
					item_orderStatus_tv.setText("等待支付");
					item_orderStatus_tv.setTextColor(re.getColor(R.color.order_list_wzf_status_font_color));
				} else if (status.equals("2")) {
					item_orderStatus_tv.setText("已完成");
					item_orderStatus_tv.setTextColor(re.getColor(R.color.left_menu_name_color));
				} else if (status.equals("3")) {
					item_orderStatus_tv.setText("已完成(线下)");
					item_orderStatus_tv.setTextColor(re.getColor(R.color.left_menu_name_color));
				} else {
					item_orderStatus_tv.setText("订单异常");
					item_orderStatus_tv.setTextColor(re.getColor(R.color.finance_cash_title_color));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			return view;
		}
	}
}
