/*
 * Sends app_key and app_secret as a URL-encoded form body, reads the whole reply and decodes it
 * with JsonHelper. Every network failure reaches the caller as IOException. The connection is
 * disconnected in finally on every path.
 */
package com.seldeno.push.sdk.net;

import android.content.Context;

import com.seldeno.push.sdk.bean.BaseResult;
import com.seldeno.push.sdk.bean.PushConfigInfo;
import com.seldeno.push.sdk.util.JsonHelper;
import com.seldeno.push.sdk.util.LogUtil;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 从配置地址获取推送服务器的地址和端口
 */
public class Downloader {
	private static final String TAG = Downloader.class.getName();
	/**
	 * Milliseconds, applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT = 15000;
	private Context mContext;

	public Downloader(Context context) {
		mContext = context;
	}

	public BaseResult<PushConfigInfo> getPushConfigInfo(String url, String appKey, String appSecret) throws IOException {
		// Encoding keeps a value such as a&b from splitting the form; it is sent as a%26b.
		String params = "app_key=" + URLEncoder.encode(appKey, "UTF-8") + "&app_secret="
				+ URLEncoder.encode(appSecret, "UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Enabling output makes HttpURLConnection send a POST.
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(params.getBytes("UTF-8"));
			}
			StringBuilder body = new StringBuilder();
			// For an HTTP error status, getInputStream throws instead of returning the body.
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			// readLine drops the line breaks, which the JSON does not need.
			for (String line; (line = reader.readLine()) != null;) {
				body.append(line);
			}
			LogUtil.d(TAG, "getPushConfigInfo:" + body);
			return JsonHelper.getResult(body.toString(), new TypeToken<BaseResult<PushConfigInfo>>() {
			});
		} finally {
			connection.disconnect();
		}
	}
}
