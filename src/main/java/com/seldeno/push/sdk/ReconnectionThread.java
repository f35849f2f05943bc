/*
 * Sleeps 1000, 2000, 4000 … 32000 ms, then 60000 ms for every later round, and tries connect after
 * each sleep. An interrupt while sleeping ends the loop at once.
 */
package com.seldeno.push.sdk;

import com.seldeno.push.sdk.util.LogUtil;

/**
 * 等待后重连，每次等待加倍，直到重新连接或服务停止
 */
public class ReconnectionThread extends Thread {
	private static final String TAG = ReconnectionThread.class.getName();
	private static final long MAX_WAIT = 60000;
	private final SocketManager mSocketManager;
	private final PushService mPushService;
	private long mWait = 1000;

	public ReconnectionThread(SocketManager socketManager) {
		mSocketManager = socketManager;
		// socketManager.getContext() must be the PushService, or this cast throws
		// ClassCastException.
		mPushService = (PushService) socketManager.getContext();
		setName("ReconnectionThread");
		// As a daemon thread, it does not keep the JVM alive on its own.
		setDaemon(true);
	}

	@Override
	public void run() {
		while (true) {
			LogUtil.d(TAG, "reconnect in " + mWait + " ms");
			try {
				Thread.sleep(mWait);
			} catch (InterruptedException e) {
				return;
			}
			mWait = Math.min(2 * mWait, MAX_WAIT);
			if (mPushService.isStopped() || mSocketManager.isConnected()) {
				return;
			}
			// connect only when the last connect and bind tasks are done, so a live socket is not bound twice
			if (mSocketManager.getFutureTask() == null) {
				mSocketManager.connect();
			}
		}
	}
}
