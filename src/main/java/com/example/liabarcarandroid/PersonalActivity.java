/*
 * Shows and edits the current user's profile. It loads the profile from the server, lets the user
 * change the real name and nickname, replace the head photo and upload three certificate pictures,
 * then stores the outcome in the shared app context and the local user_info table. A successful
 * load fills the JSONObject results, which saving, previewing and uploading all read or change, so
 * most actions wait until isSuccess is set. Picture choices leave through setPhotoType as camera
 * or gallery intents and return in onActivityResult, where they are compressed and handed to a
 * background thread running UploadImage. That thread reports through mHandel, whose handler
 * updates the views according to the message code and upLoadType.
 */
package com.example.liabarcarandroid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.base.JalvaRelApplication;
import com.jalvarel.common.clip.ClipImageActivity;
import com.jalvarel.common.clip.PictureUtils;
import com.jalvarel.common.util.BitmapUtils;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.common.widgets.AsyncImageView;
import com.jalvarel.http.requesthandler.HttpRequestHandlerPost;
import com.jalvarel.http.responsehandler.ResponseResultHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for every button and image in the layout, so onClick
 * dispatches on the view id.
 */
public class PersonalActivity extends BaseActivity implements View.OnClickListener {

	private PopMenuActivity popMenu = null;

	private Resources re = null;

	/**
	 * Progress dialog shared by every request; each request replaces it with a new one, and the
	 * callbacks and the upload thread cancel whichever dialog is current at that moment.
	 */
	private CustomProgressDialog dialog = null;

	// ---------查找控件---------//
	private Button personal_back_btn;
	private Button personal_save_btn;
	private AsyncImageView personal_student_iv = null;
	private Button psersonal_pFailure_btn;
	private Button psersonal_oFailure_btn;
	private Button positive_btn;
	private Button opposite_btn;
	private Button student_btn = null;
	private TextView personal_mobile_tv = null;
	private EditText personal_name_et;
	private EditText personal_nick_et;

	private AsyncImageView personal_head_iv;
	private AsyncImageView personal_positive_iv;
	private AsyncImageView personal_opposite_iv;

	/**
	 * Profile object from the last successful load, null until then. SaveUserInfo writes the
	 * edited names into it and UploadImage writes returned picture addresses into it, so
	 * toPreviewPhoto sees uploads made in this session.
	 */
	private JSONObject results = null;

	/**
	 * Set only after a load parses completely; until then onClick turns every click except back
	 * into a new load attempt.
	 */
	private boolean isSuccess = false;

	/**
	 * User type from the server, -1 until loaded; when it is 2 or 3 the three certificate buttons
	 * do nothing.
	 */
	private int type = -1;

	/**
	 * Static reference set at the end of onCreate and passed as the context to the popup menu and
	 * to Tools.getFilePath.
	 */
	public static PersonalActivity instance = null;

