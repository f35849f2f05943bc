/*
 * Keeps one UTF-8 socket session to the push server, where each server message arrives as one text
 * line of JSON. connect asks a config endpoint for host and port, using the stored preferences,
 * and opens the streams. bind then sends the signed request and reads a single reply line; on code
 * 200 it starts the reader thread and records the heartbeat period. The reader thread and the
 * keep-alive paths share mLastReaderActive, and when reads go quiet for too long they ask the
 * connection listener to reconnect. Calls must follow the order connect, bind, then keepAlive or
 * startKeepAliveProcess.
 */
package com.seldeno.push.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.seldeno.push.sdk.bean.BaseResult;
import com.seldeno.push.sdk.bean.BindResult;
import com.seldeno.push.sdk.bean.MessageResult;
import com.seldeno.push.sdk.bean.PushConfigInfo;
import com.seldeno.push.sdk.net.Downloader;
import com.seldeno.push.sdk.util.JsonHelper;
import com.seldeno.push.sdk.util.LogUtil;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * 持久的Socket连接，实现心跳和重连机制
 */
public class SocketConnection {
	public final static String TAG = SocketConnection.class.getName();
	private Socket mSocket;
	private volatile boolean mIsInterruptThread;
	private Thread mKeepAliveThread;
	private Thread mReaderThread;
	private BufferedWriter mWriter;
	private BufferedReader mReader;
	private PersistentConnectionListener mConnectionListener;
	private PacketListener mPacketListener;

	/**
	 * Time in ms of the last non-empty line read. The reader thread writes it and the keep-alive
	 * checks read it, which is why it is volatile.
	 */
	private volatile long mLastReaderActive;
	/**
	 * Three heartbeat periods in ms. It is set only by a successful bind and is 0 before that.
	 */
	private long mMaxWriterAndReaderDif;
	/**
	 * Comes from the bind reply. When true, every incoming S3_1 message is answered with an ack
	 * line.
	 */
	private boolean mRequiredACK = false;

	private static final String KEEP_ALIVE_REQUEST = "{\"operation\":\"S2_1\"}";
	private static final String MESSAGE_ACK_RESPONSE = "{\"operation\":\"S4_1\",\"message_id\":%d}";

	/**
	 * 从服务器获取地址和端口并建立Socket连接
	 * 
	 * @param context
	 * @param sharedPrefs
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public void connect(Context context, SharedPreferences sharedPrefs) throws UnknownHostException, IOException {
		//从服务器获取IP和端口
		Downloader downloader = new Downloader(context);
		// A missing preference key is passed on as an empty string. The code uses the result
		// without a null check.
		BaseResult<PushConfigInfo> result = downloader.getPushConfigInfo(
				sharedPrefs.getString("KEY_PUSH_CONFIGINFO_URL", ""), sharedPrefs.getString("APP_KEY", ""),
				sharedPrefs.getString("APP_SECRET", ""));
		// For any other code mSocket stays null, so isConnected() stays false and the caller's
		// bind step is skipped.
		if (result.getCode() == 200) {
			// Clears the flag left by an earlier disconnect so that threads started for this
			// session can loop.
			mIsInterruptThread = false;

			// The resolved address is used only in the log line; the socket is opened from the
			// host name itself.
			InetAddress serverAddr = InetAddress.getByName(result.getData().getHost());
			mSocket = new Socket(result.getData().getHost(), result.getData().getPort());
			LogUtil.d(TAG, "connect to:" + serverAddr + ":" + result.getData().getPort());

			mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "UTF-8"));
			mWriter = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream(), "UTF-8"));
		}
	}

	/**
	 * 向服务端发起AUTH请求，并根据结果启动ReaderThread
	 * 
	 * @param signature
	 */
	public void bind(SecuritySignature signature) {
		// Blocks the calling thread until the server returns a line. Any IOException, including an
		// empty reply, goes to reconnectionOnError.
		try {
			mWriter.write(signature.getRequestParams());
			mWriter.flush();

			String result = mReader.readLine();
			LogUtil.d(TAG, "BindTask reader result:" + result);
			// A null reply means the stream has ended. It is handled the same way as an empty
			// reply.
			if (TextUtils.isEmpty(result)) {
				throw new IOException("bind readLine is null");
			}
			handleBindResult(result);
		} catch (IOException e) {
			LogUtil.e(TAG, "IOException", e);
			e.printStackTrace();
			if (mConnectionListener != null) {
				mConnectionListener.reConnectionOnError();
			}
		}
	}

