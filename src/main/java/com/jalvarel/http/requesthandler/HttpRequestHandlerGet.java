package com.jalvarel.http.requesthandler;

import android.os.Handler;
import android.os.Looper;

import com.jalvarel.http.responsehandler.ResponseResultHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GET请求：后台线程执行，结果在主线程回调（onSuccess 200 / onFailure 其他）。
 */
public class HttpRequestHandlerGet {

	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public HttpRequestHandlerGet() {
	}

	public void addHeader(String name, String value) {
		headers.put(name, value == null ? "" : value);
	}

	public void get(String url, ResponseResultHandler<String> handler) {
		send("GET", url, headers, handler);
	}

	/**
	 * 发送请求（POST时请求体为空）
	 */
	static void send(final String method, final String url, Map<String, String> headerMap,
			final ResponseResultHandler<String> handler) {
		final Map<String, String> requestHeaders = new LinkedHashMap<String, String>(headerMap);
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		handler.onStart();
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod(method);
					conn.setConnectTimeout(10 * 1000);
					conn.setReadTimeout(20 * 1000);
					conn.setUseCaches(false);
					for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
						conn.setRequestProperty(header.getKey(), header.getValue());
					}
					if ("POST".equals(method)) {
						conn.setDoOutput(true);
						conn.setFixedLengthStreamingMode(0);
						conn.getOutputStream().close();
					}
					final int code = conn.getResponseCode();
					InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
					final String body = read(in);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (code == 200) {
								handler.onSuccess(body);
							} else {
								handler.onFailure(new IOException("HTTP " + code), body);
							}
						}
					});
				} catch (final Exception e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							handler.onFailure(e, e.getMessage());
						}
					});
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	/** 读取响应体（UTF-8）并关闭流 */
	public static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
