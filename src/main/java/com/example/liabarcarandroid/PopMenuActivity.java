/*
 * Builds two full-screen popups, a photo menu and a share menu, each sliding a panel up from the
 * bottom of an anchor view. Every button passes its choice to another activity through that
 * activity's static instance and then dismisses the popup. mPopWindow is replaced on each call, so
 * the listeners always dismiss the latest popup. The photo menu picks its target and codes from
 * the type argument, while the share menu sends a fixed code per channel to
 * OrderDetailActivity.instance.toShare.
 */
package com.example.liabarcarandroid;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.umeng.socialize.Config;

public class PopMenuActivity extends Activity {
	/**
	 * Public and reassigned by each popup method; listeners dismiss whichever popup is current.
	 */
	public PopupWindow mPopWindow = null;
	private LayoutInflater inflater = null;
	private View layout = null;
	private LinearLayout head_linear = null;
	private RelativeLayout headMainLinear = null;
	private Button head_cancel_btn,head_photo_btn,head_native_btn = null;
	
	/** 修改头像 */
	public void popPhotoMenu(Context context,View v,final int type){
		// Type picks the receiver: 0 sends 1 for head_photo_btn and 0 for head_native_btn to
		// PersonalActivity, 1 sends those codes to FaultActivity, 2 sends 3 and 2 to
		// PersonalActivity; any other type only dismisses.
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.info_head_menu,null);
		headMainLinear = (RelativeLayout)layout.findViewById(R.id.headMainLinear);
		head_linear = (LinearLayout)layout.findViewById(R.id.head_linear);
		head_cancel_btn = (Button)layout.findViewById(R.id.head_cancel_btn);
		head_photo_btn = (Button)layout.findViewById(R.id.head_photo_btn);
		head_native_btn = (Button)layout.findViewById(R.id.head_native_btn);
		// The panel starts 300 pixels below its place and slides up over 200 ms.
		TranslateAnimation trans = new TranslateAnimation(0, 0, 300, 0);
		trans.setDuration(200);
		head_linear.setAnimation(trans);
		// A tap on the layout root around the panel closes the menu.
		headMainLinear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(mPopWindow != null)
					mPopWindow.dismiss();
			}
		});
		head_cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mPopWindow.dismiss();
			}
		});
		head_photo_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(type == 0){
					PersonalActivity.instance.setPhotoType(1);
				}else if(type == 1){
					FaultActivity.instance.setPhotoType(1);
				}else if(type == 2){
					PersonalActivity.instance.setPhotoType(3);
				}
				mPopWindow.dismiss();
			}
		});
		head_native_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(type == 0){
					PersonalActivity.instance.setPhotoType(0);
				}else if(type == 1){
					FaultActivity.instance.setPhotoType(0);
				}else if(type == 2){
					PersonalActivity.instance.setPhotoType(2);
				}
				mPopWindow.dismiss();
			}
		});
		// The popup fills the screen and is focusable, with a transparent background drawable; it
		// opens at the bottom of the anchor view v.
		mPopWindow = new PopupWindow(layout);
		mPopWindow.setWidth(LayoutParams.FILL_PARENT);
		mPopWindow.setHeight(LayoutParams.FILL_PARENT);
		mPopWindow.setFocusable(true);//获取焦点
		ColorDrawable dw = new ColorDrawable(0x00000000);//颜色的设定
		mPopWindow.setBackgroundDrawable(dw);
		mPopWindow.setAnimationStyle(R.style.popup_photo_menu);//弹出动画的导入
		mPopWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
	}
	
	/** 分享 */
	public void popShare(Context context,View v,int type){
		// Share codes: 0 for share_weixin_btn, 1 for share_pyq_btn, 2 for share_qq_btn, 3 for
		// share_sina_btn.
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.share,null);
		Button share_qq_btn = (Button)layout.findViewById(R.id.share_qq_btn);
		Button share_weixin_btn = (Button)layout.findViewById(R.id.share_weixin_btn);
		Button share_pyq_btn = (Button)layout.findViewById(R.id.share_pyq_btn);
		Button share_sina_btn = (Button)layout.findViewById(R.id.share_sina_btn);
		RelativeLayout share_relative = (RelativeLayout)layout.findViewById(R.id.share_relative);
		LinearLayout share_linear = (LinearLayout)layout.findViewById(R.id.share_linear);
		share_weixin_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				OrderDetailActivity.instance.toShare(0);
				mPopWindow.dismiss();
			}
		});
		share_pyq_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				OrderDetailActivity.instance.toShare(1);
				mPopWindow.dismiss();
			}
		});
		share_qq_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				OrderDetailActivity.instance.toShare(2);
				mPopWindow.dismiss();
			}
		});
		share_sina_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				OrderDetailActivity.instance.toShare(3);
				mPopWindow.dismiss();
			}
		});		
		share_relative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mPopWindow.dismiss();
			}
		});
		// Empty handler, so taps on the panel itself are consumed here and do not close the popup.
		share_linear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		// A progress dialog with an empty message is stored in the sharing library's Config before
		// the popup appears.
		CustomProgressDialog dialog = Tools.cereateProgressDialog(context, "", 1);
		Config.dialog=dialog;
		// Slides up 300 pixels over 300 ms, slower than the photo menu.
		TranslateAnimation trans = new TranslateAnimation(0, 0, 300, 0);
		trans.setDuration(300);
		share_linear.setAnimation(trans);
		
		mPopWindow = new PopupWindow(layout);
		mPopWindow.setWidth(LayoutParams.FILL_PARENT);
		mPopWindow.setHeight(LayoutParams.FILL_PARENT);
		mPopWindow.setFocusable(true);//获取焦点
		ColorDrawable dw = new ColorDrawable(0x00000000);//颜色的设定
		mPopWindow.setBackgroundDrawable(dw);
		mPopWindow.setAnimationStyle(R.style.popup_photo_menu);//弹出动画的导入
		mPopWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
	}

}
