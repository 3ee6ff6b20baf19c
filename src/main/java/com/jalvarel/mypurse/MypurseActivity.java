/*
 * Shows the user's wallet balance and deposit, fetched from the wallet overview endpoint when the
 * screen is created, and sends the user on to the record list, a deposit-withdrawal confirmation
 * or a payment screen. The overview reply fills the balance and deposit views and the deposit2 and
 * lowdeposit fields, which the recharge button later compares to choose between a deposit payment
 * and an ordinary recharge. Confirming a withdrawal calls the backdeposit endpoint and, on
 * success, calls mypurse again so the shown amounts refresh. Both requests share the progress
 * dialog field, and each callback cancels it before doing anything else.
 */
package com.jalvarel.mypurse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.liabarcarandroid.R;
import com.example.liabarcarandroid.RechargeActivity;
import com.jalvarel.common.base.JalvaRelApplication;
import com.jalvarel.common.util.Tools;
import com.jalvarel.common.view.CustomProgressDialog;
import com.jalvarel.http.requesthandler.HttpRequestHandlerGet;
import com.jalvarel.http.responsehandler.ResponseResultHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的钱包界面
 *
 */
public class MypurseActivity extends Activity implements View.OnClickListener {
    /** 界面全局变量 */
    private TextView balance, deposit;
    private TextView record, exitmoney;
    private Button recharge;

    /**
     * Public static reference to the live screen, set at the end of onCreate and cleared in
     * onDestroy only while it still points to this instance.
     */
    public static MypurseActivity instance = null;
    private Button mypurse_back_btn;

    private Resources re = null;
    private CustomProgressDialog dialog = null;

