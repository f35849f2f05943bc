/*
 * Runs the SDK under Robolectric. It writes the config URL, key, secret and device token into the
 * default preferences, each overridable with the system properties url, key, secret and token. It
 * prints both broadcast actions and creates PushService. It then waits until the service asks to
 * stop or the seconds property, 60 by default, runs out, and stops the service either way.
 */
package com.seldeno.push.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** The start: plays the app under Robolectric (see README). */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("KEY_PUSH_CONFIGINFO_URL", System.getProperty("url", "http://localhost:8080/config"))
				.putString("APP_KEY", System.getProperty("key", "demo"))
				.putString("APP_SECRET", System.getProperty("secret", "secret"))
				.putString("DEVICE_TOKEN", System.getProperty("token", "device-1")).commit();
		IntentFilter filter = new IntentFilter(Constants.ACTION_BIND);
		filter.addAction(Constants.ACTION_MESSAGE);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println("[app] broadcast " + intent.getAction() + " " + intent.getExtras());
			}
		}, filter);
		ServiceController<PushService> service = Robolectric.buildService(PushService.class).create();
		// The seconds property is in seconds, so the default 60 gives a deadline 60000 ms away.
		long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
		Intent stopped = null;
		while (stopped == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			// Robolectric delivers broadcasts on the paused main looper only when it is idled.
			shadowOf(Looper.getMainLooper()).idle();
			// Non-null once something has stopped a service, such as the service stopping itself.
			stopped = shadowOf(app).getNextStoppedService();
		}
		System.out.println(stopped != null ? "[app] the service asked to stop" : "[app] stopWork");
		PushManager.getInstance().stopWork(app);
		// as Android would
		service.destroy();
	}
}
