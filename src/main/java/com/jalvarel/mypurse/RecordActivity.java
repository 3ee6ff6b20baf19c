/*
 * Shows the user's wallet records in a pull-to-refresh list, paging through the wallet deposit
 * endpoint by the number of records already held. recordResult sends nowSize and the token;
 * setListAdapter either replaces items on refresh or appends to it, and the inner adapter renders
 * items row by row. refreshType, set by the list listener before each request, decides which
 * loading indicator is stopped and whether items is cleared. Tapping a row stores its progressId
 * on the application context and opens WithdrawActivity.
 */
package com.jalvarel.mypurse;

import android.app.Activity;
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

import com.example.liabarcarandroid.R;
import com.jalvarel.common.base.JalvaRelApplication;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.common.view.XListView;
import com.jalvarel.http.requesthandler.HttpRequestHandlerGet;
import com.jalvarel.http.responsehandler.ResponseResultHandler;
import com.umeng.socialize.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 历史记录界面
 * 
 */
public class RecordActivity extends Activity {

	/** 记录的信息 */
	private List<JSONObject> items = new ArrayList<JSONObject>();

	/** 刷新列表 */
	private RecordAdpter adapter;

	/** 当前的size */
	private int nowSize = 0;

	private Resources re = null;
	private CustomProgressDialog dialog = null;

	/** 记录列表 */
	private XListView couponexList = null;

	/** 当前显示的记录 */
	private JSONObject json;

	/** 刷新类型, 0:下拉刷新, 1:上拉加载 */
	private int refreshType = -1;

