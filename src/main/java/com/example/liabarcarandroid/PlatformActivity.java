package com.example.liabarcarandroid;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.util.Tools;

/**
 * 网页：webType 0 平台介绍，1 用户协议
 */
public class PlatformActivity extends BaseActivity{
	private Button about_back_btn = null;
	private TextView platform_top_tv = null;
	private WebView about_webView = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.platform);
		about_back_btn = (Button) findViewById(R.id.about_back_btn);
		platform_top_tv = (TextView) findViewById(R.id.platform_top_tv);
		about_webView = (WebView) findViewById(R.id.about_webView);
		about_back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ExitActivity();
			}
		});
		
		int webType = getIntent().getIntExtra("webType", 0);
		if (webType == 1) {
			platform_top_tv.setText(getString(R.string.about_agreement_title));
			about_webView.loadUrl(Tools.getURLGet("platform/agreement.html"));
		} else {
			platform_top_tv.setText(getString(R.string.about_platform_title));
			about_webView.loadUrl(Tools.getURLGet("platform/intro.html"));
		}
	}
}
