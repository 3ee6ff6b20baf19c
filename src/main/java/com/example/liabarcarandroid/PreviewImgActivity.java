package com.example.liabarcarandroid;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.zoom.PhotoView;

/**
 * 预览故障上报的照片(FaultActivity.instance.imageItems 的第position张)，可删除
 */
public class PreviewImgActivity extends BaseActivity implements View.OnClickListener{
	private Button preview_back_btn = null;
	private Button preview_del_btn = null;
	private PhotoView preview_pv = null;
	private int position = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_img);
		position = getIntent().getIntExtra("position", -1);
		preview_back_btn = (Button) findViewById(R.id.preview_back_btn);
		preview_del_btn = (Button) findViewById(R.id.preview_del_btn);
		preview_pv = (PhotoView) findViewById(R.id.preview_pv);
		preview_back_btn.setOnClickListener(this);
		preview_del_btn.setOnClickListener(this);
		
		if (hasImage()) {
			Object bitmap = FaultActivity.instance.imageItems.get(position).get("itemImage");
			if (bitmap instanceof Bitmap) {
				preview_pv.setImageBitmap((Bitmap) bitmap);
			}
		}
	}
	
	//第0张是"添加"按钮，不可预览/删除
	private boolean hasImage(){
		return FaultActivity.instance != null && position > 0
				&& position < FaultActivity.instance.imageItems.size();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.preview_back_btn:
			ExitActivity();
			break;
		case R.id.preview_del_btn:
			if (hasImage()) {
				FaultActivity.instance.imageItems.remove(position);
				FaultActivity.instance.simpleAdapter.notifyDataSetChanged();
			}
			ExitActivity();
			break;
		default:
			break;
		}
	}
}
