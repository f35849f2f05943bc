/*
 * Runs connection work one task at a time through the PushService task submitter. Each task calls
 * runTask when it finishes, which frees the slot and submits the next queued task in FIFO order.
 * connect queues a connect step and then a bind step. If the socket is still down when the bind
 * step runs, the reconnection thread is started. The task tracker is raised once per added task
 * and lowered when a task finishes or its submit returns null.
 */
package com.seldeno.push.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.seldeno.push.sdk.util.LogUtil;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;

/**
 * 管理Socket连接及连接任务队列
 */
public class SocketManager {
	private static final String TAG = SocketManager.class.getName();
	private Thread mReconnection;
	/**
	 * True while a submitted task has not yet called runTask. It is guarded by the mTaskList lock.
	 */
	private boolean mRunning = false;
	private List<Runnable> mTaskList;
	private SocketConnection mConnection;
	/**
	 * Future of the task currently running. It is null when idle or when submit returned null.
	 */
	private Future<?> mFutureTask;

	private Handler mHandler;
	private Context mContext;
	private SharedPreferences mSharedPrefs;
	private PersistentConnectionListener mConnectionListener;
	private PacketListener mPacketListener;

	private PushService.TaskSubmitter mTaskSubmitter;
	private PushService.TaskTracker mTaskTracker;

	public SocketManager(PushService pushService) {
		LogUtil.d(TAG, "SocketManager()");
		this.mContext = pushService;
		this.mTaskSubmitter = pushService.getTaskSubmitter();
		this.mTaskTracker = pushService.getTaskTracker();
		this.mSharedPrefs = pushService.getSharedPreferences();
		this.mConnectionListener = new PersistentConnectionListener(this);
		this.mPacketListener = new PacketListener(this);
		// Created on the constructing thread, so it is bound to that thread's Looper.
		this.mHandler = new Handler();
		this.mTaskList = new ArrayList<Runnable>();
		// Created here but not started; startReconnectionThread starts it.
		this.mReconnection = new ReconnectionThread(this);
	}

	public boolean isConnected() {
		LogUtil.d(TAG, "SocketManager  isConnected() ...");
		// 当前是否已经连接
		if (mConnection != null && mConnection.isConnected()) {
			return true;
		}
		return false;
	}

	public void connect() {
		LogUtil.d(TAG, "SocketManager connect()...");
		// The bind task waits in the list until the connect task calls runTask.
		addTask(new ConnectTask());
		addTask(new BindTask());
	}

	public void keepAlive() {
		LogUtil.d(TAG, "SocketManager keepAlive()...");
		// When the socket is down this does nothing.
		if (mConnection != null && mConnection.isConnected()) {
			mConnection.keepAlive();
		}
	}

	public void disconnect() {
		LogUtil.d(TAG, "SocketManager disconnect()...");
		// Acts only while the socket is open, and then forgets the connection.
		if (isConnected()) {
			mConnection.disconnect();
			mConnection = null;
		}
	}

	public void startReconnectionThread() {
		synchronized (mReconnection) {
			LogUtil.d(TAG, "startReconnectionThread");
			// 当前线程的状态为TERMINATED时，再次start就会抛异常
			if (mReconnection.getState() == Thread.State.TERMINATED) {
				LogUtil.d(TAG, "startReconnectionThread TERMINATED");
				mReconnection = new ReconnectionThread(this);
				mReconnection.start();
			} else if (!mReconnection.isAlive()) {
				LogUtil.d(TAG, "startReconnectionThread isnot isAlive");
				mReconnection.start();
			}
		}
	}

	private class ConnectTask implements Runnable {

