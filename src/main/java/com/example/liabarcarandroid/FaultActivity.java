/*
 * Lets the user report a fault on a car by entering a text description and attaching up to four
 * photos from the gallery or camera, then uploading them as one multipart POST. imageItems feeds
 * the photo grid; index 0 always holds the add-photo icon and real photos follow it. A picked or
 * captured image is recorded in onActivityResult and only added to the grid in onResume.
 * Submitting runs SaveFault on a background thread, which stores the server reply in result and
 * posts message 0 to mHandler, which parses it on the UI thread and closes the screen on success.
 */
package com.example.liabarcarandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.base.JalvaRelApplication;
import com.jalvarel.common.clip.PictureUtils;
import com.jalvarel.common.util.BitmapUtils;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak") 
public class FaultActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Set to the live activity at the end of onCreate; onActivityResult passes it to
	 * Tools.getFilePath.
	 */
	public static FaultActivity instance = null; // 上下文
	private Resources re = null;
	private PopMenuActivity popMenu = null;
	private CustomProgressDialog dialog = null;
	private Button fault_back_btn;// 返回按钮
	private Button fault_submit_btn = null;// 提交按钮
	private EditText fault_content_et = null;// 故障说明
	private GridView gridView = null;// 照片列表
	private Handler mHandler = null;
	private String carId = "";//车辆id

	/**
	 * Written by SaveFault on the worker thread before it sends message 0 and read by mHandler;
	 * null or empty means the upload failed or returned nothing.
	 */
	private String result = null;

	// 图像
	public ArrayList<HashMap<String, Object>> imageItems = null;

	private static final String FAULT_IMAGE_NAME = "fault_image";//名称
	/**
	 * Request codes passed to startActivityForResult in setPhotoType and matched in
	 * onActivityResult.
	 */
	private final int IMAGE_OPEN = 1;// 打开照片的标记
	private final int IMAGE_CAMERA = 2;// 打开照相

	public SimpleAdapter simpleAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fault);

		re = this.getResources();
		carId = getIntent().getStringExtra("carId");

		popMenu = new PopMenuActivity();

		fault_back_btn = (Button) findViewById(R.id.fault_back_btn);
		fault_submit_btn = (Button) findViewById(R.id.fault_submit_btn);
		fault_content_et = (EditText) findViewById(R.id.fault_content_et);
		gridView = (GridView) findViewById(R.id.gridView);
		fault_back_btn.setOnClickListener(this);

		fault_submit_btn.setOnClickListener(this);
		// 设置listview的图片
		imageItems = new ArrayList<HashMap<String, Object>>();
		// The first grid item is the add-photo button, not a photo; the click handler and the
		// upload loop both rely on it staying at index 0.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("itemImage",BitmapFactory.decodeResource(getResources(), R.drawable.add_img_icon));
		imageItems.add(map);

		simpleAdapter = new SimpleAdapter(this, imageItems,
				R.layout.griditem_addpic, new String[] { "itemImage" }, 
				new int[] { R.id.imageView1 });
		// SimpleAdapter cannot bind a Bitmap to an ImageView by default; this binder sets it
		// directly and returns false for anything else so default binding handles it.
		simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				if (view instanceof ImageView && data instanceof Bitmap) {
					ImageView i = (ImageView) view;
					i.setImageBitmap((Bitmap) data);
					return true;
				}
				return false;
			}
		});

		gridView.setAdapter(simpleAdapter);
		// 响应gridview点击事件
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// 点击后消失键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				// Size 5 means the placeholder plus four photos, so tapping the add button shows
				// the limit message instead of opening the photo menu.
				if (position == 0 && imageItems.size() == 5) {
					Tools.showToast(FaultActivity.this, "对不起，最多上传4张图片");
				} else if (position == 0) {
					popMenu.popPhotoMenu(FaultActivity.this, v, 1);
				} else {
					Intent intent = new Intent(FaultActivity.this,
							PreviewImgActivity.class);
					// 传递参数给下一个页面
					intent.putExtra("position", position);
					// Other positions open the preview screen with the grid position, which counts
					// the placeholder, so the first photo is position 1.
					startActivity(intent);
					overridePendingTransition(R.anim.slide_right_in,
							R.anim.slide_right_out);
				}
			}
		});

		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// Any failure inside SaveFault leaves result null, which lands here as a
					// save-failure message.
					if (result == null || result.length() == 0) {
						Tools.showToast(FaultActivity.this,
								re.getString(R.string.fb_save_failure_title));
					} else {
						try {
							JSONObject object = new JSONObject(result);
							String resultCord = object.getString("flag");
							if (resultCord.equals("0")) { // 保存成功
								Tools.showToast(FaultActivity.this, re.getString(R.string.fault_save_success_title));
								// Only flag "0" closes the screen; "100" does nothing, and every
								// other flag shows the failure message.
								ExitActivity();
							} else if(resultCord.equals("100")) {
								
							} else { // 保存失败
								Tools.showToast(FaultActivity.this, re.getString(R.string.fb_save_failure_title));
								
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					break;

				default:
					break;
				}
			}
		};

		instance = this;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fault_back_btn:// 返回按钮
			ExitActivity();

			break;
		case R.id.fault_submit_btn:// 提交按钮

			// Whitespace-only descriptions are rejected before any network check.
			if (fault_content_et.getText().toString().trim().length() == 0) {//
																				// 如果内容输入的为空
				Tools.showToast(this,re.getString(R.string.fault_input_hint_title));
				return;
			} else {
				//判断网络是否连接
				if (Tools.isNetwork(this)) {
					// With no network nothing happens and no message is shown; otherwise the
					// dialog blocks input while the upload runs off the UI thread, since
					// DefaultHttpClient.execute blocks.
					dialog = Tools.cereateProgressDialog(this, re.getString(R.string.fb_request_title), 0);
					dialog.show();
					new Thread() {
						public void run() {
							SaveFault();
						}
					}.start();
				}

			}

			break;
		}

	}
	private String pathImage = null;
	private Bitmap cameraBt = null;//bitmap类型的图片
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Gallery results only record a file path here; decoding and adding happen in onResume,
		// which runs after this callback when the activity comes back.
		if (resultCode == RESULT_OK && requestCode == IMAGE_OPEN) { // 这个是从相册选择图片

			pathImage = Tools.getFilePath(instance, data.getData());// 获取路径
			
		} else if (resultCode == RESULT_OK && requestCode == IMAGE_CAMERA) {//拍照添加事件

			// SD卡是否存在
			if (Tools.hasSdcard()) {// 当有sd卡的时候获取
				//这里是有sd卡的时候获取路径
				try {
					// The camera was told to write to this fixed external file in setPhotoType, so
					// the photo is read back from the same path; without an SD card nothing is
					// added.
					String path = Environment.getExternalStorageDirectory()
							+ "/" + FAULT_IMAGE_NAME;
					cameraBt = PictureUtils.compressImage(path, 2000);

				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

	}

	/**
	 * 选择添加图片的方式
	 * 
	 * @param which
	 *            参数：0，图库 。1，拍照
	 */
	public void setPhotoType(int which) {
		switch (which) {

		case 0:
			// 打开本地图库
			Intent intentFromGallery = null;
			intentFromGallery = new Intent(Intent.ACTION_GET_CONTENT, null);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				intentFromGallery = new Intent(Intent.ACTION_GET_CONTENT);
				intentFromGallery.setType("image/*");  
			} else {
				intentFromGallery = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                }
			startActivityForResult(intentFromGallery, IMAGE_OPEN);
			break;
		case 1:
			// 拍照
			Intent openCameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// 将拍摄的照片保存到指定路径下
			// SD卡是否存在
			if (Tools.hasSdcard()) {// 当有sd卡的时候获取

				// The full-size capture goes to a fixed file that onActivityResult reads; each new
				// photo overwrites it, which is fine because the bitmap is decoded right after.
				openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(Environment
								.getExternalStorageDirectory(),
								FAULT_IMAGE_NAME)));

			}

			startActivityForResult(openCameraIntent, IMAGE_CAMERA);

			break;

		}

	}

	/**
	 * 添加图片
	 * 
	 * @param btMap
	 *            图片
	 */
	public void addImageBitmap(Bitmap btMap) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("itemImage", btMap);
		imageItems.add(map);
		simpleAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Bitmap addbmp = null;
		// A gallery path wins over a camera bitmap; each is cleared once added so the same image
		// is not added again on a later resume.
		if (!TextUtils.isEmpty(pathImage)) {//相册选取图片
			
			try {
				addbmp = PictureUtils.compressImage(pathImage, 2000);
				addbmp = PictureUtils.imageZoom(addbmp, 120);
				addImageBitmap(addbmp);
				pathImage = null;

			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (cameraBt != null) {//拍照选取的图片
			
			cameraBt = PictureUtils.imageZoom(cameraBt, 120);
			addImageBitmap(cameraBt);
			cameraBt = null;
		}
	}

	public void SaveFault() {

		// Runs on the worker thread started by onClick; it must not be called on the UI thread.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		String uri = Tools.getURLGet("report/add.do");
		HttpPost request = new HttpPost(uri); // 建立HttpPost对象
		HttpResponse response = null; // 用于存放返回的响应
		// The session token from the application object goes in a header, not in the body.
		request.addHeader("token", JalvaRelApplication.gAppContext.token);
		result = null;

		try {

			MultipartEntity multiEntity = new MultipartEntity();

			multiEntity.addPart("carId", new StringBody(carId));// 车辆的ID
			multiEntity.addPart("shortDesc", new StringBody(fault_content_et.getText().toString(), Charset.defaultCharset()));// 故障描述
			

				// Starts at 1 to skip the add-photo icon; each photo becomes a separate "pic" part
				// encoded by BitmapUtils.Bitmap2Bytes.
				for (int i = 1; i < imageItems.size(); i++) {// 每次循环时候加载文件到multi
					HashMap<String, Object> map = imageItems.get(i);
					Bitmap bp = (Bitmap)map.get("itemImage");
					ByteArrayBody bb = new ByteArrayBody(BitmapUtils.Bitmap2Bytes(bp),"images.png");
					multiEntity.addPart("pic", bb);// 图片
			}
			
			
			request.setEntity(multiEntity);
			response = httpclient.execute(request);
			// Only HTTP 200 reads the body; any other status throws into the catch below, so
			// result stays null and the handler reports failure.
			if (response.getStatusLine().getStatusCode() == 200) {
				// 返回的是字节流，需要用EntityUtils工具将其转化为字符串 。CharSet设置为UTF-8，需要
				// 服务器端接收时也设置为UTF-8
				result = EntityUtils.toString(response.getEntity(), "UTF-8");

			} else {

				throw new TimeoutException();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleanup and the message to the handler run after the catch, so the dialog is closed and
		// the UI is notified even when the upload failed.
		httpclient.getConnectionManager().shutdown();
		if (dialog != null) {
			dialog.dismiss();
		}

		mHandler.sendEmptyMessage(0);
	}


}
