/*
 * Shows messages in a paged pull-to-refresh list backed by sms/list.do. Each request sends nowSize
 * as the offset, and refreshType records which gesture started it, which decides whether the reply
 * replaces or extends items and which loading indicator to stop. Tapping a row opens
 * MsgDetailActivity with its position and JSON; that screen later calls RefreshListData through
 * the static instance to set the row's status to 1.
 */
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

@SuppressLint("SimpleDateFormat")
public class MsgListActivity extends BaseActivity{
	
	/**
	 * Set at the end of onCreate so MsgDetailActivity can reach this screen to update a row.
	 */
	public static MsgListActivity instance = null;
	private Resources re = null;
	
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	private CustomProgressDialog dialog = null;
	
	/**
	 * All loaded messages in display order; the adapter reads it directly and the detail screen
	 * addresses rows by their index in it.
	 */
	public List<JSONObject> items = new ArrayList<JSONObject>();
	
	private MsgListAdapter adapter = null;
	private XListView msgList = null;
	private Button msg_back_btn = null;
	
	private int refreshType = -1;	//-1为首次加载，0为下拉刷新，1为上拉加载
	
	/**
	 * Offset sent to the server: 0 on first load and pull-down, the current item count on
	 * load-more.
	 */
	private int nowSize = 0;
	
