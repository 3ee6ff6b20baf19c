/*
 * Screen for topping up the deposit. On creation it fetches the minimum deposit from the server
 * and pre-fills the amount, with the "need" intent extra taking precedence. Submit validates the
 * amount and posts an order to wallet/recharge.do with type 0 for WeChat or 1 for Alipay. The
 * order's "results" then drive either a WeChat PayReq or an Alipay PayTask run on a worker thread.
 * Alipay results come back to the main thread through mHandler, and WeChat responses arrive in
 * onResp. A successful payment refreshes the user through
 * MainActivity.instance.RequestLogin(false) and shows a dialog whose button closes the screen.
 */
package com.jalvarel.mypurse;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.example.liabarcarandroid.MainActivity;
import com.example.liabarcarandroid.R;
import com.example.liabarcarandroid.RechargeActivity;
import com.jalvarel.alipay.pay.PayResult;
import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.http.requesthandler.HttpRequestHandlerGet;
import com.jalvarel.http.requesthandler.HttpRequestHandlerPost;
import com.jalvarel.http.responsehandler.ResponseResultHandler;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 补押金 支付页面
 * 
 */

@SuppressLint("HandlerLeak")
public class DepositPayActivity extends BaseActivity implements
		View.OnClickListener, IWXAPIEventHandler {
	/**
	 * Assigned in onCreate to the most recently created instance; it is not cleared here.
	 */
	public static DepositPayActivity instance = null;
	private Resources re = null;
	private CustomProgressDialog dialog = null;
	private EditText recharge_money_et = null;
	private RelativeLayout recharge_zfb_relative = null;
	private RelativeLayout recharge_wx_relative = null;
	private Button recharge_back_btn = null;
	private Button recharge_submit_btn = null;
	private CheckBox recharge_wx_cb = null;
	private CheckBox recharge_zfb_cb = null;
	private final int CHOICE = 10;
	private TextView beizhu;
	/**
	 * Minimum deposit parsed from the lowdeposit response. It stays 0 until that request succeeds,
	 * and is shown in the flag "2" toast.
	 */
	private int money;
	/**
	 * Read from the "need" intent extra; when present it overrides the server value in the amount
	 * field.
	 */
	private String needDeposit = null; // 需要补的押金 不为空的话则 用户信用维持

	// 微信的初始化
	private PayReq req = null;
	/**
	 * Created with a null app id; sendPayReq registers the appid from each order before sending.
	 */
	private final IWXAPI msg_Api = WXAPIFactory.createWXAPI(DepositPayActivity.this,null);

	// 支付宝的初始化
	private static final int SDK_PAY_FLAG = 1;
	/**
	 * Holds the "results" text of the last order response; PayTask.pay receives it for Alipay.
	 */
	private String orderInfo = null; // 订单信息

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.depositpay);
		re = getResources();

		needDeposit = getIntent().getStringExtra("need");
		recharge_back_btn = (Button) findViewById(R.id.recharge_back_btn2);
		recharge_submit_btn = (Button) findViewById(R.id.recharge_submit_btn2);
		recharge_money_et = (EditText) findViewById(R.id.recharge_money_et2);
		recharge_zfb_relative = (RelativeLayout) findViewById(R.id.recharge_zfb_relative2);
		recharge_wx_relative = (RelativeLayout) findViewById(R.id.recharge_wx_relative2);
		recharge_wx_cb = (CheckBox) findViewById(R.id.recharge_wx_cb2);
		recharge_zfb_cb = (CheckBox) findViewById(R.id.recharge_zfb_cb2);
		beizhu = (TextView) findViewById(R.id.beizhu);
		// The two listeners make the checkboxes mutually exclusive. Unchecking one leaves both
		// off, and submit then falls to Alipay (type 1).
		recharge_wx_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isCheck) {
						if (isCheck) {
							recharge_zfb_cb.setChecked(false);
						}
					}
				});
		recharge_zfb_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isCheck) {
						if (isCheck) {
							recharge_wx_cb.setChecked(false);
						}
					}
				});
		recharge_back_btn.setOnClickListener(this);
		recharge_submit_btn.setOnClickListener(this);
		recharge_zfb_relative.setOnClickListener(this);
		recharge_wx_relative.setOnClickListener(this);
		// One PayReq is reused; genPayReq overwrites every field before each send.
		req = new PayReq();
		instance = this;
		
		// Runs after instance and all views are set, because the callbacks touch the views.
		deposit();

	}

	/**
	 * 补押金网络请求
	 */
	private void deposit() {
		// Without a network nothing happens at all: no dialog, no pre-fill and no message.
		if (Tools.isNetwork(DepositPayActivity.this)) {
			dialog = Tools.cereateProgressDialog(DepositPayActivity.this,
					re.getString(R.string.recharge_request_title), 1);
			dialog.show();
			// Pre-fills at once, so the field holds the needed amount even if the request fails.
			if (needDeposit != null) {
				recharge_money_et.setText(needDeposit);
			}
			HttpRequestHandlerGet http = new HttpRequestHandlerGet();
			http.get(Tools.getURLGet("system/getDictionary/lowdeposit"),	new ResponseResultHandler<String>() {
								@Override
								public void onSuccess(String t) {
									// Runs the base forced-logout check before this response is
									// parsed.
									super.onSuccess(t);
									if (dialog != null) {
										dialog.cancel();
									}

									try {
										JSONObject js = new JSONObject(t);
										String flag = js.getString("flag")	;
										Log.e("wrh", "flag++"+flag);
										int i = Integer.parseInt(flag);
										// Only flag 0 carries results.value. Any other flag just
										// dismisses the dialog and leaves the fields unchanged.
										if (i == 0) {
										JSONObject js2	=	js.getJSONObject("results");
										String	value	=		js2.getString("value");
										// For example, value "300" gives money 300 and the note
										// "...不低于300.0元!", because ".0" is appended as literal
										// text.
										money = Integer.parseInt(value);
										beizhu.setText("        账户押金余额不低于"+value+".0元!");
										// The intent extra wins over the server minimum, so the
										// field shows the amount actually owed.
										if (needDeposit != null) {
											recharge_money_et.setText(needDeposit);
										}else {
											recharge_money_et.setText(value);
										}
										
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
									Tools.showToast(DepositPayActivity.this,
											re.getString(R.string.request_error_title));
								}

							});

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recharge_back_btn2:
			ExitActivity();
			break;
		case R.id.recharge_zfb_relative2:
			recharge_wx_cb.setChecked(false);
			recharge_zfb_cb.setChecked(true);
			break;
		case R.id.recharge_wx_relative2:
			recharge_wx_cb.setChecked(true);
			recharge_zfb_cb.setChecked(false);
			break;
		// Empty input gets one prompt. Text that fails to parse, such as ".", counts as 0 and gets
		// the "correct amount" prompt. Input like "50.5" passes on.
		case R.id.recharge_submit_btn2:
			// 提交
			String money = recharge_money_et.getText().toString();
			if (money.length() == 0) {
				Tools.showToast(DepositPayActivity.this, "请输入充值金额");
			} else {
				double value;
				try {
					value = Double.parseDouble(money);
				} catch (NumberFormatException e) {
					value = 0;// 不是数字（如只有小数点）按0处理，提示输入正确金额
				}
				if (value <= 0) {
					Tools.showToast(DepositPayActivity.this, "请输入正确金额");
				} else {
					// Without a network, submit does nothing and shows no message.
					if (Tools.isNetwork(DepositPayActivity.this)) {
						// Type 0 means WeChat; anything else, including neither box checked, sends
						// type 1 for Alipay.
						if (recharge_wx_cb.isChecked()) {
							toCreateOrder(0);
						} else {
							toCreateOrder(1);
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * 调用支付宝进行支付
	 */
	public void zfbPay() {
		// PayTask.pay blocks until the payment ends, so it runs on a new thread. Its raw result
		// string is posted to mHandler so the dialogs are shown on the UI thread.
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(DepositPayActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(orderInfo);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};
		// 在子线程中发起支付
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Created on the main thread with the activity, so handleMessage runs on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// PayResult parses the raw result string from PayTask to extract resultStatus.
				PayResult payResult = new PayResult((String) msg.obj);
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// 刷新用户信息，用户余额发生变化
					MainActivity.instance.RequestLogin(false);
					showSuccessDialog(DepositPayActivity.this, "支付结果", "充值成功 !");
				} else {
					if (resultStatus.equals("6001")) {
						// 用户中途取消
						Tools.showToastDialog(DepositPayActivity.this, "支付结果",
								"您已取消本次充值 !");

					} else if (resultStatus.equals("6002")) {
						Tools.showToastDialog(DepositPayActivity.this, "支付结果",
								"您的网络出现问题，请重新充值 !");

					} else {
						// “8000”代表支付结果还在等待确认
						if (TextUtils.equals(resultStatus, "8000")) {
							// A pending result still refreshes the user, since the balance may
							// already have changed.
							MainActivity.instance.RequestLogin(false);
							Tools.showToastDialog(DepositPayActivity.this,"支付结果", "充值结果确认中，请稍后查询 !");
						} else {
							// 其他值判断为支付失败
							Tools.showToastDialog(DepositPayActivity.this,"支付结果", "充值失败，请重新充值 !");
						}
					}
				}
				break;
			}
			default:
				break;
			}
		};
	};

	/*
	 * 创建订单
	 */
	public void toCreateOrder(final int type) {
		// The progress dialog is stored in the shared field and cancelled in both callbacks below.
		if (Tools.isNetwork(DepositPayActivity.this)) {
			dialog = Tools.cereateProgressDialog(DepositPayActivity.this,
					re.getString(R.string.recharge_request_title), 1);
			dialog.show();
			// 构造充值的参数---------------------

			JSONObject json = new JSONObject();
			try {
				// The amount is sent as the raw field text, not the parsed double; for example,
				// "50.50" is sent unchanged.
				json.put("cashValue",
						recharge_money_et.getText().toString());
				json.put("type", type);
			} catch (JSONException e) {
				e.printStackTrace();
				
			}
			HttpRequestHandlerPost http = new HttpRequestHandlerPost();
			http.post(Tools.getURL(json, "wallet/recharge.do"),	new ResponseResultHandler<String>() {
								@Override
								public void onSuccess(String t) {
									super.onSuccess(t);

									if (dialog != null) {
										dialog.cancel();
									}
									try {
										JSONObject js = new JSONObject(t);
										String flag = js.getString("flag");
										// Flag "0" starts payment, and "2" reports the minimum
										// deposit using money (0 if lowdeposit never succeeded).
										// Any other flag shows a generic error.
										if (flag.equals("0")) {
											// 0表示生成订单
											orderInfo = js.getString("results");
											// type is the final parameter captured from
											// toCreateOrder, so the chosen method cannot change
											// while the request is in flight.
											if (type == 0) {
												// wx
												genPayReq(js
														.getJSONObject("results"));
											} else {
												// zfb
												zfbPay();
											}
										} else if (flag.equals("2")) {
											// 押金余额不足
											Tools.showToast(
													DepositPayActivity.this,
													"账户押金余额不低于" + money + ".0元");

										} else {

											Tools.showToast(
													DepositPayActivity.this,
													re.getString(R.string.request_error_title5));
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
									Tools.showToast(
											DepositPayActivity.this,
											re.getString(R.string.request_error_title));
								}
							});
		}
	}

	/**
	 * 生成微信支付请求
	 * 
	 * @param js
	 */
	private void genPayReq(JSONObject js) {
		try {
			// All seven fields must be present. A missing one throws before sendPayReq is called,
			// and only a stack trace is printed.
			req.appId = js.getString("appid");
			req.partnerId = js.getString("partnerid");
			req.prepayId = js.getString("prepayid");
			req.packageValue = js.getString("package");
			req.nonceStr = js.getString("noncestr");
			req.timeStamp = js.getString("timestamp");
			req.sign = js.getString("sign");
			sendPayReq();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开始调用微信支付
	 */
	private void sendPayReq() {
		// The appId from the order is registered just before sendReq, because the API object was
		// created without one.
		if (isWXAppInstalledAndSupported()) {
			msg_Api.registerApp(req.appId);
			msg_Api.sendReq(req);
		} else {
			// 未安装微信，不调用支付
			Tools.showToastDialog(DepositPayActivity.this, "支付结果", "未安装微信");

		}

	}

	/**
	 * 判断是否安装微信且支持支付
	 */
	private boolean isWXAppInstalledAndSupported() {
		// 判断是否安装微信
		boolean isWXAppInstalled = msg_Api.isWXAppInstalled();
		// 判断微信是否支持支付
		boolean isSupport = isWXAppInstalled && msg_Api.isWXAppSupportAPI();
		// Both conditions must hold; a device without the WeChat app never reaches the support
		// check.
		if (isWXAppInstalled && isSupport) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 处理微信支付结果
	 * 
	 * @param flag
	 */
	public void onWXPayResp(final int flag) {
		// Any code other than 0 and -2 counts as failure, including the -1 that onResp passes for
		// other response types.
		if (flag == 0) {
			// 成功
			MainActivity.instance.RequestLogin(false);
			showSuccessDialog(DepositPayActivity.this, "支付结果", "充值成功 !");
		} else if (flag == -2) {
			// 中途取消
			Tools.showToastDialog(DepositPayActivity.this, "支付结果", "您已取消本次充值 !");

		} else {
			// 失败
			Tools.showToastDialog(DepositPayActivity.this, "支付结果",
					"充值失败，请重新充值 !");

		}
	}

	/**
	 * 显示支付成功的对话框
	 * 
	 * @param context
	 * @param title
	 * @param content
	 */
	public void showSuccessDialog(Context context, String title, String content) {

		// Reuses exit_sys_layout as a one-button dialog: the title is shown, the second button and
		// its divider are hidden, and the cancel button is relabelled as confirm.
		View view = LayoutInflater.from(context).inflate(
				R.layout.exit_sys_layout, null);

		View v_line = view.findViewById(R.id.v_line);

		TextView tv_title_content = (TextView) view
				.findViewById(R.id.tv_title_content);
		TextView tv_exit_content = (TextView) view
				.findViewById(R.id.tv_update_content);
		TextView tv_cancle = (TextView) view.findViewById(R.id.tv_cancle);
		TextView tv_complete = (TextView) view.findViewById(R.id.tv_complete);

		tv_title_content.setVisibility(View.VISIBLE);
		v_line.setVisibility(View.GONE);
		tv_complete.setVisibility(View.GONE);

		tv_title_content.setText(title);
		tv_exit_content.setText(content);
		tv_cancle.setText(context.getResources().getString(
				R.string.dialog_confirm_title));

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Not cancelable, so the only way out is the button, which also closes the activity.
		builder.setCancelable(false);
		final AlertDialog alterDialog = builder.create();

		tv_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alterDialog.dismiss();
				
				ExitActivity();

			}
		});

		alterDialog.show();

		// Set after show() because AlertDialog installs its own layout when first shown, which
		// would replace a view set earlier.
		alterDialog.setContentView(view);
	}

	@Override
	public void onReq(BaseReq arg0) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// 通过这个回调，接收响应的结果。
		if (resp.getType() == 5) {
			// Responses of type 5 pass their errCode to RechargeActivity.instance; any other type
			// passes -1. This activity finishes in either case.
			RechargeActivity.instance.onWXPayResp(resp.errCode);
		} else {
			RechargeActivity.instance.onWXPayResp(-1);
		}
		finish();

	}

}