	/**
	 * Certificate slot the next picked or captured picture belongs to: 0 front, 1 back, 2 student.
	 * onClick sets it before the menu opens, and onActivityResult reads it back.
	 */
	private int photoType = 0;
	/**
	 * Slot of the certificate upload in progress (0 to 2, one less than UploadImage's type). It is
	 * written on the upload thread and read by the handler to choose which view and retry button
	 * to update; a head photo upload leaves it unchanged.
	 */
	private int upLoadType = -1;
	/**
	 * Rounded head photo shown after a successful upload; the three fields below hold the
	 * compressed certificate pictures, kept so the retry buttons can send them again.
	 */
	private Bitmap photo = null;
	private Bitmap positiveBt = null;
	private Bitmap oppositeBt = null;
	private Bitmap studentBt = null;
	private Handler mHandel = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal);
		re = getResources();
		popMenu = new PopMenuActivity();
		// 获取组件。
		personal_back_btn = (Button) findViewById(R.id.personal_back_btn);
		personal_save_btn = (Button) findViewById(R.id.personal_save_btn);
		psersonal_pFailure_btn = (Button) findViewById(R.id.psersonal_pFailure_btn);
		psersonal_oFailure_btn = (Button) findViewById(R.id.psersonal_oFailure_btn);
		positive_btn = (Button) findViewById(R.id.positive_btn);
		opposite_btn = (Button) findViewById(R.id.opposite_btn);
		student_btn = (Button) findViewById(R.id.student_btn);

		personal_head_iv = (AsyncImageView) findViewById(R.id.personal_head_iv);
		personal_positive_iv = (AsyncImageView) findViewById(R.id.personal_positive_iv);
		personal_opposite_iv = (AsyncImageView) findViewById(R.id.personal_opposite_iv);
		personal_student_iv = (AsyncImageView) findViewById(R.id.personal_student_iv);

		personal_mobile_tv = (TextView) findViewById(R.id.personal_mobile_tv);
		personal_name_et = (EditText) findViewById(R.id.personal_name_et);
		personal_nick_et = (EditText) findViewById(R.id.personal_nick_et);

		// 添加监听
		personal_head_iv.setOnClickListener(this);
		personal_positive_iv.setOnClickListener(this);
		personal_opposite_iv.setOnClickListener(this);
		personal_student_iv.setOnClickListener(this);
		personal_back_btn.setOnClickListener(this);
		personal_save_btn.setOnClickListener(this);

		psersonal_pFailure_btn.setOnClickListener(this);
		psersonal_oFailure_btn.setOnClickListener(this);
		positive_btn.setOnClickListener(this);
		opposite_btn.setOnClickListener(this);
		student_btn.setOnClickListener(this);

		// Created in onCreate, so it runs on the main thread's looper; UploadImage posts its
		// outcome codes here from the worker thread, and all view changes happen in this handler.
		mHandel = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Head photo upload done: gAppContext.imgUrl already holds the new address, so it
				// is written to the database and pushed to the main screen.
				case UPDATE:
					personal_head_iv.setImageBitmap(photo);
					SaveHeadPhoto(); // 将路径写入数据库。
					MainActivity.instance.mFrag.SetUserInfo();
					Tools.showToast(PersonalActivity.this,
							re.getString(R.string.add_relative_upload_success_title));
					break;
				case FAILURE:
					Tools.showToast(PersonalActivity.this,
							re.getString(R.string.add_relative_upload_failure_title));
					break;
				// Example: a front picture upload arrives as UploadImage type 1, so upLoadType is
				// 0 and this branch hides the front retry button and shows positiveBt.
				case UPLOAD_UPDATE:
					if (upLoadType == 0) {
						psersonal_pFailure_btn.setVisibility(View.GONE);
						personal_positive_iv.setImageBitmap(positiveBt);
					} else if (upLoadType == 1) {
						psersonal_oFailure_btn.setVisibility(View.GONE);
						personal_opposite_iv.setImageBitmap(oppositeBt);
					} else if (upLoadType == 2) {
						personal_student_iv.setImageBitmap(studentBt);
					}
					Tools.showToast(PersonalActivity.this,
							re.getString(R.string.personal_upload_success_title));
					break;
				case UPLOAD_FAILURE:
					// A failed front or back upload reveals its retry button; a failed student
					// upload only shows the toast.
					if (upLoadType == 0) {
						psersonal_pFailure_btn.setVisibility(View.VISIBLE);
					} else if (upLoadType == 1) {
						psersonal_oFailure_btn.setVisibility(View.VISIBLE);
					}
					Tools.showToast(PersonalActivity.this,
							re.getString(R.string.personal_upload_failure_title));
					break;
				}
			}
		};

		// picId is set before setUrl on each image; the certificate images start with the URL "-1"
		// and get real addresses when the profile load succeeds.
		personal_head_iv.picId = R.drawable.default_head;
		personal_head_iv.setUrl(JalvaRelApplication.gAppContext.imgUrl);

		personal_positive_iv.picId = R.drawable.thumbnail_icon;
		personal_positive_iv.setUrl("-1");

		personal_opposite_iv.picId = R.drawable.thumbnail_icon;
		personal_opposite_iv.setUrl("-1");

		personal_student_iv.picId = R.drawable.thumbnail_icon;
		personal_student_iv.setUrl("-1");

		// The first load starts here; if it fails, the next click on anything but back retries it.
		RequestUserInfo();

		instance = this;

	}

	@Override
	public void onClick(View view) {
		// Until a load has succeeded, clicks other than back only retry the load, which guarantees
		// results is non-null in every branch below that reads it.
		if (isSuccess == false && view.getId() != R.id.personal_back_btn) {
			RequestUserInfo();
		} else {
			switch (view.getId()) {
			case R.id.personal_back_btn:
				ExitActivity();
				break;
			case R.id.personal_save_btn:
				SaveUserInfo(); // 保存用户资料。
				break;
			case R.id.personal_head_iv:
				popMenu.popPhotoMenu(instance, personal_head_iv,
						0);
				break;
			// Retry buttons resend the bitmap already kept for that slot: type 1 is front, 2 is
			// back.
			case R.id.psersonal_pFailure_btn:
				uploadCertificates(1, positiveBt);
				break;
			case R.id.psersonal_oFailure_btn:
				uploadCertificates(2, oppositeBt);
				break;
			case R.id.personal_positive_iv:
				toPreviewPhoto(1);
				break;
			case R.id.positive_btn:
				// Certificate buttons record the target slot in photoType before the menu opens,
				// because the picture comes back later through onActivityResult.
				if (type != 2 && type != 3) {
					photoType = 0;
					popMenu.popPhotoMenu(instance,
							personal_positive_iv, 2);
				}
				break;
			case R.id.personal_opposite_iv:
				toPreviewPhoto(2);
				break;
			case R.id.opposite_btn:
				if (type != 2 && type != 3) {
					photoType = 1;
					popMenu.popPhotoMenu(instance,
							personal_opposite_iv, 2);
				}
				break;
			case R.id.personal_student_iv:
				toPreviewPhoto(3);
				break;
			case R.id.student_btn:
				if (type != 2 && type != 3) {
					photoType = 2;
					popMenu.popPhotoMenu(instance,
							personal_student_iv, 2);
				}
				break;
			}
		}

	}

	/**
	 * Opens ImagePreviewActivity with the address stored in results for the given kind: 0 head
	 * photo, 1 front, 2 back, 3 student. Any other value starts the preview with no address, and
	 * optString gives an empty string when the key is absent.
	 */
	public void toPreviewPhoto(int picType) {

		Intent pIntent = new Intent(PersonalActivity.this,
				ImagePreviewActivity.class);
		if (picType == 0) {
			pIntent.putExtra("previewUrl", results.optString("imgUrl"));
		} else if (picType == 1) {
			pIntent.putExtra("previewUrl", results.optString("frontPic"));
		} else if (picType == 2) {
			pIntent.putExtra("previewUrl", results.optString("backPic"));
		} else if (picType == 3) {
			pIntent.putExtra("previewUrl", results.optString("stuPic"));
		}
		startActivity(pIntent);
	}

	// 请求用户信息。
	public void RequestUserInfo() {
		// With no network nothing happens, not even a toast.
		if (Tools.isNetwork(PersonalActivity.this) == true) {
			dialog = Tools.cereateProgressDialog(PersonalActivity.this,
					re.getString(R.string.personal_request_title),
					1);
			dialog.show();
			JSONObject userJson = new JSONObject();
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			post.post(Tools.getURL(userJson, "user/inf.do"),
					new ResponseResultHandler<String>() {
						public void onSuccess(String t) {
							super.onSuccess(t);
							if (dialog != null) {
								dialog.cancel();
							}
							JSONObject resultJson = null;
							// A flag of "0" means success and "100" is handled silently; any other
							// value or a parse failure shows the request error toast.
							String resultCord = "-1";
							try {
								resultJson = new JSONObject(t);
								resultCord = resultJson.getString("flag");

								// getString and getInt throw if realName, name, type, imgUrl,
								// freeCount or deposit is missing. The catch then shows the error
								// and isSuccess stays false, but fields set before the missing one
								// keep their new values.
								if (resultCord.equals("0")) {
									// 成功。
									results = resultJson
											.getJSONObject("results");
									personal_mobile_tv
											.setText(JalvaRelApplication.gAppContext.username); // 手机号、
									personal_name_et.setText(results
											.getString("realName")); // 姓名
									personal_nick_et.setText(results
											.getString("name")); // 昵称
									type = results.getInt("type"); // 用户类型。
									// The global app context is refreshed first, so SetUserInfo on
									// the main screen and SaveInfo below read the new values.
									JalvaRelApplication.gAppContext.nick = results
											.getString("name");
									JalvaRelApplication.gAppContext.imgUrl = results
											.getString("imgUrl");
									JalvaRelApplication.gAppContext.balance = results
											.getString("freeCount");
									JalvaRelApplication.gAppContext.status = type;
									JalvaRelApplication.gAppContext.deposit = results
											.getString("deposit"); // 押金情况

									// optString returns an empty string for an absent picture key,
									// so these three calls never throw.
									personal_positive_iv
											.setUrl(results
													.optString(("frontPic")));
									personal_opposite_iv
											.setUrl(results
													.optString(("backPic")));
									personal_student_iv.setUrl(results
											.optString(("stuPic")));

									personal_head_iv
											.setUrl(JalvaRelApplication.gAppContext.imgUrl); // 头像
									MainActivity.instance.mFrag.SetUserInfo(); // 更改主页面的个人信息。
									SaveInfo();
									// Set last, so isSuccess is true only when every step above
									// ran.
									isSuccess = true;
								} else {
									if (resultCord.equals("100")) {
										// 非法请求。
									} else {
										Tools.showToast(
												PersonalActivity.this,
												re.getString(R.string.request_error_title));
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Tools.showToast(PersonalActivity.this,
										re.getString(R.string.request_error_title));
							}
						}

						@Override
						public void onFailure(Throwable t, String strMsg) {
							super.onFailure(t, strMsg);
							if (dialog != null) {
								dialog.cancel();
							}
							Tools.showToast(PersonalActivity.this,
									re.getString(R.string.request_error_title));
						}
					});

		}

	}

	// 认证信息。
	public void SaveUserInfo() {
		// Without loaded results or without network, the save is skipped silently.
		if (results != null) {
			if (Tools.isNetwork(PersonalActivity.this) == true) {
				dialog = Tools.cereateProgressDialog(PersonalActivity.this,
						re.getString(R.string.personal_save_rquest_title),
						1);
				dialog.show();
				// 构建json结构体。
				try {
					// The edits go into the loaded results object itself and that whole object is
					// sent. Every field from the last load, including uploaded picture addresses,
					// therefore goes back to the server along with type 0.
					results.put("realName", personal_name_et.getText()
							.toString()); // 真实姓名
					results.put("name", personal_nick_et.getText().toString()); // 昵称
					results.put("type", 0);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				HttpRequestHandlerPost post = new HttpRequestHandlerPost();
				post.post(Tools.getURL(results, "user/update.do"),
						new ResponseResultHandler<String>() {
							public void onSuccess(String t) {
								Log.e("wrh", "保存认证信息： " + t);
								super.onSuccess(t);
								dialog.cancel();
								JSONObject json = null;
								String resultCord = "-1";
								try {
									json = new JSONObject(t);
									resultCord = json.getString("flag");
									if (resultCord.equals("0")) {
										Log.e("wrh", "认证成功！！！！！！！！！！！");
										Tools.showToast(
												PersonalActivity.this,
												re.getString(R.string.personal_save_success_title));
										JalvaRelApplication.gAppContext.nick = personal_nick_et
												.getText().toString();
										// Reads back the 0 written into results above, so the
										// stored status becomes 0.
										JalvaRelApplication.gAppContext.status = results
												.getInt("type");
										MainActivity.instance.mFrag
												.SetUserInfo(); // 更改主页面的个人信息。
										SaveInfo();
										// The screen closes only after the app context, the main
										// screen and the local row are updated.
										ExitActivity(); // 关闭

									} else {
										if (resultCord.equals("100")) {
											// 非法请求。
										} else {
											Tools.showToast(
													PersonalActivity.this,
													re.getString(R.string.personal_save_failure_title));
										}
									}

								} catch (JSONException e) {
									e.printStackTrace();
									Tools.showToast(
											PersonalActivity.this,
											re.getString(R.string.personal_save_failure_title));
								}
							}

							@Override
							public void onFailure(Throwable t, String strMsg) {
								super.onFailure(t, strMsg);
								dialog.cancel();
								Tools.showToast(
										PersonalActivity.this,
										re.getString(R.string.personal_save_failure_title));
							}
						});

			}

		}

	}

	// 设置照片
	public void setPhotoType(int which) {
		// Values 0 and 1 serve the head photo (gallery or camera), and 2 and 3 a certificate
		// picture (gallery or camera). Each uses its own request code so onActivityResult knows
		// which flow to continue.
		switch (which) {
		case 0:
			Intent intentFromGallery = new Intent(Intent.ACTION_GET_CONTENT,
					null);
			// Below KitKat a generic image GET_CONTENT request is used; from KitKat on, the
			// picture is picked directly from the external media store.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				intentFromGallery = new Intent(Intent.ACTION_GET_CONTENT);
				intentFromGallery.setType("image/*");
			} else {
				intentFromGallery = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			}
			startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
			break;
		case 1:
			Intent intentFromCapture = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes to crop_image under the external storage root only when
			// Tools.hasSdcard() is true; onActivityResult reads the same path back.
			if (Tools.hasSdcard()) {
				intentFromCapture.putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(Environment
								.getExternalStorageDirectory(), "crop_image")));
			}
			startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
			break;
		case 2:
			Intent intent = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
			} else {
				intent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			}
			startActivityForResult(intent, POSITIVE_IMAGE_REQUEST_CODE);
			break;
		case 3:
			Intent openCameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// Same pattern for certificates, with CERTIFICATES_NAME as the shared file name.
			if (Tools.hasSdcard()) {
				openCameraIntent.putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(Environment
								.getExternalStorageDirectory(),
								CERTIFICATES_NAME)));
			}
			startActivityForResult(openCameraIntent, POSITIVE_REQUEST_CODE);
			break;
		default:
			break;
		}
	}

	/**
	 * Request codes must stay distinct because onActivityResult dispatches on them;
	 * CROP_RESULT_CODE is the request code given to ClipImageActivity for the cropping step.
	 */
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int POSITIVE_REQUEST_CODE = 3;
	private static final int POSITIVE_IMAGE_REQUEST_CODE = 4;
	private static final int CROP_RESULT_CODE = 5;
	private static final String CERTIFICATES_NAME = "certificates_image";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled pickers and cameras are skipped entirely, but the superclass still receives
		// the callback.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				// Gallery head photo: the content URI is turned into a file path and sent to the
				// cropping screen, which returns under CROP_RESULT_CODE.
				if (data.getData() != null) {
					ClipImageActivity.startActivity(this,
							Tools.getFilePath(instance, data.getData()),
							CROP_RESULT_CODE);
				}
				break;
			case CAMERA_REQUEST_CODE:
				// Camera head photo: the file written at crop_image is cropped; without an SD card
				// the file-missing toast is shown.
				if (Tools.hasSdcard()) {
					ClipImageActivity.startActivity(this,
							Environment.getExternalStorageDirectory()
									+ "/crop_image", CROP_RESULT_CODE);

				} else {
					Tools.showToast(this,
							re.getString(R.string.add_relative_file_null_title));
				}
				break;
			case POSITIVE_REQUEST_CODE:
				if (Tools.hasSdcard()) {
					try {
						// The captured file is compressed with the helper's 2000 setting, then
						// photoType picks the slot. The upload type is photoType plus one; for
						// example, photoType 1 stores oppositeBt and uploads it as type 2.
						Bitmap cBitmap = PictureUtils.compressImage(
								Environment.getExternalStorageDirectory()
										+ "/" + CERTIFICATES_NAME, (2000));
						if (photoType == 0) {
							positiveBt = cBitmap;
							uploadCertificates(1, positiveBt);
						} else if (photoType == 1) {
							oppositeBt = cBitmap;
							uploadCertificates(2, oppositeBt);
						} else if (photoType == 2) {
							studentBt = cBitmap;
							uploadCertificates(3, studentBt);
						}

					} catch (IOException e) {
						e.printStackTrace();
						Tools.showToast(PersonalActivity.this,
								re.getString(R.string.personal_upload_failure_title));
					}
				}
				break;
			case POSITIVE_IMAGE_REQUEST_CODE:
				Uri uri = data.getData();
				if (uri != null) {
					Cursor cursor = getContentResolver().query(uri,
							new String[] { MediaStore.Images.Media.DATA },
							null, null, null);
					if (cursor != null) {
						// The DATA column of the first row gives the image's file path, which the
						// compression helper then reads.
						cursor.moveToFirst();
						String pathImage = cursor.getString(cursor
								.getColumnIndex(MediaStore.Images.Media.DATA));
						cursor.close();
						try {
							if (photoType == 0) {
								positiveBt = PictureUtils.compressImage(
										pathImage, (2000));
								uploadCertificates(1, positiveBt);
							} else if (photoType == 1) {
								oppositeBt = PictureUtils.compressImage(
										pathImage, (2000));
								uploadCertificates(2, oppositeBt);
							} else if (photoType == 2) {
								studentBt = PictureUtils.compressImage(
										pathImage, (2000));
								uploadCertificates(3, studentBt);
							}
						} catch (IOException e) {
							e.printStackTrace();
							Tools.showToast(PersonalActivity.this,
									re.getString(R.string.personal_upload_failure_title));
						}
						break;
					}
				}
				// No usable image selected: skip the superclass callback.
				return;
			case CROP_RESULT_CODE:
				// The cropping screen returns the cropped file's path under the crop_image extra.
				// The file is compressed with 480 and scaled by imageZoom with 250 before upload;
				// an IOException only logs, so the head photo stays as it was.
				String stringExtra = data.getStringExtra("crop_image");
                //图片压缩
				try {
					Bitmap pBitmap = PictureUtils.imageZoom(PictureUtils.compressImage(stringExtra, (480)), 250);
					if (pBitmap != null) {
						getImageToView(pBitmap);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				break;

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("NewApi")
	private void getImageToView(Bitmap uBitmap) {
		// Rounds the corners with radius 20 and keeps the result in photo, which the handler shows
		// after the upload. With no network, the rounded bitmap is kept but nothing is uploaded or
		// displayed.
		if (uBitmap != null) {
			photo = BitmapUtils.getCornerBitmap(uBitmap, 20f);
			if (Tools.isNetwork(this) == true) {
				dialog = Tools
						.cereateProgressDialog(
								this,
								re.getString(R.string.add_relative_upload_photo_ts),
								1);
				dialog.show();
				// 进行网络上传。
				new Thread() {
					public void run() {
						InputStream fileStream = new ByteArrayInputStream(
								BitmapUtils.Bitmap2Bytes(photo));
						UploadImage(0, fileStream);
					}
				}.start();
			}
		}

	}

	// 上传任务证书
	public void uploadCertificates(final int cType, Bitmap uploadBt) {
		// A null bitmap is ignored. The picture is scaled with imageZoom at 500 before encoding;
		// cType 1, 2 and 3 mean front, back and student, which UploadImage turns into upLoadType
		// 0, 1 and 2.
		if (uploadBt != null) {
			final Bitmap zoomBt = PictureUtils.imageZoom(uploadBt, 500);
			dialog = Tools
					.cereateProgressDialog(
							PersonalActivity.this,
							re.getString(R.string.personal_request_upload_title),
							1);
			dialog.show();
			// 进行网络上传。
			new Thread() {
				public void run() {
					InputStream fileStream = new ByteArrayInputStream(
							BitmapUtils.Bitmap2Bytes(zoomBt));
					UploadImage(cType, fileStream);
				}
			}.start();
		}
	}

	// 图片上传程序
	public void UploadImage(int uploadType, InputStream filestream) {
		// Runs on a worker thread. It posts the raw image bytes over HttpURLConnection, parses the
		// first reply line as JSON, and reports through mHandel: FAILURE or UPDATE for type 0,
		// UPLOAD_FAILURE or UPLOAD_UPDATE for types 1 to 3.
		try {
			URL url = null;
			// Every type starts with platform/uploadPic.do; only the head photo (type 0) switches
			// to user_photo.do.
			url = new URL(Tools.getURLGet("platform/uploadPic.do"));
			if (uploadType == 0) {
				url = new URL(Tools.getURLGet("user_photo.do"));
			} else if (uploadType == 1) {
				upLoadType = 0;
			} else if (uploadType == 2) {
				upLoadType = 1;
			} else if (uploadType == 3) {
				upLoadType = 2;
			}
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			// 允许输入，输出流
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// 使用Post方式不能使用缓存
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(10 * 1000);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "text/html");
			conn.connect();
			OutputStream out = conn.getOutputStream();
			DataOutputStream outStream = new DataOutputStream(out);
			StringBuilder sb = new StringBuilder();
			// Only the head photo body carries the prefix mobile=<username>&photos= before the raw
			// image bytes; certificate bodies are the bytes alone.
			if (uploadType == 0) {
				sb.append("mobile").append("=")
						.append(JalvaRelApplication.gAppContext.username)
						.append("&");
				sb.append("photos").append("=");
				outStream.write(sb.toString().getBytes());
			}
			int size;
			// 每次上传1024个字节
			byte[] buffer = new byte[1024];
			// Copies the stream in chunks of up to 1024 bytes until read returns -1.
			while ((size = filestream.read(buffer, 0, 1024)) != -1) {
				outStream.write(buffer, 0, size);
			}
			outStream.flush();
			outStream.close();
			// Only HTTP 200 is read as a reply; any other code, or any exception including a JSON
			// error, posts the failure message for the type.
			if (conn.getResponseCode() == 200) {
				if (dialog != null) {
					dialog.cancel();
				}
				// 请求成功
				InputStream inStrm = conn.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inStrm, "UTF-8"));
				// Only the first line of the reply is parsed, and an empty reply counts as a
				// failure.
				String temp = reader.readLine();
				if (temp != null) {
					JSONObject imageJson = new JSONObject(temp);
					// On flag 0 the head photo address comes from "result", while certificates use
					// "pic", stored in results under frontPic, backPic or stuPic before the
					// handler is told.
					if (imageJson.getString("flag").equals("0")) {
						if (uploadType == 0) {
							JalvaRelApplication.gAppContext.imgUrl = imageJson
									.getString("result");
							mHandel.sendEmptyMessage(UPDATE);
						} else {
							if (uploadType == 1) {
								results.put("frontPic",
										imageJson.getString("pic"));
							} else if (uploadType == 2) {
								results.put("backPic",
										imageJson.getString("pic"));
							} else if (uploadType == 3) {
								results.put("stuPic",
										imageJson.getString("pic"));
							}
							mHandel.sendEmptyMessage(UPLOAD_UPDATE);
						}
					} else {
						// Flag 100 posts no message, so neither success nor failure is shown,
						// although the dialog is already cancelled.
						if (imageJson.getString("flag").equals("100")) {
							// 非法请求

						} else {
							if (uploadType == 0) {
								mHandel.sendEmptyMessage(FAILURE);
							} else {
								mHandel.sendEmptyMessage(UPLOAD_FAILURE);
							}
						}

					}
				} else {
					if (uploadType == 0) {
						mHandel.sendEmptyMessage(FAILURE);
					} else {
						mHandel.sendEmptyMessage(UPLOAD_FAILURE);
					}
				}
				inStrm.close();
			} else {
				if (dialog != null) {
					dialog.cancel();
				}
				if (uploadType == 0) {
					mHandel.sendEmptyMessage(FAILURE);
				} else {
					mHandel.sendEmptyMessage(UPLOAD_FAILURE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (dialog != null) {
				dialog.cancel();
			}
			if (uploadType == 0) {
				mHandel.sendEmptyMessage(FAILURE);
			} else {
				mHandel.sendEmptyMessage(UPLOAD_FAILURE);
			}
		}

	}

	/**
	 * Message codes for mHandel: 0 and 1 for the head photo, 2 and 3 for certificate uploads.
	 */
	private final int UPDATE = 0;
	private final int FAILURE = 1;
	private final int UPLOAD_UPDATE = 2;
	private final int UPLOAD_FAILURE = 3;

	// Doubles single quotes so a value stays inside its SQL string literal.
	private static String escapeSql(String value) {
		// Example: it's becomes it''s. null stays null, and the concatenation below writes it as
		// the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Stores the current gAppContext.imgUrl in the user_info row of the current username; the
	 * handler calls this after a head photo upload.
	 */
	public void SaveHeadPhoto() {
		JalvaRelApplication.gAppContext
				.getmDBHelper()
				.execSql(
						"update user_info set imgUrl='"
								+ escapeSql(JalvaRelApplication.gAppContext.imgUrl)
								+ "' where username='"
								+ escapeSql(JalvaRelApplication.gAppContext.username)
								+ "'");
	}

	/**
	 * Copies the app context's nick, imgUrl, balance and status, plus the name field's text, into
	 * the current user's row. status is numeric, so it is written without quotes; this runs after
	 * a profile load and after a save.
	 */
	public void SaveInfo() {
		JalvaRelApplication.gAppContext
				.getmDBHelper()
				.execSql(
						"update user_info set nick='"
								+ escapeSql(JalvaRelApplication.gAppContext.nick)
								+ "',imgUrl='"
								+ escapeSql(JalvaRelApplication.gAppContext.imgUrl)
								+ "',name='"
								+ escapeSql(personal_name_et.getText().toString())
								+ "',balance='"
								+ escapeSql(JalvaRelApplication.gAppContext.balance)
								+ "',status="
								+ JalvaRelApplication.gAppContext.status
								+ " where username='"
								+ escapeSql(JalvaRelApplication.gAppContext.username)
								+ "'");
	}

	@Override
	public void onDestroy() {
		// Frees the pixel memory of the rounded head photo and of any certificate bitmaps picked
		// in this session.
		super.onDestroy();
		if (photo != null) {
			photo.recycle();
		}
		if (positiveBt != null) {
			positiveBt.recycle();
		}
		if (oppositeBt != null) {
			oppositeBt.recycle();
		}
		if (studentBt != null) {
			studentBt.recycle();
		}
	}
}
