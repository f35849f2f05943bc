/*
 * Error hook that disconnects before starting ReconnectionThread; that thread returns as soon as
 * isConnected() is true, so disconnecting first keeps a broken but still-open connection from
 * ending it at its first check.
 */
package com.seldeno.push.sdk;

import com.seldeno.push.sdk.util.LogUtil;

/**
 * 连接出错时断开并启动重连
 */
public class PersistentConnectionListener {
	private static final String TAG = PersistentConnectionListener.class.getName();
	private final SocketManager mSocketManager;

	public PersistentConnectionListener(SocketManager socketManager) {
		mSocketManager = socketManager;
	}

	public void reConnectionOnError() {
		LogUtil.e(TAG, "reConnectionOnError");
		mSocketManager.disconnect();
		mSocketManager.startReconnectionThread();
	}
}
