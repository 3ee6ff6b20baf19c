package com.jalvarel.common.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载对话框。type 1 可按返回键取消，0 不可取消。
 */
public class CustomProgressDialog extends ProgressDialog {

	public CustomProgressDialog(Context context, String message, int type) {
		super(context);
		setMessage(message);
		setCancelable(type == 1);
		setCanceledOnTouchOutside(false);
	}
}
