package com.example.liabarcarandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalvarel.common.base.BaseActivity;

/**
 * 设置：个人信息、关于、退出登录
 */
public class SetActivity extends BaseActivity implements View.OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		findViewById(R.id.set_back_btn).setOnClickListener(this);
		findViewById(R.id.set_personal_btn).setOnClickListener(this);
		findViewById(R.id.left_about_tv).setOnClickListener(this);	//"关于"一行(沿用侧边菜单的id)
		findViewById(R.id.set_exit_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_back_btn:
			ExitActivity();
			break;
		case R.id.set_personal_btn:
			StartActivity(PersonalActivity.class);
			break;
		case R.id.left_about_tv:
			StartActivity(AboutActivity.class);
			break;
		case R.id.set_exit_btn:		//退出登录，并打开登录界面
			if (MainActivity.instance != null) {
				MainActivity.instance.CancelAccount(true);
			}
			ExitActivity();
			break;
		default:
			break;
		}
	}
	
	public void StartActivity(Class<?> cls) {
		Intent mIntent = new Intent(this, cls);
		startActivity(mIntent);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
}