	/**
	 * 如果成功，则启动ReaderThread
	 * 
	 * @param jsonStr
	 */
	private void handleBindResult(String jsonStr) {
		// The packet listener receives the parsed reply whatever its code is.
		BaseResult<BindResult> result = JsonHelper.getResult(jsonStr, new TypeToken<BaseResult<BindResult>>() {
		});
		if (mPacketListener != null) {
			mPacketListener.processBindPacket(result);
		}
		if (result.getCode() == 200) {
			LogUtil.d(TAG, "bindResult success:");
			// This is set before the reader starts, so the first message already sees the ack
			// setting.
			mRequiredACK = result.getData().isRequired_ack();
			startReaderProcess();

			// The heartbeat period is in seconds. For example, 30 becomes an interval of 30000 ms
			// and a staleness limit of 90000 ms.
			long keep_alive_interval = result.getData().getHeartbeat_period() * 1000;
			mMaxWriterAndReaderDif = 3 * keep_alive_interval;
			Constants.setKeepAliveInterval(keep_alive_interval);
		}
	}

	/**
	 * 读取服务端数据的线程
	 */
	private class ReaderTask implements Runnable {

		@Override
		public void run() {
			// The loop ends when disconnect sets the flag or the socket closes. After a caught
			// IOException it keeps reading while the socket is still open.
			while (!mIsInterruptThread && isConnected()) {
				try {
					String result = mReader.readLine();
					LogUtil.d(TAG, "ReaderTask read:" + result);
					if (!TextUtils.isEmpty(result)) {
						// Only non-empty lines count as activity; a server line equal to the
						// keep-alive request counts too.
						mLastReaderActive = System.currentTimeMillis();

						if (result.equals(KEEP_ALIVE_REQUEST)) {
							// Skip, for nothing to do
						} else {
							//消息结果返回
							handleMessageResult(result);
						}
					} else {
						// An empty line or end of stream goes to the same catch block, which
						// requests a reconnect.
						throw new IOException("ReaderTask readLine is null");
					}
				} catch (IOException e) {
					LogUtil.e(TAG, "ReaderTask read", e);
					e.printStackTrace();
					if (mConnectionListener != null) {
						mConnectionListener.reConnectionOnError();
					}
				}
			}
		}
	}

	/**
	 * 消息结果返回
	 * 
	 * @param jsonStr
	 */
	private void handleMessageResult(String jsonStr) {
		BaseResult<MessageResult> result = JsonHelper.getResult(jsonStr, new TypeToken<BaseResult<MessageResult>>() {
		});
		if (mPacketListener != null) {
			mPacketListener.processPacket(result);
		}
		// For example, message id 42 produces {"operation":"S4_1","message_id":42}.
		if ("S3_1".equals(result.getOperation()) && mRequiredACK) {
			LogUtil.d(TAG, "handleMessageResult mRequiredACK=true");
			// Required ACK
			String response = String.format(MESSAGE_ACK_RESPONSE, result.getData().getId());
			writerToServer(response);
		}
	}

