/*
 * Each test starts a PushBackend that accepts only the secret "secret". It stores the config URL
 * and the given key and secret in the default preferences, then creates PushService. Broadcasts
 * are kept per action, and the backend's event strings are counted. tearDown destroys the service
 * and stops the backend.
 */
package com.seldeno.push.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.PushBackend;

/** PushService as an app starts it, against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final Map<String, Intent> mBroadcasts = new HashMap<>();
	private PushBackend mBackend;
	private ServiceController<PushService> mService;

	/** The back end knows appKey and "secret"; the app is set up with appKey and appSecret. */
	private void start(String appKey, String appSecret, long heartbeat, boolean ack) throws Exception {
		// Ports 0 let the system pick free ports; start returns the config URL built from the port
		// actually bound.
		mBackend = new PushBackend(appKey, "secret", heartbeat, ack);
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString("KEY_PUSH_CONFIGINFO_URL", mBackend.start(0, 0)).putString("APP_KEY", appKey)
				.putString("APP_SECRET", appSecret).putString("DEVICE_TOKEN", "device").commit();
		IntentFilter filter = new IntentFilter(Constants.ACTION_BIND);
		filter.addAction(Constants.ACTION_MESSAGE);
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mBroadcasts.put(intent.getAction(), intent);
			}
		}, filter);
		mService = Robolectric.buildService(PushService.class).create();
	}

	@After
	public void tearDown() throws Exception {
		mService.destroy();
		mBackend.stop();
	}

	/** Polls until it gives non-null, running the main looper so that broadcasts arrive. */
	private static <T> T await(Callable<T> poll) throws Exception {
		// 100 rounds of 100 ms give roughly a 10 s limit before the AssertionError.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T result = poll.call();
			if (result != null) {
				return result;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	private void awaitEvent(String event, int times) throws Exception {
		// Counts exact event strings, so awaitEvent("bind 200", 2) waits for a second successful
		// bind.
		await(() -> Collections.frequency(mBackend.events, event) >= times ? event : null);
	}

	@Test
	public void bindsAndStops() throws Exception {
		start("demo", "secret", 7, true);
		// A missing extra would read as the default 0, not 200.
		assertEquals(200, await(() -> mBroadcasts.get(Constants.ACTION_BIND)).getIntExtra(Constants.EXTRA_CODE, 0));
		// The bind's heartbeat_period of 7 s must have become 7000 ms.
		assertEquals(7000, Constants.getKeepAliveInterval());
		long stop = System.currentTimeMillis();
		mService.destroy();
		awaitEvent("connection closed", 1);
		// The socket must close within 3 s of onDestroy.
		assertTrue(System.currentTimeMillis() - stop < 3000);
	}

	@Test
	public void wrongSecretOpensNoSocket() throws Exception {
		start("demo", "wrong", 30, true);
		// Two rejected config requests show that the config fetch is retried. No "connection"
		// event shows that no socket was opened meanwhile.
		awaitEvent("config 401", 2);
		assertFalse(mBackend.events.toString().contains("connection"));
	}

	@Test
	public void emptyAppKeyStopsTheService() throws Exception {
		start("", "secret", 30, true);
		// With an empty app key, the service must stop itself, and no bind may reach the backend.
		Intent stopped = await(() -> shadowOf(mApp).getNextStoppedService());
		assertEquals(PushService.class.getName(), stopped.getComponent().getClassName());
		assertFalse(mBackend.events.toString().contains("bind"));
	}

	@Test
	public void messageIsDeliveredAndAcknowledged() throws Exception {
		start("demo", "secret", 30, true);
		awaitEvent("bind 200", 1);
		mBackend.push("hello");
		Intent message = await(() -> mBroadcasts.get(Constants.ACTION_MESSAGE));
		assertEquals("hello", message.getStringExtra(Constants.EXTRA_CONTENT));
		// The first pushed message is expected to carry id 1.
		assertEquals(1, message.getLongExtra(Constants.EXTRA_ID, 0));
		// required_ack was true, so the SDK must answer with an ack for message 1.
		awaitEvent("ack 1", 1);
	}

	@Test
	public void keepAliveReachesTheServerAndNoAckUnlessRequired() throws Exception {
		// With a 1 s heartbeat and required_ack false, two heartbeat events must arrive and no ack
		// event may appear.
		start("demo", "secret", 1, false);
		awaitEvent("bind 200", 1);
		mBackend.push("hello");
		await(() -> mBroadcasts.get(Constants.ACTION_MESSAGE));
		awaitEvent("heartbeat", 2);
		assertFalse(mBackend.events.toString().contains("ack"));
	}

	@Test
	public void reconnectsWhenTheServerDropsTheLine() throws Exception {
		start("demo", "secret", 30, true);
		awaitEvent("bind 200", 1);
		// Closes the server side of the bound socket; a second "bind 200" proves that the SDK
		// reconnected and bound again.
		mBackend.drop();
		awaitEvent("bind 200", 2);
	}
}
