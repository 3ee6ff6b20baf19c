package com.jalvarel.mypurse;

import com.jalvarel.common.base.JalvaRelApplication;
import com.jalvarel.common.util.Tools;
import com.jalvarel.http.requesthandler.HttpRequestHandlerGet;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 申诉照片上传
 */
public class HttpUtlis2 {

	/**
	 * 上传申诉照片：POST wallet/appealUpload.do?progressId=..，header token，请求体为JPEG原始字节。
	 * 失败（非200或flag不为"0"）时抛出异常。
	 */
	public static String uploadFile(File file) throws Exception {
		JalvaRelApplication app = JalvaRelApplication.gAppContext;
		String progressId = app.progressId == null ? "" : app.progressId;
		URL url = new URL(Tools.getURLGet("wallet/appealUpload.do") + "?progressId="
				+ URLEncoder.encode(progressId, "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(20 * 1000);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "image/jpeg");
			conn.setRequestProperty("token", app.token == null ? "" : app.token);
			conn.setFixedLengthStreamingMode((int) file.length());
			OutputStream out = conn.getOutputStream();
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			out.close();
			int code = conn.getResponseCode();
			if (code != 200) {
				throw new IOException("HTTP " + code);
			}
			String body = HttpRequestHandlerGet.read(conn.getInputStream());
			if (!"0".equals(new JSONObject(body).optString("flag"))) {
				throw new IOException("upload failed: " + body);
			}
			return body;
		} finally {
			conn.disconnect();
		}
	}
}