	/**
	 * Scratch reference that getView reassigns for each row it binds.
	 */
	private JSONObject json = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_list);
		
		re = getResources();
		
		msg_back_btn = (Button) findViewById(R.id.msg_back_btn);
		msgList = (XListView) findViewById(R.id.msgList);
		
		
		adapter = new MsgListAdapter(this);
		
		msgList.setPullLoadEnable(true);//开启上拉加载
		msgList.setAdapter(adapter);
		
		
		//用于处理XlistView 下拉与上拉
		msgList.setXListViewListener(new XListener());
		
		//里面元素的点击事件处理如跳转到详情页面
		msgList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Intent dIntent = new Intent(MsgListActivity.this,MsgDetailActivity.class);
				
				// Rows are one position ahead of items indexes, so position-1 maps a tap back to
				// its message.
				dIntent.putExtra("index", position-1);
				dIntent.putExtra("json", items.get(position-1).toString());	//进程重建后详情页仍可读到该条消息
				startActivity(dIntent);
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				
			}
			
		});
		
		//返回按钮点击
		msg_back_btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				ExitActivity();
			}
			
		});
		
		RequestMsgList();	//用于获取后台数据
		
		// Safe to assign after RequestMsgList because the reply arrives through callbacks that run
		// later.
		instance = this;
		
	}
	
	
	
	
	/**
	 * RequestMsgList功能用于本地请求网络服务器后台向客户端送数据
	 */
	
	public void RequestMsgList(){
			// With no network only the running pull indicator is stopped, so the spinner does not
			// hang; a first load (-1) shows nothing.
			if(!Tools.isNetwork(this)){
				if(refreshType == 0){
					msgList.stopRefresh();
				} else if(refreshType == 1){
					msgList.stopLoadMore();
				}
			} else {
				
				// The blocking dialog is only used for the first load; pull gestures rely on the
				// list's own indicators.
				if(refreshType == -1){
				dialog = Tools.cereateProgressDialog(this, re.getString(R.string.msg_request_title), 1);
				dialog.show();
				}
				
				JSONObject msgJson = new JSONObject();
				
				try {
					msgJson.put("nowSize", nowSize);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				HttpRequestHandlerPost post = new HttpRequestHandlerPost();
				post.post(Tools.getURL(msgJson, "sms/list.do"), new ResponseResultHandler<String>(){

					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						
						if(dialog != null){
							dialog.cancel();
						}
						
						try {
							JSONObject resultJson = new JSONObject(t);
							
							String resultCord = resultJson.getString("flag");
							
							
							// "0" hands the results array to SetListViewAdapter, "100" leaves
							// everything as it is, and any other flag stops the indicator and
							// shows an error.
							if(resultCord.equals("0")){
								
								SetListViewAdapter(resultJson.getJSONArray("results"));
								
							} else if(resultCord.equals("100")){
								
							}else {
								if(refreshType == 0){
									msgList.stopRefresh();
								} else if(refreshType == 1){
									msgList.stopLoadMore();
								}
								Tools.showToast(MsgListActivity.this, re.getString(R.string.request_error_title));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if(refreshType == 0){
								msgList.stopRefresh();
							} else if(refreshType == 1){
								msgList.stopLoadMore();
							}
							Tools.showToast(MsgListActivity.this, re.getString(R.string.request_error_title));
						}
					
						
					}
					
					
					@Override
					public void onFailure(Throwable t, String strMsg) {
						super.onFailure(t, strMsg);
						
						
						if(dialog != null){
							dialog.cancel();
						}
						if(refreshType == 0){
							msgList.stopRefresh();
						} else if(refreshType == 1){
							msgList.stopLoadMore();
						}
						Tools.showToast(MsgListActivity.this, re.getString(R.string.request_error_title));
					}
					
				});
				
			}
		
	}
	
	/**
	 * Pull-down (0) clears items and refills them; load-more (1) appends; the first load (-1)
	 * appends to the initially empty list. E.g. with 10 items, load-more sends nowSize 10 and a
	 * reply of 10 more grows items to 20.
	 */
	public void SetListViewAdapter(JSONArray jsonArray){
		if(refreshType == 0){
			msgList.stopRefresh();
			items.clear();
		} else if(refreshType == 1){
			msgList.stopLoadMore();
		}
		
		for(int i=0; i<jsonArray.length(); i++){
			try {
				// An entry that is not a JSON object is printed and skipped, and the rest are
				// still added.
				items.add(items.size(),jsonArray.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();
		
		// After a pull-down the list jumps back to its first row.
		if(refreshType == 0){
			msgList.requestFocusFromTouch();
			msgList.setSelection(0);
		}
	}
	
	/**
	 * Puts the int 1 into the entry; getView reads it with getString, which yields "1", so the row
	 * is drawn in the status-1 style on the next redraw.
	 */
	public void RefreshListData(int index){
		try {
			items.get(index).put("status", 1);
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		};
	}
	
	class XListener implements XListView.IXListViewListener {
		 public void onRefresh() {
			 // Starting again from offset 0 makes SetListViewAdapter replace the list.
			 refreshType = 0;
			 nowSize = 0;
			 RequestMsgList();
		 }
		 
		 public void onLoadMore() {
			 refreshType = 1;
			 // Using the current count as the offset asks the server for the entries that follow
			 // the ones already shown.
			 nowSize = items.size();
			 RequestMsgList();
		 }
	}
	
	
	
	/**
	 *   自定义msgListAdapter 适配器 
	 *
	 */
	class MsgListAdapter extends BaseAdapter{
		
		private Context mContext;
		private LayoutInflater inflater;
		
		public MsgListAdapter(Context context){
			mContext = context;
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Row count follows items directly, so notifyDataSetChanged is enough after items
			// changes.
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
		public View getView(int position, View view, ViewGroup parent) {
			
			if(view == null){
				// A recycled row view is reused as is and only inflated when none is passed in.
				view = inflater.inflate(R.layout.msg_list_item, null);
			}
			
			TextView item_msgTitle_tv = (TextView) view.findViewById(R.id.item_msgTitle_tv);
			TextView item_msgStatus_tv  = (TextView) view.findViewById(R.id.item_msgStatus_tv);
			TextView item_msgTime_tv  = (TextView) view.findViewById(R.id.item_msgTime_tv);
			
			try {
				json = items.get(position);
				item_msgTitle_tv.setText(json.getString("title"));
				
				// comeFrom "0" shows a fixed system sender label; any other value shows fromName
				// followed by the formatted addTime.
				if(json.getString("comeFrom").equals("0")){
					item_msgTime_tv.setText("来自:系统"+ "系统消息"+" "+sdf.format(new Date(Long.parseLong(json.getString("addTime")))));
				} else {
					item_msgTime_tv.setText("来自:"+ json.getString("fromName")+ sdf.format(new Date(Long.parseLong(json.getString("addTime")))));
				}
				
				// Status "0" shows the status marker with the menu name colour; "1" hides it and
				// uses the red title colour.
				if(json.getString("status").equals("0")){
					item_msgStatus_tv.setVisibility(View.VISIBLE);
					item_msgTitle_tv.setTextColor(re.getColor(R.color.left_menu_name_color));
					item_msgTime_tv.setTextColor(re.getColor(R.color.left_menu_name_color));
				} else if(json.getString("status").equals("1")){
					item_msgStatus_tv.setVisibility(View.GONE);
					item_msgTitle_tv.setTextColor(re.getColor(R.color.msg_red_title_color));
					item_msgTime_tv.setTextColor(re.getColor(R.color.msg_red_title_color));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return view;
		}
		
		
		
	}
	
}
