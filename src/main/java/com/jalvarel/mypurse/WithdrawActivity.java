/*
 * Shows the status of one withdrawal, identified by the application-wide progressId, and lets the
 * user appeal a rejected one with text and photos. onCreate binds the views and immediately calls
 * WithdrawRequest, whose callback fills in the submit date, the amount and a progress image, and
 * reveals the appeal block for any unrecognised progress code. Each of the three photo buttons
 * records its slot in type and opens a bottom dialog; the camera or album pick then goes through a
 * crop step in onActivityResult. The cropped image is shown in the matching view, shrunk to a
 * 400x400 JPEG and uploaded on a background thread that reports back through handler, while the
 * submit button sends only the feedback text with progressId to the appeal endpoint.
 */
package com.jalvarel.mypurse;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.liabarcarandroid.PopMenuActivity;
import com.example.liabarcarandroid.R;
import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.base.JalvaRelApplication;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.common.widgets.AsyncImageView;
import com.jalvarel.http.requesthandler.HttpRequestHandlerGet;
import com.jalvarel.http.responsehandler.ResponseResultHandler;
import com.umeng.socialize.utils.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提现进度页面
 */
public class WithdrawActivity extends BaseActivity implements View.OnClickListener{
	
	private AsyncImageView personal_positive_iv,personal_opposite_iv;//正面、反面图片
	private Button student_btn;
	private Button positive_btn, opposite_btn;
	private Button withdraw_back_btn;
	/**
	 * 0 means no photo slot has been chosen yet; 1, 2 and 3 pick the front, back or third image
	 * view that the CROP_PHOTO result fills. Once set to any non-zero value it also lets the
	 * submit button proceed with empty feedback.
	 */
	private int type = 0;//标识照片类型
	private ImageView progress_iv;
	private TextView withdraw_progress,submitTime,value,remarks;//处理进度，提交时间，提现金额，备注
	private LinearLayout image_update;//图片提交区块
	private String progressId;//进度ID
	private EditText userFeedback;//用户反馈
	private Button tijiao;
	private AsyncImageView personal_student_iv = null;//第三张照片
	/**
	 * Formats the server's submitTime, read as milliseconds since the epoch, as year/month/day
	 * with no time part.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * Shared by both requests: each request replaces it before showing, and the callbacks cancel
	 * whichever dialog is stored at that moment.
	 */
	private CustomProgressDialog dialog = null;//对话框
	private Resources re = null;//资源
	private UserInfo userInfo;
	/**
	 * Static handle to the live activity, set at the end of onCreate and cleared in onDestroy.
	 */
	public static WithdrawActivity instance = null;//创建实例
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.withdraw_activity);
		
		// Copied once here and sent by tijiao, while WithdrawRequest reads the application field
		// again at request time.
		progressId = JalvaRelApplication.gAppContext.progressId;
		Log.e("wrh", progressId);
		
		re = getResources();// 获取对象实例
		popMenu = new PopMenuActivity();
		image_update = (LinearLayout) findViewById(R.id.image_update);
		userFeedback = (EditText) findViewById(R.id.userFeedback);
		withdraw_back_btn = (Button) findViewById(R.id.withdraw_back_btn);
		tijiao = (Button) findViewById(R.id.tijiao);
		progress_iv = (ImageView) findViewById(R.id.progress_iv);
		withdraw_progress = (TextView) findViewById(R.id.withdraw_progress);
		submitTime = (TextView) findViewById(R.id.withdraw_submitTime);
		value = (TextView) findViewById(R.id.withdraw_value);
		remarks = (TextView) findViewById(R.id.withdraw_remarks);
		positive_btn = (Button) findViewById(R.id.positive_btn2);
		opposite_btn = (Button) findViewById(R.id.opposite_btn2);
		student_btn = (Button) findViewById(R.id.student_btn2);
		
		personal_positive_iv = (AsyncImageView) findViewById(R.id.personal_positive_iv2);
		personal_opposite_iv = (AsyncImageView) findViewById(R.id.personal_opposite_iv2);
		personal_student_iv = (AsyncImageView) findViewById(R.id.personal_student_iv2);
		positive_btn.setOnClickListener(this);
		opposite_btn.setOnClickListener(this);
		student_btn.setOnClickListener(this);
		personal_positive_iv.setOnClickListener(this);
		tijiao.setOnClickListener(this);
		withdraw_back_btn.setOnClickListener(this);
		// The status request starts as soon as the views are bound, so its callback can write into
		// every TextView above.
		WithdrawRequest();
		this.instance = this;
	}

	@Override
	public void onClick(View v) {
		// Handles both the activity's own buttons and the camera, album and cancel buttons of the
		// photo dialog, because showPopWindow registers this activity as their listener.
		switch (v.getId()) {
		case R.id.btn_camera://相机
			if (photo_dialog != null) {
				photo_dialog.dismiss();
			}
			
			// Uses a fixed file at the external storage root, deleted and recreated empty each
			// time so the camera writes into a fresh file; imageUri is later reused as the crop
			// output.
			outputImage = new File(Environment.getExternalStorageDirectory(),"output_image.png");
			try {
				if(outputImage.exists()) {//如果图片已经存在，
					outputImage.delete();//那么删除图片
				}
				outputImage.createNewFile();//重新创建图片文件对象
			} catch (IOException e) {
				e.printStackTrace();
			}
			imageUri = Uri.fromFile(outputImage);//根据输出图片得到路径
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");//启动照相机
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent, TAKE_PHOTO);
			break;
		// Uses the same request code as the camera, so both sources go through the same crop step;
		// EXTRA_OUTPUT receives whatever imageUri was set by an earlier camera launch or result.
		case R.id.btn_photo://相册选择
			if (photo_dialog != null) {
				photo_dialog.dismiss();
			}
			Intent intent1 = new Intent(Intent.ACTION_PICK);
			intent1.setType("image/*");
			intent1.putExtra("crop", true);//需要裁剪		
			intent1.putExtra("scale", true);

			intent1.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent1, TAKE_PHOTO);
			break;
		case R.id.btn_cancle:
			if (photo_dialog != null) {
				photo_dialog.dismiss();
			}
			break;
		case R.id.withdraw_back_btn:
			finish();
			break;
		// type must be set before the dialog opens, because the crop result reads it much later to
		// choose the target view.
		case R.id.positive_btn2:
			type = 1;
			showPopWindow();//上传新图片
			break;
		case R.id.opposite_btn2:
			type = 2;
			showPopWindow();//上传新图片
			break;
		case R.id.student_btn2:
			type = 3;
			showPopWindow();//上传新图片
			break;
		case R.id.tijiao:
			// The request is skipped only when the feedback is empty and no photo button has been
			// pressed; after tijiao() control falls into default, which just breaks.
			if(userFeedback.getText().toString().isEmpty() && type == 0) {//判断有文字还是图片
				break;
			}else {
				tijiao();
			}	
		default:
			break;
		}
	}

	/**
	 * 申诉信息提交
	 */
	private void tijiao() {
		// When there is no network nothing happens at all, not even a toast.
		if (Tools.isNetwork(this)) {
			dialog = Tools.cereateProgressDialog(this,re.getString(R.string.login_request_title), 1);
			dialog.show();
			// 引入URL和参数进行API接口访问
			JSONObject json = new JSONObject();
			try {
				json.put("progressId", progressId);
				json.put("userFeedback", userFeedback.getText().toString());						
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HttpRequestHandlerGet get = new HttpRequestHandlerGet();
			get.get(Tools.getURL(json, "wallet/appeal.do"),
					new ResponseResultHandler<String>() {
						@Override
						public void onSuccess(String t) {
							super.onSuccess(t);
							if (dialog != null) {
							dialog.cancel();
						}
							try {
								JSONObject resultObject = new JSONObject(t);
								String resultCord = resultObject.getString("flag");
								// flag "0" means the appeal was accepted, so the appeal block is
								// hidden again; "99" shows the re-login message and any other flag
								// shows a generic failure.
								if (resultCord.equals("0")) {
									image_update.setVisibility(View.GONE);
									Tools.showToast(WithdrawActivity.this,re.getString(R.string.login_failure_titlet3));
								} else if (resultCord.equals("99")) {			//重新登录
									Tools.showToast(WithdrawActivity.this,re.getString(R.string.login_failure_title9));
								} else {
									
									Tools.showToast(WithdrawActivity.this,re.getString(R.string.login_failure_title8));
									
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}		
						@Override
						public void onFailure(Throwable t, String strMsg) {
							super.onFailure(t, strMsg);
							if (dialog != null) {
								dialog.cancel();
							}
							Tools.showToast(WithdrawActivity.this,re.getString(R.string.network_connect_ts));
						}
					});
		}
	
	}

	/**
	 * 从服务器端返回提现进度信息
	 */
	
	private void WithdrawRequest() {
		
		// Like tijiao, this is silently skipped when offline, leaving the status fields at their
		// layout defaults.
		if (Tools.isNetwork(this)) {
			dialog = Tools.cereateProgressDialog(this,
					re.getString(R.string.login_request_title),
					1);
			dialog.show();
			// 引入URL和参数进行API接口访问
			JSONObject json = new JSONObject();
			try {
				json.put("progressId", JalvaRelApplication.gAppContext.progressId);				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HttpRequestHandlerGet get = new HttpRequestHandlerGet();
			get.get(Tools.getURL(json, "wallet/withdraw.do"),
					new ResponseResultHandler<String>() {
						@Override
						public void onSuccess(String t) {
							super.onSuccess(t);
							if (dialog != null) {
							dialog.cancel();
						}
							try {
								JSONObject resultObject = new JSONObject(t);
								String resultCord = resultObject.getString("flag");
								if (resultCord.equals("0")) {
									JSONObject jSONObject = resultObject.getJSONObject("results");
									submitTime.setText(sdf.format(new Date(Long.parseLong(jSONObject.getString("submitTime")))));
									value.setText(jSONObject.getString("value"));
									// "1", "2", "3" and "9" each map to an image (progress1 to
									// progress4) and a label; any other value, for example "5", is
									// treated as a rejection. That branch is the only one that
									// shows the appeal block.
									String p = jSONObject.getString("progress");
									if (p.equals("1")) {
										progress_iv
												.setImageResource(R.drawable.progress1);// 商家受理中
										withdraw_progress.setText("商家处理中");
									} else if (p.equals("2")) {
										progress_iv
												.setImageResource(R.drawable.progress2);// 平台处理中
										withdraw_progress.setText("平台处理中");
									} else if (p.equals("3")) {
										progress_iv
												.setImageResource(R.drawable.progress3);// 支付中
										withdraw_progress.setText("支付中");
									} else if (p.equals("9")) {
										progress_iv
												.setImageResource(R.drawable.progress4);// 完成
										withdraw_progress.setText("完成");
									}else {
										withdraw_progress.setText("拒绝");//其他情况为拒绝
										progress_iv
												.setImageResource(R.drawable.progress2);// 平台处理中
										image_update.setVisibility(View.VISIBLE);//显示申述区块
									}
									
								} else if (resultCord.equals("99")) {			// 重新登录
									Tools.showToast(WithdrawActivity.this,re.getString(R.string.login_failure_title9));
								} else {
									Tools.showToast(WithdrawActivity.this,re.getString(R.string.login_failure_title8));
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}

						@Override
						public void onFailure(Throwable t, String strMsg) {
							super.onFailure(t, strMsg);
							if (dialog != null) {
								dialog.cancel();
							}
							Tools.showToast(WithdrawActivity.this,re.getString(R.string.login_failure_title));
						}
					
					});
		}
		
	}
	
	/**
	 * 打卡照相窗口
	 */
	private void showPopWindow() {
		// Builds a new dialog on every call and stores it in photo_dialog so the onClick branches
		// can dismiss it; the buttons are looked up in the inflated view, not in the activity
		// layout.
		View contentView = LayoutInflater.from(WithdrawActivity.this).inflate(
				R.layout.pop_select_picture, null);
		photo_dialog = new AlertDialog.Builder(WithdrawActivity.this)
				.create();
		Window window = photo_dialog.getWindow();
		photo_dialog.setView(contentView, 0, 0, 0, 0);
		photo_dialog.show();
		// The gravity is applied to the window fetched before show, which anchors the dialog to
		// the bottom of the screen.
		window.setGravity(Gravity.BOTTOM);
		
		btn_camera = (Button) contentView.findViewById(R.id.btn_camera);		//相机
		btn_photo = (Button) contentView.findViewById(R.id.btn_photo);			//相册
		btn_cancle = (Button) contentView.findViewById(R.id.btn_cancle);		//取消
		
		btn_camera.setOnClickListener(this);
		btn_photo.setOnClickListener(this);
		btn_cancle.setOnClickListener(this);
	}

	private AlertDialog photo_dialog;
	private Button btn_camera;
	private Button btn_photo;
	private Button btn_cancle;
	private PopMenuActivity popMenu = null;
	public static final int TAKE_PHOTO = 1; // 照相片常量
	public static final int CROP_PHOTO = 2; // 裁剪图片常量
	private Uri imageUri;
	private File outputImage; // 拍照后的图片文件

	/**
	 * Created on the main thread during construction, so its messages run there and can show
	 * toasts; SUCCESS_CODE and FAIL_CODE only dismiss the progress dialog.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constand.SUCCESS_CODE:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			case Constand.FAIL_CODE:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			case Constand.UP_SUCCESS:
				Toast.makeText(WithdrawActivity.this, "上传成功", Toast.LENGTH_LONG).show();
				break;
			// 8002 is the code upFile sends when the upload throws.
			case 8002:
				Toast.makeText(WithdrawActivity.this, re.getString(R.string.personal_upload_failure_title), Toast.LENGTH_LONG).show();
				break;
			}
		};
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks or crops are ignored, and type keeps its last value.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case TAKE_PHOTO: // 拍照或相册选择照片
				if (data != null && data.getData() != null) {// 相机可能返回不带数据的intent，照片已在imageUri
					imageUri = data.getData();
				}
				try {
					// Reassigned here so saveFile has a target file even when the photo came from
					// the album and the camera branch never ran.
					outputImage = new File(Environment.getExternalStorageDirectory(), "output_image.png");
					File file = new File(imageUri.getPath());
					Intent intent = new Intent("com.android.camera.action.CROP");// 启动图片剪辑
					intent.setDataAndType(imageUri, "image/*");
					intent.putExtra("scale", true);
					// The crop reads from and writes back to the same URI, which is why CROP_PHOTO
					// later opens imageUri to get the result.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);// 将剪辑的图片放入imageUri
					startActivityForResult(intent, CROP_PHOTO);

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case CROP_PHOTO: // 剪切后调用
				Bitmap bitmap = null;
				try {
					// Decodes the cropped image from imageUri; with type 0 no view is updated, but
					// the bitmap still goes on to be saved and uploaded.
					InputStream in = getContentResolver().openInputStream(imageUri);
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
					
					if (type == 1) {
						personal_positive_iv.setImageBitmap(bitmap);						//正面		
						
					} else if (type == 2) {
						personal_opposite_iv.setImageBitmap(bitmap);						//反面			
					
					}else if (type == 3) {
						personal_student_iv.setImageBitmap(bitmap);						//第三张			
				
					}	
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (bitmap == null) {// 图片打开或解码失败
					Tools.showToast(this, re.getString(R.string.personal_upload_failure_title));
					break;
				}
				try {
					// An IOException while saving skips the upload, and the user gets no message
					// for it.
					upFile(saveFile(bitmap));
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case NAMECODE:
				String dearName = data.getStringExtra("dearName");
				break;
			default:
				break;
			}
		}
	}

	// image字节流压缩保存文件
	private File saveFile(Bitmap bm) throws IOException {
		// Scales to exactly 400x400 without keeping the aspect ratio, so an 800x600 image is
		// squeezed to 400x400. It is then written as JPEG at quality 80 into output_image.png,
		// overwriting the camera capture.
		Bitmap btmBitmap = Bitmap.createScaledBitmap(bm, 400, 400, false);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputImage));
		btmBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		bos.flush();
		bos.close();
		return outputImage;
	}
	
	// 上传单张图片
	private void upFile(final File file) {
		// Runs the upload off the main thread and posts UP_SUCCESS or 8002 to handler so the toast
		// is shown on the main thread; any exception, not only I/O, counts as a failure.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpUtlis2.uploadFile(file);
					handler.sendEmptyMessage(Constand.UP_SUCCESS);

				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(8002);
				}
			}

		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static field only if it still points at this activity, so a newer instance
		// created meanwhile keeps its reference.
		if (instance == this) {
			instance = null;
		}
	}

	private static final String CERTIFICATES_NAME = "certificates_image";
	private static final int NAMECODE = 1001;
	private static final int POSITIVE_REQUEST_CODE = 3;
}