	/**
	 * 客户端向服务端发送数据
	 * 
	 * @param data
	 */
	private void writerToServer(String data) {
		// Locks on the writer so that an ack from the reader thread and a heartbeat from the
		// keep-alive thread don't interleave. Write failures are only logged.
		synchronized (mWriter) {
			try {
				LogUtil.d(TAG, "writerToServer：" + data);
				mWriter.write(data);
				mWriter.flush();
			} catch (Exception e) {
				LogUtil.e(TAG, "writerToServer：" + data, e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * keep alive
	 */
	public synchronized void keepAlive() {
		// Sends one heartbeat, or requests a reconnect if the socket is down. The staleness check
		// after it is separate, so one call can request a reconnect twice.
		LogUtil.d(TAG, "SocketConnection keepAlive()...");
		if (isConnected()) {
			LogUtil.d(TAG, "keepAlive() isConnected...");
			writerToServer(KEEP_ALIVE_REQUEST);
		} else {
			LogUtil.d(TAG, "keepAlive() not Connected...");
			if (mConnectionListener!=null) {
				mConnectionListener.reConnectionOnError();
			}
		}
		// For example, with a limit of 90000 ms and the last read 100 s ago, a reconnect is
		// requested.
		if (System.currentTimeMillis() - mLastReaderActive > mMaxWriterAndReaderDif) {
			LogUtil.e(TAG, "maxWriterAndReaderDif >" + mMaxWriterAndReaderDif);
			if (mConnectionListener!=null) {
				mConnectionListener.reConnectionOnError();
			}
		}
	}

	/**
	 * 定期向服务端发送keep-alive心跳信号。
	 */
	private class KeepAliveTask implements Runnable {
		private int delay;
		private Thread thread;
		private int maxWriterAndReaderDif;

		/**
		 * delay is in ms. This task uses its own limit of 3 × delay rather than the one derived
		 * from the bind reply.
		 */
		public KeepAliveTask(int delay) {
			this.delay = delay;
			this.maxWriterAndReaderDif = 3 * delay;
		}

		protected void setThread(Thread thread) {
			this.thread = thread;
		}

		@Override
		public void run() {
			// Starting a new keep-alive thread replaces mKeepAliveThread, so an older loop exits
			// at its next check.
			while (!mIsInterruptThread && isConnected() && mKeepAliveThread == thread) {
				writerToServer(KEEP_ALIVE_REQUEST);

				if (System.currentTimeMillis() - mLastReaderActive > maxWriterAndReaderDif) {
					LogUtil.e(TAG, "maxWriterAndReaderDif >" + maxWriterAndReaderDif);
					if (mConnectionListener!=null) {
						mConnectionListener.reConnectionOnError();
					}
				}

				try {
					// An interrupt is only logged. The loop then checks its conditions again.
					Thread.sleep(delay);
				} catch (InterruptedException ie) {
					LogUtil.e(TAG, "InterruptedException", ie);
					ie.printStackTrace();
				}
			}
		}
	}

	void startKeepAliveProcess(int keepAliveInterval) {
		KeepAliveTask task = new KeepAliveTask(keepAliveInterval);
		mKeepAliveThread = new Thread(task);
		task.setThread(mKeepAliveThread);
		mKeepAliveThread.setName("SocketConnection Keep Alive");
		mKeepAliveThread.start();
	}

	private void startReaderProcess() {
		ReaderTask task = new ReaderTask();
		mReaderThread = new Thread(task);
		mReaderThread.setName("startReaderProcess read message");
		mReaderThread.start();
		// Resets the activity time so that the first staleness check counts from the bind.
		mLastReaderActive = System.currentTimeMillis();
	}

	/**
	 * disconnect from server
	 */
	public void disconnect() {
		LogUtil.d(TAG, "SocketConnection disconnect");
		// Set first so that the reader and keep-alive loops stop at their next check.
		mIsInterruptThread = true;
		// close the socket first: it ends a blocked readLine, which holds the reader's lock
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (Exception e) {
				LogUtil.e(TAG,"close socket error", e);
				e.printStackTrace();
			}
			// Nulling the socket makes isConnected() return false from here on.
			mSocket = null;
		}

		if (mReader != null) {
			try {
				mReader.close();
			} catch (Throwable ignore) {
				LogUtil.e(TAG,"close reader error", ignore);
				ignore.printStackTrace();
			}
			mReader = null;
		}

		if (mWriter != null) {
			try {
				mWriter.close();
			} catch (Throwable ignore) {
				LogUtil.e(TAG,"close writer error", ignore);
				ignore.printStackTrace();
			}
			mWriter = null;
		}

		// Once the listeners are dropped, later errors from leftover threads no longer trigger a
		// reconnect.
		if (mConnectionListener != null) {
			mConnectionListener = null;
		}

		if (mPacketListener != null) {
			mPacketListener = null;
		}
		LogUtil.d(TAG, "SocketConnection disconnect over");
	}

	public void addConnectionListener(PersistentConnectionListener connectionListener) {
		mConnectionListener = connectionListener;
	}

	public void addPacketListener(PacketListener packetListener) {
		mPacketListener = packetListener;
	}

	public boolean isConnected() {
		// Reports only the local socket state. It cannot tell whether the peer has stopped
		// responding; the staleness checks cover that case.
		if (mSocket != null && mSocket.isConnected() && !mSocket.isClosed()) {
			return true;
		}
		return false;
	}

}