		public void run() {
			LogUtil.i(TAG, "ConnectTask.run()...");
			// Connect failures are only logged. The unconnected connection is kept, so the bind
			// task that follows sees isConnected() false and starts reconnection.
			if (!isConnected()) {
				try {
					mConnection = new SocketConnection();
					mConnection.addPacketListener(mPacketListener);
					mConnection.addConnectionListener(mConnectionListener);
					mConnection.connect(getContext(), getSharedPreferences());
				} catch (UnknownHostException e) {
					LogUtil.e(TAG, "UnknownHostException", e);
					e.printStackTrace();
				} catch (IOException e) {
					LogUtil.e(TAG, "IOException", e);
					e.printStackTrace();
				}

				// Both branches call runTask; without it the queue would never advance.
				runTask();
			} else {
				LogUtil.i(TAG, "Socket connected already");
				runTask();
			}
		}
	}

	private class BindTask implements Runnable {

		public void run() {
			LogUtil.d(TAG, "BindTask.run()...");
			if (isConnected()) {
				// bind runs to completion on this task's thread before the slot is released.
				mConnection.bind(getSecuritySignature());
				runTask();
			} else {
				// socket未连接需要启动超时重连机制
				LogUtil.d(TAG, "socket is not connect");
				// Frees the slot before reconnection starts, so queued tasks can still run.
				runTask();
				startReconnectionThread();
			}
		}
	}

	public PersistentConnectionListener getConnectionListener() {
		return this.mConnectionListener;
	}

	public Handler getHandler() {
		return this.mHandler;
	}

	public SharedPreferences getSharedPreferences() {
		return this.mSharedPrefs;
	}

	public Context getContext() {
		return this.mContext;
	}

	public Future<?> getFutureTask() {
		return this.mFutureTask;
	}

	private void addTask(Runnable runnable) {
		LogUtil.d(TAG, "addTask(runnable)...");
		// Counts every task, queued ones included. Each increase is matched by the decrease in
		// runTask, plus an immediate one when submit returns null.
		mTaskTracker.increase();
		synchronized (mTaskList) {
			// A task is submitted at once only when nothing is running and nothing is waiting;
			// otherwise it is appended to keep FIFO order.
			if (mTaskList.isEmpty() && !mRunning) {
				mRunning = true;
				mFutureTask = mTaskSubmitter.submit(runnable);
				if (mFutureTask == null) {
					mTaskTracker.decrease();
				}
			} else {
				mTaskList.add(runnable);
			}
		}
		LogUtil.d(TAG, "addTask(runnable)... done");
	}

	public void runTask() {
		LogUtil.d(TAG, "runTask()...");
		synchronized (mTaskList) {
			mRunning = false;
			mFutureTask = null;
			// 处理下一个等待的任务
			if (!mTaskList.isEmpty()) {
				// Takes the oldest waiting task and marks the slot as busy again.
				Runnable runnable = mTaskList.get(0);
				mTaskList.remove(0);
				mRunning = true;
				mFutureTask = mTaskSubmitter.submit(runnable);
				if (mFutureTask == null) {
					mTaskTracker.decrease();
				}
			}
		}
		// Balances the increase made for the task that just finished. The next task's own count
		// stays pending.
		mTaskTracker.decrease();
		LogUtil.d(TAG, "runTask()...done");
	}

	private SecuritySignature getSecuritySignature() {
		//判断如果appkey为空表示未注册
		String appkey = mSharedPrefs.getString("APP_KEY", "");
		// With no app key stored, push work is stopped and the bind step aborts with an exception.
		if (TextUtils.isEmpty(appkey)) {
			PushManager.getInstance().stopWork(mContext);
			throw new IllegalArgumentException("appKey is null!");
		}
		SecuritySignature signature = new SecuritySignature();
		signature.setApp_key(appkey);
		signature.setAppSecret(mSharedPrefs.getString("APP_SECRET", ""));
		signature.setTimestamp(System.currentTimeMillis());
		// The nonce is a random UUID with its four hyphens removed, leaving 32 hex characters.
		signature.setNonce(newRandomUUID());
		signature.setDevice_token(mSharedPrefs.getString("DEVICE_TOKEN", ""));
		return signature;
	}

	private String newRandomUUID() {
		String uuidRaw = UUID.randomUUID().toString();
		return uuidRaw.replaceAll("-", "");
	}
}
