/*
 * Call the setters, including setAppSecret, before getRequestParams. It computes sign into this
 * same object and then serializes the object with Gson, operation S1_1 included.
 */
package com.seldeno.push.sdk;

import com.google.gson.Gson;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 绑定请求：app_key、timestamp、nonce、device_token，以及用app secret做的HMAC-SHA256签名。secret本身不发送。
 */
public class SecuritySignature {
	private final String operation = "S1_1";
	private String app_key;
	private long timestamp;
	private String nonce;
	private String device_token;
	private String sign;
	/**
	 * transient is what keeps Gson from writing the secret into the JSON.
	 */
	private transient String appSecret;

	public void setApp_key(String app_key) {
		this.app_key = app_key;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public void setDevice_token(String device_token) {
		this.device_token = device_token;
	}

	public String getRequestParams() {
		// Keys come in fixed alphabetical order, e.g.
		// app_key=demo&device_token=device&nonce=n&timestamp=1; the receiver must rebuild this
		// exact string to check sign.
		String content = "app_key=" + app_key + "&device_token=" + device_token + "&nonce=" + nonce + "&timestamp="
				+ timestamp;
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			// BigInteger(1, …) reads the 32 MAC bytes as non-negative, and %064x zero-pads, so a
			// MAC starting with byte 0x0a still yields 64 hex digits beginning "0a".
			sign = String.format("%064x", new BigInteger(1, mac.doFinal(content.getBytes(StandardCharsets.UTF_8))));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		return new Gson().toJson(this);
	}
}
