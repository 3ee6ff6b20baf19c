package com.jalvarel.http.requesthandler;

import com.jalvarel.common.base.JalvaRelApplication;
import com.jalvarel.http.responsehandler.ResponseResultHandler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POST请求：参数已在URL中（Tools.getURL），空请求体；已登录时自动带header token。
 * 后台线程执行，结果在主线程回调（onSuccess 200 / onFailure 其他）。
 */
public class HttpRequestHandlerPost {

	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public HttpRequestHandlerPost() {
	}

	public void addHeader(String name, String value) {
		headers.put(name, value == null ? "" : value);
	}

	public void post(String url, ResponseResultHandler<String> handler) {
		Map<String, String> requestHeaders = new LinkedHashMap<String, String>(headers);
		JalvaRelApplication app = JalvaRelApplication.gAppContext;
		if (app != null && app.token != null && app.token.length() != 0
				&& !requestHeaders.containsKey("token")) {
			requestHeaders.put("token", app.token);
		}
		HttpRequestHandlerGet.send("POST", url, requestHeaders, handler);
	}
}
