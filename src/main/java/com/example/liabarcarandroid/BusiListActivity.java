/*
 * Lets the user search stores near the current location and return one as the activity result.
 * RequestStoreList sends the location from MainActivity.instance and the keyword in busi_store_et,
 * fills listItems with each result tagged isCheck false, and sets isSuccess. The adapter keeps a
 * single selection by marking the tapped row's isCheck and clearing the one at upPosition. The
 * confirm button returns the name and userId of that row with RESULT_OK. Until a search has
 * succeeded, confirm retries the search instead, and the keyboard search action clears the
 * selection before searching again.
 */
package com.example.liabarcarandroid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.http.requesthandler.HttpRequestHandlerPost;
import com.jalvarel.http.responsehandler.ResponseResultHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusiListActivity extends BaseActivity
{
	private Resources re = null;
	private CustomProgressDialog dialog = null;	
	private Button store_back_btn;
	private Button store_confirm_btn = null;
	private EditText busi_store_et = null;
	private ListView storeList = null;
	private BusiListAdapter adapter = null;
	private List<JSONObject> listItems = new ArrayList<JSONObject>();
	private JSONObject json = null;
	/**
	 * Set after the first response with flag "0" and never cleared; it switches the confirm button
	 * from retrying to returning a result.
	 */
	private boolean isSuccess = false;
	/**
	 * Index into listItems of the selected store, or -1 for none; reset before each keyboard
	 * search because the rows are replaced.
	 */
	private int upPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.busi_list);
		re = getResources();
		store_back_btn = (Button)findViewById(R.id.store_back_btn);
		store_confirm_btn = (Button)findViewById(R.id.store_confirm_btn);
		busi_store_et = (EditText)findViewById(R.id.busi_store_et);
		storeList = (ListView)findViewById(R.id.storeList);
		adapter = new BusiListAdapter(this);
		storeList.setAdapter(adapter);		
		
		storeList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
			}
		});
		
		store_back_btn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				ExitActivity();
			}
		});
		
		
		store_confirm_btn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(isSuccess)
				{
					try
					{
						// Without a selection, a prompt toast is shown and the activity stays
						// open.
						if(upPosition != -1)
						{
							Intent it=new Intent();
							it.putExtra("name", listItems.get(upPosition).getString("name"));
							it.putExtra("userId", listItems.get(upPosition).getString("userId"));
							// The caller receives the store name and userId with RESULT_OK before
							// the activity exits.
							setResult(RESULT_OK,it);
							ExitActivity();
						}else
						{
							Tools.showToast(BusiListActivity.this, "请选择门店");
						}						
					}catch(JSONException e)
					{
						e.printStackTrace();
					}
					
				}else
				{
					RequestStoreList();
				}
			}
		});	
		
		
		busi_store_et.setOnEditorActionListener(new OnEditorActionListener() {

			/**
			 * 监听键盘按钮
			 */
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the search action is consumed; other editor actions return false and fall
				// through to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					upPosition = -1;
					RequestStoreList();
					return true;
				}
				return false;
			}
		});
		
		// The first search uses whatever text the field holds at this point.
		RequestStoreList();

	}
	
	public void RequestStoreList()
	{
		// Nothing happens without network.
		if(Tools.isNetwork(BusiListActivity.this))
		{		
			// With no location yet, it shows a toast and restarts MainActivity's location client
			// without sending a search; the search runs again only when the user triggers it.
			if(MainActivity.instance.ll == null)
			{
				Tools.showToast(this, "正在定位中，请稍后充值");
				MainActivity.instance.locClient.stop();
				MainActivity.instance.locClient.start();
			}else
			{
				dialog = Tools.cereateProgressDialog(BusiListActivity.this, re.getString(R.string.main_request_title), 1);
				dialog.show();
				JSONObject sJson = new JSONObject();
				try {
					// Request body: lng and lat from the last fix, plus the keyword text, which
					// may be empty.
					sJson.put("lng", MainActivity.instance.ll.longitude);
					sJson.put("lat", MainActivity.instance.ll.latitude);
					sJson.put("keyWord", busi_store_et.getText().toString());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				HttpRequestHandlerPost post = new HttpRequestHandlerPost();
				post.post(Tools.getURL(sJson, "search/search.do"), new ResponseResultHandler<String>() {
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						if(dialog != null)dialog.cancel();
						try {
							JSONObject resultJson = new JSONObject(t);
							String resultCord = resultJson.getString("flag");
							if(resultCord.equals("0"))
							{
								JSONArray jsonArray = resultJson.getJSONArray("results");
								// Results replace the whole list, and each entry gets isCheck
								// false, which the adapter reads for the radio state.
								listItems.clear();
								if(jsonArray.length() > 0)
								{
									for(int j=0;j<jsonArray.length();j++)
									{
										json = jsonArray.getJSONObject(j);
										json.put("isCheck", false);
										listItems.add(json);
									}
								}else
								{
									Tools.showToast(BusiListActivity.this, "抱歉，未查询到结果");
								}
								adapter.notifyDataSetChanged();
								isSuccess = true;
							}else if(resultCord.equals("100"))
							{
								
							}else
							{
								Tools.showToast(BusiListActivity.this, re.getString(R.string.request_error_title));
							}
						} catch (JSONException e) {
								e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable t, String strMsg) {
						super.onFailure(t, strMsg);
						if(dialog != null)dialog.cancel();
						Tools.showToast(BusiListActivity.this, re.getString(R.string.request_error_title));
					}			
				});
			}
		}
	}
	
	/**
	 * Keeps the row views of the last getView call in fields; each call overwrites them before
	 * using them.
	 */
	public class BusiListAdapter extends BaseAdapter
	{
		private TextView list_storeName_tv;
		private LayoutInflater inflater = null;
		private JSONObject itemJson = null;
		private TextView list_address_tv = null;
		private RadioButton list_choice_rb = null;
		public BusiListAdapter(Context context)
		{
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return listItems.size();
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
				view = inflater.inflate(R.layout.busi_list_item, null);
			}
			list_storeName_tv = (TextView)view.findViewById(R.id.list_storeName_tv);
			list_address_tv = (TextView)view.findViewById(R.id.list_address_tv);
			list_choice_rb = (RadioButton)view.findViewById(R.id.list_choice_rb);
			
			itemJson = listItems.get(position);
			try {
				list_storeName_tv.setText(itemJson.getString("name"));
				list_address_tv.setText(itemJson.getString("address"));
				list_choice_rb.setOnCheckedChangeListener(null);// 复用的行仍挂着上一行的监听，先去掉再设置选中状态
				list_choice_rb.setChecked(itemJson.getBoolean("isCheck"));
				
				list_choice_rb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isCheck) {
						// Only checking is handled; unchecking is ignored. For example, with row 2
						// selected, checking row 5 sets row 5 true and row 2 false, redraws the
						// list, and upPosition becomes 5.
						if(isCheck)
						{
							try {
								listItems.get(position).put("isCheck", true);
								if(upPosition != -1 && upPosition != position)
								{
									listItems.get(upPosition).put("isCheck", false);
									adapter.notifyDataSetChanged();
								}								
								upPosition = position;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
					}
				});
				// Tapping anywhere on the row acts like checking its radio, but it always redraws,
				// even when the same row is tapped again.
				view.setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						try 
						{
							listItems.get(position).put("isCheck", true);
							if(upPosition != -1 && upPosition != position)
							{
								listItems.get(upPosition).put("isCheck", false);
							}								
							upPosition = position;
							adapter.notifyDataSetChanged();
						} 
						catch (JSONException e) 
						{
							e.printStackTrace();
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}			
			return view;
		}
		
	}
}
