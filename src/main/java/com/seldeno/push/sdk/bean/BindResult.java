/*
 * Gson-filled bind data; PushServiceTest expects heartbeat_period 7 to end up as a 7000 ms
 * keep-alive interval.
 */
package com.seldeno.push.sdk.bean;

public class BindResult {
	private boolean required_ack;
	/** seconds */
	private long heartbeat_period;

	public boolean isRequired_ack() {
		return required_ack;
	}

	public long getHeartbeat_period() {
		return heartbeat_period;
	}
}
