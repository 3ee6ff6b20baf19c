/*
 * Lets the user top up an account at a store by WeChat or Alipay. The store's userId comes from
 * the launching intent or from the store list opened for a result. On submit, the amount is
 * checked and toCreateOrder posts cashValue, type and userId to "account/add.do". With flag "0",
 * the "results" either become a WeChat PayReq sent through IWXAPI, or an Alipay order string paid
 * on a background thread whose result returns through mHandler. The WeChat outcome comes back
 * through onWXPayResp. On success, MainActivity.instance.RequestLogin(false) refreshes the account
 * and a dialog closes the screen.
 */
package com.example.liabarcarandroid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.jalvarel.alipay.pay.PayResult;
import com.jalvarel.common.base.BaseActivity;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.http.requesthandler.HttpRequestHandlerPost;
import com.jalvarel.http.responsehandler.ResponseResultHandler;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class RechargeActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Set at the end of onCreate, so code outside this class can reach the open screen, for
	 * example to deliver onWXPayResp.
	 */
	public static RechargeActivity instance = null;
	private Button recharge_back_btn;
	private Resources re = null;
	private CustomProgressDialog dialog = null;

	private EditText recharge_money_et = null;
	private Button recharge_store_btn = null;
	private TextView tv_10 = null;
	private TextView tv_20 = null;
	private TextView tv_50 = null;
	private TextView tv_100 = null;
	private Button recharge_submit_btn = null;
	private CheckBox recharge_zfb_cb = null;
	private CheckBox recharge_wx_cb;
	private RelativeLayout recharge_zfb_relative = null;
	private RelativeLayout recharge_wx_relative = null;
	private TextView recharge_deposit_tv;
	private TextView recharge_freeCount_tv;
	private LinearLayout recharge_yj_linear = null;

	/**
	 * Request code for the store list; onActivityResult reads the chosen store only for this code.
	 */
	private final int CHOICE = 10;

	/**
	 * Value put in msg.what by the Alipay thread and matched in mHandler.
	 */
	private static final int SDK_PAY_FLAG = 1;

	/**
	 * Raw "results" text from the order reply; on the Alipay path it is the order string passed to
	 * PayTask.pay.
	 */
	private String orderInfo = null;

	// 微信
	private PayReq req = null;
	// 微信Api
	private final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
	/**
	 * Store account id; submit refuses to go on while it is null.
	 */
	private String userId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge);
		re = getResources();
		userId = getIntent().getStringExtra("userId");
		recharge_back_btn = (Button) findViewById(R.id.recharge_back_btn);
		recharge_store_btn = (Button) findViewById(R.id.recharge_store_btn);
		recharge_submit_btn = (Button) findViewById(R.id.recharge_submit_btn);
		recharge_money_et = (EditText) findViewById(R.id.recharge_money_et);
		// 支付宝
		recharge_zfb_relative = (RelativeLayout) findViewById(R.id.recharge_zfb_relative);
		// 微信支付
		recharge_wx_relative = (RelativeLayout) findViewById(R.id.recharge_wx_relative);
		recharge_yj_linear = (LinearLayout) findViewById(R.id.recharge_yj_linear);
		// 微信支付
		recharge_wx_cb = (CheckBox) findViewById(R.id.recharge_wx_cb);
		// 支付宝支付
		recharge_zfb_cb = (CheckBox) findViewById(R.id.recharge_zfb_cb);
		// 押金
		recharge_deposit_tv = (TextView) findViewById(R.id.recharge_deposit_tv);
		recharge_freeCount_tv = (TextView) findViewById(R.id.recharge_freeCount_tv);
		// 设置价格
		tv_10 = (TextView) findViewById(R.id.tv_10);
		tv_20 = (TextView) findViewById(R.id.tv_20);
		tv_50 = (TextView) findViewById(R.id.tv_50);
		tv_100 = (TextView) findViewById(R.id.tv_100);
		// Launched with a userId, the store is fixed: its name, deposit and amounts come from
		// extras, and the store button is disabled. For example, foregiftSeller "200" shows as
		// "200元".
		if (userId != null) {
			recharge_store_btn.setText(getIntent().getStringExtra("sellerName"));
			recharge_deposit_tv.setText(getIntent().getStringExtra("foregiftSeller")+"元");
			recharge_freeCount_tv.setText(getIntent().getStringExtra("freeCount") + "元");
			recharge_money_et.setText(getIntent().getStringExtra("needCash"));
			recharge_store_btn.setEnabled(false);
		}
		// The two listeners make the boxes exclusive: checking one unchecks the other. Unchecking
		// does nothing, so both can end up unchecked.
		recharge_wx_cb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isCheck) {
						if (isCheck)
							recharge_zfb_cb.setChecked(false);
					}
				});
		recharge_zfb_cb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isCheck) {
						if (isCheck)
							recharge_wx_cb.setChecked(false);
					}
				});

		// 监听
		recharge_back_btn.setOnClickListener(this);
		recharge_store_btn.setOnClickListener(this);
		recharge_submit_btn.setOnClickListener(this);
		recharge_zfb_relative.setOnClickListener(this);
		recharge_wx_relative.setOnClickListener(this);
		tv_10.setOnClickListener(this);
		tv_20.setOnClickListener(this);
		tv_50.setOnClickListener(this);
		tv_100.setOnClickListener(this);
		req = new PayReq();
		instance = this;
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.recharge_back_btn:
			ExitActivity();
			break;
		case R.id.recharge_store_btn: {// 选择充值门店
			// Opened with MainActivity.instance as context; the chosen store returns under CHOICE.
			Intent intent = new Intent(MainActivity.instance,
					BusiListActivity.class);
			startActivityForResult(intent, CHOICE);
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
		}
			break;
		case R.id.tv_10:
			// Preset amounts replace whatever is typed.
			recharge_money_et.setText("10");
			break;
		case R.id.tv_20:
			recharge_money_et.setText("20");
			break;
		case R.id.tv_50:
			recharge_money_et.setText("50");
			break;
		case R.id.tv_100:
			recharge_money_et.setText("100");
			break;
		case R.id.recharge_zfb_relative:
			recharge_wx_cb.setChecked(false);
			recharge_zfb_cb.setChecked(true);
			break;
		case R.id.recharge_wx_relative:
			// 微信
			recharge_wx_cb.setChecked(true);
			recharge_zfb_cb.setChecked(false);
			break;
		case R.id.recharge_submit_btn:
			// Checks run in order: store chosen, amount entered, amount above 0, then at least 5.
			// For example, "0" gets the correct-amount toast, and "3" passes the positive check
			// but gets the at-least-5 toast.
			String money = recharge_money_et.getText().toString();
			// 空输入时不解析，交由下面的提示处理
			double moneyNum = money.length() == 0 ? 0 : Double.parseDouble(money);
			if (userId == null) {
				Tools.showToast(this, "请选择充值门店");
				break;
			} else if (money.length() == 0) {
				Tools.showToast(this, "请输入充值金额");
				break;
			} else if (Double.parseDouble(money) <= 0) {
				Tools.showToast(this, "请输入正确金额");
				break;
			} else if (moneyNum < 5) {
				Tools.showToast(this, "请至少充值5元！");
				break;
			}
			if (Tools.isNetwork(this)) {
				// WeChat only when its box is checked; otherwise, including when neither box is
				// checked, Alipay (type 1) is used.
				if (recharge_wx_cb.isChecked()) {
					toCreateOrder(0);
				} else {
					toCreateOrder(1);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { // 回调函数
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CHOICE:
			if (resultCode == RESULT_OK) {
				// The store list returns the store's display name under "name" and its account id
				// under "userId".
				Bundle bundle = data.getExtras();
				recharge_store_btn.setText(bundle.getString("name"));
				userId = bundle.getString("userId");
			}
			break;
		}
	}

	/**
	 * call alipay sdk pay. 调用SDK支付
	 * 
	 */
	public void zfbPay() {
		// PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread; the result
		// is handed to mHandler so the UI is updated on the main thread.
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(RechargeActivity.this);
				String result = alipay.pay(orderInfo);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				// 判断resultStatus 为9000则代表支付成功
				String resultStatus = payResult.getResultStatus();
				// "9000" means paid, and "8000" means still being confirmed; both refresh the
				// account. "6001" is a cancel, "6002" a network problem, and any other status
				// counts as failure.
				if (TextUtils.equals(resultStatus, "9000")) {
					MainActivity.instance.RequestLogin(false);
					showSuccessDialog(RechargeActivity.this, "支付结果", "充值成功 !");
				} else if (resultStatus.equals("6001")) {
					Tools.showToastDialog(RechargeActivity.this, "支付结果",
							"您已取消本次充值 !");// 您已取消本次交易
				} else if (resultStatus.equals("6002")) {
					Tools.showToastDialog(RechargeActivity.this, "支付结果",
							"您的网络出现问题，请重新充值 !");// 返回请求传值失败
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						MainActivity.instance.RequestLogin(false);
						Tools.showToastDialog(RechargeActivity.this, "支付结果",
								"充值结果确认中，请稍后查询 !");
					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						Tools.showToastDialog(RechargeActivity.this, "支付结果",
								"充值失败，请重新充值 !");
					}
				}
				break;
			}
			default:
				break;
			}
		};
	};

	/**
	 * 创建订单
	 * 
	 * @param type
	 *            0代表微信支付，1代表支付宝
	 */
	public void toCreateOrder(final int type) {
		if (Tools.isNetwork(this)) {
			dialog = Tools.cereateProgressDialog(this,
					re.getString(R.string.recharge_request_title), 1);
			dialog.show();
			JSONObject orderJson = new JSONObject();
			try {
				// The amount is sent as the typed text, not as a parsed number; type is 0 for
				// WeChat and 1 for Alipay.
				orderJson.put("cashValue", recharge_money_et.getText()
						.toString());
				orderJson.put("type", type);
				orderJson.put("userId", userId);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			post.post(Tools.getURL(orderJson, "account/add.do"),
					new ResponseResultHandler<String>() {
						@Override
						public void onSuccess(String t) {
							super.onSuccess(t);
							if (dialog != null)
								dialog.cancel();
							try {
								JSONObject resultJson = new JSONObject(t);
								String resultCord = resultJson
										.getString("flag");
								if (resultCord.equals("0")) {
									// Kept as text in both cases; the WeChat path then needs
									// "results" to be a JSON object, or the JSONException branch
									// shows the failure dialog.
									orderInfo = resultJson
											.getString("results");
									if (type == 0) {// 微信支付 微信需传入JSONOBJECT
										genPayReq(resultJson
												.getJSONObject("results"));
									} else {
										zfbPay();
									}
								} else if (!resultCord.equals("100")) {
									Tools.showToastDialog(
											RechargeActivity.this,
											re.getString(R.string.dialog_title),
											re.getString(R.string.recharge_request_failure_title));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Tools.showToastDialog(RechargeActivity.this,
										re.getString(R.string.dialog_title),
										re.getString(R.string.recharge_request_failure_title));
							}
						}

						@Override
						public void onFailure(Throwable t, String strMsg) {
							super.onFailure(t, strMsg);
							if (dialog != null)
								dialog.cancel();
							Tools.showToastDialog(RechargeActivity.this,
									re.getString(R.string.dialog_title),
									re.getString(R.string.request_error_title));
						}
					});
		}
	}

	/**
	 * 生成预支付参数
	 * 
	 * @param json
	 *            创建订单生成的JSON数据
	 */
	private void genPayReq(JSONObject json) {
		try {
			// All seven keys are required; if any is missing, the JSONException branch shows the
			// failure dialog and nothing is sent to WeChat.
			req.appId = json.getString("appid");// 是
			req.partnerId = json.getString("partnerid");// 是
			req.prepayId = json.getString("prepayid");// 是
			req.packageValue = json.getString("package");// 是
			req.nonceStr = json.getString("noncestr");// 是
			req.timeStamp = json.getString("timestamp");// 是
			req.sign = json.getString("sign");// 是
			sendPayReq();
		} catch (JSONException e) {
			e.printStackTrace();
			Tools.showToastDialog(this, re.getString(R.string.dialog_title),
					re.getString(R.string.recharge_request_failure_title));
		}
	}

	/**
	 * 发送预支付请求
	 */
	private void sendPayReq() {
		if (isWXAppInstalledAndSupported()) {
			// The app id from the order reply is registered before the request is sent.
			msgApi.registerApp(req.appId);
			msgApi.sendReq(req);
		} else {
			Tools.showToastDialog(this, "支付结果", "未安装微信");
		}
	}

	/**
	 * 判断手机是否安装并支持微信
	 * 
	 * @return
	 */
	private boolean isWXAppInstalledAndSupported() {
		// Both checks must pass: the WeChat app is installed and its API supports this call.
		return (msgApi.isWXAppInstalled() && msgApi.isWXAppSupportAPI());
	}

	/**
	 * 微信支付返回结果处理 0-成功 -1-错误 -2-用户取消
	 * 
	 * @param code
	 *            返回码
	 */
	public void onWXPayResp(final int code) {
		// 0 is success and -2 is a user cancel; any other code, such as -1, is treated as failure.
		if (code == 0) {
			MainActivity.instance.RequestLogin(false);
			showSuccessDialog(RechargeActivity.this, "支付结果", "充值成功 !");
		} else if (code == -2) {
			Tools.showToastDialog(RechargeActivity.this, "支付结果", "您已取消本次充值 !");
		} else {
			Tools.showToastDialog(RechargeActivity.this, "支付结果", "充值失败，请重新充值 !");
		}
	}

	/**
	 * 显示提示章
	 * 
	 * @param context
	 * @param title
	 * @param content
	 */
	public void showSuccessDialog(Context context, String title, String content) {
		// Reuses the exit dialog layout: the divider and second button are hidden, and the first
		// button becomes the confirm button.
		View dialogView = LayoutInflater.from(context).inflate(
				R.layout.exit_sys_layout, null);
		View v_line = dialogView.findViewById(R.id.v_line);
		TextView tv_title_content = (TextView) dialogView
				.findViewById(R.id.tv_title_content);
		TextView tv_exit_content = (TextView) dialogView
				.findViewById(R.id.tv_update_content);
		TextView tv_cancle = (TextView) dialogView.findViewById(R.id.tv_cancle);
		TextView tv_complete = (TextView) dialogView
				.findViewById(R.id.tv_complete);
		tv_title_content.setVisibility(View.VISIBLE);
		v_line.setVisibility(View.GONE);
		tv_complete.setVisibility(View.GONE);
		tv_title_content.setText(title);
		tv_exit_content.setText(content);
		tv_cancle.setText(context.getResources().getString(
				R.string.dialog_confirm_title));
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Not cancelable, so only the confirm button closes it; that button also closes this
		// screen.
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
		// The content is set after show(), since AlertDialog installs its own layout when first
		// shown and would replace content set earlier.
		alterDialog.setContentView(dialogView);
	}
}
