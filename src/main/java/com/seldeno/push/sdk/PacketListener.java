/*
 * Turns decoded results into broadcasts kept inside the host app. Every bind result goes out with
 * its numeric code, whether the bind succeeded or not. Other results go out only when their
 * operation is S3_1. The Context is fetched from SocketManager at each send.
 */
package com.seldeno.push.sdk;

import android.content.Context;
import android.content.Intent;

import com.seldeno.push.sdk.bean.BaseResult;
import com.seldeno.push.sdk.bean.BindResult;
import com.seldeno.push.sdk.bean.MessageResult;
import com.seldeno.push.sdk.util.LogUtil;

/**
 * 把绑定结果和推送消息以广播交给应用
 */
public class PacketListener {
	private static final String TAG = PacketListener.class.getName();
	private final SocketManager mSocketManager;

	public PacketListener(SocketManager socketManager) {
		mSocketManager = socketManager;
	}

	public void processBindPacket(BaseResult<BindResult> result) {
		LogUtil.i(TAG, "processBindPacket code:" + result.getCode());
		send(new Intent(Constants.ACTION_BIND).putExtra(Constants.EXTRA_CODE, result.getCode()));
	}

	public void processPacket(BaseResult<MessageResult> result) {
		// Any other operation, or a null one, is dropped without a broadcast; an S3_1 result is
		// assumed to carry data.
		if ("S3_1".equals(result.getOperation())) {
			MessageResult message = result.getData();
			LogUtil.i(TAG, "processPacket message:" + message.getId());
			send(new Intent(Constants.ACTION_MESSAGE).putExtra(Constants.EXTRA_ID, message.getId())
					.putExtra(Constants.EXTRA_CONTENT, message.getContent()));
		}
	}

	private void send(Intent intent) {
		Context context = mSocketManager.getContext();
		// setPackage limits delivery to receivers in the app's own package.
		context.sendBroadcast(intent.setPackage(context.getPackageName()));
	}
}
