/*
 * Process-wide singleton; stopWork stops PushService, and Android then runs its onDestroy, which
 * disconnects and shuts the executor down.
 */
package com.seldeno.push.sdk;

import android.content.Context;
import android.content.Intent;

public class PushManager {
	private static final PushManager INSTANCE = new PushManager();

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void stopWork(Context context) {
		context.stopService(new Intent(context, PushService.class));
	}
}
