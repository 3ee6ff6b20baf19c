package com.jalvarel.common.clip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.example.liabarcarandroid.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 裁剪图片：显示图片，确定时裁出居中的正方形，保存到缓存目录，
 * 以extra "crop_image"(文件路径)返回RESULT_OK；取消或返回为RESULT_CANCELED。
 */
public class ClipImageActivity extends Activity {

	private static final String EXTRA_PATH = "path";

	private Bitmap bitmap = null;

	public static void startActivity(Activity activity, String imagePath, int requestCode) {
		Intent intent = new Intent(activity, ClipImageActivity.class);
		intent.putExtra(EXTRA_PATH, imagePath);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image_layout);

		ImageView clipImageLayout = (ImageView) findViewById(R.id.clipImageLayout);
		Button okBtn = (Button) findViewById(R.id.okBtn);
		Button cancleBtn = (Button) findViewById(R.id.cancleBtn);

		String path = getIntent().getStringExtra(EXTRA_PATH);
		if (path != null) {
			try {
				bitmap = PictureUtils.compressImage(path, 1024);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (bitmap != null) {
			clipImageLayout.setImageBitmap(bitmap);
		}

		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String file = saveClip();
				if (file == null) {
					setResult(RESULT_CANCELED);
				} else {
					setResult(RESULT_OK, new Intent().putExtra("crop_image", file));
				}
				finish();
			}
		});

		cancleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/** 裁出居中正方形并保存，返回文件路径；失败返回null */
	private String saveClip() {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int side = Math.min(w, h);
		Bitmap clip = Bitmap.createBitmap(bitmap, (w - side) / 2, (h - side) / 2, side, side);
		File file = new File(getCacheDir(), "crop_image_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			boolean saved = clip.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return saved ? file.getAbsolutePath() : null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
