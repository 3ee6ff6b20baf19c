package com.jalvarel.alipay.pay;

/**
 * 支付宝支付结果：resultStatus={...};memo={...};result={...}
 */
public class PayResult {

	private String resultStatus = "";
	private String result = "";
	private String memo = "";

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		resultStatus = getValue(rawResult, "resultStatus");
		result = getValue(rawResult, "result");
		memo = getValue(rawResult, "memo");
	}

	/**
	 * 取 key={value}，value到下一个 "};key={" 或最后一个 "}" 为止
	 */
	private static String getValue(String content, String key) {
		String prefix = key + "={";
		int start;
		if (content.startsWith(prefix)) {
			start = 0;
		} else {
			start = content.indexOf(";" + prefix);
			if (start < 0) {
				return "";
			}
			start++;
		}
		start += prefix.length();
		int end = -1;
		for (String next : new String[] { "};resultStatus={", "};result={", "};memo={" }) {
			int i = content.indexOf(next, start);
			if (i >= 0 && (end < 0 || i < end)) {
				end = i;
			}
		}
		if (end < 0) {
			end = content.lastIndexOf("}");
		}
		if (end < start) {
			return "";
		}
		return content.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}

	public String getMemo() {
		return memo;
	}

	@Override
	public String toString() {
		return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
	}
}
