/*
 * Side menu fragment for the main screen: a header with the user's name, balance, deposit and
 * avatar, a grid of feature entries, and links for settings, about and feedback. Login state is
 * read from the global app context, with isLogin() falling back to a local user_info row and
 * copying it into that context. Grid positions map directly to the order of the entries built in
 * InitLeftMenu, and GridViewClick routes each position to an activity, sending logged-out users to
 * LoginActivity instead. SetUserInfo and ClearUserInfo switch the header between its logged-in and
 * logged-out views.
 */
package com.example.liabarcarandroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvarel.common.base.JalvaRelApplication;
import com.jalvarel.common.widgets.AsyncImageView;
import com.jalvarel.mypurse.MypurseActivity;
import com.umeng.socialize.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LeftFragment extends Fragment implements View.OnClickListener{
	/**
	 * Taken from MainActivity.instance in onCreateView, so that activity must already exist when
	 * the view is created.
	 */
	private Resources re = null;
	private GridView leftMenuGv = null;
	private RelativeLayout left_top_relative = null;
	public AsyncImageView left_head_iv = null;
	private TextView left_name_tv = null;
	private TextView left_blance_tv = null;
	private TextView left_blance_tv2 = null;
	private TextView left_notLogin_tv = null;
	private LinearLayout left_user_linear = null;
	private TextView left_set_tv = null;
	private TextView left_about_tv = null;
	private TextView left_fb_tv = null;
	private MenuAdapter adapter = null;
	private String deposit;
	/**
	 * Keeps the promotion dialog in SetUserInfo to one showing per fragment instance.
	 */
	private boolean isFirst = true;
	/**
	 * Menu entries as JSON objects with menuName and menuIcon; their order must match the position
	 * cases in GridViewClick.
	 */
	private List<JSONObject> items = new ArrayList<JSONObject>();
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_left_fragment, container,false);
		re = MainActivity.instance.getResources();
		leftMenuGv = (GridView) view.findViewById(R.id.leftMenuGv);
		left_top_relative = (RelativeLayout) view.findViewById(R.id.left_top_relative);
		left_user_linear = (LinearLayout) view.findViewById(R.id.left_user_linear);
		left_head_iv = (AsyncImageView) view.findViewById(R.id.left_head_iv);
		left_name_tv = (TextView) view.findViewById(R.id.left_name_tv);
		left_blance_tv = (TextView) view.findViewById(R.id.left_blance_tv);
		left_blance_tv2 = (TextView) view.findViewById(R.id.left_blance_tv2);
		left_notLogin_tv = (TextView) view.findViewById(R.id.left_notLogin_tv);
		left_set_tv = (TextView) view.findViewById(R.id.left_set_tv);
		left_about_tv = (TextView) view.findViewById(R.id.left_about_tv);
		left_fb_tv = (TextView) view.findViewById(R.id.left_fb_tv);
		// The adapter has to be attached before InitLeftMenu, because that method fills items and
		// then calls notifyDataSetChanged on it.
		adapter = new MenuAdapter(MainActivity.instance);
		leftMenuGv.setAdapter(adapter);
		leftMenuGv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				GridViewClick(position);
				
			}
		});
		// Header, settings and feedback clicks check login first; the about link opens without a
		// login.
		left_top_relative.setOnClickListener(this);
		left_set_tv.setOnClickListener(this);
		left_about_tv.setOnClickListener(this);
		left_fb_tv.setOnClickListener(this);
		InitLeftMenu();
		SetUserInfo();
		return view;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_top_relative:
			if (isLogin()) {
				StartActivity(MainActivity.instance, PersonalActivity.class);
			}else {
				StartActivity(MainActivity.instance, LoginActivity.class);
			}
			break;
		case R.id.left_set_tv:
			if (isLogin()) {
				StartActivity(MainActivity.instance, SetActivity.class);
			}else {
				StartActivity(MainActivity.instance, LoginActivity.class);
			}
			break;
		case R.id.left_about_tv:
			StartActivity(MainActivity.instance, AboutActivity.class);
			break;
		case R.id.left_fb_tv:
			if (isLogin()) {
				StartActivity(MainActivity.instance, FeedbackActivity.class);
			}else {
				StartActivity(MainActivity.instance, LoginActivity.class);
			}
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Position 0 opens the purse screen, position 7 coupons, and so on in the order of
	 * InitLeftMenu. The login check comes first, so a logged-out tap on any cell, even the blank
	 * ninth one, opens LoginActivity. When logged in, position 8 hits the default case and does
	 * nothing.
	 */
	public void GridViewClick(int position){
		if (!isLogin()) {
			StartActivity(MainActivity.instance, LoginActivity.class);
			} else {
			switch (position) {
			case 0:
				StartActivity(MainActivity.instance, MypurseActivity.class);
				break;
			case 1:
				StartActivity(MainActivity.instance, CarControlActivity.class);
				break;
			case 2:
				StartActivity(MainActivity.instance, MsgListActivity.class);
				// Opening the message list switches the message icon back to its no-notification
				// state.
				changeMsgStatus(1);
				break;
			case 3:
				StartActivity(MainActivity.instance, OrderListActivity.class);
				break;
			case 4:
				StartActivity(MainActivity.instance, FinanceListActivity.class);
				break;
			case 5:
				StartActivity(MainActivity.instance, AuthenListActivity.class);
				break;
			case 6:
				StartActivity(MainActivity.instance, InviteActivity.class);
				break;
			case 7:
				StartActivity(MainActivity.instance, CouponeActivity.class);
				break;
			default:
				break;
			}
		}
		
		
	}
	
	/**
	 * The slide transition is set through MainActivity right after startActivity so it applies to
	 * the screen just launched.
	 */
	public void StartActivity(Context mContext, Class<?> cls) {
		Intent mIntent = new Intent(mContext, cls);
		startActivity(mIntent);
		MainActivity.instance.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	/**
	 * Fills the header only when the global context says the user is logged in. The avatar is set
	 * either way, with default_head as the placeholder.
	 */
	public void SetUserInfo() {
		if (JalvaRelApplication.gAppContext.isLogin) {
			left_name_tv.setText(JalvaRelApplication.gAppContext.nick);
			left_blance_tv.setText(re.getString(R.string.main_left_blance_title) + JalvaRelApplication.gAppContext.balance + re.getString(R.string.main_left_rmb_title));
			String deposit = JalvaRelApplication.gAppContext.deposit;
			// A null global deposit is shown as "0.0"; this method reads gAppContext.deposit, not
			// the field filled by readDeposit.
			if (deposit == null) {
				left_blance_tv2.setText("押金 : " + 0.0 + "元");
			}else {
				left_blance_tv2.setText("押金 : " + deposit + "元");
			}
			
			left_notLogin_tv.setVisibility(View.GONE);
			left_user_linear.setVisibility(View.VISIBLE);
			// The promotion dialog appears only when isShowShare is exactly "0" and this is the
			// first SetUserInfo call for this fragment.
			if ("0".equals(JalvaRelApplication.gAppContext.isShowShare)) {
				if(isFirst){
    				loginDialog();
    				isFirst = false;
    			}
			}
		}
		left_head_iv.picId = R.drawable.default_head;
		left_head_iv.setUrl(JalvaRelApplication.gAppContext.imgUrl);
	}
	
	/**
	 * Builds a custom-layout dialog whose look_coupone link opens the coupon screen and dismisses
	 * the dialog.
	 */
	private void loginDialog() {
		//获取layout布局文件
		View layout = LayoutInflater.from(getActivity()).inflate(R.layout.login_dialog, null);
		TextView look_coupone = (TextView) layout.findViewById(R.id.look_coupone);
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
		// A transparent background lets the layout's own rounded shape show instead of the default
		// dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));//设置后AlertDialog可以有圆角效果
		dialog.setCancelable(false);
		dialog.setView(layout,0,0,0,0);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		look_coupone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(), CouponeActivity.class);
				startActivity(intent);
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Reads deposit from the newest user_info row into the field, falling back to "0.000" when the
	 * column is null.
	 */
	public void readDeposit() {
		String sql = "select * from user_info order by _id desc limit 1";
		Cursor cursor = JalvaRelApplication.gAppContext.getmDBHelper().querySql(sql);
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				try {
					String dString = cursor.getString(cursor.getColumnIndex("deposit"));
					if (dString != null) {
						deposit = dString;
					}else {
						deposit = "0.000";
					}
				} catch (Exception e) {
					Log.e("wrh", "deposit为空00000000000");
					e.printStackTrace();
				}
			}
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * TextView 右侧图标设置
	 * @param tv 要设置图标的TextView
	 * @param icon 图标资源id
	 */
	public void setRightDrawable(TextView tv, int icon) {
		Drawable i = getResources().getDrawable(icon);
		// setCompoundDrawables does not size the drawable itself, so bounds have to be set first
		// or the icon has no size.
		i.setBounds(0, 0, i.getMinimumWidth(), i.getMinimumHeight());
		tv.setCompoundDrawables(null, null, i, null);
	}

	/**
	 * Switches the header to its logged-out view and blanks the login fields in the global
	 * context; imgUrl, tokenTime and the local database are left as they are.
	 */
	public void ClearUserInfo() {
		left_user_linear.setVisibility(View.GONE);
		left_notLogin_tv.setVisibility(View.VISIBLE);
		left_head_iv.picId = R.drawable.default_head;
		left_head_iv.setUrl("-1");
		JalvaRelApplication.gAppContext.isLogin = false;
		JalvaRelApplication.gAppContext.token = "";
		JalvaRelApplication.gAppContext.username = "";
		JalvaRelApplication.gAppContext.password = "";
		JalvaRelApplication.gAppContext.nick = "";
		JalvaRelApplication.gAppContext.balance = "";
		JalvaRelApplication.gAppContext.blueName = "";
		JalvaRelApplication.gAppContext.blueAddress = "";
	}

	/**
	 * 左边菜单栏
	 */
	public void InitLeftMenu() {
		// Builds eight labelled entries plus one empty object; getView skips the empty one's icon
		// and name, leaving a blank ninth cell.
		try {
			JSONObject j0 = new JSONObject();
			j0.put("menuName", re.getString(R.string.main_left_mypurse_title));
			j0.put("menuIcon", R.drawable.menu_recharge_bg);
			items.add(j0);
			 
			JSONObject j1 = new JSONObject();
			j1.put("menuName", re.getString(R.string.main_left_car_title));
			j1.put("menuIcon", R.drawable.menu_car_bg);
			items.add(j1);
			
			JSONObject j2 = new JSONObject();
			j2.put("menuName", re.getString(R.string.main_left_msg_title));
			j2.put("menuIcon", R.drawable.menu_msg_bg);
			items.add(j2);
			
			JSONObject j3 = new JSONObject();
			j3.put("menuName", re.getString(R.string.main_left_order_title));
			j3.put("menuIcon", R.drawable.menu_order_bg);
			items.add(j3);
			
			JSONObject j4 = new JSONObject();
			j4.put("menuName", re.getString(R.string.main_left_finance_title));
			j4.put("menuIcon", R.drawable.menu_finance_bg);
			items.add(j4);
		
			JSONObject j5 = new JSONObject();
			j5.put("menuName", re.getString(R.string.main_left_authen_title));
			j5.put("menuIcon", R.drawable.menu_authen_bg);
			items.add(j5);
			
			JSONObject j6 = new JSONObject();
			j6.put("menuName", re.getString(R.string.main_left_invite_title));
			j6.put("menuIcon", R.drawable.menu_invite_bg);
			items.add(j6);
			
			JSONObject j7 = new JSONObject();
			j7.put("menuName", re.getString(R.string.main_left_coupone_title));
			j7.put("menuIcon", R.drawable.menu_coupone_bg);
			items.add(j7);
			
			// 空白菜单项
			JSONObject j8 = new JSONObject();
			items.add(j8);
			
			// The grid already holds the adapter, so it has to be told that items grew from empty.
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 改变通知的资源
	 * @param type 0：有通知 1：没有通知
	 */
	public void changeMsgStatus(int type){
		// Looks up the grid's third child, the message entry. Type 0 swaps in the highlighted top
		// button and starts the animated message icon; any other value restores the static icons.
		ImageView item_icon_iv =  (ImageView) leftMenuGv.getChildAt(2).findViewById(R.id.item_icon_iv);
		if(0 == type){
			MainActivity.instance.main_menu_btn.setBackgroundResource(R.drawable.top_menu_msg);
			item_icon_iv.setBackgroundResource(R.anim.menu_msg_bg_list);
			// The animation list only starts running once start() is called on the background it
			// set.
			AnimationDrawable animationDrawable = (AnimationDrawable) item_icon_iv.getBackground();
			animationDrawable.start();
		}else{
			MainActivity.instance.main_menu_btn.setBackgroundResource(R.drawable.top_menu_bg);
			item_icon_iv.setBackgroundResource(R.drawable.menu_msg_bg);
		}
	}
	
	/**
	 * Serves items to the grid; getItem returns null because getView reads items by position
	 * itself.
	 */
	class MenuAdapter extends BaseAdapter {
		private Context mContext = null;
		private LayoutInflater inflater = null;

		public MenuAdapter(Context context) {
			this.mContext = context;
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when the grid passes one and inflates a new item view otherwise.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (convertView == null) {
				view = inflater.inflate(R.layout.main_left_menu_item, null);
			}
			ImageView item_icon_iv = (ImageView) view.findViewById(R.id.item_icon_iv);
			TextView item_menuName_tv = (TextView) view.findViewById(R.id.item_menuName_tv);
			try {
				// For the blank entry getInt throws JSONException; the catch leaves that cell's
				// icon and name unchanged.
				item_icon_iv.setBackgroundResource(items.get(position).getInt("menuIcon"));
				item_menuName_tv.setText(items.get(position).getString("menuName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}
	}
	
	/**
	 * 是否登录
	 * 
	 * @return 已登录返回true
	 */
	public boolean isLogin() {
		// Returns true at once if the global flag is set. Otherwise it looks for a user_info row
		// with isLogin = '0', copies that row's token, profile and balance into the global context
		// and sets the flag, so later calls skip the query. With no matching row it returns false.
		boolean loggedIn = false;
		if (!JalvaRelApplication.gAppContext.isLogin) {
			String sql = "select * from user_info where isLogin = '0' limit 1";
			Cursor cursor = JalvaRelApplication.gAppContext.getmDBHelper().querySql(sql);
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					JalvaRelApplication.gAppContext.token = cursor.getString(cursor.getColumnIndex("token"));
					JalvaRelApplication.gAppContext.tokenTime = cursor.getString(cursor.getColumnIndex("tokenTime"));
					JalvaRelApplication.gAppContext.username = cursor.getString(cursor.getColumnIndex("username"));
					JalvaRelApplication.gAppContext.password = cursor.getString(cursor.getColumnIndex("password"));
					JalvaRelApplication.gAppContext.imgUrl = cursor.getString(cursor.getColumnIndex("imgUrl"));
					JalvaRelApplication.gAppContext.nick = cursor.getString(cursor.getColumnIndex("nick"));
					JalvaRelApplication.gAppContext.balance = cursor.getString(cursor.getColumnIndex("balance"));
					JalvaRelApplication.gAppContext.status = cursor.getInt(cursor.getColumnIndex("status"));
					JalvaRelApplication.gAppContext.isLogin = true;
					loggedIn = true;
				}
				if (!cursor.isClosed()) {
					cursor.close();
				}
				return loggedIn;
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} else {
			loggedIn = true;
			return loggedIn;
		}
		return loggedIn;
	}
	private RelativeLayout findViewById(int leftTopRelative) {
		return null;
	}
}