    /** 用户获取数据库用户信息token */
    private String token;
    /** 提取保证金确认对话框 */
    private AlertDialog dialog2 = null;
    /**
     * Raw deposit and minimum-deposit strings from the last successful overview reply. Both stay
     * null until then and are set in the same branch, so a non-null lowdeposit means deposit2 is
     * set too.
     */
    private String deposit2, lowdeposit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mypurse);

        record = (TextView) findViewById(R.id.record);
        mypurse_back_btn = (Button) findViewById(R.id.mypurse_back_btn);
        recharge = (Button) findViewById(R.id.recharge);
        exitmoney = (TextView) findViewById(R.id.exitmoney);
        balance = (TextView) findViewById(R.id.balance);
        deposit = (TextView) findViewById(R.id.deposit);

        re = getResources();

        selectUserInfo();
        record.setOnClickListener(this);
        exitmoney.setOnClickListener(this);
        recharge.setOnClickListener(this);
        mypurse_back_btn.setOnClickListener(this);

        // The overview request starts after the listeners are wired. Until its success reply
        // arrives, the recharge button finds lowdeposit null and only shows an error toast.
        mypurse();

        instance = this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mypurse_back_btn:// 返回按钮返回
                finish();
                break;
            case R.id.record:
                Intent intent = new Intent(MypurseActivity.this,
                        RecordActivity.class);
                startActivity(intent);
                break;
            case R.id.exitmoney:
                exitDialog();
                break;
            case R.id.recharge:
                // 根据押金与最低押金判断跳转；钱包查询未返回或失败时没有押金数据
                if (lowdeposit == null) {
                    Tools.showToast(MypurseActivity.this,
                            re.getString(R.string.request_error_title));
                    break;
                }
                // lowdeposit must hold a whole-number string for Integer.parseInt. The parsed
                // minimum is also stored on the application context before either screen below is
                // started.
                int low = Integer.parseInt(lowdeposit);
                JalvaRelApplication.gAppContext.low = low;
                float account = Float.parseFloat(deposit2);
                // The cast drops the fraction. A deposit of "99.9" against a minimum of "100"
                // gives 99 < 100 and opens DepositPayActivity, while "100.0" gives 100 and opens
                // RechargeActivity.
                int depositNum = (int) account;
                if (depositNum < low) {
                    //跳转押金支付
                    intent = new Intent(MypurseActivity.this,
                            DepositPayActivity.class);
                    startActivity(intent);
                } else {
                    //跳转充值
                    intent = new Intent(MypurseActivity.this,
                            RechargeActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * 我的钱包查询
     * */
    public void mypurse() {
        // 验证网络是否连通
        if (Tools.isNetwork(MypurseActivity.this)) {
            // When Tools.isNetwork reports no connection, the method returns without a dialog or
            // toast and the views keep their layout values.
            dialog = Tools.cereateProgressDialog(MypurseActivity.this,
                    re.getString(R.string.login_request_title), 1);
            dialog.show();
            JSONObject json = new JSONObject();
            try {
                // The token is wrapped under the key "json", and Tools.getURL builds the overview
                // request URL from that object. A JSONException here is only logged, and the
                // request is still sent.
                json.put("json", JalvaRelApplication.gAppContext.token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpRequestHandlerGet requestHandler = new HttpRequestHandlerGet();

            requestHandler.get(Tools.getURL(json, "wallet/overview.do"),
                    new ResponseResultHandler<String>() {
                        @Override
                        public void onSuccess(String t) {
                            super.onSuccess(t);
                            // The progress dialog is cancelled first, so it closes even if parsing
                            // the reply below fails.
                            if (dialog != null) {
                                dialog.cancel();
                            }
                            try {
                                JSONObject s = new JSONObject(t);
                                String resultCord = s.getString("flag");
                                // Only flag "0" carries the results object. "99" and any other
                                // flag just show different toasts and leave the shown amounts and
                                // fields unchanged.
                                if (resultCord.equals("0")) {
                                    JSONObject results = s
                                            .getJSONObject("results");
                                    balance.setText(results
                                            .getString("balance"));
                                    deposit2 = results
                                            .getString("deposit");
                                    deposit.setText(deposit2);
                                    // The deposit string is also kept on the shared application
                                    // context.
                                    JalvaRelApplication.gAppContext.deposit = deposit2;
                                    lowdeposit = results.getString("lowdeposit");
                                } else if (resultCord.equals("99")) {
                                    Tools.showToast(MypurseActivity.this,
                                            re.getString(R.string.login_failure_title9));
                                } else {
                                    Tools.showToast(MypurseActivity.this,
                                            re.getString(R.string.login_failure_title8));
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
                            // A failed request leaves balance, deposit and both fields as they
                            // were, so lowdeposit may still be null afterwards.
                            Tools.showToast(MypurseActivity.this,
                                    re.getString(R.string.network_connect_ts));
                        }
                    });
        }
    }

    /**
     * 提取保证金提示对话框
     * */
    private void exitDialog() {
        View exitView = LayoutInflater.from(this).inflate(
                R.layout.dialog_exitmoney, null);
        TextView exitmoney_cancle = (TextView) exitView
                .findViewById(R.id.exitmoney_cancle);
        Button exitmoney_affirm = (Button) exitView
                .findViewById(R.id.exitmoney_affirm);
        // The dialog is kept in dialog2 so the withdrawal callbacks can dismiss it once the server
        // answers. Passing zero spacing to setView lets the custom layout fill the dialog.
        dialog2 = new AlertDialog.Builder(MypurseActivity.this).create();
        dialog2.setView(exitView, 0, 0, 0, 0);
        dialog2.show();

        exitmoney_affirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirming does not close the dialog itself; it stays open until exitmoney gets
                // a parsed reply.
                exitmoney();
            }
        });
        exitmoney_cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog2.dismiss();
            }
        });
    }

    /**
     * 提取保证金
     */
    protected void exitmoney() {
        if (Tools.isNetwork(MypurseActivity.this)) {
            dialog = Tools.cereateProgressDialog(MypurseActivity.this,
                    re.getString(R.string.login_request_title), 1);
            dialog.show();
            HttpRequestHandlerGet requestHandler = new HttpRequestHandlerGet();
            // Unlike the overview request, this one sends the token as a "token" header, and
            // Tools.getURLGet builds the URL from the path alone.
            requestHandler.addHeader("token", JalvaRelApplication.gAppContext.token);
            requestHandler.get(Tools.getURLGet("wallet/backdeposit.do"),
                    new ResponseResultHandler<String>() {

                        @Override
                        public void onSuccess(String t) {
                            super.onSuccess(t);
                            if (dialog != null) {
                                // The dialog is cancelled before mypurse below stores a new
                                // progress dialog in the same field.
                                dialog.cancel();
                            }
                            try {
                                JSONObject json = new JSONObject(t);
                                String resultCord = json.getString("flag");
                                if (resultCord.equals("0")) {
                                    // On success the overview is fetched again, so the balance and
                                    // deposit views show the new amounts.
                                    mypurse();
                                    Tools.showToast(MypurseActivity.this,
                                            re.getString(R.string.login_failure_titlet));
                                    dialog2.dismiss();
                                } else if (resultCord.equals("1")) {
                                    // For flag "1" the message depends on the deposit text now
                                    // shown. Exactly "0.0" picks login_failure_title77, while any
                                    // other text such as "0" or "50.0" picks login_failure_title7.
                                    if (deposit.getText().toString().equals("0.0")) {
                                        Tools.showToast(MypurseActivity.this,
                                                re.getString(R.string.login_failure_title77));
                                    } else {
                                        Tools.showToast(MypurseActivity.this,
                                                re.getString(R.string.login_failure_title7));
                                    }
                                    dialog2.dismiss();
                                } else if (resultCord.equals("99")) {

                                    Tools.showToast(MypurseActivity.this,
                                            re.getString(R.string.login_failure_title9));
                                    dialog2.dismiss();

                                } else {
                                    Tools.showToast(MypurseActivity.this,
                                            re.getString(R.string.login_failure_title8));
                                    dialog2.dismiss();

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
                            // On a failed request, or a reply that does not parse, dialog2 is not
                            // dismissed, so the confirmation stays open after the error toast.
                            Tools.showToast(MypurseActivity.this,
                                    re.getString(R.string.request_error_title));
                        }
                    });
        }

    }

    /**
     * 查询表的内容
     */
    public void selectUserInfo() {
        // Only the newest user_info row is read, ordered by _id descending with limit 1. With no
        // rows, token keeps its previous value, which is null on first use.
        Cursor cursor = JalvaRelApplication.gAppContext.getmDBHelper()
                .querySql("select * from user_info order by _id desc limit 1");
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                token = cursor.getString(cursor.getColumnIndex("token"));// 获取token
            }
        }
        // The cursor is closed whenever it exists, including for an empty result.
        if (cursor != null && !cursor.isClosed())
            cursor.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check keeps a newer MypurseActivity, already stored in instance, from being
        // cleared when an older one is destroyed.
        if (instance == this)
            instance = null;
    }

}
