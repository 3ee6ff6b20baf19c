/*
 * Shows a list of sellers fetched from the server and lets the user apply to join one. onCreate
 * wires the two buttons and the adapter, then calls RequestAuthenList, whose success handler fills
 * the shared items list through SetAutenListViewAdapter and sets isSuccess. The adapter draws each
 * entry of items by its status string, and a row button calls RequestAuthen with that row's
 * position. A success there sets the entry's status to "1", redraws the list and opens ShowDialog,
 * whose dial action uses the mobile field stored by RequestAuthen. Until a list load has
 * succeeded, the add button retries the load instead of opening AuthenAddActivity.
 */
package com.example.liabarcarandroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.http.requesthandler.HttpRequestHandlerPost;
import com.jalvarel.http.responsehandler.ResponseResultHandler;
import com.umeng.socialize.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenListActivity extends BaseActivity implements OnClickListener
{
	/**
	 * Assigned at the end of onCreate, after the first list request has already been started.
	 */
	public static AuthenListActivity instance = null;
	//可以通过instance来引用本activity
	
	private Resources re = null;
	/**
	 * Shared by both requests: each creates and shows a new progress dialog here, and the response
	 * handlers cancel whichever dialog the field holds when they run.
	 */
	private CustomProgressDialog dialog = null;	
	private Button authen_add_btn = null;
	private Button authen_back_btn;
	private ListView authenList = null;
	private AuthenListAdapter adapter = null;
	/**
	 * Backing data for the adapter, in server order; replaced as a whole by
	 * SetAutenListViewAdapter and edited in place by RequestAuthen.
	 */
	private List<JSONObject> items = new ArrayList<JSONObject>();
	/**
	 * Scratch reference, overwritten by each getView call with the entry of the row being drawn.
	 */
	private JSONObject json = null;
	/**
	 * Becomes true after the first list response with flag "0" and is never reset; it decides what
	 * the add button does.
	 */
	private boolean isSuccess = false;
	/**
	 * Seller phone of the entry most recently passed to RequestAuthen, read later by the dial
	 * action in ShowDialog.
	 */
	private String mobile = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authen_list);
		re = getResources();
		authen_back_btn = (Button)findViewById(R.id.authen_back_btn);
		authen_add_btn = (Button)findViewById(R.id.authen_add_btn);
		authenList = (ListView)findViewById(R.id.authenList);
		adapter = new AuthenListAdapter(this);
		authenList.setAdapter(adapter);		
		
		authen_back_btn.setOnClickListener(this);
		authen_add_btn.setOnClickListener(this);
		// Loads the list with a progress dialog as soon as the views are wired.
		RequestAuthenList(true);
		
		instance = this;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.authen_back_btn:
				ExitActivity();
				break;
			case R.id.authen_add_btn:
				// Before any successful load, the add button retries the load instead of
				// navigating.
				if(isSuccess)
				{
					Intent mIntent = new Intent(AuthenListActivity.this,AuthenAddActivity.class);
					startActivity(mIntent);
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				}else
				{
					RequestAuthenList(true);
				}
				break;
		}
	}
	
	/**
	 * Does nothing when Tools.isNetwork reports no network, so no dialog or toast appears then.
	 * With isDialog false no new dialog is shown, but the handlers still cancel any earlier dialog
	 * left in the field.
	 */
	public void RequestAuthenList(boolean isDialog)
	{
		if(Tools.isNetwork(AuthenListActivity.this))
		{
			if(isDialog)
			{
				dialog = Tools.cereateProgressDialog(AuthenListActivity.this, re.getString(R.string.authen_request_title), 1);
				dialog.show();
			}
			// The request carries no parameters; an empty object is passed to Tools.getURL
			// together with the path.
			JSONObject fJson = new JSONObject();
			
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			post.post(Tools.getURL(fJson, "user/freeList.do"), new ResponseResultHandler<String>() {

				@Override
				public void onSuccess(String t) {
					Log.e("wrh", "99999: "+t);
					super.onSuccess(t);
					if(dialog != null)dialog.cancel();
					try {
						JSONObject resultJson = new JSONObject(t);
						String resultCord = resultJson.getString("flag");
						// Flag "0" replaces the list with results; "100" is ignored without
						// feedback; any other flag shows the request error toast. A missing flag
						// or results key throws JSONException, which is only printed.
						if(resultCord.equals("0"))
						{
							SetAutenListViewAdapter(resultJson.getJSONArray("results"));
							isSuccess = true;
						}else if(resultCord.equals("100"))
						{
							
						}else
						{
							Tools.showToast(AuthenListActivity.this, re.getString(R.string.request_error_title));
						}						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					if(dialog != null)dialog.cancel();
					Tools.showToast(AuthenListActivity.this, re.getString(R.string.request_error_title));
				}			
			});
		}
	}
	/**
	 * position indexes items as the adapter saw it when the row's button was bound.
	 */
	public void RequestAuthen(final int position)
	{
		if(Tools.isNetwork(AuthenListActivity.this))
		{
			// Unlike RequestAuthenList, this always shows a progress dialog.
			dialog = Tools.cereateProgressDialog(AuthenListActivity.this, re.getString(R.string.authen_add_reques_title), 1);
			dialog.show();
			JSONObject aJson = new JSONObject();
			// If userId is missing, the exception is printed and an empty body is still sent; if
			// only sellerMobile is missing, mobile keeps the value from an earlier call.
			try {
				aJson.put("userId", items.get(position).getString("userId"));
				Log.e("wrh", "userId: "+items.get(position).getString("userId"));
				mobile = items.get(position).getString("sellerMobile");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			post.post(Tools.getURL(aJson, "user/joinSeller.do"), new ResponseResultHandler<String>() {

				@Override
				public void onSuccess(String t) {
					Log.e("wrh", "申请已提交"+t);
					super.onSuccess(t);
					if(dialog != null)dialog.cancel();
					try {
						JSONObject resultJson = new JSONObject(t);
						String resultCord = resultJson.getString("flag");
						Log.e("wrh", "resultCord:  "+resultCord);
						// Flag "0" marks the entry as status "1" locally, so the row redraws
						// without its button and no reload is needed; flag "1" opens dialog type
						// 0; "100" is ignored; any other flag shows the failure toast.
						if(resultCord.equals("0"))
						{
							//申请已提交
							items.get(position).put("status", "1");
							ShowDialog(1);
							Log.e("wrh", "resultCord: 00000000 ");
							adapter.notifyDataSetChanged();
						}else if(resultCord.equals("1"))
						{
							ShowDialog(0);
						}else if(resultCord.equals("100"))
						{
							
						}else
						{
							Tools.showToast(AuthenListActivity.this, re.getString(R.string.authen_add_failure_title2));
						}						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					if(dialog != null)dialog.cancel();
					Tools.showToast(AuthenListActivity.this, re.getString(R.string.authen_add_failure_title2));
				}			
			});
		}
	}
	
	/*
	 * 说明：打开对话框
	 * 参数：dialogType：0商家认证 1电话报价
	 */
	public void ShowDialog(final int dialogType)
	{
		// Both types share the same title; only body text, confirm label and confirm action
		// differ. Any dialogType other than 0 or 1 keeps the layout's default texts, and its
		// confirm button only dismisses.
		View dialogView = LayoutInflater.from(this).inflate(R.layout.exit_sys_layout, null);
		TextView tv_title_content = (TextView)dialogView.findViewById(R.id.tv_title_content);
		TextView tv_exit_content = (TextView)dialogView.findViewById(R.id.tv_update_content);
		TextView tv_cancle = (TextView)dialogView.findViewById(R.id.tv_cancle);
		TextView tv_complete = (TextView)dialogView.findViewById(R.id.tv_complete);
		
		tv_title_content.setVisibility(View.VISIBLE);
		tv_title_content.setText(re.getString(R.string.car_make_authentication_title));
		
		if(dialogType == 0)
		{
			tv_exit_content.setText(re.getString(R.string.car_make_car_failure_title6));
			tv_complete.setText(re.getString(R.string.car_make_car_write_title));
		}else if(dialogType == 1)
		{
			tv_exit_content.setText(re.getString(R.string.authen_add_success_titles));
			tv_complete.setText(re.getString(R.string.car_make_car_dail_title));
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the dialog closes only through one of the two text buttons.
		builder.setCancelable(false);
		final AlertDialog alterDialog = builder.create();
		tv_complete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alterDialog.dismiss();
				if(dialogType == 0)
				{
					Intent pIntent = new Intent(AuthenListActivity.this,PersonalActivity.class);
					startActivity(pIntent);
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);/*设置切换动画*/
				}else if(dialogType == 1)
				{
					// Dials the number saved by the last RequestAuthen call.
					Tools.dial(AuthenListActivity.this, mobile);
				}
			}
		});
		tv_cancle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alterDialog.dismiss();
			}
		});
		// The custom view is set after show(), because AlertDialog installs its own layout when it
		// is first shown and would replace a view set earlier.
		alterDialog.show();
		alterDialog.setContentView(dialogView);
	}
	
	public void SetAutenListViewAdapter(JSONArray jsonArray)
	{
		// Clears first, so a null or empty array leaves an empty list and shows a hint toast.
		items.clear();
		if(jsonArray != null && jsonArray.length() > 0)
		{
			for(int i=0;i<jsonArray.length();i++)
			{
				try {
					// An element that is not an object is skipped after printing the exception, so
					// items can end up shorter than the array.
					items.add(items.size(), jsonArray.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else
		{
			Tools.showToast(AuthenListActivity.this, "您还未参与过商家验证");
		}
		// Runs on every path, so the list also redraws after being cleared.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Reads the outer items list directly by position; getItem is not used for row data.
	 */
	class AuthenListAdapter extends BaseAdapter	
	{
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

		public View getView(final int position, View view, ViewGroup parent) {
			// Reuses the recycled row view when one is given; a new row is inflated without a
			// parent.
			if (view == null) {
				view = inflater.inflate(R.layout.authen_list_item, null);
			}
			TextView item_name_tv = (TextView)view.findViewById(R.id.item_name_tv);
			TextView item_status_tv = (TextView)view.findViewById(R.id.item_status_tv);
			TextView item_address_tv = (TextView)view.findViewById(R.id.item_address_tv);
			Button item_authen_btn = (Button)view.findViewById(R.id.item_authen_btn);
			try {
				json = items.get(position);
				item_name_tv.setText(json.getString("name"));
				item_address_tv.setText(json.getString("address"));
				
				Log.e("wrh", "0未认证 1等待认证2失败3已经认证:  "+json.getString("status"));
				// Status "0" and "2" show the apply button with different labels; "1" hides it;
				// any other value is drawn as the final state and also hides it.
				if(json.getString("status").equals("0"))
				{
					item_status_tv.setText("未认证");
					item_status_tv.setTextColor(re.getColor(R.color.register_code_text_color));
					item_authen_btn.setVisibility(View.VISIBLE);
					item_authen_btn.setText("申请认证");
				}else if(json.getString("status").equals("1"))
				{
					item_status_tv.setText("正在审核中");
					item_status_tv.setTextColor(re.getColor(R.color.authen_status_shz_color));
					item_authen_btn.setVisibility(View.GONE);
				}else if(json.getString("status").equals("2"))
				{
					item_status_tv.setText("认证失败");
					item_status_tv.setTextColor(re.getColor(R.color.finance_cash_title_color));
					item_authen_btn.setVisibility(View.VISIBLE);
					item_authen_btn.setText("重新认证");
					
				}else
				{
					item_status_tv.setText("已认证");
					item_status_tv.setTextColor(re.getColor(R.color.login_register_color));
					item_authen_btn.setVisibility(View.GONE);
				}
				
				// Rebound on every getView, so a recycled row's button always applies to the
				// position currently drawn.
				item_authen_btn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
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
