// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask), which cannot be had here:
// a billing stand-in. pay() answers unpaid (resultStatus 6001, cancelled by the user); only a
// test's own call, setPaidForTest(true), makes it answer paid (resultStatus 9000).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static volatile boolean paid = false;

	public PayTask(Activity activity) {
	}

	/** Blocking, called off the main thread; returns Alipay's result string. */
	public String pay(String orderInfo) {
		if (paid) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={用户取消};result={}";
	}

	// ---- for tests ----

	/** Makes pay() answer paid (true) or unpaid (false, the default). */
	public static void setPaidForTest(boolean isPaid) {
		paid = isPaid;
	}
}
