/*
 * Action and extra names that PacketListener broadcasts under and that app receivers must read
 * with, plus the keep-alive interval used by PushService.
 */
package com.seldeno.push.sdk;

public class Constants {
	public static final String ACTION_BIND = "com.seldeno.push.sdk.action.BIND";
	public static final String ACTION_MESSAGE = "com.seldeno.push.sdk.action.MESSAGE";
	public static final String EXTRA_CODE = "code";
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_CONTENT = "content";

	/** ms, till the bind gives one */
	private static volatile long sKeepAliveInterval = 30000;

	public static long getKeepAliveInterval() {
		return sKeepAliveInterval;
	}

	/**
	 * The field is volatile, so a value set on another thread reaches PushService's executor tick.
	 */
	public static void setKeepAliveInterval(long keepAliveInterval) {
		sKeepAliveInterval = keepAliveInterval;
	}
}
