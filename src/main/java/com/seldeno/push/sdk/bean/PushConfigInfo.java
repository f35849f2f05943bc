/*
 * Push server address as Downloader decodes it; port stays 0 if the answer omits it.
 */
package com.seldeno.push.sdk.bean;

public class PushConfigInfo {
	private String host;
	private int port;

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
