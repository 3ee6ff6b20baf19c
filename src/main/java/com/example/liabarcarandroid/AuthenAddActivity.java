package com.example.liabarcarandroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.common.view.XListView;
import com.jalvarel.http.requesthandler.HttpRequestHandlerPost;
import com.jalvarel.http.responsehandler.ResponseResultHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenAddActivity extends BaseActivity {
	private AuthenAddActivity instance;
	private Resources re = null;
	private CustomProgressDialog dialog = null;
	private EditText add_store_et = null;
	private Button add_back_btn = null;
	private XListView addList = null;
	private AuthenListAdapter adapter = null;
	private List<JSONObject> items = new ArrayList<JSONObject>();
	private JSONObject json = null;
	private int refreshType = -1;
	private int nowSize = 0;
	private String mobile = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authen_add_list);
		re = getResources();
		add_back_btn = (Button) findViewById(R.id.add_back_btn);
		add_store_et = (EditText) findViewById(R.id.add_store_et);
		addList = (XListView) findViewById(R.id.addList);
		instance = this;
		adapter = new AuthenListAdapter(this);
		addList.setPullLoadEnable(true);
		addList.setAdapter(adapter);
		addList.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				refreshType = 0;
				nowSize = 0;
				RequestBusiList();
			}
			
			@Override
			public void onLoadMore() {
				refreshType = 1;
				nowSize = items.size();
				RequestBusiList();
			}
		});
		
		add_store_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean isHandled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					items.clear();
					adapter.notifyDataSetChanged();
					nowSize = 0;
					refreshType = -1;
					RequestBusiList();
					isHandled = true;
				}
				return isHandled;
			}
		});
		
		add_back_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ExitActivity();
			}
		});
		
		RequestBusiList();
	}
	
	public void RequestBusiList() {
		
		if (!Tools.isNetwork(this)) {
			if (refreshType == 0) {
				addList.stopRefresh();
			} else if (refreshType == 1) {
				addList.stopLoadMore();
			}
			return;
		}
		
		if (refreshType == -1) {
			dialog = Tools.cereateProgressDialog(this, re.getString(R.string.main_request_title), 1);
			dialog.show();
		}
		
		JSONObject fJson = new JSONObject();
		try {
			fJson.put("keyWord", add_store_et.getText().toString());
			fJson.put("nowSize", nowSize);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HttpRequestHandlerPost post = new HttpRequestHandlerPost();
		post.post(Tools.getURL(fJson, "user/listSeller.do"), new ResponseResultHandler<String>() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				if (dialog != null) {
					dialog.cancel();
				}
				try {
					JSONObject resultJson = new JSONObject(t);
					String resultCord = resultJson.getString("flag");
					if (resultCord.equals("0")) {
						SetAuthenListViewAdapter(resultJson.getJSONArray("results"));
					} else if (resultCord.equals("100")) {
						
					} else {
						if (refreshType == 0) {
							addList.stopRefresh();
						} else if (refreshType == 1) {
							addList.stopLoadMore();
						}
						Tools.showToast(instance, re.getString(R.string.request_error_title));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (refreshType == 0) {
						addList.stopRefresh();
					} else if (refreshType == 1) {
						addList.stopLoadMore();
					}
					Tools.showToast(instance, re.getString(R.string.request_error_title));
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				if (dialog != null) {
					dialog.cancel();
				}
				if (refreshType == 0) {
					addList.stopRefresh();
				} else if (refreshType == 1) {
					addList.stopLoadMore();
				}
				Tools.showToast(instance, re.getString(R.string.request_error_title));
			}
			
		});
	}
	
	public void RequestAuthen(final int position) {
		if (!Tools.isNetwork(this)) {
			return;
		}
		dialog = Tools.cereateProgressDialog(this, re.getString(R.string.authen_add_reques_title), 1);
		dialog.show();
		JSONObject aJson = new JSONObject();
		try {
			aJson.put("userId", items.get(position).getString("userId"));
			mobile = items.get(position).getString("sellerMobile");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HttpRequestHandlerPost post = new HttpRequestHandlerPost();
		post.post(Tools.getURL(aJson, "user/joinSeller.do"), new ResponseResultHandler<String>() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				if (dialog != null) {
					dialog.cancel();
				}
				try {
					String resultCord = new JSONObject(t).getString("flag");
					if (resultCord.equals("0")) {
						ShowDialog(1);
						items.remove(position);
						adapter.notifyDataSetChanged();
						AuthenListActivity.instance.RequestAuthenList(false);
					} else if (resultCord.equals("1")) {
						ShowDialog(0);
					} else if (resultCord.equals("100")) {
						
					} else {
						Tools.showToast(instance, re.getString(R.string.authen_add_failure_title2));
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
				Tools.showToast(instance, re.getString(R.string.authen_add_failure_title2));
			}
			
		});
		
	}
	
	public void ShowDialog(final int dialogType) {
		LayoutInflater inflater1 = LayoutInflater.from(this);
		View dialogView = inflater1.inflate(R.layout.exit_sys_layout, null);
		TextView tv_title_content = (TextView) dialogView.findViewById(R.id.tv_title_content);
		TextView tv_exit_content = (TextView) dialogView.findViewById(R.id.tv_update_content);
		TextView tv_cancle = (TextView) dialogView.findViewById(R.id.tv_cancle);
		TextView tv_complete = (TextView) dialogView.findViewById(R.id.tv_complete);
		tv_title_content.setVisibility(View.VISIBLE);
		tv_title_content.setText(re.getString(R.string.car_make_authentication_title));
		if (dialogType == 0) {
			tv_exit_content.setText(re.getString(R.string.car_make_car_failure_title6));
			tv_complete.setText(re.getString(R.string.car_make_car_write_title));
		} else if (dialogType == 1) {
			tv_exit_content.setText(re.getString(R.string.authen_add_success_titles));
			tv_complete.setText(re.getString(R.string.car_make_car_dail_title));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		final AlertDialog alterDialog = builder.create();
		tv_complete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				alterDialog.dismiss();
				if (dialogType == 0) {
					Intent pIntent = new Intent(instance, PersonalActivity.class);
					instance.startActivity(pIntent);
					instance.overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
				} else if (dialogType == 1) {
					Tools.dial(instance, mobile);
				}
			}
		});
		
		tv_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alterDialog.dismiss();
			}

		});
		alterDialog.show();
		alterDialog.setContentView(dialogView);
	}
	
	public void SetAuthenListViewAdapter(JSONArray jsonArray){
		
		if (refreshType == 0) {
			addList.stopRefresh();
			items.clear();
		} else if (refreshType == 1) {
			addList.stopLoadMore();
		} else if (jsonArray.length() == 0) {
			if (refreshType == -1) {
				Tools.showToast(instance, "抱歉，未查询到结果");
			}
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				items.add(items.size(), jsonArray.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();
		if (refreshType == 0) {
			addList.requestFocusFromTouch();
			addList.setSelection(0);
		} 
	}
	
	class AuthenListAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater inflater;
		public AuthenListAdapter(Context context) {
			this.mContext = context;
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		public View getView(final int position, View view, ViewGroup parent) {
			if (view == null) {
				view = inflater.inflate(R.layout.authen_add_list_item, null);
			}
			
			TextView item_name_tv = (TextView) view.findViewById(R.id.item_name_tv);
			TextView item_address_tv = (TextView) view.findViewById(R.id.item_address_tv);
			Button item_authen_btn = (Button) view.findViewById(R.id.item_authen_btn);
			
			try {
				json = items.get(position);
				item_name_tv.setText(json.getString("name"));
				item_address_tv.setText(json.getString("address"));
				
				item_authen_btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						RequestAuthen(position);
					}
				});
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}
		
	}
}