	/** 布局变量 */
	private Button record_back_btn;
	/* 时间格式转换 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record);

		record_back_btn = (Button) findViewById(R.id.record_back_btn);
		couponexList = (XListView) findViewById(R.id.couponexList2);

		// items is empty at creation, so the first request asks from offset zero.
		nowSize = items.size();
		re = this.getResources();
		couponexList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 获得当前点击的参数
				Intent intent = new Intent(RecordActivity.this,
						WithdrawActivity.class);
				try {
					// Click positions are one above the indices in items, so position 1 reads
					// items.get(0). A row without progressId leaves the previously stored value in
					// place.
					JSONObject json = items.get(position - 1);
					JalvaRelApplication.gAppContext.progressId = json
							.getString("progressId");
					Log.e("record", "333333333+++ "
							+ JalvaRelApplication.gAppContext.progressId);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The activity starts even when reading progressId failed.
				startActivity(intent);

			}
		});
		// 退出键
		Init();
		adapter = new RecordAdpter(this);
		couponexList.setPullLoadEnable(true);
		couponexList.setAdapter(adapter);

		couponexList.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				Log.e("record", "onRefresh下拉刷新的时候执行");
				// A refresh restarts paging from offset zero, and setListAdapter then replaces the
				// whole list.
				refreshType = 0;
				nowSize = 0;
				recordResult();
			}

			@Override
			public void onLoadMore() {
				Log.e("record", "onLoadMore方法执行");
				refreshType = 1;
				// Loading more sends the current count as the offset. With 20 rows held, the
				// request carries nowSize 20 and the reply is appended after them.
				nowSize = items.size();
				recordResult();
			}
		});
		// The first load keeps refreshType at -1, so no indicator is stopped and setListAdapter
		// appends to the empty list without clearing it.
		recordResult();
	}

	/**
	 * 返回键按钮
	 */
	private void Init() {
		record_back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 记录查询
	 */
	public void recordResult() {
		// 验证网络是否连通
		if (Tools.isNetwork(RecordActivity.this)) {
			dialog = Tools.cereateProgressDialog(RecordActivity.this,
					re.getString(R.string.login_request_title), 1);
			dialog.show();
			JSONObject json = new JSONObject();
			try {
				// The offset and token go into one JSON object, from which Tools.getURL builds the
				// request URL.
				json.put("nowSize", nowSize);
				json.put("json", JalvaRelApplication.gAppContext.token);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HttpRequestHandlerGet requestHandler = new HttpRequestHandlerGet();
			requestHandler.get(
					Tools.getURL(json, "wallet/deposit.do"),

					new ResponseResultHandler<String>() {
						@Override
						public void onSuccess(String t) {
							super.onSuccess(t);
							if (dialog != null) {
								dialog.cancel();
							}
							// The indicator named by refreshType is stopped before parsing, so it
							// stops even if the reply is malformed.
							if (refreshType == 0) {
								couponexList.stopRefresh();
							} else if (refreshType == 1) {
								couponexList.stopLoadMore();
							}
							Log.e("record", "ttttttttttttt: " + t);
							try {
								JSONObject resultjson = new JSONObject(t);
								String resultCord = resultjson
										.getString("flag");
								// Only flag "0" changes the list; "99" and other flags show a
								// toast and keep the current rows.
								if (resultCord.equals("0")) {// 查询成功
									setListAdapter(resultjson
											.getJSONArray("results"));
								} else if (resultCord.equals("99")) {

									Tools.showToast(RecordActivity.this,
											re.getString(R.string.login_failure_title9));
								} else {
									// 查询失败
									Tools.showToast(RecordActivity.this,
											re.getString(R.string.login_failure_title8));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

						@Override
						public void onFailure(Throwable t, String strMsg) {
							super.onFailure(t, strMsg);
							if (dialog != null) {
								dialog.cancel();
							}
							if (refreshType == 0) {
								couponexList.stopRefresh();
							} else if (refreshType == 1) {
								couponexList.stopLoadMore();
							}
							Tools.showToast(RecordActivity.this,
									re.getString(R.string.login_failure_title));

						}
					});
		} else {// 网络不给力
			// With no network, only the indicator for the current refreshType is stopped; no
			// dialog or toast is shown.
			if (refreshType == 0) {
				couponexList.stopRefresh();
			} else if (refreshType == 1) {
				couponexList.stopLoadMore();
			}
		}

	}

	/**
	 * 显示list内容
	 */
	private void setListAdapter(JSONArray json) {
		if (refreshType == 0) {
			couponexList.stopRefresh();
			// On refresh, items is cleared before the new rows are added, so the list shows only
			// this reply. On load more and the first load, rows are appended.
			items.clear();
		} else if (refreshType == 1) {
			couponexList.stopLoadMore();
		}
		for (int i = 0; i < json.length(); i++) {
			try {
				// Adding at items.size() appends in reply order. An element that is not an object
				// is skipped, and the rest are still added.
				items.add(items.size(), json.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// This makes the list read getCount and getView again over the updated items.
		adapter.notifyDataSetChanged();
	}

	class RecordAdpter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater inflater;

		public RecordAdpter(Context context) {
			mContext = context;
			inflater = (LayoutInflater) mContext
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The row's record goes into the shared json field, which each getView call
			// overwrites.
			json = items.get(position);
			Log.e("record", "json：   " + json.toString());
			// Recycled rows are reused, and their three TextViews are looked up again on every
			// call.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.record_list_item, null);

			}

			TextView submitTime = (TextView) convertView
					.findViewById(R.id.submitTime);
			TextView value = (TextView) convertView.findViewById(R.id.value);
			TextView progress = (TextView) convertView
					.findViewById(R.id.progress);
			// submitTime must be a millisecond count for sdf to format as yyyy/MM/dd. A
			// non-numeric value is caught, and the later fields of this row are then not set, so a
			// recycled view keeps the earlier row's value and progress text.
			try {
				// 1 商家处理中 2平台处理中 3支付中 9完成 其他拒绝
				submitTime.setText(sdf.format(new Date(Long.parseLong(json
						.getString("submitTime")))));

				// An amount of "50" is shown as "50元".
				value.setText(json.getString("value") + "元");
				// value and progress are written to the application context for every rendered
				// row, so they hold the last row drawn, not the tapped one.
				JalvaRelApplication.gAppContext.value = json.getString("value");
				Log.e("record", "value++++++++++" + json.getString("value"));
				JalvaRelApplication.gAppContext.progress = json.getString("progress");
				String p = json.getString("progress");

				if (p.equals("1")) {
					progress.setText("商家处理中");
				} else if (p.equals("2")) {
					progress.setText("平台处理中");
				} else if (p.equals("3")) {
					progress.setText("支付中");
				} else if (p.equals("9")) {
					progress.setText("完成");
				} else {
					// Any code other than 1, 2, 3 or 9 shows 拒绝.
					progress.setText("拒绝");
				}

			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

}
