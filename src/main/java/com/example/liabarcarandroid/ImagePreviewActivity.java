/*
 * Shows one image in a PhotoView, using a cached bitmap for the "previewUrl" extra or else handing
 * the URL to an AsyncImageView to load. The static instance lets other code reach the live screen
 * and call refreshImg. refreshImg posts a message to the handler, which copies the loader's
 * drawable into the PhotoView on the main thread. Tapping the image closes the screen.
 */
package com.example.liabarcarandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.jalvarel.common.base.JalvaRelApplication;
import com.jalvarel.common.widgets.AsyncImageView;
import com.jalvarel.common.zoom.PhotoView;

@SuppressLint("HandlerLeak")
public class ImagePreviewActivity extends Activity {
	public static  ImagePreviewActivity instance=null;
	private PhotoView image=null;
	private AsyncImageView loadImg=null;
	private Handler mHandel=null;
	private final int UPDATE=0x000;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_preview);
		image=(PhotoView) findViewById(R.id.image);
		loadImg=(AsyncImageView) findViewById(R.id.loadImg);
		String previewUrl=getIntent().getStringExtra("previewUrl");
		Bitmap mBitmap=JalvaRelApplication.gAppContext.getImageCache().get(previewUrl);
		if(mBitmap!=null){
			image.setImageBitmap(mBitmap);
		}else{
			// On a cache miss, imgType is set before setUrl so the loader already has it when the
			// load starts.
			loadImg.imgType=1;
			loadImg.setUrl(previewUrl);
		}
		
		image.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) { 
				  finish();				
			}
		});
		// Created in onCreate without a looper argument, so it is bound to the main thread and
		// handleMessage may touch views.
		mHandel=new Handler(){
			public void  handleMessage(Message msg){
				switch (msg.what) {
				case UPDATE:
					image.setImageDrawable(loadImg.getDrawable());
					break;
 
				default:
					break;
				}			
			}
			
		};
		instance=this;
	}
 
	@Override
	protected void onDestroy() {
		// Clears the static reference only if a newer preview has not already replaced it.
		if(instance==this){
			instance=null;
		}
		super.onDestroy();
	}
 
	public void  refreshImg(){
		mHandel.sendEmptyMessage(UPDATE);
	} 
}
