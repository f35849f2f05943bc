/*
 * onCreate builds the executor, the task helpers and the SocketManager, connects, and starts a
 * self-rescheduling 500 ms tick that sends a keep-alive once the interval has passed. The executor
 * doubles as the lifecycle flag. After onDestroy shuts it down, isStopped() is true, TaskSubmitter
 * refuses work and no further ticks run.
 */
package com.seldeno.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.seldeno.push.sdk.util.LogUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 保持与推送服务器的连接：连接、绑定，并按Constants的间隔发送心跳
 */
public class PushService extends Service {
	private static final String TAG = PushService.class.getName();
	private ScheduledExecutorService mExecutor;
	private TaskSubmitter mTaskSubmitter;
	private TaskTracker mTaskTracker;
	private SocketManager mSocketManager;
	private static final long KEEP_ALIVE_TICK = 500;
	private long mLastKeepAlive;

	@Override
	public void onCreate() {
		LogUtil.d(TAG, "onCreate()...");
		// Two threads, shared by the tick and by every task submitted through TaskSubmitter.
		mExecutor = Executors.newScheduledThreadPool(2);
		mTaskSubmitter = new TaskSubmitter();
		mTaskTracker = new TaskTracker();
		// The helpers exist before this service is handed to SocketManager, so their getters
		// return non-null from then on.
		mSocketManager = new SocketManager(this);
		mSocketManager.connect();
		// Counted from the end of onCreate, so the first keep-alive is due one full interval
		// later, 30000 ms with the default.
		mLastKeepAlive = System.currentTimeMillis();
		scheduleKeepAlive();
	}

	/** Ticks, so that the bind's interval counts at once */
	private void scheduleKeepAlive() {
		mExecutor.schedule(() -> {
			scheduleKeepAlive();
			long now = System.currentTimeMillis();
			// Example: with interval 7000 and the last keep-alive at t=0, the ticks near 500, 1000
			// … 6500 fail this test, so heartbeats come roughly 7000 to 7500 ms apart.
			if (now - mLastKeepAlive >= Constants.getKeepAliveInterval()) {
				mLastKeepAlive = now;
				mSocketManager.keepAlive();
			}
		}, KEEP_ALIVE_TICK, TimeUnit.MILLISECONDS);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		LogUtil.d(TAG, "onDestroy()...");
		mSocketManager.disconnect();
		// shutdownNow cancels the pending tick and interrupts running tasks.
		mExecutor.shutdownNow();
	}

	boolean isStopped() {
		return mExecutor.isShutdown();
	}

	public TaskSubmitter getTaskSubmitter() {
		return mTaskSubmitter;
	}

	public TaskTracker getTaskTracker() {
		return mTaskTracker;
	}

	public SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public class TaskSubmitter {

		/** @return null once the service has stopped */
		public Future<?> submit(Runnable task) {
			return mExecutor.isShutdown() ? null : mExecutor.submit(task);
		}
	}

	public class TaskTracker {
		private int mCount;

		public synchronized void increase() {
			LogUtil.d(TAG, "tasks: " + ++mCount);
		}

		public synchronized void decrease() {
			LogUtil.d(TAG, "tasks: " + --mCount);
		}
	}
}
