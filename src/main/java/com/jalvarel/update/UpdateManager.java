package com.jalvarel.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.example.liabarcarandroid.MainActivity;
import com.example.liabarcarandroid.R;
import com.jalvarel.common.util.Tools;
import com.jalvarel.http.requesthandler.HttpRequestHandlerPost;
import com.jalvarel.http.responsehandler.ResponseResultHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 版本更新：检测新版本、下载安装包并打开安装程序。
 */
public class UpdateManager {

	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int DOWNLOAD_FAILURE = 3;

	/** 新版本信息：version, url, name */
	public HashMap<String, String> mHashMap = null;

	private Context mContext;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	private int progress;
	private boolean cancelUpdate = false;
	private File apkFile;

	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
				break;
			case DOWNLOAD_FAILURE:
				mDownloadDialog.dismiss();
				if (!cancelUpdate) {
					Tools.showToast(mContext, mContext.getString(R.string.request_error_title));
				}
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 自动检测更新（每次启动一次），有新版本时提示
	 */
	public void checkUpdate() {
		if (MainActivity.instance != null) {
			MainActivity.instance.isUpdate = false;
		}
		if (!Tools.isNetwork2(mContext)) {
			return;
		}
		HttpRequestHandlerPost post = new HttpRequestHandlerPost();
		post.post(Tools.getURL(new JSONObject(), "platform/checkVersion.do"),
				new ResponseResultHandler<String>() {
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						try {
							JSONObject json = new JSONObject(t);
							if (!json.getString("flag").equals("0")) {
								return;
							}
							JSONObject results = json.getJSONObject("results");
							int serviceCode = Integer.parseInt(results.getString("version"));
							if (serviceCode > getVersionCode()) {
								mHashMap = new HashMap<String, String>();
								mHashMap.put("version", results.getString("version"));
								mHashMap.put("url", results.getString("url"));
								mHashMap.put("name", results.getString("name"));
								showNoticeDialog();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				});
	}

	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 新版本提示
	 */
	public void showNoticeDialog() {
		if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.dialog_title);
		builder.setMessage(R.string.sys_update_ts);
		builder.setPositiveButton(R.string.sys_update_submit_title,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				});
		builder.setNegativeButton(R.string.dialog_cancel_title,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * 下载进度框
	 */
	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.sys_downApp_ts);
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.dialog_cancel_title,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelUpdate = true;
					}
				});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		cancelUpdate = false;
		downloadApk();
	}

	private void downloadApk() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File dir = mContext.getExternalCacheDir();
					if (dir == null) {
						dir = mContext.getCacheDir();
					}
					String name = mHashMap.get("name");
					name = (name == null || name.length() == 0) ? "update.apk" : new File(name).getName();
					apkFile = new File(dir, name);
					HttpURLConnection conn = (HttpURLConnection) new URL(mHashMap.get("url")).openConnection();
					conn.setConnectTimeout(10 * 1000);
					if (conn.getResponseCode() != 200) {
						conn.disconnect();
						mHandler.sendEmptyMessage(DOWNLOAD_FAILURE);
						return;
					}
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					byte[] buf = new byte[1024];
					int numread;
					while (!cancelUpdate && (numread = is.read(buf)) != -1) {
						fos.write(buf, 0, numread);
						count += numread;
						if (length > 0) {
							progress = (int) (((float) count / length) * 100);
							mHandler.sendEmptyMessage(DOWNLOAD);
						}
					}
					fos.close();
					is.close();
					conn.disconnect();
					if (!cancelUpdate) {
						mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(DOWNLOAD_FAILURE);
				}
			}
		}).start();
	}

	/**
	 * 打开安装程序
	 */
	private void installApk() {
		if (apkFile == null || !apkFile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mContext.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
