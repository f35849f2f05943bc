/*
 * Pushed message data that PacketListener broadcasts as the id and content extras.
 */
package com.seldeno.push.sdk.bean;

public class MessageResult {
	private long id;
	private String content;

	public long getId() {
		return id;
	}

	public String getContent() {
		return content;
	}
}
